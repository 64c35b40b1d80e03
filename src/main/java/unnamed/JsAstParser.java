/*
 * Builds a Rhino AstRoot for a JavaScript file. A Node script runs on the file, the transpiled
 * code is read through a ScriptModule and parsed, and line numbers are mapped back to the original
 * source with the generated map. Results are kept per file in a bounded Guava cache, so the Node
 * step runs again only after eviction or a failed load. parseFile comments out shebang lines,
 * parses with errors collected rather than thrown, sets source names on the root and its
 * functions, and records errors in errorsByThread. Checked exceptions are rethrown unchecked
 * through sneakyThrow.
 */
package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public final class JsAstParser {

    /**
     * Maps thread name, then file name without .js, to the parse error messages seen; parseFile
     * writes only under the current thread's name.
     */
    public static Map<String, Map<String, Set<String>>> errorsByThread = new ConcurrentHashMap<String, Map<String, Set<String>>>();
    /**
     * Holds at most 1000 files; a loader that returns null caches nothing and raises
     * InvalidCacheLoadException instead.
     */
    private static Cache<File, AstRoot> astCache = CacheBuilder.newBuilder().maximumSize(1000).build();
    private static ToolLocator toolLocator = ToolLocator.INSTANCE;

    public static AstRoot transpileAndParse(final File file, final File module, final File baseDir) {
        try {
            // Parsed trees are cached per file
            return astCache.get(file, () -> {

                AstRoot result = null;
                String projectPath = System.getProperty("user.dir");
                String[] nodeArgs = null;
                // The parser script comes from the locator's baseDir when the locator is enabled,
                // and otherwise from a sibling NodeJsJavaScriptAST directory relative to the
                // working directory.
                if (ToolLocator.isEnabled()) {
                    nodeArgs = new String[]{"node", Paths.get(toolLocator.baseDir.toString(), "javaScriptParser.js").toString(), file.getCanonicalPath()};
                } else {
                    nodeArgs = new String[]{"node", Paths.get("../NodeJsJavaScriptAST/javaScriptParser.js").toFile().getCanonicalPath(), file.getCanonicalPath()};
                }

                projectPath = Paths.get(projectPath).toAbsolutePath().toString();
                ProcessRunner runner = new ProcessRunner(projectPath, nodeArgs);
                LoggerQueueSingleton.getInstance().log("Executing: " + projectPath + " " + Arrays.toString(nodeArgs));
                int exitStatus = runner.execute();
                if (exitStatus == 0) {
                    // Expected output name: the name's last ".js" replaced by "_transpiled.js".
                    String parsedFilePath = new File(file.getParentFile().getCanonicalPath(), FileNames.stripExtension(file.getName()) + "_transpiled.js").getCanonicalPath();
                    File parsedFile = new File(parsedFilePath);
                    ScriptModule transpiledModule = null;
                    InputStreamReader reader = null;
                    // The code that gets parsed is read from the module resolved against baseDir,
                    // falling back to the module's own directory, not from parsedFilePath.
                    transpiledModule = SourceModuleLocator.resolveModule(baseDir, module);
                    reader = new InputStreamReader(transpiledModule.openStream());
                    int character;
                    StringBuilder transpiledCode = new StringBuilder();
                    try {
                        while ((character = reader.read()) != -1) {
                            transpiledCode.append((char) character);
                        }
                    } finally {
                        reader.close();
                    }
                    // The temp copy sits beside the module, so parseFile sets the source name to
                    // the module's directory plus the original base name with .js.
                    File tmpTranspiled = File.createTempFile("______", "__EUA__" + module.getName(), module.getParentFile());
                    String mapFile = null;
                    try (BufferedWriter out = Files.newBufferedWriter(tmpTranspiled.toPath())) {
                        out.write(transpiledCode.toString());
                        // Closing here puts the content on disk before parseFile reads it; the
                        // try-with-resources close that follows has no further effect.
                        out.close();
                        result = parseFile(tmpTranspiled.getCanonicalPath(), file.getName());
                        mapFile = file.getCanonicalPath();
                        // For /src/app.js this gives /src/app_transpiled.map; the cut is at the
                        // last dot of the whole path.
                        mapFile = mapFile.substring(0, mapFile.lastIndexOf(".")) + "_transpiled.map";
                        // The mapper is constructed only for its effect, which is to rewrite the
                        // line numbers in result.
                        new SourceMapLineMapper(result, new File(mapFile));
                    } catch (Exception e) {
                        LoggerQueueSingleton.getInstance().log(MessageCode.EUA110 + ": " + file.toString() + "failed to convert");
                        throw e;
                    } finally {
                        // The temp copy and the module are deleted whether or not parsing worked.
                        // The map is deleted only if its path was computed, which needs a
                        // successful parse.
                        tmpTranspiled.delete();
                        module.delete();
                        if (mapFile != null) {
                            new File(mapFile).delete();
                        }
                    }
                } else {
                    throw new Exception("Can not run: " + new Gson().toJson(nodeArgs) + ": " + runner.output);
                }
                return result;
            });
        } catch (CacheLoader.InvalidCacheLoadException e) {
            // the transpiled file could not be parsed
            return null;
        } catch (Throwable t) {
            // Loader failures arrive here wrapped by the cache in ExecutionException or
            // UncheckedExecutionException and are rethrown unchecked.
            throw sneakyThrow(t);
        }

    }


    public static AstRoot parseFile(final String path, final String name) {

        AstRoot result;

        String sourceCodeWithoutShebang = null;
        try {
            // Preserve line numbers by turning the shebang character into a "comment" tag
            sourceCodeWithoutShebang = String.join(System.lineSeparator(), Files.readAllLines(Paths.get(path)).stream().map(line -> {
                if (line.startsWith("#!")) {
                    return "//" + line;
                }
                return line;
            }).collect(Collectors.toList()));

            ErrorCollector collector = new ErrorCollector();
            CompilerEnvirons compilerEnvirons = new CompilerEnvirons();
            compilerEnvirons.setErrorReporter(collector);
            compilerEnvirons.setReservedKeywordAsIdentifier(true);
            compilerEnvirons.setIdeMode(true);
            Parser parser = new Parser(compilerEnvirons, compilerEnvirons.getErrorReporter());
            result = parser.parse(sourceCodeWithoutShebang, path, 1);

            String fileName = name;
            // Strips one trailing .js, so "app.js" becomes "app" and the source name ends in
            // app.js; a name with another ending gets .js added to it.
            if (fileName.endsWith(".js")) {
                fileName = FileNames.stripExtension(fileName);
            }
            result.setSourceName(new File(new File(path).getParent(), fileName + ".js").getCanonicalPath());

            // set sourcenames for all functions
            SourceNameSetter nameSetter = new SourceNameSetter(result, fileName);

            // Errors are merged into any set already stored for this thread and file, so repeated
            // parses accumulate.
            if (collector.errors.size() > 0) {
                if (!errorsByThread.containsKey(Thread.currentThread().getName())) {
                    errorsByThread.put(Thread.currentThread().getName(), new HashMap<>());
                }
                if (!errorsByThread.get(Thread.currentThread().getName()).containsKey(fileName)) {
                    errorsByThread.get(Thread.currentThread().getName()).put(fileName, new HashSet<>());
                }
                errorsByThread.get(Thread.currentThread().getName()).get(fileName).addAll(collector.errors);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
