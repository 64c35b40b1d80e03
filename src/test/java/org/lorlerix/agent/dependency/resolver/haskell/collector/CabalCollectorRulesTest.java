/*
 * Unit-tests plan.json reading in DependencyCollectorCabalV3 and dot-graph parsing in
 * DependencyCollectorCabalV1 on hand-written input. plan() writes a fixed six-unit install plan
 * under dist-newstyle/cache in the temp folder and parses it with findAndParsePlanJson. The tests
 * then query that PlanJson for the direct dependencies of a folder, the unit hierarchy and the
 * per-unit DependencyInfo map. parseDot is tested directly on a list of lines.
 */
package org.lorlerix.agent.dependency.resolver.haskell.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.haskell.model.plan.PlanJson;

class CabalCollectorRulesTest {

    @TempDir
    Path dir;

    /**
     * Built with true; each test gets a new instance of this class, so each gets its own
     * collector.
     */
    private final DependencyCollectorCabalV3 collector = new DependencyCollectorCabalV3(true);

    private void writePlan(String text) throws Exception {
        // Creates the cache folders when missing and overwrites any plan.json already there, which
        // the last plan test uses to replace a valid plan.
        Files.writeString(Files.createDirectories(dir.resolve("dist-newstyle/cache")).resolve("plan.json"), text);
    }

    /**
     * A project folder with the package "app" (one unit holding a library and an executable that
     * uses it, and one per-component unit) and the package "other" in a sub-folder.
     */
    private PlanJson plan() throws Exception {
        // Created so that the pkg-src path of the "other" unit names an existing folder.
        Files.createDirectories(dir.resolve("other"));
        // Six units: rts and base pre-existing with top-level depends, split from a repository,
        // app-0.1-inplace with depends split per component, app-0.1-inplace-tool with top-level
        // depends, and other-1-inplace in the sub-folder. The first app unit's path is written as
        // dir + "/.", so it differs in text from dir.
        writePlan("{\"cabal-version\": \"3.4.1.0\", \"install-plan\": ["
                + "{\"type\": \"pre-existing\", \"id\": \"rts\", \"pkg-name\": \"rts\", \"pkg-version\": \"1.0.2\", \"depends\": []},"
                + "{\"type\": \"pre-existing\", \"id\": \"base-4.15.1.0\", \"pkg-name\": \"base\", \"pkg-version\": \"4.15.1.0\", \"depends\": [\"rts\"]},"
                + "{\"type\": \"configured\", \"id\": \"split-0.2.3.5-ab12\", \"pkg-name\": \"split\", \"pkg-version\": \"0.2.3.5\","
                + " \"style\": \"global\", \"pkg-src\": {\"type\": \"repo-tar\"}, \"components\": {\"lib\": {\"depends\": [\"base-4.15.1.0\"]}}},"
                + "{\"type\": \"configured\", \"id\": \"app-0.1-inplace\", \"pkg-name\": \"app\", \"pkg-version\": \"0.1\", \"style\": \"local\","
                + " \"pkg-src\": {\"type\": \"local\", \"path\": \"" + dir + "/.\"}, \"components\": {"
                + "\"lib\": {\"depends\": [\"base-4.15.1.0\"]}, \"exe:app\": {\"depends\": [\"app-0.1-inplace\", \"split-0.2.3.5-ab12\"]}}},"
                + "{\"type\": \"configured\", \"id\": \"app-0.1-inplace-tool\", \"pkg-name\": \"app\", \"pkg-version\": \"0.1\", \"style\": \"local\","
                + " \"pkg-src\": {\"type\": \"local\", \"path\": \"" + dir + "\"}, \"depends\": [\"app-0.1-inplace\", \"rts\"]},"
                + "{\"type\": \"configured\", \"id\": \"other-1-inplace\", \"pkg-name\": \"other\", \"pkg-version\": \"1\", \"style\": \"local\","
                + " \"pkg-src\": {\"type\": \"local\", \"path\": \"" + dir.resolve("other") + "\"}, \"depends\": [\"base-4.15.1.0\"]}]}");
        return collector.findAndParsePlanJson(dir.toString());
    }

