/*
 * Memoizes analysis results per key and input state. All states pass through one StateInterner, so
 * the maps hold integer ids instead of states. entryStates maps a type entry and an input-state id
 * to an output-state id, nodeStates does the same per node id, and dependents collects every
 * working-state id recorded for a node and input. Lookups use findId and so never grow the
 * interner, while the put and record methods intern both sides; states handed back come from the
 * interner's getState.
 */
package unnamed;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;

public final class StateCache {

    /**
     * Key is the type entry with the input-state id; the value is the output-state id.
     */
    private Map<KeyedState<ARTypeEntry, Integer>, Integer> entryStates;

    Map<KeyedState<Integer, Integer>, Integer> nodeStates;
    Multimap<KeyedState<Integer, Integer>, Integer> dependents;
    /**
     * Node id to the keyed states registered through waitingFor.
     */
    Map<Integer, Set<KeyedState<Integer, AnalysisState>>> waiting;

    StateInterner interner;

    public StateCache() {

        this.entryStates = new HashMap<>();

        this.interner = new StateInterner();
        this.nodeStates = new HashMap<>();
        this.dependents = Multimaps.newSetMultimap(Maps.newHashMap(), Sets::newHashSet);
        this.waiting = new HashMap<>();
    }

    /*
        Internal
     */

    private <T> AnalysisState lookupState(KeyedState<T, AnalysisState> in, Map<KeyedState<T, Integer>, Integer> states) {

        AnalysisState result = null;
        // An input state never interned has no id, so the result is null without touching the map;
        // otherwise the stored output id is turned back into a state.
        Integer stateId = interner.findId(in.state);

        if (stateId != null) {

            Integer resultId = states.get(new KeyedState<>(in.key, stateId));
            if (resultId != null) {

                result = interner.getState(resultId);
            }
        }

        return result;
    }

    /*
        Returns
     */

    public AnalysisState getEntryState(KeyedState<ARTypeEntry, AnalysisState> in) {

        return lookupState(in, entryStates);
    }

    public AnalysisState getNodeState(KeyedState<Integer, AnalysisState> in) {

        return lookupState(in, nodeStates);
    }

    /**
     * Falls back to other only when no node state is stored for this key and input.
     */
    public AnalysisState getNodeStateOr(KeyedState<Integer, AnalysisState> in, AnalysisState other) {

        AnalysisState result = getNodeState(in);
        if (result != null) return result;

        return other;
    }

    public boolean hasNodeState(KeyedState<Integer, AnalysisState> in) {

        Integer stateId = interner.findId(in.state);

        if (stateId != null) {

            return nodeStates.containsKey(new KeyedState<>(in.key, stateId));
        }

        return false;
    }

    /*
        Side Effects
     */

    public Set<KeyedState<Integer, AnalysisState>> waitingFor(Integer nodeId) {

        return waiting.putIfAbsent(nodeId, new HashSet<>());
    }

    /*
        Mutation
     */

    public void putEntryState(KeyedState<ARTypeEntry, AnalysisState> in, AnalysisState value) {

        Integer inStateId = interner.intern(in.state);
        Integer outStateId = interner.intern(value);

        entryStates.put(new KeyedState<>(in.key, inStateId), outStateId);
    }

    /*
        Exposure
     */

    public Set<KeyedState<ARTypeEntry, AnalysisState>> entries() {

        // Each key's state id is resolved back through the interner's getState, which returns
        // clones.
        Set<KeyedState<ARTypeEntry, Integer>> keySet = entryStates.keySet(); //  typeEntry x stateId
        Set<KeyedState<ARTypeEntry, AnalysisState>> result = new HashSet<>();

        for (KeyedState<ARTypeEntry, Integer> keyedState : keySet) {

            result.add(new KeyedState<>(keyedState.key, interner.getState(keyedState.state)));
        }

        return result;
    }

    /*
        Presence Checks
     */

    public boolean hasEntryState(KeyedState<ARTypeEntry, AnalysisState> in) {

        Integer stateId = interner.findId(in.state);

        if (stateId != null) {

            return entryStates.containsKey(new KeyedState<>(in.key, stateId));
        }

        return false;
    }

    /**
     * Stores the latest output state of a node for the flow's input state.
     */
    public void recordNodeState(KeyedState<Integer, AnalysisState> in, AnalysisState out) {

        // Overwrites any earlier output for the same node and input state, so only the latest is
        // kept.
        nodeStates.put(new KeyedState<>(in.key, interner.intern(in.state)), interner.intern(out));
    }

    /**
     * Keeps every working state recorded for the flow, not only the latest.
     */
    public void recordSeen(KeyedState<Integer, AnalysisState> in, AnalysisState working) {

        // dependents is a set multimap, so recording the same working state twice keeps a single
        // id.
        dependents.put(new KeyedState<>(in.key, interner.intern(in.state)), interner.intern(working));
    }

    public Collection<AnalysisState> getDependentWorkingStates(KeyedState<Integer, AnalysisState> in) {

        Collection<AnalysisState> result = new ArrayList<>();
        Integer stateId = interner.findId(in.state);
        if (stateId != null) {

            // Returns a new list, empty when the input state or key is unknown.
            dependents.get(new KeyedState<>(in.key, stateId)).forEach(id -> result.add(interner.getState(id)));
        }
        return result;
    }
}
