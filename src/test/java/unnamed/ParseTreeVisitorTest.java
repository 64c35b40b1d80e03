/*
 * Builds a four-node parse tree with a Node8 root that has the children Node9, OpcodeNode29 and
 * TypedNode2, plus a Node8 under TypedNode2. The tests check visitor dispatch on that tree. A
 * DelegatingVisitor's typed visit(Node8) overload runs first and falls back to the generic
 * visit(ParseTreeNode). A BaseVisitor that overrides only the generic method still reaches every
 * node. The root's child accessors return the first child of the requested class, or null.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParseTreeVisitorTest {

    /**
     * Node8 with the children Node9, OpcodeNode29 and TypedNode2; TypedNode2 holds a Node8.
     */
    private final Node8 root = new Node8(null, 0);
    /**
     * Passing root as parent makes these nodes its children; the expected visit order follows
     * construction order.
     */
    private final Node9 node9 = new Node9(root, 1);
    private final OpcodeNode29 opcode29 = new OpcodeNode29(root, 2);
    private final TypedNode2 typed2 = new TypedNode2(root, 3);
    private final Node8 inner = new Node8(typed2, 4);

    @Test
    void typedVisitorGetsItsOverloadAndEveryOtherNodeTheFallback() {
        List<String> seen = new ArrayList<>();
        DelegatingVisitor<Void> visitor = new DelegatingVisitor<Void>() {
            @Override
            public Void visit(Node8 node) {
                seen.add("typed " + node.typeCode());
                // Calling super hands the node on to the generic visit, which accounts for the
                // second entry recorded for each Node8.
                return super.visit(node);
            }

            @Override
            public Void visit(ParseTreeNode node) {
                BaseNode base = (BaseNode) node;
                seen.add(base.getClass().getSimpleName() + " " + base.opcode());
                return super.visit(node);
            }
        };
        root.accept(visitor);
        // Each Node8 appears twice: once from the typed overload and once from the fallback;
        // TypedNode2 has no typed overload here, so it appears only through the fallback.
        assertEquals(List.of("typed 8", "Node8 8", "Node9 9", "OpcodeNode29 29", "TypedNode2 2", "typed 8", "Node8 8"), seen);
    }

    @Test
    void plainVisitorReachesEveryFamilyThroughTheGenericFallback() {
        BaseVisitor<Integer> counter = new BaseVisitor<Integer>() {
            @Override
            public Integer visit(ParseTreeNode node) {
                int count = 1;
                for (BaseNode child : node.getChildren()) {
                    // Each node counts itself plus its children's counts: the root and its three
                    // children plus inner give 5, and typed2 plus inner gives 2.
                    count += child.accept(this);
                }
                return count;
            }
        };
        assertEquals(5, root.accept(counter));
        assertEquals(2, typed2.accept(counter));
    }

    @Test
    void childAccessorsFindTheFirstChildOfTheirClass() {
        assertSame(node9, root.asNode9());
        assertSame(opcode29, root.asOpcodeNode29());
        // inner sits under typed2, not under root, so root has no Node8 child.
        assertEquals(null, root.asNode8());
        assertSame(inner.parent, typed2);
    }
}
