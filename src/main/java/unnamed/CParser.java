package unnamed;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.Position;

/**
 * Parser for C sources: preprocesses, builds the tree from an ANTLR parse, then reads symbols from
 * the matching object file.
 */
public final class CParser extends AbstractArParser {
    private final GccCfgDumper settings;
    private final ParserHolder symbols;

    CParser(GccCfgDumper settings, ParserHolder symbols) {
        this.settings = settings;
        this.symbols = symbols;
    }

    /**
     * Marks the methods of each class that carry the class name as constructors.
     */
    @Override
    protected final void linkConstructors(ARType parsedFile) {
        parsedFile.getDescendants().forEach(element -> {
            //Find Classes that have methods with same name.
            if (element instanceof ARClass) {
                ARClass parsedClass = (ARClass) element;
                parsedClass.getDirectSubtypes().forEach(type -> {
                    if (type instanceof ARMethod) {
                        if (type.getName().equals(parsedClass.getName())) {
                            ((ARMethod) type).setConstructor(true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Parse the file located in the given path and read its external and declared symbols from the
     * matching object file.
     *
     * @param fd A FileContext representing the file to be parsed.
     * @return the AR of the given file.
     * @throws RuntimeException If the file has no .c extension
     */
    @Override
    protected final ARFile doParse(FileContext fd, String importsPath, File projectPath){
        String filepath = fd.path;
        ARFile parsedFile;

        ((CommandRunner) this.settings).workingDirectory = new File(basePath);
        File file = this.settings.dumpCfg(filepath);
        ParserHolder symbols = this.symbols;
        String absolutePath = file.getAbsolutePath();

        String fname = filepath;
        String filePath = absolutePath;
        // Only the first output node is used as the file node.
        ARFile file2 = (ARFile) ((NodeListBuilder) new AstBuilder(filePath, (byte) 0).build((ParseTree) symbols.parser.parse(filePath))).outputNodes
                .get(0);
        file2.setName(fname);
        parsedFile = file2;
        parsedFile.getDescendants().forEach(element -> {
            // Positions are reset to 0,0 because they refer to the preprocessed file, not the
            // source.
            element.setPosition(new Position(0, 0));
        });
        // Stripping runs before symbol reading; it touches only CFG nodes, not the symbol lists.
        stripNodes(parsedFile);
        String fpath = filepath;
        // The extension check comes after parsing, so a non-.c file is still preprocessed and
        // parsed before the exception.
        if (!fpath.endsWith(".c")) {
            throw new RuntimeException(
                    "cannot read external symbols if file has no c extension: " + fpath);
        } else {

            SymbolLister rankInvocation = new SymbolLister(basePath);
            // Expects the object file next to the source, same name with .o, resolved under
            // basePath.
            rankInvocation.readSymbols(FileNames.stripExtension(fpath) + ".o");
            parsedFile.getExternalMethodsUsedByFile().addAll(rankInvocation.externalSymbols);
            parsedFile.getMethodsDeclaredByFile().addAll(rankInvocation.definedSymbols);
        }
        return file2;
    }

    /**
     * Strips the given ARNode and its declarations from all the CFG nodes of type Identifier, Literal
     * or MemberExpression.
     *
     * @param toStrip an ARNode that has CompositeExpression (like ARFile)
     */
    private void stripNodes(ARType toStrip) {
        List<AbstractRepresentationNode> toRemove = toStrip.getCfg().stream().filter(
                        node -> node instanceof Identifier || node instanceof Literal || node instanceof MemberExpression)
                .collect(Collectors.toList());
        toStrip.getCfg().removeAll(toRemove);
        // Recurses into every declaration so nested classes and methods are stripped too.
        for (ARType type : toStrip.getDeclarations()) {
            stripNodes(type);
        }
    }


}
