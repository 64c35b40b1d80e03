package lorlerix.analysis.call.graph.ast.reachability;

/**
 * A JavaScript function found by NameGetter: its name and line range (its body and file are
 * passed along but not kept).
 */
public class Element {

	private final String name;
	public int startLine;
	public int endLine;

	public Element(String name, int startLine, int endLine, String body, String source, String relativePath) {
		this.name = name;
		this.startLine = startLine;
		this.endLine = endLine;
	}

	public String getName() {
		return name;
	}
}
