package lorlerix.analysis.rhino.babel.parser.gson;

/**
 * One entry of the line map javaScriptParser.js writes: a line of the transpiled code and the
 * line of the original source it came from (null when it has none).
 */
public class Mapping {

    private Integer generatedLine;
    private Integer originalLine;

    public Integer getGeneratedLine() {
        return generatedLine;
    }

    public Integer getOriginalLine() {
        return originalLine;
    }
}
