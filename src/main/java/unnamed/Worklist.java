/*
 * Queue of pending (node id, state) pairs for a flow analysis. add merges against queued items for
 * the same node through the state lattice, so the queue keeps the higher state. prioritize pushes
 * to the front without merging, and next always takes from the front.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

public final class Worklist {

    private StateCache states;
    LinkedList<KeyedState<Integer, AnalysisState>> items;

    public Worklist(StateCache states) {

        this.states = states;
        this.items = new LinkedList<>();
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append("WORKlIST size:" + items.size());
        for (KeyedState<Integer, AnalysisState> keyedState : items) {

            Integer nodeId = keyedState.key;
            // Each node is looked up through AnalysisNode's global id map.
            AbstractRepresentationNode node = (AbstractRepresentationNode) AnalysisNode.getIdToNode().get(nodeId);
            builder.append("\n     " + node.getFilepath() + "     " + node.getId());
        }

        return builder.toString();
    }

    public void add(KeyedState<Integer, AnalysisState> state) {

        // When a queued item for the same node is already higher, that item comes back; since it
        // is already queued, nothing new is appended.
        KeyedState<Integer, AnalysisState> climbed = absorb(state);

        if (!contains(climbed)) {

            items.addLast(climbed);
        }
    }

    /**
     * Example: with (5, S1) queued, adding (5, S2) where S2 is higher removes S1 and appends S2;
     * if S1 is higher, S1 is returned and stays. States not ordered either way leave queued items
     * alone.
     */
    private KeyedState<Integer, AnalysisState> absorb(KeyedState<Integer, AnalysisState> state) {

        List<KeyedState<Integer, AnalysisState>> toRemove = new LinkedList<>();
        KeyedState<Integer, AnalysisState> climbed = state;

        for (KeyedState<Integer, AnalysisState> item : items) {

            if (item.key.equals(climbed.key)) {

                if (climbed.state.isHigherInLatticeThan(item.state)) {

                    toRemove.add(item);
                } else if (item.state.isHigherInLatticeThan(climbed.state)) {

                    climbed = item;
                }
            }
        }

        toRemove.forEach(items::remove);
        return climbed;
    }

    private boolean contains(KeyedState<Integer, AnalysisState> state) {

        return items.contains(state);
    }

    public void prioritize(KeyedState<Integer, AnalysisState> state) {

        // No lattice merging here, so a lower state for a node can sit beside a higher one.
        if (!contains(state)) {

            items.addFirst(state);
        }
    }

    public boolean isEmpty() {

        return items.isEmpty();
    }

    /**
     * Takes the item at the front, so prioritized items come first.
     */
    public KeyedState<Integer, AnalysisState> next() {

        // LinkedList.removeFirst throws NoSuchElementException on an empty queue, so check isEmpty
        // first.
        return items.removeFirst();
    }

    public int size() {

        return items.size();
    }
}
