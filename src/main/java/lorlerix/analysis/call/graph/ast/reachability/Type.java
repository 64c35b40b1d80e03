package lorlerix.analysis.call.graph.ast.reachability;

/**
 * How a NameGetter key is read: a line number, a function name or a function body.
 */
public enum Type {
	LINE, METHOD, DATA
}