    @Test
    void directDependenciesAreThoseOfAllTheFoldersOwnUnitsLessTheUnitsThemselves() throws Exception {
        PlanJson plan = plan();

        // For dir, the depends of the two app units are base, app-0.1-inplace and split from the
        // components, plus app-0.1-inplace and rts from the tool unit. Removing the folder's own
        // units leaves base, split and rts. The unit in the sub-folder adds nothing, and "dir/."
        // counts as dir.
        assertEquals(Set.of("base-4.15.1.0", "split-0.2.3.5-ab12", "rts"), collector.getDirectDependencies(plan, dir.toString()));
        // The sub-folder matches only other-1-inplace, whose single dependency is base.
        assertEquals(Set.of("base-4.15.1.0"), collector.getDirectDependencies(plan, dir.resolve("other").toString()));
    }

    @Test
    void theHierarchyJoinsTheComponentsAndEveryUnitGetsItsNameAndVersion() throws Exception {
        PlanJson plan = plan();

        Map<String, List<String>> hierarchy = collector.getHierarchyMap(plan);
        // Component depends are joined in plan order, lib then exe:app, so the unit lists itself
        // through the exe's dependency on its own library.
        assertEquals(List.of("base-4.15.1.0", "app-0.1-inplace", "split-0.2.3.5-ab12"), hierarchy.get("app-0.1-inplace"));
        // Pre-existing units take their top-level depends.
        assertEquals(List.of("rts"), hierarchy.get("base-4.15.1.0"));
        // One DependencyInfo per unit id, six in all, each with the unit's pkg-name, pkg-version
        // and the given dependency file name.
        Map<String, DependencyInfo> all = collector.buildAllDependencies(plan, "app.cabal");
        assertEquals(6, all.size());
        DependencyInfo split = all.get("split-0.2.3.5-ab12");
        assertEquals("split 0.2.3.5 app.cabal", split.getArtifactId() + " " + split.getVersion() + " " + split.getDependencyFile());
    }

    @Test
    void thePlanIsFoundInAFolderAboveAndAnUnreadableOrMissingPlanGivesNull() throws Exception {
        Path sub = Files.createDirectories(dir.resolve("packages/app"));
        // No plan.json exists yet at this folder or above it.
        assertNull(collector.findAndParsePlanJson(sub.toString()));

        plan();
        // After plan() writes the plan in dir, the lookup from packages/app finds it two levels
        // up.
        assertEquals(6, collector.findAndParsePlanJson(sub.toString()).getInstallPlan().size());

        // A cut-off JSON array makes the parse give null rather than throw.
        writePlan("{\"install-plan\": [");
        assertNull(collector.findAndParsePlanJson(sub.toString()));
    }

    @Test
    void dotEdgesAreReadBySourceOnceEachAndOtherLinesAreSkipped() {
        // The input mixes a header, edges with and without spaces, a repeated edge, a node with no
        // edge and a closing brace.
        Map<String, List<String>> edges = DependencyCollectorCabalV1.parseDot(List.of("digraph {",
                "\"containers-0.6.4.1\" -> \"array-0.5.4.0\"", "  \"containers-0.6.4.1\"->\"base-4.15.1.0\"",
                "\"containers-0.6.4.1\" -> \"array-0.5.4.0\"", "\"base-4.15.1.0\" -> \"rts-1.0.2\"", "\"lonely-1.0\"", "}"));

        // Targets are grouped by source in first-seen order, the repeated edge is kept once, and
        // lines without an arrow add nothing.
        assertEquals(Map.of("containers-0.6.4.1", List.of("array-0.5.4.0", "base-4.15.1.0"),
                "base-4.15.1.0", List.of("rts-1.0.2")), edges);
    }
}
