package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parse-tree node. A node joins its parent's children when it is made. Each node class gives its
 * number through typeCode or opcode, which are one number under two names.
 */
public abstract class BaseNode implements ParseTreeNode {
    public final BaseNode parent;
    public final int ownIndex;
    private final List<BaseNode> children = new ArrayList<>();

    protected BaseNode(BaseNode parent, int ownIndex) {
        this.parent = parent;
        this.ownIndex = ownIndex;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public int typeCode() {
        return opcode();
    }

    public int opcode() {
        return typeCode();
    }

    public abstract <T> T accept(ParseTreeVisitor<? extends T> visitor);

    @Override
    public List<BaseNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * The first child of the given class, or null.
     */
    protected <N extends BaseNode> N findChild(Class<N> type) {
        for (BaseNode child : children) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        return null;
    }
}
