package lorlerix.analysis.vulnerabilities.path.finder;

import java.io.File;
import java.util.Set;

/**
 * One end of a JavaScript call path: a file, a line range in it (0 to Integer.MAX_VALUE for the
 * whole file) and the function names expected there.
 */
public class LineNumberElement {

    public final int startline;
    public final int endLine;
    public final File fileName;
    private final Set<String> elements;

    public LineNumberElement(File fileName, int startline, int endLine, Set<String> elements) {
        this.fileName = fileName;
        this.startline = startline;
        this.endLine = endLine;
        this.elements = elements;
    }

    public File getFileName() {
        return fileName;
    }

    public Set<String> getElements() {
        return elements;
    }
}
