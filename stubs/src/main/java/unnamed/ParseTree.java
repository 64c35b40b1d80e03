// Stand-in for the parse tree of the generated C parser (not in the tree): a labelled node with its text, line and children.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ParseTree {
    public final String rule;
    public final String text;
    public final int line;
    public final List<ParseTree> children = new ArrayList<>();

    public ParseTree(String rule, String text, int line) {
        this.rule = rule;
        this.text = text;
        this.line = line;
    }
}
