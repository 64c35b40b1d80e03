package unnamed;

/**
 * Finds a method node in the call graph by its full name.
 */
public final class NodeLookup {

    /**
     * find GraphMethod node in the call graph.
     */
    public static GraphMethod findNode(CallGraph3 graph, String fullName) {
        return graph.findMethod(ConstantValue.of(ClassTable.DEFAULT, Names.of(fullName)));
    }

}
