/*
 * Copy-on-write view of a TypeAnalysisState: it starts out sharing the base state's mapping maps
 * and copies them the first time it or its base is about to change them. Each mutator calls
 * activate before delegating, and the base reaches activate through activateClones before its own
 * writes.
 */
package org.lorlerix.analysis.types.analysis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARType;

public class LazyClonedAnalysisState extends TypeAnalysisState {

    /**
     * False while mappings is still the base's map object; once true, mutators skip copying.
     */
    private boolean isActivated = false;


    /**
     * The cached hash is reused only when the base's is current, since contents are identical
     * here; otherwise hashCodeDirty keeps its default true.
     */
    LazyClonedAnalysisState(TypeAnalysisState base) {
        this.mappings = base.mappings;
        if (!base.hashCodeDirty) {
            this.mappingsHashCode = base.mappingsHashCode;
            this.hashCodeDirty = false;
        }
    }

    @Override
    public void addMapping(ARType declaration, String nameMapping, Set<ARType> targetType) {
        if (!this.isActivated) {
            this.activate();
        }
        super.addMapping(declaration, nameMapping, targetType);
    }

    @Override
    public void join(AnalysisState other) {
        if (!this.isActivated) {
            this.activate();
        }
        super.join(other);
    }

    @Override
    public void removeMappings(ARType declaration, String nameMapping, Set<ARType> targetType) {
        if (!this.isActivated) {
            this.activate();
        }
        super.removeMappings(declaration, nameMapping, targetType);
    }

    public void activate() {
        // Clones of this clone still share the maps about to be replaced, so they take their own
        // copy first.
        activateClones();
        // Copies the declaration map, every name map and every target set, while the ARType
        // objects stay shared. The scratch TypeAnalysisState only supplies an empty map.
        TypeAnalysisState newMappings = new TypeAnalysisState();
        for (Map.Entry<ARType, Map<String, Set<ARType>>> declarationMappings : this.mappings.entrySet()) {
            Map<String, Set<ARType>> nameMappings = new HashMap<>();
            newMappings.mappings.put(declarationMappings.getKey(), nameMappings);
            for (Map.Entry<String, Set<ARType>> mapping : declarationMappings.getValue().entrySet()) {
                nameMappings.put(mapping.getKey(), new HashSet<>(mapping.getValue()));
            }
        }
        this.mappings = newMappings.mappings;
        this.isActivated = true;
    }
}
