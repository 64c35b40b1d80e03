/*
 * Declares a visit method for each node class, on top of the generic ParseTreeVisitor contract.
 * Every method is named visit and returns the visitor's result type T. An implementation chooses T
 * once and must return it from every overload. A caller holding a node only through a supertype
 * cannot reach these methods directly. The node's own accept method, which knows its concrete
 * class, makes the call.
 */
package unnamed;

/**
 * Typed visitor with one visit overload per node class; each node's accept casts to this interface
 * and calls the overload for its own class. Adding a node class that dispatches here means adding
 * an overload, which every implementation must then provide. Overload resolution is static, so the
 * argument's declared type picks the method.
 */
public interface TypedParseTreeVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * The overloads run in ascending order of the number in each class name, which makes a new one
	 * easy to place. Two overloads for the same class would fail to compile.
	 */
	T visit(OpcodeNode0 node);

	T visit(Node1 node);

	T visit(TypedNode2 node);

	T visit(OpcodeNode3 node);

	T visit(OpcodeNode4 node);

	T visit(OpcodeNode5 node);

	T visit(Node6 node);

	T visit(Node8 node);

	T visit(Node9 node);

	T visit(Node10 node);

	T visit(Node11 node);

	T visit(TypedNode12 node);

	T visit(Node13 node);

	T visit(Node14 node);

	T visit(TypedNode15 node);

	T visit(Node16 node);

	T visit(TypedNode17 node);

	T visit(TypedNode18 node);

	T visit(Node19 node);

	T visit(OpcodeNode20 node);

	T visit(TypedNode21 node);

	T visit(OpcodeNode22 node);

	T visit(Node23 node);

	T visit(Node24 node);

	T visit(Node25 node);

	T visit(TypedNode26 node);

	T visit(TypedNode27 node);

	T visit(TypedNode28 node);

	T visit(OpcodeNode29 node);

	T visit(Node30 node);

	T visit(Node31 node);

	T visit(TypedNode32 node);

	T visit(Node33 node);

	T visit(TypedNode34 node);

	T visit(TypedNode35 node);

	T visit(TypedNode36 node);

	T visit(TypedNode37 node);

	T visit(Node38 node);

	T visit(Node39 node);

	T visit(TypedNode40 node);

	T visit(Node41 node);

	T visit(Node42 node);

	T visit(Node43 node);

	T visit(TypedNode44 node);

	T visit(TypedNode45 node);

	T visit(TypedNode46 node);

	T visit(TypedNode47 node);

	T visit(TypedNode48 node);

	T visit(OpcodeNode49 node);

	T visit(OpcodeNode50 node);

	T visit(OpcodeNode51 node);

	T visit(OpcodeNode52 node);

	T visit(TypedNode53 node);

	T visit(Node54 node);

	T visit(OpcodeNode55 node);

	T visit(TypedNode56 node);

	T visit(OpcodeNode57 node);

	T visit(OpcodeNode58 node);

	T visit(OpcodeNode59 node);

	T visit(OpcodeNode60 node);

	T visit(OpcodeNode61 node);

	T visit(Node63 node);

	T visit(Node64 node);

	T visit(Node65 node);

	T visit(Node66 node);

	T visit(Node67 node);

	T visit(Node68 node);

	T visit(TypedNode69 node);

	T visit(OpcodeNode70 node);

	T visit(Node71 node);

	T visit(Node72 node);

	T visit(Node73 node);

	T visit(OpcodeNode74 node);

	T visit(OpcodeNode75 node);

	T visit(OpcodeNode76 node);

	T visit(TypedNode77 node);

	T visit(TypedNode78 node);

	T visit(Node79 node);

	T visit(TypedNode80 node);

	T visit(TypedNode81 node);

	T visit(TypedNode82 node);

	T visit(TypedNode83 node);

	T visit(Node84 node);

	T visit(Node85 node);

	T visit(Node86 node);

	T visit(TypedNode87 node);

	T visit(TypedNode88 node);

	T visit(OpcodeNode89 node);

	T visit(TypedNode90 node);

	T visit(Node91 node);

	T visit(OpcodeNode92 node);

	T visit(OpcodeNode93 node);

	T visit(OpcodeNode94 node);

	T visit(Node95 node);

	T visit(TypedNode96 node);

	T visit(TypedNode97 node);

	T visit(Node98 node);

	T visit(TypedNode99 node);

	/**
	 * All overloads share the return type T. A visitor that needs no result can use Void and
	 * return null from each one.
	 */
	T visit(OpcodeNode103 node);
}
