// Stand-in for the vendor's agent API library (not available): a vulnerable code element with its line range.
package org.lorlerix.agent.api.model;

public class VulnerableEntity {

    private String element;
    private int startLine;
    private int endLine;

    public String getElement() {
        return element;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }
}
