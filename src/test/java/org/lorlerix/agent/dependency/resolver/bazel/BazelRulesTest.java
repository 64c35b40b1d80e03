/*
 * Unit-tests the Bazel parsing steps on hand-written query listings, with no Bazel process.
 * BazelUtils first splits a listing into RuleBlocks. BazelMavenParser then reads maven_jar and
 * pinned_coursier_fetch rules, builds a jvm_import tree from the direct targets, and matches jar
 * files to dependencies. BazelGoParser turns go_repository rules into Go dependencies. Expected
 * hashes are computed with HashCalculator rather than hard-coded.
 */
package org.lorlerix.agent.dependency.resolver.bazel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.hash.HashCalculator;

class BazelRulesTest {

    private final BazelMavenParser maven = new BazelMavenParser();

    /**
     * Splitting on newlines gives the line list that bazelRuleBlocksParser takes.
     */
    private static List<RuleBlock> blocks(String listing) {
        return BazelUtils.bazelRuleBlocksParser(Arrays.asList(listing.split("\n")));
    }

    /**
     * Prints group:artifact:version and appends each non-empty child list in nested brackets. For
     * example, a with children b and c gives [g:a:1 [g:b:1, g:c:1]].
     */
    private static String describe(Collection<DependencyInfo> dependencies) {
        return dependencies.stream().map(d -> d.getGroupId() + ":" + d.getArtifactId() + ":" + d.getVersion()
                + (d.getChildren().isEmpty() ? "" : " " + describe(d.getChildren()))).collect(Collectors.joining(", ", "[", "]"));
    }

    @Test
    void aBuildListingSplitsIntoRulesWhoseAttributesKeepTheirRawValues() {
        // The listing mixes in a location comment, an "instantiated at" comment and a blank line.
        // The expected result has just two rules, and their info lines come back trimmed of
        // indentation but with their trailing commas.
        List<RuleBlock> rules = blocks("# /ws/WORKSPACE:2:10\nmaven_jar(\n  name = \"guava\",\n  artifact = \"g:guava:1.0\",\n)\n"
                + "# Rule guava instantiated at (most recent call last):\n\njvm_import(\n  name = \"x\",\n"
                + "  tags = [\"maven_coordinates=g:x:1\"],\n)\n");

        assertEquals(Arrays.asList("maven_jar", "jvm_import"), rules.stream().map(RuleBlock::getBlockName).collect(Collectors.toList()));
        assertEquals(Arrays.asList("name = \"guava\",", "artifact = \"g:guava:1.0\","), rules.get(0).getBlockInfo());
        // Only the requested keys are read. deps is absent from the rule, so the map holds a
        // single entry, and the tags value keeps its raw brackets and trailing comma.
        Map<String, String> values = maven.blockInfoToMap(rules.get(1), new String[] {"tags", "deps"});
        assertEquals("[\"maven_coordinates=g:x:1\"],", values.get("tags"));
        assertEquals(1, values.size());
        assertTrue(BazelUtils.bazelRuleBlocksParser(null).isEmpty());
    }

    @Test
    void aMavenJarTakesItsCoordinatesFromArtifactOverriddenBySeparateAttributes() {
        // The artifact attribute says version 1.0 but the separate version attribute says 2.0, and
        // the result is g:a:2.0. The sha1 attribute is used as given.
        List<DependencyInfo> dependencies = maven.parseBlock(blocks("maven_jar(\n  name = \"a\",\n  artifact = \"g:a:1.0\",\n"
                + "  version = \"2.0\",\n  sha1 = \"abc\",\n)\n").get(0), "/ws/WORKSPACE");

        DependencyInfo jar = dependencies.get(0);
        assertEquals("[g:a:2.0]", describe(dependencies));
        assertEquals("abc", jar.getSha1());
        // The additional SHA-1 is derived from the artifact id a, not the group, together with the
        // overriding version 2.0.
        assertEquals(new HashCalculator().calculateSha1ByNameVersionAndType("a", "2.0", DependencyType.MAVEN), jar.getAdditionalSha1());
        assertEquals("/ws/WORKSPACE", jar.getDependencyFile());
    }

    @Test
    void pinnedArtifactsAreReadFromTheirQuotedJsonEntries() {
        // Each artifacts entry is a JSON object held inside an escaped string. Both entries come
        // back as direct objects in listing order.
        List<MavenJvmObject> direct = maven.findDirectDependencies(blocks("pinned_coursier_fetch(\n  name = \"maven\",\n"
                + "  artifacts = [\"{\\\"group\\\": \\\"junit\\\", \\\"artifact\\\": \\\"junit\\\", \\\"version\\\": \\\"4.12\\\"}\", "
                + "\"{\\\"group\\\": \\\"org.hamcrest\\\", \\\"artifact\\\": \\\"hamcrest-core\\\", \\\"version\\\": \\\"1.3\\\"}\"],\n)\n").get(0));

        assertEquals("[junit:junit:4.12 true, org.hamcrest:hamcrest-core:1.3 true]", direct.stream()
                .map(o -> o.getGroup() + ":" + o.getArtifact() + ":" + o.getVersion() + " " + o.isDirect()).collect(Collectors.toList()).toString());
    }

