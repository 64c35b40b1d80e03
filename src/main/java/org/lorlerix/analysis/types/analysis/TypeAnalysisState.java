/*
 * Holds type-analysis facts: for each declaration, which types each name may refer to. Lookups map
 * bound methods to their invoked declaration and expand loaded placeholder files. join unions
 * another state in, then swaps loaded placeholders for their files. clone hands out copy-on-write
 * LazyClonedAnalysisState objects sharing these maps; the mutators addMapping, removeMappings and
 * join first call activateClones so those clones copy before data changes. equals, a cached
 * hashCode and isHigherInLatticeThan compare mapping contents.
 */
package org.lorlerix.analysis.types.analysis;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.LazyARFile;

import unnamed.NameMapping;
import unnamed.CommandResolver;

public class TypeAnalysisState extends AnalysisState {

    /**
     * Declaration to name to possible target types; declarations are stored in unbounded form.
     */
    protected Map<ARType, Map<String, Set<ARType>>> mappings;
    /**
     * Cached mappings.hashCode(), valid only while hashCodeDirty is false; mutators set the flag
     * instead of recomputing.
     */
    int mappingsHashCode;
    boolean hashCodeDirty = true;
    /**
     * Clones that may still share mappings; weak references let clones nobody holds be collected
     * without ever copying.
     */
    private List<WeakReference<LazyClonedAnalysisState>> lazyClones = new LinkedList<>();

    TypeAnalysisState() {
        this.mappings = new HashMap<>();
    }

    public static TypeAnalysisState empty() {
        return new TypeAnalysisState();
    }

    /**
     * Builds a new set: the stored targets plus, for each ready LazyARFile among them, the types
     * its loaded file exposes under the same name. Example: targets {Lazy(P)} for "x", with P
     * loaded and offering T for "x", yields {Lazy(P), T}. A missing declaration or name gives an
     * empty set.
     */
    public Set<ARType> getMapping(ARType declaration, String name) {
        Map<String, Set<ARType>> mapping = mappings.get(getUnboundedType(declaration));
        if (mapping != null) {
            Set<ARType> targets = mapping.get(name);
            final Set<ARType> expandedTargets = new HashSet<>();
            if (targets != null && targets.size() > 0) {
                expandedTargets.addAll(targets);
                targets.forEach(target -> {
                    if (target instanceof LazyARFile) {
                        if (((LazyARFile) target).ready()) {
                            expandedTargets.addAll(target.getARFile().getAccessibleTypes(name));
                        }
                    }
                });
            }
            return new HashSet<>(expandedTargets);
        }
        return new HashSet<>();
    }

    public Set<NameMapping> getMappings(ARType declaration) {
        Set<NameMapping> nameMappings = new HashSet<>();
        Map<String, Set<ARType>> mapping = mappings.get(getUnboundedType(declaration));
        if (mapping != null) {
            for (Map.Entry<String, Set<ARType>> stringSetEntry : mapping.entrySet()) {
                nameMappings.add(new NameMapping(stringSetEntry.getKey(), new HashSet<>(stringSetEntry.getValue())));
            }
        }
        return nameMappings;
    }

    /**
     * Finds the type owning the name through CommandResolver; when that owner has no mapping,
     * retries from its parent, so the search climbs outward until a non-empty set is found or no
     * owner is returned.
     */
    public Set<ARType> resolveMapping(final ARType declaration, final String nameOfIdentifier) {
        ARType owner = CommandResolver.lookupTypeOwner(declaration, nameOfIdentifier);
        if (owner == null) {
            return new HashSet<>();
        }

        final Set<ARType> mapping = getMapping(owner, nameOfIdentifier);

        if (mapping.isEmpty()) {
            return resolveMapping(owner.getParent(), nameOfIdentifier);
        } else {
            return mapping;
        }
    }

    public void addMapping(ARType declaration, String name, Set<ARType> targets) {
        // Returning before activateClones leaves clones sharing when nothing changes.
        if (targets.isEmpty())
            return;
        // Clones copy before any write, or they would see this change.
        activateClones();
        ARType unbounded = getUnboundedType(declaration);
        this.hashCodeDirty = true;
        this.mappings.putIfAbsent(unbounded, new HashMap<>());
        Map<String, Set<ARType>> mapping = this.mappings.get(unbounded);
        mapping.putIfAbsent(name, new HashSet<>());

        Set<ARType> mappedTargets = mapping.get(name);


        // remove lazy files that are equal to normal ARFile
        mappedTargets.addAll(targets);
        // Only placeholders whose path matches a real file in this call's targets are dropped,
        // not ones matching real files already in the set.
        removeExcessLazyFiles(targets, mappedTargets);


    }

    /**
     * Placeholders are gathered into their own set first, so removing them from mappedTargets in
     * the loop never modifies the collection being iterated. Example: mappedTargets {Lazy(P), F},
     * where F is a parsed file with filepath P that arrived in targets, loses Lazy(P).
     */
    private void removeExcessLazyFiles(Set<ARType> targets, Set<ARType> mappedTargets) {

        // collect lazy files into a set
        Set<ARType> lazyFiles = mappedTargets.stream().filter(a -> a instanceof LazyARFile).collect(Collectors.toSet());

        // collect specific ARFiles (excluding lazy files) into a set
        Set<ARType> targetARFiles = targets.stream().filter(
                a -> a instanceof ARFile && !(a instanceof LazyARFile)
        ).collect(Collectors.toSet());

        outerloop:
        for (ARType lazyFile : lazyFiles) {
            for (ARType targetFile : targetARFiles) {
                if (lazyFile.getFilepath().equals(targetFile.getFilepath())) {
                    // if a lazy file is equal to normal ARFile remove it from the mapped targets
                    mappedTargets.remove(lazyFile);
                    continue outerloop;
                }
            }
        }
    }


