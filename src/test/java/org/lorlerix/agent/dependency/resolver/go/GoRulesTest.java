/*
 * Unit-tests the Go manifest parsers in-process on files written to a temp folder.
 * GoDependencyManagerVGO reads go.mod and vendor/modules.txt, turns pseudo-versions into commits,
 * derives group ids and hashes, and builds an import tree. GoDependencyManagerVNDR reads
 * vendor.conf, and its pre-step must leave vendor.conf as it found it. The describe helper prints
 * group, artifact, version and commit with nested children, so each expected string pins all four
 * fields.
 */
package org.lorlerix.agent.dependency.resolver.go;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.hash.HashCalculator;

class GoRulesTest {

    @TempDir
    Path dir;

    /**
     * One parser instance serves every test, since each call gets its own file or maps.
     */
    private final GoDependencyManagerVGO vgo = new GoDependencyManagerVGO();

    private File write(String name, String text) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text).toFile();
    }

    private static String describe(Collection<DependencyInfo> dependencies) {
        return dependencies.stream().map(d -> d.getGroupId() + " " + d.getArtifactId() + " " + d.getVersion() + " " + d.getCommit()
                + (d.getChildren().isEmpty() ? "" : " " + describe(d.getChildren()))).collect(Collectors.joining(", ", "[", "]"));
    }

    @Test
    void goModRequireLinesGiveVersionsOrCommitsAndMalformedOnesAreSkipped() throws Exception {
        // "require bad" has no version and is skipped, and so are the comment and blank lines
        // inside the block. A "// indirect" suffix does not drop an entry, and both require blocks
        // are read, in file order.
        File goMod = write("go.mod", "module example.com/app\n\nrequire github.com/one/single v1.0.0\nrequire bad\n"
                + "require (\n\t// a comment\n\n\tgithub.com/two/block v0.0.0-20190102030405-0123456789ab // indirect\n"
                + "\tgopkg.in/yaml.v2 v2.4.0\n)\n\nrequire (\n\texample.com/alpha v1.3.0 // indirect\n)\n");

        assertEquals("[one github.com/one/single v1.0.0 null, two github.com/two/block null 0123456789ab, gopkg.in gopkg.in/yaml.v2 v2.4.0 null, "
                + "example.com example.com/alpha v1.3.0 null]",
                describe(vgo.parse(goMod)));
    }

    @Test
    void everyPseudoVersionFormGivesItsCommit() throws Exception {
        // Three pseudo-version forms are covered: a patch bump with 0.timestamp, a plain
        // timestamp, and a pre-release with .0.timestamp. Each gives the trailing 12-character
        // hash as the commit with a null version, while v1.0.0-rc.1 stays a plain version.
        File goMod = write("go.mod", "require (\n\texample.com/a v1.2.4-0.20191109021931-daa7c04131f5\n"
                + "\texample.com/b v0.10.0-20200102030405-abcdef123456\n\texample.com/c v1.0.0-pre.0.20200102030405-0123456789ab\n"
                + "\texample.com/d v1.0.0-rc.1\n)\n");

        assertEquals("[example.com example.com/a null daa7c04131f5, example.com example.com/b null abcdef123456, "
                + "example.com example.com/c null 0123456789ab, example.com example.com/d v1.0.0-rc.1 null]", describe(vgo.parse(goMod)));
    }

    @Test
    void modulesTxtIsPreferredAndGivesModulesAndPackagesWithReplacementsApplied() throws Exception {
        write("go.mod", "module example.com/app\n");
        // Each package line under a "# module version" header becomes an entry with that module's
        // version, and "## explicit" lines are skipped. A "=>" to another module uses the new path
        // and version. A "=>" to a local folder keeps the original pseudo-version as a commit. The
        // final header line without a version adds nothing.
        File modules = write("vendor/modules.txt", "# github.com/a/mod v1.1.0\n## explicit; go 1.19\ngithub.com/a/mod\ngithub.com/a/mod/sub\n"
                + "# github.com/b/old v1.0.0 => github.com/b/new v1.2.0\n## explicit\ngithub.com/b/new\n"
                + "# example.com/c v0.0.0-20200102030405-abcdef123456 => ../c\nexample.com/c\n# example.com/c => ../c\n");

        assertEquals("[a github.com/a/mod v1.1.0 null, a github.com/a/mod/sub v1.1.0 null, b github.com/b/new v1.2.0 null, "
                + "example.com example.com/c null abcdef123456]", describe(vgo.parse(modules)));
        // With both go.mod and vendor/modules.txt present in the folder, the latter is chosen.
        assertEquals(modules, vgo.getDependenciesFile(dir.toString()));
    }

    @Test
    void vendorConfLinesGiveNameAndCommitAndCommentsAreSkipped() throws Exception {
        // The third field is ignored, and "nospace", a single field, is skipped along with blank
        // lines. Surrounding whitespace and tabs are trimmed, and the second field becomes the
        // commit even when it looks like the version v1.0.
        File conf = write("vendor.conf", "# comment\ngithub.com/x/y    deadbeef   https://mirror\nnospace\n\n  github.com/z/w\tv1.0 \n");

        assertEquals("[x github.com/x/y null deadbeef, z github.com/z/w null v1.0]", describe(new GoDependencyManagerVNDR().parse(conf)));
    }

    @Test
    void theSha1ComesFromNameAndVersionOrCommit() throws Exception {
        List<DependencyInfo> dependencies = vgo.parse(write("go.mod", "require (\n\tgithub.com/a/b v1.0.0\n"
                + "\tgithub.com/c/d v0.0.0-20190102030405-0123456789ab\n)\n"));

        HashCalculator hash = new HashCalculator();
        // The hash input is the version when there is one, and the commit otherwise.
        assertEquals(hash.calculateSha1ByNameVersionAndType("github.com/a/b", "v1.0.0", DependencyType.GO), dependencies.get(0).getSha1());
        assertEquals(hash.calculateSha1ByNameVersionAndType("github.com/c/d", "0123456789ab", DependencyType.GO), dependencies.get(1).getSha1());
        assertEquals(DependencyType.GO, dependencies.get(0).getDependencyType());
    }

    @Test
    void importsBuildTheTreeByTheLongestMatchingPathAndCyclesAreCut() {
        Map<String, DependencyInfo> dependencies = new HashMap<>();
        for (String name : List.of("github.com/a/a", "github.com/b/b", "github.com/c/c")) {
            dependencies.put(name, new DependencyInfo(vgo.getGroupId(name), name, "v1"));
        }
        String vendor = dir.resolve("vendor").toString();
        // fmt is standard library and example.com/own has no dependency entry, so only the
        // github.com/a/a/sub import leads into the tree.
        Map<String, List<String>> projectImports = Map.of(dir.resolve("main.go").toString(), List.of("fmt", "github.com/a/a/sub", "example.com/own"));
        // A TreeMap fixes the order in which vendor files are visited.
        Map<String, List<String>> vendorImports = new TreeMap<>(Map.of(
                vendor + "/github.com/a/a/sub/a.go", List.of("github.com/b/b"),
                vendor + "/github.com/b/b/b.go", List.of("github.com/a/a", "github.com/c/c/x"),
                vendor + "/github.com/c/c/c.go", List.of("strings")));

        // The tree is expected as a > b > c. b's import of github.com/c/c/x resolves to
        // github.com/c/c, the longest matching dependency path. b's import of a, which would close
        // a cycle, is not repeated below b, and c's import of strings adds nothing.
        List<DependencyInfo> tree = vgo.matchImportsToDependencies(dir.toString(), projectImports, vendorImports, dependencies);

        assertEquals("[a github.com/a/a v1 null [b github.com/b/b v1 null [c github.com/c/c v1 null]]]", describe(tree));
    }

    @Test
    void aVendorConfWithoutVendorFolderIsRenamedForThePreStepAndGetsItsNameBack() throws Exception {
        write("vendor.conf", "github.com/x/y deadbeef\n");
        GoDependencyManagerVNDR vndr = new GoDependencyManagerVNDR(false, true, false);

        // Afterwards vendor.conf must hold its original content, and no file whose name starts
        // with vendor_ may be left in the folder.
        vndr.resolveDependencies(dir.toString(), dir.toString(), Set.of(dir.resolve("vendor.conf").toString()));

        assertEquals("github.com/x/y deadbeef\n", Files.readString(dir.resolve("vendor.conf")));
        try (var files = Files.list(dir)) {
            assertFalse(files.anyMatch(file -> file.getFileName().toString().startsWith("vendor_")));
        }
    }
}
