// Stand-in for the generated ANTLR parser of gcc's CFG dump (-fdump-tree-cfg-lineno; not in the tree): reads each function of the dump and the calls in it.
package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AntlrParserWrapper {
    private static final Pattern FUNCTION = Pattern.compile("^;; Function (\\S+) \\(");
    /** A statement of a function body, "[file:line:column] x = name (args);" or "name (args);". */
    private static final Pattern CALL = Pattern.compile("^ +(?:\\[[^\\]]*:(\\d+):\\d+\\] +)?(?:[^=(]*= *)?([A-Za-z_]\\w*) \\(");
    private static final List<String> KEYWORDS = Arrays.asList("if", "switch", "while", "for", "return", "sizeof");

    /**
     * The tree of the dump at path: a "file" node with one "function" node per function, each with
     * one "call" node per called name.
     */
    public ParseTree parse(String path) {
        ParseTree file = new ParseTree("file", path, 0);
        ParseTree function = null;
        try {
            for (String line : Files.readAllLines(Paths.get(path))) {
                Matcher start = FUNCTION.matcher(line);
                Matcher call = CALL.matcher(line);
                if (start.find()) {
                    function = new ParseTree("function", start.group(1), 0);
                    file.children.add(function);
                } else if (function != null && call.find() && !KEYWORDS.contains(call.group(2))) {
                    int number = call.group(1) == null ? 0 : Integer.parseInt(call.group(1));
                    function.children.add(new ParseTree("call", call.group(2), number));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }
}
