/*
 * Transpiles a JavaScript file with an external Node script, then parses the resulting source into
 * a Rhino AST whose positions are mapped through a source map and whose source name uses the
 * original file name. build drives the flow: run launches the script, the resolved module is
 * copied into a temporary file, buildRhinoAst parses it, and the temporary, new and map files are
 * deleted afterwards. Results are cached per input file. Parse errors pile up in a static map
 * shared by all threads, keyed by thread name and then by source name.
 */
package lorlerix.analysis.rhino.babel.parser;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.ibm.wala.classLoader.ModuleEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ast.AstRoot;

import unnamed.ToolLocator;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import unnamed.ErrorCollector;
import unnamed.ProcessRunner;
import unnamed.SourceMapLineMapper;
import unnamed.SourceModuleLocator;
import unnamed.SourceNameSetter;

/**
 * Transpile and parse a javascript file to Rhino AST
 *
 */
public class Parser {

	private static final int DEFAULT_WALA_OFFSET = 7;

	public static Map<String, Map<String, Set<String>>> errors = new ConcurrentHashMap<>();
	
	/**
	 * Keyed by the original file, so a later build for the same file returns the stored AST
	 * without rerunning Node or reading newFile; at most 1000 entries are kept.
	 */
	private static Cache<File, AstRoot> astCache = CacheBuilder.newBuilder().maximumSize(1000).build();

	private static ToolLocator toolLocator = ToolLocator.INSTANCE;

	public static AstRoot build(File file, File newFile, File rootDir) throws Exception {
		// Guava runs this loader only on a cache miss, and an entry is stored only when the whole
		// sequence below returns normally.
		return astCache.get(file, () -> {
			AstRoot ast = null;
			
			// The external script runs before newFile is resolved and read, and a nonzero exit
			// aborts the build by exception.
			run(file);
			ModuleEntry newSource = SourceModuleLocator.resolveModule(rootDir, newFile);
			Reader newSourceReader = new InputStreamReader(newSource.getInputStream());
			StringBuilder buffer = new StringBuilder();
			int intValueOfChar;
			try {
				// Copies the module's content one character at a time; read returns -1 only at end
				// of stream.
				while ((intValueOfChar = newSourceReader.read()) != -1) {
					buffer.append((char) intValueOfChar);
				}
			} finally {
				newSourceReader.close();
			}
			// The copy sits in newFile's own directory, so buildRhinoAst gives the AST a source
			// name in that directory.
			File tempFile = File.createTempFile("______", "__EUA__" + newFile.getName(), newFile.getParentFile());
			String mapPath = null;
			try {
				try (BufferedWriter writer = Files.newBufferedWriter(tempFile.toPath())) {
					writer.write(buffer.toString());
				}
				ast = buildRhinoAst(tempFile.getCanonicalPath(), file.getName());
				String canonicalPath = file.getCanonicalPath();
				// Worked example: "/src/app.js" becomes "/src/app_transpiled.map"; a path with no
				// dot makes lastIndexOf return -1 and substring throw, which takes the catch
				// branch.
				mapPath = canonicalPath.substring(0, canonicalPath.lastIndexOf(".")) + "_transpiled.map";
				new SourceMapLineMapper(ast, new File(mapPath));
			} catch (Exception e) {
				LoggerQueueSingleton.getInstance().log(MessageCode.EUA110 + ": " + file.toString() + "failed to convert");
				// The failure ends the cache lookup for this file, with its cause, rather than
				// storing a result.
				throw e;
			} finally {
				// Cleanup runs on success and failure alike, so the temporary copy, newFile and
				// any map file do not outlive this call; mapPath stays null when the failure came
				// before it was computed.
				tempFile.delete();
				newFile.delete();
				if (mapPath != null) {
					new File(mapPath).delete();
				}
			}
			return ast;
		});
	}

	public static AstRoot buildRhinoAst(String file, String sourceName) throws IOException {
		// Lines are rejoined one for one, so the parsed text keeps the file's line count and
		// reported line numbers match the file.
		String fileContent =  String.join(System.lineSeparator(), getFileLines(file));
		AstRoot ast = null;
		ErrorCollector reporter = new ErrorCollector();
		CompilerEnvirons compilerEnv = new CompilerEnvirons();
		compilerEnv.setErrorReporter(reporter);
		compilerEnv.setReservedKeywordAsIdentifier(true);
		compilerEnv.setIdeMode(true);
		ast = new org.mozilla.javascript.Parser(compilerEnv, compilerEnv.getErrorReporter()).parse(fileContent, file, 1);
		// Example: "app.js" becomes "app", so the AST source name ends in "app.js" and errors are
		// stored under "app"; a name without ".js" is used as is.
		if (sourceName.endsWith(".js")) {
			sourceName = FilenameUtils.removeExtension(sourceName);
		}

		ast.setSourceName(new File(new File(file).getParent(), sourceName + ".js").getCanonicalPath());
		new SourceNameSetter(ast, sourceName);
		
		// Messages land under the current thread's name and then the source name, and the sets
		// merge repeated parses so duplicate messages collapse.
		if (reporter.getErrors().size() > 0) {
			if (!errors.containsKey(Thread.currentThread().getName()))
				errors.put(Thread.currentThread().getName(), new HashMap<>());
			if (!errors.get(Thread.currentThread().getName()).containsKey(sourceName))
				errors.get(Thread.currentThread().getName()).put(sourceName, new HashSet<>());
			errors.get(Thread.currentThread().getName()).get(sourceName).addAll(reporter.getErrors());
		}
		return ast;
	}

	public static File run(File file) throws Exception {
		String appdir = System.getProperty("user.dir");
		String javascriptParser;
		// When the locator is disabled, the script is looked up in a sibling directory resolved
		// against the working directory.
		if (ToolLocator.isEnabled()) {
			javascriptParser = Paths.get(toolLocator.baseDir.toString(), "javaScriptParser.js").toString();
		} else {
			javascriptParser = Paths.get("../NodeJsJavaScriptAST/javaScriptParser.js").toFile().getCanonicalPath();
		}
		// The Node process gets the script and the canonical input path, and runs in the JVM's
		// working directory.
		String[] args = {"node", javascriptParser, file.getCanonicalPath()};
		String appDirectory = Paths.get(appdir).toAbsolutePath().toString();
		ProcessRunner buildProcess = new ProcessRunner(appDirectory, args);
		LoggerQueueSingleton.getInstance().log("Executing: " + appDirectory + " " + Arrays.toString(args));
		int exitCode = buildProcess.execute();
		// A nonzero exit is reported with the full argument list rendered as JSON.
		if (exitCode != 0) {
			throw new Exception("Can not run: " + new Gson().toJson(args));
		} else {
			final String fileName = new File(file.getParentFile().getCanonicalPath(), file.getName().replace(".js","_transpiled.js")).getCanonicalPath();
			new File(fileName);
		}

		// Returns the same File it was given.
		return file;
	}
	
	
	private static List<String> getFileLines(String file) throws IOException {
		return Files.readAllLines(Paths.get(file)).stream()
				.map(x -> commentShebangs(x))
				.collect(Collectors.toList());
	}

	/**
	 * Turning a "#!" line into a "//" comment lets Rhino parse it while keeping the line count;
	 * for example "#!/usr/bin/env node" becomes "//#!/usr/bin/env node".
	 */
	private static String commentShebangs(String line) {
		if (line.startsWith("#!"))
			return "//" + line;
		else 
			return line;
	}

	
}
