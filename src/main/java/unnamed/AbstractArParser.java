/*
 * Keeps one parser per language in a static registry and runs a shared pipeline that turns a
 * source file into an ARFile. parseFile checks the path against the allowed prefixes and makes it
 * canonical. On a cache miss it calls the subclass doParse, then links parents, visits types,
 * calls linkConstructors and builds CFGs. The cache, type store, parent linker, prefixes and type
 * visitor runner belong to each parser and are rebuilt by reset, which the factory calls before a
 * new parser is handed out. The static basePath is shared by all parsers and can be replaced
 * through getOrCreateParser.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.BooleanLiteral;
import org.lorlerix.analysis.ar.nodes.BytesLiteral;
import org.lorlerix.analysis.ar.nodes.CompositeExpression;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.FloatLiteral;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.LongLiteral;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.NoneLiteral;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.StringLiteral;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;

/**
 * Base parser: one shared instance per language, a per-parser cache of parsed files, and the Gson
 * setup for the AR JSON format.
 */
public abstract class AbstractArParser {
   /**
    * Shared by every parser; the static block sets it to the absolute temp directory, and
    * subclasses use it as a working or output directory.
    */
   protected static String basePath;
   /**
    * Plain HashMap holding at most one parser per Language; it is guarded only when callers go
    * through the two synchronized factory methods.
    */
   private static Map<Language, AbstractArParser> parsersByLanguage;
   private ScopeVisitor scopeVisitor = new ScopeVisitor();
   /**
    * Discriminator fields literalType and node_type choose the concrete node class when reading
    * tool JSON.
    */
   protected final Gson gson = new GsonBuilder()
         .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(Literal.class, "literalType")
         .registerSubtype(LongLiteral.class, "INT").registerSubtype(StringLiteral.class, "STR")
         .registerSubtype(BytesLiteral.class, "BYTES").registerSubtype(BooleanLiteral.class, "BOOL")
         .registerSubtype(NoneLiteral.class, "NONE").registerSubtype(FloatLiteral.class, "FLOAT"))
         .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(ARType.class, "node_type")
         .registerSubtype(ARFile.class, "FILE").registerSubtype(ARClass.class, "CLASS")
         .registerSubtype(ARMethod.class, "METHOD"))
         .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(AbstractRepresentationNode.class, "node_type")
         .registerSubtype(ARFile.class, "FILE").registerSubtype(ARMethod.class, "METHOD")
         .registerSubtype(ARClass.class, "CLASS").registerSubtype(Literal.class, "LITERAL")
         .registerSubtype(Identifier.class, "IDENTIFIER").registerSubtype(Assignment.class, "ASSIGNMENT")
         .registerSubtype(DefaultAssignment.class, "DEFAULT_ASSIGNMENT")
         .registerSubtype(UnpackArgument.class, "UNPACK_ARG").registerSubtype(Import.class, "IMPORT")
         .registerSubtype(ImportAll.class, "IMPORT_ALL").registerSubtype(MemberExpression.class, "MEMBER_EXPRESSION")
         .registerSubtype(CompositeExpression.class, "COMPOSITE").registerSubtype(Return.class, "RETURN")
         .registerSubtype(MethodInvocation.class, "METHOD_INVOCATION")).create();
   /**
    * Concurrency level 1: parsing is expected to run mostly from a single thread.
    */
   protected Cache<FileContext, ARFile> fileCache = CacheBuilder.newBuilder().concurrencyLevel(1).build();
   protected TypeStore analyzedTypes = new TypeStore();
   /**
    * Stays null until reset runs, so parseFile needs reset first; it is built from
    * getScopeVisitor, so an overriding subclass supplies its own visitor.
    */
   private TypeVisitorRunner typeVisitorRunner;
   private ParentLinkingVisitor parentLinker = new ParentLinkingVisitor(this, (byte) 0);
   /**
    * An empty set lifts the path restriction in parseFile; reset always leaves it empty.
    */
   private Set<String> allowedPrefixes = new HashSet<>();

   /**
    * Passes null for both basePath and logger, so the shared base path stays as it is.
    */
   public static synchronized AbstractArParser getParser(Language language) {
      return getOrCreateParser(language, null, null);
   }

   public static synchronized AbstractArParser getParserWithBasePath(Language language, String basePath) {
      return getOrCreateParser(language, basePath, null);
   }

   /**
    * Not synchronized itself; callers with a logger must serialize access. A non-null basePath
    * changes the shared path for all parsers, and the logger is used only on first creation.
    */
   public static AbstractArParser getOrCreateParser(Language language, String basePath, Consumer<String> logger) {
      if (basePath != null) {
         AbstractArParser.basePath = basePath;
      }

      // Lazily creates the parser on first request; later calls return the same instance even if a
      // different logger is given.
      if (!parsersByLanguage.containsKey(language)) {
         AbstractArParser parser = createParser(language, logger);
         parsersByLanguage.put(language, parser);
      }

      return parsersByLanguage.get(language);
   }

   /**
    * Every branch constructs the parser and calls reset before returning it, so it is ready for
    * parseFile; any other language throws.
    */
   private static AbstractArParser createParser(Language language, Consumer<String> logger) {
      switch(language) {
      case DotNet: {
         DotNetParser parser;
         (parser = new DotNetParser(findDotNetProject(), logger)).reset();
         return parser;
      }
      case Python: {
         PythonArParser parser;
         (parser = new PythonArParser(findPythonProject())).reset();
         return parser;
      }
      case C: {
         CParser parser;
         (parser = new CParser(new GccCfgDumper(), new ParserHolder(new AntlrParserWrapper()))).reset();
         return parser;
      }
      default:
         throw new UnsupportedOperationException("Unsupported language " + language);
      }
   }

   /**
    * Not synchronized; each registered parser drops its cache, type store and prefixes.
    */
   public static void resetAllParsers() {
      parsersByLanguage.values().forEach(AbstractArParser::reset);
   }

   public ScopeVisitor getScopeVisitor() {
      return this.scopeVisitor;
   }

   /**
    * Paths are relative to the working directory: two levels up is used if it holds the csproj,
    * otherwise one level up is returned without checking it.
    */
   private static File findDotNetProject() {
      Path defaultPath;
      if (Paths.get((defaultPath = Paths.get("../../dotNet/DotnetPrioritize/PrioritizeArParser")).toString(), "PrioritizeArParser.csproj").toFile().exists()) {
         return defaultPath.toFile();
      } else {
         return Paths.get("../dotNet/DotnetPrioritize/PrioritizeArParser").toFile();
      }
   }

   /**
    * Uses ../python when it contains run.bat, else falls back to ../python/python without checking
    * that it exists.
    */
   private static File findPythonProject() {
      Path defaultPath = Paths.get("..", "python");
      return Paths.get(defaultPath.toString(), "run.bat").toFile().exists() ? defaultPath.toFile() : Paths.get("..", "python", "python").toFile();
   }

   /**
    * Replaces state rather than clearing it, so ARFiles already cached are no longer reachable
    * from this parser.
    */
   public void reset() {
      this.fileCache = CacheBuilder.newBuilder().concurrencyLevel(1).build();
      this.analyzedTypes = new TypeStore();
      this.parentLinker = new ParentLinkingVisitor(this, (byte) 0);
      this.allowedPrefixes = new HashSet<>();
      this.typeVisitorRunner = new TypeVisitorRunner(this.getScopeVisitor());
   }

   /**
    * Wraps the plain path in a PathRequest so it goes through the same allow check and cache as
    * other requests.
    */
   public final ARFile parseFile(String filepath, String importsJsonPath, File projectPath) {
      return this.parseFile(new PathRequest(filepath), importsJsonPath, projectPath);
   }

   @SneakyThrows
   public final ARFile parseFile(FileContext fd, String importsJsonPath, File projectPath) {
      String path = fd.path;
      // With no prefixes every path is allowed; otherwise extracted Python core files or paths
      // containing a prefix are.
      boolean allowCall = this.allowedPrefixes.isEmpty() || PythonCoreExtractor.instance.extractedFiles.stream().anyMatch((file) -> {
         return CommandResolver.pathMatches(file, new File(path));
      });
      // Runs even when allowCall is already true; the first prefix found anywhere in the path
      // string allows the call.
      Iterator<String> prefixes = this.allowedPrefixes.iterator();

      while(prefixes.hasNext()) {
         String prefix = prefixes.next();
         if (path.contains(prefix)) {
            allowCall = true;
            break;
         }
      }

      if (!allowCall) {
         throw new UnsupportedFileException(path);
      } else if (Strings.isNullOrEmpty(path)) {
         throw new InvalidFilepathException("Filepath cannot be null or empty");
      } else {
         // Keyed by canonical path so different spellings of one file share a cache entry.
         String canonical = canonicalPath(fd.path);
         // Copies the request so the caller's FileContext keeps its path; for example
         // "dir/../a.py" and "a.py" in the same folder give one key.
         FileContext cacheKey = fd.copy();
         cacheKey.path = canonical;

         try {
            // Order matters: parent links, then type visits, then constructors, then CFGs for
            // descendants before the file itself.
            return this.fileCache.get(cacheKey, () -> {
               // doParse gets the canonical key, not the caller's context, so subclasses see the
               // resolved path.
               ARFile compilationUnit = this.doParse(cacheKey, importsJsonPath, projectPath);
               compilationUnit.accept(this.parentLinker, null);
               this.typeVisitorRunner.visitTypes(compilationUnit);
               this.linkConstructors(compilationUnit);
               compilationUnit.getDescendants().forEach((node) -> {
                  if (node instanceof ARType) {
                     ((ARType)node).initCfg();
                  }

               });
               compilationUnit.initCfg();
               return compilationUnit;
            });
         } catch (Exception e) {
            // Syntax errors from the external process become a NestedAnalysisException; other
            // runtime causes are rethrown wrapped, the rest as AnalysisException.
            if (e.getCause() != null && e.getCause() instanceof CommandFailedException && ((CommandFailedException)e.getCause()).output.contains("SyntaxError")) {
               throw new NestedAnalysisException(this, path, e);
            } else if (e.getCause() instanceof RuntimeException && !(e.getCause() instanceof CommandFailedException)) {
               throw new RuntimeException(e.getCause());
            } else {
               throw new AnalysisException(this, String.format("Couldn't parse file at %s. Details = %s", path, e.getMessage()), e);
            }
         }
      }
   }

   /**
    * Resolves "." and ".." segments and symbolic links; an IOException is rethrown unchecked with
    * the path in the message.
    */
   private static String canonicalPath(String filepath) {
      try {
         return (new File(filepath)).getCanonicalPath();
      } catch (IOException e) {
         throw new RuntimeException("Couldn't find canonical path for given filepath: " + filepath, e);
      }
   }

   /**
    * Called once per newly parsed file, after type visiting and before CFGs are built.
    */
   protected abstract void linkConstructors(ARType parsedFile);

   /**
    * Runs inside the cache loader, so it is called at most once per cached key until reset or
    * eviction.
    */
   protected abstract ARFile doParse(FileContext fd, String importsPath, File projectPath);

   /**
    * Calling clearData on each cached ARFile frees its analysis data while later parseFile calls
    * still return the same objects without parsing again.
    */
   public final void clearData() {
      // Clears the data of cached files but leaves them in the cache.
      this.fileCache.asMap().forEach((fd, cu) -> {
         cu.clearData();
      });
   }

   static {
      // Default base path used until a caller passes another one to getOrCreateParser.
      basePath = FileCleaner.tempDirectory().getAbsolutePath();
      parsersByLanguage = new HashMap<>();
   }
}
