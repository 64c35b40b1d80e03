// Stand-in for the vendor's effective-usage API library (not available): a vulnerable element with the traces reaching it.
package org.lorlerix.agent.via.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class VulnerableElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String element;
    private Collection<VulnerabilityTrace> vulnerabilityTraces = new ArrayList<>();

    private VulnerableElement() {
    }

    public VulnerableElement(String element) {
        this.element = element;
    }

    public String getElement() {
        return element;
    }

    /** Mutable and never null. */
    public Collection<VulnerabilityTrace> getVulnerabilityTraces() {
        if (vulnerabilityTraces == null) {
            vulnerabilityTraces = new ArrayList<>();
        }
        return vulnerabilityTraces;
    }
}
