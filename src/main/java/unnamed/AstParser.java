package unnamed;

import java.io.File;

import org.mozilla.javascript.ast.AstRoot;

/**
 * Parses one JavaScript file as it is, under its own file name (see JsAstParser.parseFile).
 */
public final class AstParser {

    private AstParser() {
    }

    public static AstRoot parse(String sourcePath) {
        return JsAstParser.parseFile(sourcePath, new File(sourcePath).getName());
    }
}
