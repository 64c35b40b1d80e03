package org.lorlerix.agent.dependency.resolver.haskell.model.plan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.annotations.SerializedName;

/**
 * The install plan that a nix-style cabal build writes to dist-newstyle/cache/plan.json: one
 * unit per package (or per component) with the ids of the units it depends on.
 */
public class PlanJson {

    @SerializedName("install-plan")
    private List<Unit> installPlan;

    public List<Unit> getInstallPlan() {
        return installPlan == null ? Collections.emptyList() : installPlan;
    }

    /**
     * A planned unit: "pre-existing" (from GHC's package database) or "configured" (to build;
     * style "local" for the project's own packages).
     */
    public static class Unit {
        private String id;
        @SerializedName("pkg-name")
        private String pkgName;
        @SerializedName("pkg-version")
        private String pkgVersion;
        private String style;
        @SerializedName("pkg-src")
        private PkgSrc pkgSrc;
        private List<String> depends;
        private Map<String, Component> components;

        public String getId() {
            return id;
        }

        public String getPkgName() {
            return pkgName;
        }

        public String getPkgVersion() {
            return pkgVersion;
        }

        public String getStyle() {
            return style;
        }

        /**
         * The folder of a local package, or null.
         */
        public String getLocalPath() {
            return pkgSrc == null ? null : pkgSrc.path;
        }

        /**
         * The ids this unit depends on: its own list, or, for a unit that holds several
         * components, the lists of all of them.
         */
        public List<String> getAllDepends() {
            Set<String> all = new LinkedHashSet<>();
            if (depends != null) {
                all.addAll(depends);
            }
            if (components != null) {
                components.values().stream().filter(c -> c.depends != null).forEach(c -> all.addAll(c.depends));
            }
            return new ArrayList<>(all);
        }
    }

    private static class PkgSrc {
        private String path;
    }

    private static class Component {
        private List<String> depends;
    }
}
