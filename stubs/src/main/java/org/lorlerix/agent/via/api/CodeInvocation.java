// Stand-in for the vendor's effective-usage API library (not available): one step of a vulnerability trace.
package org.lorlerix.agent.via.api;

import java.io.Serializable;

public class CodeInvocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String scope;
    private String name;
    private String path;
    private int line;
    private int order;

    /**
     * @param scope where the code lives, e.g. APPLICATION or EXTENSION
     * @param order position of this step within its trace
     */
    public CodeInvocation(String scope, String name, String path, int line, int order) {
        this.scope = scope;
        this.name = name;
        this.path = path;
        this.line = line;
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
