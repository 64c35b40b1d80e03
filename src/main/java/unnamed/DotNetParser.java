/*
 * Parses a .NET source file by running an external dotnet program that writes the file's abstract
 * representation as JSON, which is read back into an ARFile. Each class's superclass expressions
 * are resolved first against classes in the same file and then, through a type-to-DLL map read
 * from an imports JSON, by parsing the containing DLL through the base parser. The imports path
 * and DLL map persist from the last doParse call that supplied them. The project directory is
 * static and therefore shared by all instances.
 */
package unnamed;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

public final class DotNetParser extends AbstractArParser {
   private final Consumer<String> logger;
   /**
    * When null, the tool is started with dotnet run; otherwise the prebuilt DLL under
    * bin/Release/<frameworkName> is run.
    */
   public TargetFramework framework;
   private ScopeVisitor scopeVisitor = new ScopeInitializer();
   /**
    * Static and shared by every instance; each constructor call and each doParse with a non-null
    * project path overwrite it.
    */
   private static File dotNetProjectDir = new File(CommandResolver.resolvePath("../../dotNet/DotnetPrioritize/PrioritizeArParser"));
   private String importsPath;
   /**
    * Built from the imports JSON; parseExternalType looks up generic-stripped type names here and
    * gives up with a warning while it is null.
    */
   private Map<String, String> typeToDllMap;
   /**
    * Optional; when set, an import request's class name is replaced by its entry here, if any,
    * before being passed as -type.
    */
   public Map<String, String> typeAliases;

   private DotNetParser(File projectPath, TargetFramework framework, Consumer<String> logger) {
      dotNetProjectDir = projectPath;
      this.framework = framework;
      this.logger = logger;
   }

   DotNetParser(File projectPath, Consumer<String> logger) {
      this(projectPath, TargetFrameworkResolver.DEFAULT_FRAMEWORK, logger);
   }

   @Override
   public final ScopeVisitor getScopeVisitor() {
      return this.scopeVisitor;
   }

   @Override
   protected final void linkConstructors(ARType parsedFile) {
      // Only direct members of a class are checked; a method whose name equals the class name
      // becomes a constructor.
      parsedFile.getDescendants().stream().filter((element) -> {
         return element instanceof ARClass;
      }).map((element) -> {
         return (ARClass)element;
      }).forEach((parsedClass) -> {
         parsedClass.getDirectSubtypes().forEach((element) -> {
            if (element instanceof ARMethod && element.getName().equals(parsedClass.getName())) {
               ((ARMethod)element).setConstructor(true);
            }

         });
      });
   }

   @Override
   @SneakyThrows
   protected final ARFile doParse(FileContext fd, String importsPath, File projectPath) {
      String filepath = fd.path;
      String alias = null;
      if (fd instanceof ImportRequest) {
         alias = ((ImportRequest)fd).className;
      }

      if (alias != null && this.typeAliases != null) {
         alias = this.typeAliases.getOrDefault(alias, alias);
      }

      if (projectPath != null) {
         DotNetParser.dotNetProjectDir = projectPath;
      }

      // The map is re-read on every call that has an imports path; if the file is missing, the
      // previous map, possibly null, stays in use.
      if (importsPath != null) {
         this.importsPath = importsPath;

         try (FileReader reader = new FileReader(this.importsPath)) {
            this.typeToDllMap = (new Gson()).fromJson(reader, Map.class);
         } catch (FileNotFoundException e) {
            ;
         }
      }

      // The output lands in the base path, named after the input's file name, so src/Foo.cs gives
      // Foo.cs.json there.
      File outputFile = (new File(basePath, (new File(filepath)).getName() + ".json")).getCanonicalFile();
      DotnetRunner runner;
      // The -importJson and -type flags and their values are filled in only when a valid imports
      // path or an alias exists; otherwise null takes their slots.
      if ((runner = new DotnetRunner(DotNetParser.dotNetProjectDir.toString(), this.framework, "-inputFile", filepath, "-outputFile", outputFile.getCanonicalPath(), this.hasImportsJson() ? "-importJson" : null, this.hasImportsJson() ? this.importsPath : null, alias != null ? "-type" : null, alias)).framework == null) {
         runner.runProcess(DotnetRunner.concatArrays(new String[]{"dotnet", "run"}, runner.arguments));
      } else {
         runner.runProcess(DotnetRunner.concatArrays(new String[]{"dotnet", "bin/Release/" + runner.framework.frameworkName + "/PrioritizeArParser.dll"}, runner.arguments));
      }

      String jsonFileContent = FileCleaner.readString(outputFile, StandardCharsets.UTF_8);
      ARFile ast = this.gson.fromJson(jsonFileContent, ARFile.class);
      ast.getDescendants().stream().filter((element) -> {
         return element instanceof ARClass;
      }).map((element) -> {
         return (ARClass)element;
      }).forEach((parsedClass) -> {
         // The current file is searched first; only on a miss is the DLL parsed, and if that also
         // fails the class gets no entry for this superclass.
         parsedClass.getSuperClassExpressions().forEach((expr) -> {
            String superclassName = expr.toString();
            if (this.resolveSuperclass(ast, parsedClass, superclassName) == null) {
               ARFile superclass;
               if ((superclass = this.parseExternalType(superclassName)) != null) {
                  this.resolveSuperclass(superclass, parsedClass, superclassName);
               }
            }

         });
      });
      this.recordTypes(ast, filepath, fd);
      return ast;
   }