    /**
     * A BoundedMethod is keyed as the declaration it invokes, so lookups, additions and removals
     * through any bound form meet one entry.
     */
    private ARType getUnboundedType(ARType declaration) {
        if (declaration instanceof BoundedMethod) {
            declaration = ((BoundedMethod) declaration).getInvoked();
        }
        return declaration;
    }

    /* replace ready lazy files with their loaded files, unless those are already listed */
    public void cleanAndUpdateLazyFiles() {

        // put on an existing key is not a structural change, so iterating keySet stays valid. When
        // a ready placeholder's file is already in the set, the placeholder itself is kept as is.
        for (ARType declaration : this.mappings.keySet()) {

            Map<String, Set<ARType>> mapping = this.mappings.get(declaration);

            for (String name : mapping.keySet()) {

                Set<ARType> targets = mapping.get(name);
                Set<ARType> targetsCleaned = new HashSet<>();

                for (ARType target : targets) {
                    if (target instanceof LazyARFile) {
                        if (((LazyARFile) target).ready()) {
                            if (!targets.contains(((LazyARFile) target).getARFile())) {
                                targetsCleaned.add(((LazyARFile) target).getARFile());
                                continue;
                            }
                        }
                    }
                    targetsCleaned.add(target);
                }
                mapping.put(name, targetsCleaned);
            }
        }
    }

    @Override
    public void join(AnalysisState other) {
        activateClones();
        // Any other AnalysisState type fails this cast with ClassCastException.
        TypeAnalysisState state = (TypeAnalysisState) other;
        this.hashCodeDirty = true;
        for (Map.Entry<ARType, Map<String, Set<ARType>>> arTypeMapEntry : state.mappings.entrySet()) {
            ARType declaration = arTypeMapEntry.getKey();
            Map<String, Set<ARType>> mapping = arTypeMapEntry.getValue();
            this.mappings.putIfAbsent(declaration, new HashMap<>());
            Map<String, Set<ARType>> myMapping = this.mappings.get(declaration);

            for (Map.Entry<String, Set<ARType>> stringSetEntry : mapping.entrySet()) {
                String nameMapping = stringSetEntry.getKey();
                myMapping.putIfAbsent(nameMapping, new HashSet<>());
                // Elements are copied into this state's own sets, so the other state's sets are
                // never shared.
                myMapping.get(nameMapping).addAll(stringSetEntry.getValue());
            }
        }

        cleanAndUpdateLazyFiles(); // clean the mappings after merge to make sure there are no redundancies
    }

    @Override
    public TypeAnalysisState clone() {
        // Registered so the next mutation here makes the clone copy first; until then both share
        // maps.
        LazyClonedAnalysisState res = new LazyClonedAnalysisState(this);
        this.lazyClones.add(new WeakReference<>(res));
        return res;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TypeAnalysisState)) return false;
        TypeAnalysisState that = (TypeAnalysisState) o;
        return this.mappings.equals(that.mappings);
    }

    /**
     * True when this contains other: every declaration and name of other exists here with a
     * superset of its types. Example: this {D: x to {A, B}} against other {D: x to {A}} gives
     * true; swapped, it fails at containsAll. An empty other gives true.
     */
    @Override
    public boolean isHigherInLatticeThan(AnalysisState other) {
        if (!(other instanceof TypeAnalysisState))
            return false;
        TypeAnalysisState state = (TypeAnalysisState) other;

        // Fewer declarations here means one of other's is missing, so reject early.
        if (state.mappings.size() > this.mappings.size()) {
            return false;
        }
        for (Map.Entry<ARType, Map<String, Set<ARType>>> otherMapByDecl : state.mappings.entrySet()) {
            ARType otherMapDecl = otherMapByDecl.getKey();
            Map<String, Set<ARType>> thisMapByDecl = this.mappings.get(otherMapDecl);
            if (thisMapByDecl == null) {
                return false;
            }

            for (Map.Entry<String, Set<ARType>> otherMapByName : otherMapByDecl.getValue().entrySet()) {
                Set<ARType> maybeType = thisMapByDecl.get(otherMapByName.getKey());
                if (maybeType == null || !maybeType.containsAll(otherMapByName.getValue())) {
                    return false;
                }

            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Recomputed on the first call after a mutation.
        if (hashCodeDirty) {
            mappingsHashCode = this.mappings.hashCode();
            this.hashCodeDirty = false;
        }
        return mappingsHashCode;
    }

    public void removeMappings(ARType declaration, String name, Set<ARType> targets) {
        activateClones();
        ARType unbounded = getUnboundedType(declaration);
        this.hashCodeDirty = true;
        Map<String, Set<ARType>> mapping = this.mappings.get(unbounded);
        Set<ARType> types;
        if (mapping != null && (types = mapping.get(name)) != null) {
            types.removeAll(targets);
            // Emptied name sets, then emptied declaration maps, are deleted so removal leaves no
            // empty entries behind.
            if (types.isEmpty())
                mapping.remove(name);
        }
        if (mapping != null && mapping.isEmpty()) {
            this.mappings.remove(unbounded);
        }
    }

    /**
     * Each clone still alive copies its data now, and that activation in turn activates the
     * clone's own clones. The list is then reset, since activated clones no longer share these
     * maps.
     */
    void activateClones() {
        for (WeakReference<LazyClonedAnalysisState> lazyClone : this.lazyClones) {
            LazyClonedAnalysisState clone;
            if ((clone = lazyClone.get()) != null) {
                clone.activate();
            }
        }
        this.lazyClones = new LinkedList<>();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TypeAnalysisState{");
        sb.append("mappings=").append(mappings);
        sb.append('}');
        return sb.toString();
    }
}
