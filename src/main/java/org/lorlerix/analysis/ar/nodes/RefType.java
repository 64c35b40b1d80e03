/*
 * Hands out one RefType per member expression, cached in a static map under the class lock. Each
 * RefType's name is "&" plus the member name, and it takes its parent from the expression.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.HashMap;
import java.util.Map;

/**
 * The type of a reference to a member (C pointer): one per member expression.
 */
public class RefType extends ARType {
    /**
     * Static, so it is shared by all analyses in the JVM until clearRefTypes replaces it.
     */
    private static Map<MemberExpression, RefType> refTypes = new HashMap<>();
    private final MemberExpression originalMemberExpression;

    private RefType(MemberExpression memberExpression) {
        this.originalMemberExpression = memberExpression;
        this.name = "&" + memberExpression.getMember();
        this.parent = memberExpression.getParent();
    }

    public static synchronized RefType getRefType(MemberExpression memberExpression) {
        // A repeated call with an equal expression returns the cached instance; member "next"
        // yields the name "&next".
        return refTypes.computeIfAbsent(memberExpression, RefType::new);
    }

    public static synchronized void clearRefTypes() {
        // RefTypes handed out earlier survive, but later calls build new instances.
        refTypes = new HashMap<>();
    }

    public MemberExpression getOriginalMemberExpression() {
        return originalMemberExpression;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }
}
