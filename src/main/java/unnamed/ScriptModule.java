package unnamed;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import com.ibm.wala.classLoader.SourceURLModule;

import lorlerix.analysis.rhino.babel.parser.gson.Mapping;

/**
 * A Node.js source file as a script module: its (transpiled) text inside a CommonJS prologue of
 * exactly PROLOGUE_LINES lines, so that line n of the text is line n + 7 of the module. The module
 * is one global function named by id(file); its require calls go to require_&lt;id&gt;, which the
 * call-graph front end writes. Text and line map are read when the module is made, so the files
 * may be deleted after.
 */
public class ScriptModule extends SourceURLModule {

    public static final int PROLOGUE_LINES = 7;
    private static final String TRANSPILED = "_transpiled.js";

    private final File source;
    private final String text;
    private final String code;
    private final TreeMap<Integer, Integer> lines = new TreeMap<>();

    ScriptModule(File source, File module) throws Exception {
        super(source.toURI().toURL());
        this.source = source;
        this.code = FileReaderUtils.readFileContent(module);
        String id = id(source);
        Gson gson = new Gson();
        this.text = "function " + id + "() {\n"
                + "var module = { exports: {} };\n"
                + "var exports = module.exports;\n"
                + "var require = function (name) { return require_" + id + "(name); };\n"
                + "var __filename = " + gson.toJson(source.getPath()) + ";\n"
                + "var __dirname = " + gson.toJson(source.getParent()) + ";\n"
                + "(function () {\n"
                + code
                + "\n}).call(exports);\nreturn module.exports;\n}\n";
        File map = new File(module.getPath().substring(0, module.getPath().lastIndexOf('.')) + ".map");
        if (map.isFile()) {
            for (Mapping mapping : gson.fromJson(FileReaderUtils.readFileContent(map), Mapping[].class)) {
                if (mapping.getOriginalLine() != null) {
                    lines.merge(mapping.getGeneratedLine(), mapping.getOriginalLine(), Math::max);
                }
            }
        }
    }

    /**
     * The source file a module file stands for: x_transpiled.js stands for x.js.
     */
    static File sourceOf(File module) {
        String name = module.getName();
        return name.endsWith(TRANSPILED)
                ? new File(module.getParentFile(), name.substring(0, name.length() - TRANSPILED.length()) + ".js")
                : module;
    }

    /**
     * The module function's name: the file's absolute path made an identifier.
     */
    public static String id(File file) {
        StringBuilder id = new StringBuilder("m_");
        for (char c : file.getAbsolutePath().toCharArray()) {
            id.append(Character.isLetterOrDigit(c) ? String.valueOf(c) : "_" + (int) c + "_");
        }
        return id.toString();
    }

    public InputStream openStream() {
        return getInputStream();
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Reader getInputReader() {
        return new StringReader(text);
    }

    @Override
    public String getName() {
        return source.getPath();
    }

    public File getSource() {
        return source;
    }

    /**
     * The text inside the prologue, as the file or its transpiled form holds it.
     */
    public String getCode() {
        return code;
    }

    /**
     * The source line of a module line: the prologue gives -1; without a line map the line less
     * the prologue; else the mapped line at or before it.
     */
    public int originalLine(int moduleLine) {
        int line = moduleLine - PROLOGUE_LINES;
        if (line <= 0) {
            return -1;
        }
        if (lines.isEmpty()) {
            return line;
        }
        Map.Entry<Integer, Integer> entry = lines.floorEntry(line);
        return entry == null ? lines.firstEntry().getValue() : entry.getValue();
    }
}
