/*
 * Holds a fixed copy of one vulnerable element that the server named but the analysis could not
 * match. Its name and line range are copied out of the VulnerableElement when the record is built,
 * next to the library's artifactId, the vulnerability, the library sha1 and two failure flags, and
 * nothing changes afterwards.
 */
package lorlerix.analysis.vulnerabilities;

import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * A vulnerable element named by the server that the analysis could not find in its library;
 * written to bad_elements.json.
 */
public class BadElement {
    private final String element;
    private final int startLine;
    private final int endLine;
    private final String artifactId;
    private final String vulnerability;
    private final String sha1;
    private final boolean syntaxError;
    private final boolean parseFailed;

    /**
     * The common case, where both the syntaxError and the parseFailed flags are false.
     */
    public BadElement(VulnerableElement element, String artifactId, String vulnerability, String sha1) {
        this(element, artifactId, vulnerability, sha1, false, false);
    }

    /**
     * element must not be null; only its name and lines are copied, and the VulnerableElement
     * itself is not kept.
     */
    public BadElement(VulnerableElement element, String artifactId, String vulnerability, String sha1, boolean syntaxError, boolean parseFailed) {
        this.element = element.getElement();
        this.startLine = element.getStartLine();
        this.endLine = element.getEndLine();
        this.artifactId = artifactId;
        this.vulnerability = vulnerability;
        this.sha1 = sha1;
        this.syntaxError = syntaxError;
        this.parseFailed = parseFailed;
    }

    public String getElement() {
        return element;
    }

    public String getVulnerability() {
        return vulnerability;
    }

    public String getSha1() {
        return sha1;
    }
}
