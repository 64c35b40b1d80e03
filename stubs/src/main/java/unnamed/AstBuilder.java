// Stand-in for the builder of AR trees from the generated C parser's tree (not in the tree): one ARMethod per function, one MethodInvocation per call.
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.Position;

public final class AstBuilder {
    private final String path;

    public AstBuilder(String path, byte mode) {
        this.path = path;
    }

    /**
     * A builder whose first output node is the ARFile of the tree's functions.
     */
    public NodeListBuilder build(ParseTree tree) {
        List<ARType> methods = new ArrayList<>();
        for (ParseTree function : tree.children) {
            List<AbstractRepresentationNode> calls = new ArrayList<>();
            for (ParseTree call : function.children) {
                MethodInvocation invocation = new MethodInvocation(new Identifier(call.text), new ArrayList<>());
                invocation.setPosition(new Position(call.line, 0));
                calls.add(invocation);
            }
            methods.add(ARMethod.create(function.text, new ArrayList<>(), calls));
        }
        return NodeListBuilder.fromNodes(ARFile.create(path, methods));
    }
}
