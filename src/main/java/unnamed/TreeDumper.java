/*
 * Renders a node tree as indented text by running a TreeWriter from indent 0 and returning its
 * buffer.
 */
package unnamed;

import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

public final class TreeDumper {

    public static String dump(AbstractRepresentationNode root) {
        TreeWriter treeWriter = new TreeWriter();
        root.accept(treeWriter, 0);
        return treeWriter.buffer.toString();
    }
}
