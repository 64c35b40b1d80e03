// Stand-in for the holder of the generated C parser (not in the tree): hands the parser on.
package unnamed;

public final class ParserHolder {
    public final AntlrParserWrapper parser;

    public ParserHolder(AntlrParserWrapper parser) {
        this.parser = parser;
    }
}