   /**
    * Caches this AST under an import request for every class it declares except the requested one,
    * without replacing existing entries, so a later request for a sibling class can be found in
    * the cache.
    */
   private void recordTypes(ARFile ast, String fileName, FileContext fd) {
      List<ARClass> types = ast.getDescendants().stream().filter((element) -> {
         return element instanceof ARClass;
      }).map((element) -> {
         return (ARClass)element;
      }).collect(Collectors.toList());
      String importClassname = null;
      if (fd instanceof ImportRequest) {
         importClassname = ((ImportRequest)fd).className;
      }

      for (ARClass arClass : types) {
         if (!arClass.getName().equals(importClassname)) {
            ImportRequest classRequest = new ImportRequest(fileName, arClass.getName());
            if (fileCache.getIfPresent(classRequest) == null) {
               fileCache.put(classRequest, ast);
            }
         }
      }

   }

   /**
    * Only a path ending in imports.json counts; any other path logs a warning on each call and is
    * treated as absent.
    */
   private boolean hasImportsJson() {
      if (this.importsPath == null) {
         return false;
      } else if (this.importsPath.endsWith("imports.json")) {
         return true;
      } else {
         this.reportWarning("An imports json with invalid filename was supplied: " + this.importsPath);
         return false;
      }
   }

   /**
    * Returns null with a warning when no map is loaded or the stripped name has no DLL entry. A
    * parse failure becomes a RuntimeException naming the imports file.
    */
   private ARFile parseExternalType(String superclassName) {
      if (this.typeToDllMap == null) {
         this.reportWarning("type2DllPath is null, cannot look for " + superclassName);
         return null;
      } else {
         String strippedName = this.stripGenerics(superclassName);
         String dllPath;
         if ((dllPath = this.typeToDllMap.get(strippedName)) != null) {
            try {
               // parseFile throws this checked exception without declaring it
               if (false) {
                  throw (UnsupportedFileException) null;
               }
               return super.parseFile(new ImportRequest(dllPath, strippedName), this.importsPath, dotNetProjectDir);
            } catch (UnsupportedFileException e) {
               throw new RuntimeException("External file could not be parsed : " + superclassName + ", check imports file " + this.importsPath + " " + e.getMessage());
            }
         } else {
            this.reportWarning("Failed to find containing DLL for type : " + superclassName + ", check imports file " + this.importsPath);
            return null;
         }
      }
   }

   private void reportWarning(String message) {
      if (this.logger != null) {
         this.logger.accept(message);
      }

   }

   /**
    * Keeps everything before the first '<', so Dictionary<string, List<int>> becomes Dictionary.
    * Text after the last '>', as in Foo<T>.Bar, is dropped too, but logged.
    */
   private String stripGenerics(String superclassName) {
      String superclassNameNoGenerics = superclassName;
      if (superclassName.contains("<")) {
         int leftAngle = superclassName.indexOf('<');
         int rightAngle = superclassName.lastIndexOf('>');
         superclassNameNoGenerics = superclassName.substring(0, leftAngle);
         if (hasTextAfter(superclassName, rightAngle) && this.logger != null) {
            this.logger.accept("Unexpected class name with generics: " + superclassName + ". After removing: " + superclassNameNoGenerics);
         }
      }

      return superclassNameNoGenerics;
   }

   /**
    * Also true when no '>' exists, since rightAngle is then -1, so an unclosed Foo<T is logged as
    * well.
    */
   private static boolean hasTextAfter(String superclass, int rightAngle) {
      return rightAngle < superclass.length() - 1;
   }

   /**
    * Links the class found under the stripped name as a superclass of parsedClass and returns it.
    * It returns null instead when none is found, so the caller can try an external DLL.
    */
   private ARClass resolveSuperclass(ARFile superFile, ARType parsedClass, String superclassName) {
      ARClass superARClass = superFile.searchDeclaredClass(this.stripGenerics(superclassName));
      if (superARClass != null) {
         ((ARClass)parsedClass).expandSuperclasses(Collections.singleton(superARClass));
      }

      return superARClass;
   }
}
