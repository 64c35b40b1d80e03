/*
 * Gives each distinct analysis state an integer id, counting up from 1, and stores a clone of it.
 * Changing the caller's object afterwards therefore does not change the stored key. AnalysisState
 * equality and hashing decide which states share an id.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.lorlerix.analysis.AnalysisState;

public final class StateInterner {

    private Map<AnalysisState, Integer> idByState;
    private Map<Integer, AnalysisState> stateById;
    private AtomicInteger nextId;

    public StateInterner() {

        this.idByState = new HashMap<>();
        this.stateById = new TreeMap<>();
        this.nextId = new AtomicInteger(1);
    }

    /**
     * Returns null for an unknown id, otherwise a new clone on every call.
     */
    public AnalysisState getState(Integer id) {

        AnalysisState result = null;
        AnalysisState state = stateById.get(id);

        if (state != null) {

            result = state.clone();
        }

        return result;
    }

    public Integer findId(AnalysisState state) {

        return idByState.get(state);
    }

    public Integer intern(AnalysisState state) {

        Integer id = findId(state);

        if (id == null) {

            id = nextId.getAndIncrement();

            AnalysisState newState = state.clone();

            idByState.put(newState, id);
            stateById.put(id, newState);
        }

        return id;
    }
}
