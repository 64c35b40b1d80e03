/*
 * Checks the .NET side of the analysis directly: framework resolution for an assembly or a project
 * folder, and the AR that DotNetParser builds from compiled assemblies. That AR holds the calls,
 * the bindings of types from other assemblies and the superclasses linked through an imports JSON
 * file. Assemblies are compiled into the temporary directory for each test. LIB, TOOLS and compile
 * are also used by the end-to-end analyzer test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;

/**
 * The rules the .NET analysis rests on, run through the dotnet stand-in of stubs/bin (on the
 * tests' PATH) over assemblies compiled here with Mono's mcs.
 */
class DotNetRulesTest {

    /**
     * Parser derives from Base, so the superclass test can follow a chain two levels into the
     * library; Count yields a get_Count accessor.
     */
    static final String LIB = "namespace Lib { public class Base { public virtual void Hook() {} }\n"
            + "public class Parser : Base { public static string Parse(string s) { return s.Trim(); }\n"
            + "public static string Safe(string s) { return s; } public int Count { get; set; } } }";
    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    static final Path TOOLS = Paths.get("src/main/resources/dotNet/DotnetPrioritize");

    @TempDir
    Path dir;

    /** Compiles C# source into dir/name (a .dll is a library), referencing the given assemblies. */
    static Path compile(Path dir, String name, String source, Path... references) throws Exception {
        // The source is written beside the output as name.cs, for example Lib.dll.cs for Lib.dll.
        Path cs = Files.writeString(dir.resolve(name + ".cs"), source);
        List<String> command = new ArrayList<>(List.of("mcs", "-out:" + dir.resolve(name), cs.toString()));
        // A .dll name selects a library target; any other name keeps the compiler's default
        // target.
        if (name.endsWith(".dll")) {
            command.add("-target:library");
        }
        for (Path reference : references) {
            command.add("-r:" + reference);
        }
        // Compiler messages share one stream and become the assertion message when the exit code
        // is not 0.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return dir.resolve(name);
    }

    @Test
    void theFrameworkComesFromTheAttributeOrProjectElseTheReferencedCoreLibrary() throws Exception {
        Path core = compile(dir, "Core.dll", "[assembly: System.Runtime.Versioning.TargetFramework(\".NETCoreApp,Version=v3.1\")]\n"
                + "namespace C { public class A {} }");
        Path plain = compile(dir, "Plain.dll", "namespace P { public class A {} }");
        Path project = Files.createDirectories(dir.resolve("project"));
        Files.writeString(project.resolve("Web.csproj"), "<Project><PropertyGroup><TargetFrameworkVersion>v4.7.2</TargetFrameworkVersion>"
                + "</PropertyGroup></Project>");

        // Core.dll carries the attribute naming .NETCoreApp 3.1, while the project folder's csproj
        // gives TargetFrameworkVersion v4.7.2.
        assertEquals(TargetFramework.NETCOREAPP3_1, TargetFrameworkResolver.resolveFramework(TOOLS.toString(), core.toString()));
        assertEquals(TargetFramework.NET4_7_2, TargetFrameworkResolver.resolveFramework(TOOLS.toString(), project.toString()));
        // no attribute: not a .NET Core assembly, so the .NET Framework resolver names its mscorlib 4.0
        assertEquals(TargetFramework.NET4_0, TargetFrameworkResolver.resolveFramework(TOOLS.toString(), plain.toString()));
    }

    /** The AR of an assembly (or of one type of it) from the parser the analysis uses, with the tool run from its project. */
    private ARFile parse(Path assembly, String type, Path imports) {
        // getOrCreateParser can return a parser used by an earlier call, so reset runs before each
        // parse.
        DotNetParser parser = (DotNetParser) AbstractArParser.getOrCreateParser(Language.DotNet, dir.resolve("out").toString(), null);
        parser.reset();
        parser.framework = null; // `dotnet run` in the tool's project folder
        // A type name turns the request into an ImportRequest for that one type; without one, the
        // whole assembly is parsed.
        return parser.parseFile(type == null ? new PathRequest(assembly.toString()) : new ImportRequest(assembly.toString(), type),
                imports.toString(), TOOLS.resolve("PrioritizeArParser").toFile());
    }

    private Path imports(Path lib) throws Exception {
        // Maps both library types to the Lib.dll path, so references from another assembly can be
        // bound to it.
        return Files.writeString(dir.resolve("imports.json"), "{\"Lib.Parser\": \"" + lib + "\", \"Lib.Base\": \"" + lib + "\"}");
    }

    @Test
    void theArOfAnAssemblyHoldsItsTypesTheCallsInTheirMethodsAndTheTypesItUses() throws Exception {
        Path lib = compile(dir, "Lib.dll", LIB);
        Path app = compile(dir, "App.dll", "namespace App { public class Program { public static void Main() { Lib.Parser.Parse(\"a\"); } } }", lib);
        ARFile file = parse(app, null, imports(lib));
        // Finds Main in App.Program and takes the target of its first invocation; Parse is static,
        // so the target is a member on the identifier Lib.Parser.
        MemberExpression call = (MemberExpression) file.searchDeclaredClass("App.Program").getDeclarations().stream()
                .filter(m -> m.getName().equals("Main")).findFirst().get().getCfg().stream()
                .filter(n -> n instanceof MethodInvocation).map(n -> ((MethodInvocation) n).getTarget()).findFirst().get();
        assertEquals("Lib.Parser.Parse", ((Identifier) call.getObject()).getName() + "." + call.getMember());
        // the used type of the other assembly is bound in the file: Lib.Parser = import(Lib.dll).Lib.Parser
        Assignment binding = (Assignment) file.getCfg().stream().filter(n -> n instanceof Assignment).findFirst().get();
        assertEquals("Lib.Parser", ((Identifier) binding.getLhs()).getName());
        assertEquals(lib.toString(), ((Import) ((MemberExpression) binding.getRhs()).getObject()).getImportedFilepath());

        // Asking for a type that Lib.dll does not define must fail with this message.
        Exception missing = assertThrows(RuntimeException.class, () -> parse(lib, "Lib.Missing", imports(lib)));
        assertTrue(String.valueOf(missing.getMessage()).contains("Could not find type definition"), missing.getMessage());
    }

    @Test
    void aSuperclassInAnotherAssemblyIsLinkedThroughImportsJson() throws Exception {
        Path lib = compile(dir, "Lib.dll", LIB);
        Path app = compile(dir, "App.dll", "namespace App { public class Derived : Lib.Parser { } }", lib);
        // The first processed superclass of App.Derived is Lib.Parser, found through imports.json
        // and placed in the AR file of Lib.dll.
        ARClass parser = parse(app, null, imports(lib)).searchDeclaredClass("App.Derived").getProcessedSuperclasses().iterator().next();
        assertEquals("Lib.Parser " + lib, parser.getName() + " " + parser.getARFile().getFilepath());
        // and the superclass's own, in its assembly
        assertEquals("Lib.Base", parser.getProcessedSuperclasses().iterator().next().getName());
    }
}
