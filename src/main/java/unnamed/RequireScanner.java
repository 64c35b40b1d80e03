/*
 * Parses a JavaScript file and, transitively, the relative files it requires. It collects the
 * non-relative module names, the canonical paths of the local files it reaches, and which files
 * require each module or file. scan resets all static state and resolves the entry file. It then
 * scans files from a pending set: each .js file is transpiled and parsed with JsAstParser, and a
 * new instance visits its AST. All results are static, so each scan replaces the previous one's.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.NodeVisitor;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public class RequireScanner implements NodeVisitor {

    /**
     * Canonical paths of the main file and of every existing relative require target.
     */
    private static Set<String> resolvedFiles;

    /**
     * require arguments not starting with ./ or ../, with quotes stripped.
     */
    static Set<String> externalModules;
    private static Set<String> pendingFiles;
    /**
     * Every file ever queued, so each relative target is scanned once.
     */
    private static Set<String> queuedFiles;
    /**
     * Set before each scanFile; visit uses them to key requires and record the requiring file.
     */
    private static File currentFile;
    private static File currentDir;
    /**
     * Required name or canonical path mapped to the canonical paths of the files requiring it.
     */
    private static Map<String, Set<String>> requiredBy = new HashMap<>();

    public static Map<String, Set<String>> getRequiredBy() {
        return requiredBy;
    }

    public static Set<String> getResolvedFiles() {
        return resolvedFiles;
    }



    @SneakyThrows
    public static void scan(String mainPath) {

        externalModules = new HashSet<>();
        resolvedFiles  = new HashSet<>();
        requiredBy = new HashMap<>();
        pendingFiles = new HashSet<>();
        queuedFiles = new HashSet<>();
        File mainFile;

        // A .js file is used directly; any other path, such as a package directory, goes through
        // getModuleEntryFile, and if that finds nothing all results stay empty.
        if(mainPath.endsWith(".js") && new File(mainPath).isFile()) {
            mainFile =  new File(mainPath).getAbsoluteFile();
        }
        else{
            mainFile = NodeModuleUtils.getModuleEntryFile(new File(mainPath),true);
        }
        if( (mainFile != null ) && mainFile.exists() ){
            resolvedFiles.add(mainFile.getCanonicalPath());
            currentFile=mainFile;
            currentDir = mainFile.getParentFile();
            scanFile(mainFile);


            while (pendingFiles.size() > 0) {

                String nextFile = pendingFiles.iterator().next();
                pendingFiles.remove(nextFile);
                currentFile = new File(nextFile);
                assert currentFile.exists() ;
                currentDir = currentFile.getParentFile();
                scanFile(currentFile);
            }
        }
    }

    @SneakyThrows
    private static void scanFile(File file) {
        // Non-.js files, for example .json, are queued but never parsed.
        if (!isJsFile(file))
            return;

        RequireScanner scanner = new RequireScanner();

        scanner.currentFolder = file.getParent();

        // the transpiled copy is written next to the source file
        File outputFile = new File(file.getParentFile().getCanonicalPath(), FileNames.stripExtension(file.getName()) + "_transpiled.js");
        AstRoot root;
        try {
            root = JsAstParser.transpileAndParse(file, outputFile, outputFile.getParentFile());
        }catch (Exception e){
            LoggerQueueSingleton.getInstance().log(MessageCode.EUA110  +": "+ e.getMessage());
            // A file that fails is logged and left out; the scan goes on with the others.
            root = null;
        }
            if (root != null) {
                root.visit(scanner);
            }
            else{
                LoggerQueueSingleton.getInstance().log(MessageCode.EUA110  + ": failed to convert " + file);
            }
    }


    private static boolean isJsFile(File file) {
        return file.toString().endsWith(".js");
    }

    /**
     * Directory of the file this instance visits; relative requires are joined to it.
     */
    private String currentFolder;

    @Override
    public boolean visit(AstNode node) {


        if ((node instanceof FunctionCall)) {
            FunctionCall call = (FunctionCall) node;

            if (call.getTarget().toSource().equals("require")) {

                List<AstNode> arguments = call.getArguments();
                // Only single-argument require calls count; a non-literal argument keeps its
                // source text and is treated as a module name.
                if (arguments.size() != 1) {
                    return true;
                }

                String quotedName = arguments.get(0).toSource();
                String includeFile;
                if(quotedName.contains("'"))
                    includeFile = quotedName.replace("'", "");
                else
                    includeFile = quotedName.replace("\"", "");

                File requiredFile;
                if (includeFile.startsWith("./") || includeFile.startsWith("../")) {

                    String childFileName = currentFolder + File.separator + includeFile;

                    // As Node.js: the file, then the file with .js, then a directory's package.json
                    // main or index.js.
                    if (!new File(childFileName).isFile()) {
                        if (new File(childFileName + ".js").isFile()) {
                            includeFile += ".js";
                        } else if (new File(childFileName).isDirectory()) {
                            File entry = NodeModuleUtils.getModuleEntryFile(new File(childFileName), false);
                            includeFile += File.separator + (entry != null ? new File(childFileName).toURI().relativize(entry.toURI()).getPath() : "index.js");
                        }
                    }

                    childFileName = currentFolder + File.separator + includeFile;
                    requiredFile = new File(childFileName);
                    if (requiredFile.exists()) {
                        try {
                            // Keyed by canonical path so RequireGraphBuilder can match it after
                            // canonicalizing its own path.
                            String key =  new File(currentDir.getCanonicalPath() + File.separator + includeFile.replace("'","")).getCanonicalPath();
                            recordRequire(key,currentFile.getCanonicalPath());
                            resolvedFiles .add(requiredFile.getCanonicalPath());

                            if (!queuedFiles.contains(requiredFile.getCanonicalPath())) {
                                queuedFiles.add(requiredFile.getCanonicalPath());
                                pendingFiles.add(requiredFile.getCanonicalPath());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
                else{
                    try {
                        // External modules are keyed by the name as written, e.g. "lodash".
                        recordRequire(includeFile,currentFile.getCanonicalPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    externalModules.add(includeFile);
                }
            }
        }
        return true;
    }

    private static void recordRequire(String key, String dependent) {
        if(!requiredBy.containsKey(key))
            requiredBy.put(key, new HashSet<>());
        requiredBy.get(key).add(dependent);
    }


}
