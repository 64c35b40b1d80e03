package org.lorlerix.analysis;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base graph node. Every instance is registered in the static idToNode map under an id taken from
 * a global counter.
 */
public abstract class AnalysisNode {

    private static AtomicInteger runningId = new AtomicInteger(0);
    public static Map<Integer, AnalysisNode> idToNode = new ConcurrentHashMap<>();
    Transformer transformer;
    Color color;
    Collection<AnalysisNode> predecessors;
    Collection<AnalysisNode> successors;
    protected int id = runningId.getAndIncrement();

    /**
     * Resets the ids to start from 0 and drops the registry. Nodes created earlier keep their ids,
     * and those ids may then collide with new ones.
     */
    public static void init() {
        runningId = new AtomicInteger(0);
        idToNode = new ConcurrentHashMap<>();
    }

    public static Map<Integer, AnalysisNode> getIdToNode() {
        return idToNode;
    }

    /**
     * Equality depends only on the id, so nodes from before and after init() can compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnalysisNode)) return false;

        AnalysisNode node = (AnalysisNode) o;

        if (id == node.id) return true;
        return false;
    }

    @Override
    public int hashCode() {

        // Consistent with equals because it depends on the id alone.
        int result = 1;
        result = 31 * result + id;
        result = 31 * result + id;
        return result;
    }

    /**
     * The node is published to the map while the subclass constructor has not yet run.
     */
    public AnalysisNode() {
        idToNode.put(id, this);
    }

    /**
     * @return an identifier that is unique among all AST nodes built at runtime,
     * it ia read-only value
     */
    public int getId() {
        return id;
    }


    /**
     * @return the transformer
     */
    public Transformer getTransformer() {
        return transformer;
    }

    /**
     * Update the transformer
     *
     * @param transformer
     */
    public void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    /**
     * @return the color of the node
     */
    public Color getColor() {
        return color;
    }

    /**
     * Update the color of the node
     *
     * @param color
     */
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * @return the parents of the node
     */
    public Collection<AnalysisNode> getPredecessors() {
        return predecessors;
    }

    /**
     * Update the parents of the node
     *
     * @param predecessors
     */
    public void setPredecessors(Collection<AnalysisNode> predecessors) {
        this.predecessors = predecessors;
    }

    public Collection<AnalysisNode> getSuccessors() {
        return successors;
    }

    public void setSuccessors(Collection<AnalysisNode> successors) {
        this.successors = successors;
    }
}
