/*
 * Routes every concrete node type to one shared handler: each overload upcasts its node to
 * ParseTreeNode and returns whatever the general visit overload yields. Nodes usually arrive here
 * through their own accept methods. Those methods call the typed overload whenever the visitor is
 * a TypedParseTreeVisitor, which this class is. A subclass therefore changes behaviour in one of
 * two ways. It can override the general overload, which then covers every node type, or it can
 * override one of the non-final overloads to handle a single node type.
 */
package unnamed;

/**
 * Every node-specific visit funnels into the general visit(ParseTreeNode) overload, so a subclass
 * that overrides only that one overload handles every node type in one place. Most overloads are
 * final, which pins those node types to the shared path. Only the non-final ones can be overridden
 * one at a time.
 */
public class DelegatingVisitor<T> extends BaseVisitor<T> implements TypedParseTreeVisitor<T> {
   /**
    * The cast chooses the ParseTreeNode overload at compile time. Without it, this call would
    * resolve to this same method and recurse without end.
    */
   @Override public T visit(OpcodeNode0 node) { return this.visit((ParseTreeNode) node); }
   /**
    * Final, so Node1 nodes always reach the general overload, and its result comes back unchanged,
    * null included.
    */
   @Override public final T visit(Node1 node) { return this.visit((ParseTreeNode) node); }
   /**
    * TypedNode2.accept calls this overload for a TypedParseTreeVisitor, so accepting a TypedNode2
    * with this visitor ends in the general overload with the same node.
    */
   @Override public final T visit(TypedNode2 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode3 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode4 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode5 node) { return this.visit((ParseTreeNode) node); }
   /**
    * Not final, so a subclass may give this node type its own handling instead of the shared path.
    */
   @Override public T visit(Node6 node) { return this.visit((ParseTreeNode) node); }
   /**
    * Open like Node6's overload. Overriding it takes Node8 nodes off the shared path, so an
    * override of the general overload no longer sees them unless this override calls super.
    */
   @Override public T visit(Node8 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node9 node) { return this.visit((ParseTreeNode) node); }
   /**
    * Node10 can be handled separately by a subclass. If it is not overridden, it takes the same
    * cast-and-delegate route as the final overloads.
    */
   @Override public T visit(Node10 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node11 node) { return this.visit((ParseTreeNode) node); }
   /**
    * Trace: TypedNode12.accept(visitor) with this visitor takes its instanceof branch and calls
    * this method. The cast then sends the node to visit(ParseTreeNode), and accept casts that
    * result back to T.
    */
   @Override public final T visit(TypedNode12 node) { return this.visit((ParseTreeNode) node); }
   /**
    * Overridable per type. An override should either produce its own T for Node13 nodes or call
    * super to keep the shared handling.
    */
   @Override public T visit(Node13 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node14 node) { return this.visit((ParseTreeNode) node); }
   /**
    * TypedNode15 is not a final class, but its final accept calls visit(this) with the static type
    * TypedNode15. Instances of any subclass therefore land here rather than in some more specific
    * overload.
    */
   @Override public final T visit(TypedNode15 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node16 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode17 node) { return this.visit((ParseTreeNode) node); }
   /**
    * Being final, this gives TypedNode18 nodes no per-type hook. Only the general overload decides
    * their result.
    */
   @Override public final T visit(TypedNode18 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node19 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode20 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode21 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode22 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node23 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node24 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node25 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode26 node) { return this.visit((ParseTreeNode) node); }
   /**
    * Overridable, like the other non-final overloads. Every override replaces the shared fallback
    * for this node type only.
    */
   @Override public T visit(TypedNode27 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode28 node) { return this.visit((ParseTreeNode) node); }
   /**
    * A call with an OpcodeNode29, such as the child that TypedNode99.getOpcodeNode29 returns,
    * always ends in the general overload. Only that overload can specialise it.
    */
   @Override public final T visit(OpcodeNode29 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node30 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node31 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode32 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node33 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode34 node) { return this.visit((ParseTreeNode) node); }
   /**
    * Overridable. TypedNode35 offers getTypedNode36(), so an override can inspect that child, but
    * the lookup result is passed through unchecked and may be absent.
    */
   @Override public T visit(TypedNode35 node) { return this.visit((ParseTreeNode) node); }
   /**
    * Subclasses of TypedNode36 also arrive here, because TypedNode36's final accept fixes the
    * static type used to select the overload.
    */
   @Override public final T visit(TypedNode36 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode37 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node38 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node39 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode40 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node41 node) { return this.visit((ParseTreeNode) node); }
   /**
    * Node42 handling is left open. Without an override it behaves exactly like the final overloads
    * around it.
    */
   @Override public T visit(Node42 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node43 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode44 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode45 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode46 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode47 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode48 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode49 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode50 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode51 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode52 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode53 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node54 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode55 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode56 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode57 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode58 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode59 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode60 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode61 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node63 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node64 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node65 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node66 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node67 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node68 node) { return this.visit((ParseTreeNode) node); }
   /**
    * TypedNode69.accept selects this overload by its exact class. The value returned is whatever
    * the general overload produces for that node.
    */
   @Override public final T visit(TypedNode69 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode70 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node71 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node72 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node73 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode74 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode75 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode76 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode77 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode78 node) { return this.visit((ParseTreeNode) node); }
   /**
    * Another open overload. Overriding it changes only Node79 handling, while the general overload
    * still receives every other node type.
    */
   @Override public T visit(Node79 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode80 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode81 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode82 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode83 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node84 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node85 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node86 node) { return this.visit((ParseTreeNode) node); }
   /**
    * TypedNode87 is subclassable, but its final accept still routes every subclass instance to
    * this final overload and on to the shared path.
    */
   @Override public final T visit(TypedNode87 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode88 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode89 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode90 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node91 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode92 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode93 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(OpcodeNode94 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node95 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(TypedNode96 node) { return this.visit((ParseTreeNode) node); }
   /**
    * Final, so a TypedNode97 visited by this visitor or any subclass can only be specialised
    * inside the general overload.
    */
   @Override public final T visit(TypedNode97 node) { return this.visit((ParseTreeNode) node); }
   @Override public final T visit(Node98 node) { return this.visit((ParseTreeNode) node); }
   /**
    * Open for TypedNode99. An override may call getOpcodeNode29(), whose lookup result is returned
    * as findChild gives it, while OpcodeNode29 itself stays on the final shared path.
    */
   @Override public T visit(TypedNode99 node) { return this.visit((ParseTreeNode) node); }
   /**
    * The last overload is also left open for subclasses to override.
    */
   @Override public T visit(OpcodeNode103 node) { return this.visit((ParseTreeNode) node); }
}
