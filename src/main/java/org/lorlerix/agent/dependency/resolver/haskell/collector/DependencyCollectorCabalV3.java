package org.lorlerix.agent.dependency.resolver.haskell.collector;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.haskell.model.plan.PlanJson;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * Collects a nix-style project's packages (cabal 3 onwards) from the plan.json that the pre-step
 * ("cabal v2-build --dry-run") writes. Every map and set here is keyed by the plan's unit ids.
 */
public class DependencyCollectorCabalV3 extends AbstractCabalDependencyCollector {

    private static final Logger logger = LoggerFactory.getLogger(DependencyCollectorCabalV3.class);

    private static final String PLAN_JSON = "dist-newstyle/cache/plan.json";
    private static final String LOCAL = "local";

    public DependencyCollectorCabalV3(boolean followSymlinks) {
        super(followSymlinks);
    }

    @Override
    protected String[][] getPreStepCommands() {
        return new String[][] {{"cabal", "v2-build", "--dry-run"}};
    }

    /**
     * Reads the plan of the project the folder belongs to: the first
     * dist-newstyle/cache/plan.json in the folder or a folder above it. Null when there is none
     * or it cannot be read.
     */
    public PlanJson findAndParsePlanJson(String directory) {
        LinkOption[] options = followSymlinks ? new LinkOption[0] : new LinkOption[] {LinkOption.NOFOLLOW_LINKS};
        for (Path folder = Paths.get(directory).toAbsolutePath(); folder != null; folder = folder.getParent()) {
            Path plan = folder.resolve(PLAN_JSON);
            if (Files.isRegularFile(plan, options)) {
                try (Reader reader = Files.newBufferedReader(plan, StandardCharsets.UTF_8)) {
                    return new Gson().fromJson(reader, PlanJson.class);
                } catch (IOException | JsonParseException e) {
                    logger.warn("DependencyCollectorCabalV3 - cannot read {}: {}", plan, e.getMessage());
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * What the local package in the folder depends on, over all its units, leaving out its own
     * units (an executable depending on the package's library).
     */
    public Set<String> getDirectDependencies(PlanJson planJson, String directory) {
        Set<String> ownUnits = new LinkedHashSet<>();
        Set<String> direct = new LinkedHashSet<>();
        for (PlanJson.Unit unit : planJson.getInstallPlan()) {
            if (LOCAL.equals(unit.getStyle()) && unit.getLocalPath() != null && samePath(unit.getLocalPath(), directory)) {
                ownUnits.add(unit.getId());
                direct.addAll(unit.getAllDepends());
            }
        }
        direct.removeAll(ownUnits);
        return direct;
    }

    /**
     * The record of every planned unit.
     */
    public Map<String, DependencyInfo> buildAllDependencies(PlanJson planJson, String bomFile) {
        Map<String, DependencyInfo> dependencies = new HashMap<>();
        for (PlanJson.Unit unit : planJson.getInstallPlan()) {
            dependencies.put(unit.getId(), createDependencyInfo(unit.getPkgName(), unit.getPkgVersion(), bomFile));
        }
        return dependencies;
    }

    /**
     * Each unit's dependencies.
     */
    public Map<String, List<String>> getHierarchyMap(PlanJson planJson) {
        Map<String, List<String>> hierarchy = new HashMap<>();
        for (PlanJson.Unit unit : planJson.getInstallPlan()) {
            hierarchy.put(unit.getId(), unit.getAllDepends());
        }
        return hierarchy;
    }

    private static boolean samePath(String first, String second) {
        try {
            return Paths.get(first).toRealPath().equals(Paths.get(second).toRealPath());
        } catch (IOException e) {
            return Paths.get(first).toAbsolutePath().normalize().equals(Paths.get(second).toAbsolutePath().normalize());
        }
    }
}