    /**
     * a depends on b, c and a target the jvm_import query does not list; c depends on b; a and b
     * are direct. b, being direct, shows under c too, though the walk met it under a.
     */
    @Test
    void theTreeFollowsTheDepsSkipsUnlistedTargetsAndShowsDirectOnesUnderEachParent() {
        // The template placeholders are, in order: rule name, artifact in the coordinates tag, jar
        // file stem, and the deps list.
        String listing = "jvm_import(\n  name = \"%s\",\n  tags = [\"maven_coordinates=g:%s:1\"],\n"
                + "  jars = [\"v1/https/repo/g/%s-1.jar\"],\n  deps = [%s],\n)\n";
        List<MavenJvmObject> targets = maven.parseJavaImports(blocks(String.format(listing, "a", "a", "a", "\"@maven//:b\", \"@maven//:c\", \"@maven//:pom\"")
                + String.format(listing, "b", "b", "b", "") + String.format(listing, "c", "c", "c", "\"@maven//:b\"")));
        // The jar keeps only the file name from its path. Children are the target names after
        // "@maven//:", including pom, which has no jvm_import rule of its own.
        assertEquals("a-1.jar [b, c, pom]", targets.get(0).getJar() + " " + targets.get(0).getChildren());
        MavenJvmObject a = new MavenJvmObject();
        a.setGroup("g");
        a.setArtifact("a");
        a.setVersion("1");
        MavenJvmObject b = new MavenJvmObject();
        b.setGroup("g");
        b.setArtifact("b");
        b.setVersion("1");

        // a and b are given as direct coordinates; the first direct target returned is a, and the
        // tree is built from it.
        List<MavenJvmObject> direct = maven.getDirectDependenciesFromMavenTarget(targets, Arrays.asList(a, b));
        Map<String, MavenJvmObject> byName = targets.stream().collect(Collectors.toMap(MavenJvmObject::getName, Function.identity()));
        DependencyInfo tree = maven.createDependencyHierarchy(byName, direct.get(0).getName(), new LinkedList<>(), "/ws/WORKSPACE");

        // pom is dropped because the map has no target of that name. b appears under a and again
        // under c, since it is direct.
        assertEquals("[g:a:1 [g:b:1, g:c:1 [g:b:1]]]", describe(Arrays.asList(tree)));
        // The jar file name from the rule becomes the dependency's file name.
        assertEquals("b-1.jar", tree.getChildren().iterator().next().getFilename());
    }

    @Test
    void jarsMatchByTheirFileNameOrElseByArtifactAndVersionAndKeepAKnownSha1(@TempDir Path dir) throws Exception {
        // lib-1.0.jar is found for lib by artifact-version. x.jar is found for known by its set
        // file name. No file exists for the child version 1.0-jre, so that child gets no path.
        Path jar = Files.writeString(dir.resolve("lib-1.0.jar"), "lib");
        Path named = Files.writeString(dir.resolve("x.jar"), "x");
        DependencyInfo lib = new DependencyInfo("g", "lib", "1.0");
        DependencyInfo other = new DependencyInfo("g", "lib", "1.0-jre");
        DependencyInfo known = new DependencyInfo("g", "known", "1");
        known.setFilename("x.jar");
        known.setSha1("given");
        known.getChildren().add(other);
        List<DependencyInfo> dependencies = Arrays.asList(lib, known);

        maven.fetchSha1FromBinary(new String[] {jar.toString(), named.toString()}, dependencies);

        assertEquals(new HashCalculator().calculateSHA1(jar.toFile()), lib.getSha1());
        assertEquals(jar.toString(), lib.getSystemPath());
        // A SHA-1 already set ("given") is kept, though the matched file still supplies the system
        // path.
        assertEquals("given " + named, known.getSha1() + " " + known.getSystemPath());
        assertNull(other.getSystemPath());
        // Include patterns use the file name when one is set and artifact-version otherwise. A
        // child's pattern follows its parents, so other's pattern comes last.
        assertEquals(Arrays.asList("**/*lib-1.0.*", "**/*x.jar", "**/*lib-1.0-jre.*"), maven.getIncludes(dependencies));
    }

    @Test
    void aGoRepositoryGivesItsImportPathWithVersionTagOrCommit() {
        BazelGoParser go = new BazelGoParser();
        List<RuleBlock> rules = blocks("go_repository(\n  name = \"com_github_a_b\",\n  importpath = \"github.com/a/b\",\n  tag = \"v1.0\",\n)\n"
                + "go_repository(\n  name = \"org_x\",\n  importpath = \"golang.org/x\",\n  commit = \"abc123\",\n)\n"
                + "go_repository(\n  name = \"broken\",\n)\n");

        DependencyInfo tagged = go.parseBlock(rules.get(0), "/ws/WORKSPACE").get(0);
        DependencyInfo pinned = go.parseBlock(rules.get(1), "/ws/WORKSPACE").get(0);

        // The group id is the second path segment for github.com/a/b but the host for
        // golang.org/x. The file name is the rule name, and a tag yields a version with no commit.
        assertEquals("a github.com/a/b v1.0 null com_github_a_b", tagged.getGroupId() + " " + tagged.getArtifactId() + " "
                + tagged.getVersion() + " " + tagged.getCommit() + " " + tagged.getFilename());
        assertEquals("golang.org golang.org/x null abc123", pinned.getGroupId() + " " + pinned.getArtifactId() + " "
                + pinned.getVersion() + " " + pinned.getCommit());
        // For a commit-pinned repository the SHA-1 is derived from the import path and the commit,
        // since there is no version.
        assertEquals(new HashCalculator().calculateSha1ByNameVersionAndType("golang.org/x", "abc123", DependencyType.GO), pinned.getSha1());
        // A go_repository without an importpath makes parseBlock throw instead of returning an
        // entry.
        assertThrows(IllegalArgumentException.class, () -> go.parseBlock(rules.get(2), "/ws/WORKSPACE"));
    }
}
