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
    private final GccCfgDumper cfgDumper;
    private final ParserHolder parserHolder;

    CParser(GccCfgDumper cfgDumper, ParserHolder parserHolder) {
        this.cfgDumper = cfgDumper;
        this.parserHolder = parserHolder;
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

        this.cfgDumper.workingDirectory = new File(basePath);
        String cfgPath = this.cfgDumper.dumpCfg(filepath).getAbsolutePath();

        // Only the first output node is used as the file node.
        ARFile parsedFile = (ARFile) new AstBuilder(cfgPath, (byte) 0).build(parserHolder.parser.parse(cfgPath)).outputNodes
                .get(0);
        parsedFile.setName(filepath);
        parsedFile.getDescendants().forEach(element -> {
            // Positions are reset to 0,0 because they refer to the preprocessed file, not the
            // source.
            element.setPosition(new Position(0, 0));
        });
        // Stripping runs before symbol reading; it touches only CFG nodes, not the symbol lists.
        stripNodes(parsedFile);
        // The extension check comes after parsing, so a non-.c file is still preprocessed and
        // parsed before the exception.
        if (!filepath.endsWith(".c")) {
            throw new RuntimeException(
                    "cannot read external symbols if file has no c extension: " + filepath);
        } else {

            SymbolLister symbolLister = new SymbolLister(basePath);
            // Expects the object file next to the source, same name with .o, resolved under
            // basePath.
            symbolLister.readSymbols(FileNames.stripExtension(filepath) + ".o");
            parsedFile.getExternalMethodsUsedByFile().addAll(symbolLister.externalSymbols);
            parsedFile.getMethodsDeclaredByFile().addAll(symbolLister.definedSymbols);
        }
        return parsedFile;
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
