/*
 * Turns one Python file into an AR tree by running the Python AR script as an external command and
 * decoding the JSON it prints with gson, then gives each parsed class an __init__ method marked as
 * its constructor. doParse picks the interpreter, finds the script, adds -f with the file path and
 * -i with the imports file when that file exists, and runs the command with basePath as its
 * folder. The script is taken from toolDir, which a project folder holding its own copy replaces,
 * else it is copied from the class path into basePath.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;

import com.google.common.base.Strings;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

/**
 * Python parser: runs the bundled AR tool (sources/ar/ArParser.py) on one file, which prints the
 * file's AR as JSON; a syntax error makes the tool fail with "SyntaxError" in its output.
 */
public final class PythonArParser extends AbstractArParser {
    /**
     * Relative path of the script, used under toolDir, under basePath and, with a leading slash,
     * as a class-path resource.
     */
    static final String TOOL = "sources/ar/ArParser.py";

    /**
     * Interpreter to run; null or empty falls back to python3.
     */
    public String pythonPath;
    public String pipPath;
    /**
     * Not final: once doParse sees a project folder that contains the script, that folder stays
     * the tool folder for later calls.
     */
    private File toolDir;

    PythonArParser(File toolDir) {
        this.toolDir = toolDir;
    }

    /**
     * __init__ is a class's constructor; a class without one gets an empty one, so that calling
     * the class still yields an instance of it.
     */
    @Override
    protected void linkConstructors(ARType parsedFile) {
        for (AbstractRepresentationNode node : parsedFile.getDescendants()) {
            if (node instanceof ARClass) {
                ARClass parsedClass = (ARClass) node;
                // Only the first method named __init__ counts.
                ARMethod constructor = (ARMethod) parsedClass.getDeclarations().stream()
                        .filter(d -> d instanceof ARMethod && "__init__".equals(d.getName()))
                        .findFirst().orElse(null);
                if (constructor == null) {
                    LinkedList<String> parameters = new LinkedList<>();
                    parameters.add("self");
                    // The added constructor takes just self and has an empty body list; it sits at
                    // the class's position and has self in scope, like one written in the source.
                    constructor = ARMethod.create("__init__", parameters, new LinkedList<>());
                    constructor.setParent(parsedClass);
                    constructor.setPosition(parsedClass.getPosition());
                    constructor.addNameToScope("self");
                    parsedClass.getDeclarations().add(constructor);
                }
                // Set for found and added constructors alike.
                constructor.setConstructor(true);
            }
        }
    }

    @Override
    protected ARFile doParse(FileContext fd, String importsPath, File projectPath) {
        if (projectPath != null && new File(projectPath, TOOL).isFile()) {
            toolDir = projectPath;
        }
        String python = Strings.isNullOrEmpty(pythonPath) ? "python3" : pythonPath;
        StringBuilder command = new StringBuilder(locateTool().getPath()).append(" -f ").append(fd.path);
        if (!Strings.isNullOrEmpty(importsPath) && new File(importsPath).isFile()) {
            command.append(" -i ").append(importsPath);
        }
        String json = new ToolRunner(python, new File(basePath)).run(command.toString());
        // The tool's output is taken as the whole JSON document for the file.
        return gson.fromJson(json, ARFile.class);
    }

    /**
     * The tool in the given folder, else the one bundled with the build, copied to the work folder.
     */
    private File locateTool() {
        if (toolDir != null && new File(toolDir, TOOL).isFile()) {
            return new File(toolDir, TOOL);
        }
        File copy = new File(basePath, TOOL);
        // An existing copy in basePath is reused, so the resource is copied once per work folder.
        if (!copy.isFile()) {
            try (InputStream in = PythonArParser.class.getResourceAsStream("/" + TOOL)) {
                if (in == null) {
                    // A missing resource and a failed copy both end in IllegalStateException
                    // rather than a file that does not exist.
                    throw new IllegalStateException("Python AR tool not found: " + TOOL);
                }
                // Creates the sources/ar folders under basePath before the first copy.
                copy.getParentFile().mkdirs();
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IllegalStateException("Python AR tool could not be copied to " + copy, e);
            }
        }
        return copy;
    }

    /**
     * Exposes the inherited execute for one command line and returns its output.
     */
    private static final class ToolRunner extends CommandRunner {
        ToolRunner(String python, File workingDirectory) {
            super(python, workingDirectory);
        }

        String run(String command) {
            return execute(command);
        }
    }
}
