/*
 * Collects Rhino parse errors as formatted strings in a set, so identical reports appear once;
 * JsAstParser reads the set after parsing.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Rhino error reporter that records errors as text and ignores warnings.
 */
public final class ErrorCollector implements ErrorReporter {

    /**
     * Package-visible so JsAstParser reads it directly; the getter returns this same live set.
     */
    Set<String> errors = new HashSet<>();


    public Set<String> getErrors() {
        return errors;
    }

    public ErrorCollector() {
    }

    @Override
    public final void error(String message, String sourceName, int line, String lineText,
                            int lineOffset) {
        // Format: "message: source@line: lineText".
        errors.add(message + ": " + sourceName + "@" + line + ": " + lineText);
    }

    public final EvaluatorException runtimeError(String message, String sourceName, int line,
                                                 String lineText, int lineOffset) {
        error(message, sourceName, line, lineText, lineOffset);
        // The exception is returned, not thrown, so the caller decides when to throw it; the error
        // is already recorded.
        return new EvaluatorException(message, sourceName, line, lineText, lineOffset);
    }

    public void warning(String message, String sourceName, int line, String lineText,
                        int lineOffset) {
    }

}
