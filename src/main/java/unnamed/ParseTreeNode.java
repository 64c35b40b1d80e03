package unnamed;

import java.util.List;

/**
 * A parse-tree node as the generic visit sees it: something with children.
 */
public interface ParseTreeNode {
    List<BaseNode> getChildren();
}
