/*
 * Output side of data flow. It registers itself with its owner's output ports when built and keeps
 * the list of connections it feeds.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Output of a node; it feeds any number of connections.
 */
public class OutDataPort {
    private final AbstractRepresentationNode owner;
    private final List<DataFlowConnection> connections = new ArrayList<>();

    public OutDataPort(AbstractRepresentationNode owner) {
        this.owner = owner;
        owner.outDataPorts.add(this);
    }

    public AbstractRepresentationNode getOwner() {
        return owner;
    }

    public Collection<DataFlowConnection> getConnections() {
        // The live list is returned, so changes made through it change the port.
        return connections;
    }

    void connect(DataFlowConnection connection) {
        // No duplicate check: connecting the same connection twice lists it twice.
        connections.add(connection);
    }

    void disconnect(DataFlowConnection connection) {
        // List.remove drops only the first equal occurrence.
        connections.remove(connection);
    }
}
