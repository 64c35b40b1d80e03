/*
 * Renders a node tree as indented, source-like text. The visitor argument is the indent in spaces.
 * Files, classes and methods write their header at that indent and their body four spaces deeper,
 * one node per line. Operands inside an expression are visited with 0, so they stay on the same
 * line. Node kinds with no visit of their own write nothing.
 */
package unnamed;

import java.util.List;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.Dereference;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.StringLiteral;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;

final class TreeWriter extends ARVisitor {

    /**
     * Spaces added for each nested file, class or method body.
     */
    private final int indentWidth;
    /**
     * Read directly by TreeDumper after the walk.
     */
    StringBuilder buffer;


    TreeWriter() {

        this.indentWidth = 4;
        this.buffer = new StringBuilder();
    }

    private void writeLine(String value) {

        buffer.append(value);
        newLine();
    }

    private void newLine() {

        buffer.append(System.lineSeparator());
    }

    private void writeIndent(int indent) {

        StringBuilder indentation = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            indentation.append(" ");
        }
        buffer.append(indentation.toString());
    }

    /**
     * Declarations come first, then the other cfg nodes, all at indent plus indentWidth. For
     * example, a method in a file at 0 has its header at 4 and its statements at 8.
     */
    private void writeType(ARType type, Integer indent) {

        int newIndent = indent + indentWidth;

        writeAll(type.getDeclarations(), newIndent);

        // nested types are written through their declarations
        List<AbstractRepresentationNode> body = type.getCfg().stream()
                .filter(node -> !(node instanceof ARType))
                .collect(Collectors.toList());

        writeAll(body, newIndent);
    }

    /**
     * A line separator follows every node even when its visit wrote nothing, so unhandled node
     * kinds show as blank lines.
     */
    private void writeAll(List<? extends AbstractRepresentationNode> nodes, int indent) {

        nodes.forEach(node -> {
            node.accept(this, indent);
            newLine();
        });
    }

    /**
     * Both sides are written at indent 0 so the assignment stays on one line, e.g. "    x = f(y)"
     * at indent 4.
     */
    private Void writeAssignment(Assignment a, Integer indent) {

        writeIndent(indent);
        a.getLhs().accept(this, 0);
        buffer.append(" = ");
        a.getRhs().accept(this, 0);
        return null;
    }

    /**
     * Writes the list as "(a, b)"; an empty list gives "()".
     */
    private void writeArguments(List<AbstractRepresentationNode> arguments) {

        buffer.append("(");

        if (!arguments.isEmpty()) {
            arguments.get(0).accept(this, 0);

            for (int i = 1; i < arguments.size(); i++) {
                buffer.append(", ");
                arguments.get(i).accept(this, 0);
            }
        }

        buffer.append(")");
    }

    @Override
    public Object visit(Dereference dereference, Object o) {

        // No indent is written here; it is passed on to the identifier, so any spaces appear after
        // "(*".
        int indent = (Integer) o;
        buffer.append("(*");
        dereference.identifier.accept(this, indent);
        buffer.append(")");
        return null;
    }

    /**
     * Writes nothing for node kinds without a specific visit.
     */
    @Override
    public Object visit(AbstractRepresentationNode node, Object o) {

        return null;
    }

    @Override
    public Object visit(UnpackArgument unpackExpression, Object o) {

        int indent = (Integer) o;
        writeIndent(indent);
        buffer.append("*");
        unpackExpression.getExpression().accept(this, 0);
        return null;
    }

    @Override
    public Object visit(ImportAll importAll, Object o) {

        int indent = (Integer) o;
        writeIndent(indent);
        // The imported path is written as-is inside ImportAll(...).
        buffer.append(String.format("ImportAll(%s)", importAll.getImportedFilepath()));
        return null;
    }

    @Override
    public Object visit(MemberExpression memberExpression, Object o) {

        int indent = (Integer) o;
        writeIndent(indent);
        memberExpression.getObject().accept(this, 0);
        buffer.append(".").append(memberExpression.getMember());
        return null;
    }

    @Override
    public Object visit(Return returnStatement, Object o) {

        int indent = (Integer) o;
        writeIndent(indent);
        buffer.append("return ");
        returnStatement.getExpression().accept(this, 0);
        return null;
    }

    @Override
    public Object visit(Literal literal, Object o) {

        int indent = (Integer) o;
        writeIndent(indent);
        // String literals are wrapped in double quotes without escaping their value; other
        // literals print their value directly.
        if (literal instanceof StringLiteral) {
            buffer.append("\"").append(literal.getValue()).append("\"");
        } else {
            buffer.append(literal.getValue());
        }
        return null;
    }

    @Override
    public Object visit(Identifier identifier, Object o) {

        int indent = (Integer) o;
        writeIndent(indent);
        buffer.append(identifier.getName());
        return null;
    }

    @Override
    public Object visit(MethodInvocation methodInvocation, Object o) {

        int indent = (Integer) o;
        writeIndent(indent);
        methodInvocation.getTarget().accept(this, 0);
        writeArguments(methodInvocation.getArguments());
        return null;
    }

    @Override
    public Object visit(Import anImport, Object o) {

        int indent = (Integer) o;
        writeIndent(indent);
        buffer.append(String.format("Import(%s)[%s]", anImport.getName(), anImport.getImportedFilepath()));
        return null;
    }

    @Override
    public Object visit(DefaultAssignment a, Object o) {

        return writeAssignment(a, (Integer) o);
    }

    @Override
    public Object visit(Assignment a, Object o) {

        return writeAssignment(a, (Integer) o);
    }

    @Override
    public Object visit(ARClass cls, Object o) {

        int indent = (Integer) o;
        writeIndent(indent);
        // With no superclass expressions the header reads "Class Name extends ()".
        buffer.append(String.format("Class %s extends ", cls.getName()));
        writeArguments(cls.getSuperClassExpressions());
        // writeArguments does not end the line, so the header is closed here before the body.
        newLine();
        writeType(cls, indent);
        return null;
    }

    @Override
    public Object visit(ARMethod function, Object o) {

        int indent = (Integer) o;
        writeIndent(indent);
        // Parameter names are joined with ", ", e.g. "function f (a, b)", and writeLine ends the
        // header so the body starts on the next line.
        String parameters = String.join(", ", function.getParameters().toArray(new String[0]));
        writeLine(String.format("function %s (%s)", function.getName(), parameters));
        writeType(function, indent);
        return null;
    }

    @Override
    public Object visit(ARFile file, Object o) {

        // Writes "File <path>" on its own line, then declarations and body one level deeper.
        int indent = (Integer) o;
        writeIndent(indent);
        writeLine(String.format("File %s", file.getFilepath()));
        writeType(file, indent);
        return null;
    }
}
