/*
 * Input side of a data connection. It registers itself with its owner's input ports when built and
 * holds at most one connection.
 */
package org.lorlerix.analysis.ar.nodes;

/**
 * Input of a node; it receives the data of one connection.
 */
public class InDataPort {
    private final AbstractRepresentationNode owner;
    private DataFlowConnection connection;

    public InDataPort(AbstractRepresentationNode owner) {
        this.owner = owner;
        // The owner must not be null; each port created this way is listed on it.
        owner.inDataPorts.add(this);
    }

    public AbstractRepresentationNode getOwner() {
        return owner;
    }

    public DataFlowConnection getConnection() {
        return connection;
    }

    /**
     * Package-private; connecting again replaces the previous connection.
     */
    void connect(DataFlowConnection connection) {
        this.connection = connection;
    }

    void disconnect() {
        this.connection = null;
    }
}
