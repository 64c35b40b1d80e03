/*
 * Tests the NuGet collection of csproj references through NugetParser and NugetCsprojCollector,
 * and the mapping of a vulnerability check result to vulnerable elements by
 * FSAgentServer.getResult. The first two tests parse a project file and inspect the returned
 * DependencyInfo list in order. The third builds a CheckVulnerabilitiesResult from JSON with Gson
 * and checks which sha1s survive and how their element lines are filled.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;

import lorlerix.analysis.server.FSAgentServer;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import org.lorlerix.agent.NugetFixture;
import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.hash.HashCalculator;

class NugetRulesTest {

    @TempDir
    Path dir;

    @Test
    void referencesKeepNameAndVersionOfTheIncludeAndTheFileOfTheHintPath() throws Exception {
        // The fixture's legacy/Legacy.csproj is expected to list log4net first and System.Xml
        // second.
        NugetFixture fixture = new NugetFixture(dir);
        String legacy = fixture.projects.resolve("legacy/Legacy.csproj").toString();
        // The package cache argument is null, so nothing can be looked up in a cache.
        List<DependencyInfo> dependencies = new NugetCsprojCollector()
                .collectDependencies(new NugetParser().parseCsprojXml(legacy), legacy, null);

        DependencyInfo log4net = dependencies.get(0);
        assertEquals("log4net 2.0.12", log4net.getArtifactId() + " " + log4net.getVersion());
        // The hint path is resolved against the project folder; normalize() removes any . or ..
        // segments so the comparison is made on the resolved location.
        assertEquals(fixture.projects.resolve("packages/log4net.2.0.12/lib/log4net.dll"), Path.of(log4net.getSystemPath()).normalize());
        DependencyInfo system = dependencies.get(1);
        assertEquals("System.Xml", system.getArtifactId());
        // A reference with no package behind it keeps its name only: no version, no sha1, and the
        // csproj itself as its system path.
        assertNull(system.getVersion());
        assertNull(system.getSha1());
        assertEquals(legacy, system.getSystemPath());
    }

    @Test
    void aMissingVersionAndSha1ComeFromThePackageInTheCache() throws Exception {
        // Cache layout: the lower-case id folder, then the version folder, holding the nuspec and
        // the nupkg.
        Path cache = dir.resolve("cache");
        Files.createDirectories(cache.resolve("serilog/2.10.0"));
        Files.writeString(cache.resolve("serilog/2.10.0/serilog.nuspec"),
                "<package><metadata><id>Serilog</id><version>2.10.0</version></metadata></package>");
        Path nupkg = Files.writeString(cache.resolve("serilog/2.10.0/serilog.2.10.0.nupkg"), "serilog");
        // The PackageReference gives no Version attribute, so the version has to come from the
        // cache.
        Path csproj = Files.writeString(dir.resolve("App.csproj"),
                "<Project><ItemGroup><PackageReference Include=\"Serilog\" /></ItemGroup></Project>");

        DependencyInfo serilog = new NugetCsprojCollector()
                .collectDependencies(new NugetParser().parseCsprojXml(csproj.toString()), csproj.toString(), cache.toString()).get(0);

        assertEquals("2.10.0", serilog.getVersion());
        // The sha1 is the hash of the nupkg file's bytes.
        assertEquals(new HashCalculator().calculateSHA1(nupkg.toFile()), serilog.getSha1());
    }

    @Test
    void vulnerabilitiesMapToElementsWithLinesOrWithoutAndUnknownSha1sAreDropped() {
        // Only aaa and bbb belong to known dependencies; no dependency carries ccc.
        DependencyInfo a = new DependencyInfo("g", "a", "1");
        a.setSha1("aaa");
        DependencyInfo b = new DependencyInfo("g", "b", "1");
        b.setSha1("bbb");
        // aaa has both an elements list and vulnerableEntities with lines, bbb has only elements,
        // and ccc matches no dependency.
        CheckVulnerabilitiesResult result = new Gson().fromJson("{\"sha1ToVulnerabilitiesMap\": {"
                + "\"aaa\": [{\"name\": \"CVE-A\", \"elements\": [\"ignored\"], \"vulnerableEntities\": [{\"element\": \"p.A.m\", \"startLine\": 3, \"endLine\": 9}]}],"
                + "\"bbb\": [{\"name\": \"CVE-B\", \"elements\": [\"p.B.m\"]}],"
                + "\"ccc\": [{\"name\": \"CVE-C\", \"elements\": [\"p.C.m\"]}]}}", CheckVulnerabilitiesResult.class);

        AnalysisVulnerabilityElements elements = FSAgentServer.getResult(List.of(a, b), result, new Utils());

        // ccc is dropped because neither dependency has that sha1.
        assertEquals(Set.of("aaa", "bbb"), elements.getSha1ToElements().keySet());
        assertEquals(List.of(new VulnerableElement(3, 9, "p.A.m")), List.copyOf(elements.getSha1ToElements().get("aaa").iterator().next().getElements()));
        // Without line data the element gets -1 for both start and end.
        assertEquals(List.of(new VulnerableElement(-1, -1, "p.B.m")), List.copyOf(elements.getSha1ToElements().get("bbb").iterator().next().getElements()));
    }
}
