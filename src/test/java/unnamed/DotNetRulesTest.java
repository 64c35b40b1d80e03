package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the .NET analysis rests on, run through the dotnet stand-in of stubs/bin (on the
 * tests' PATH) over assemblies compiled here with Mono's mcs.
 */
class DotNetRulesTest {

    static final String LIB = "namespace Lib { public class Base { public virtual void Hook() {} }\n"
            + "public class Parser : Base { public static string Parse(string s) { return s.Trim(); }\n"
            + "public static string Safe(string s) { return s; } public int Count { get; set; } } }";
    static final Path TOOLS = Paths.get("001_unnamed/src/main/resources/dotNet/DotnetPrioritize");

    @TempDir
    Path dir;

    /** Compiles C# source into dir/name (a .dll is a library), referencing the given assemblies. */
    static Path compile(Path dir, String name, String source, Path... references) throws Exception {
        Path cs = Files.writeString(dir.resolve(name + ".cs"), source);
        List<String> command = new ArrayList<>(List.of("mcs", "-out:" + dir.resolve(name), cs.toString()));
        if (name.endsWith(".dll")) {
            command.add("-target:library");
        }
        for (Path reference : references) {
            command.add("-r:" + reference);
        }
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

        assertEquals(TargetFramework.NETCOREAPP3_1, TargetFrameworkResolver.resolveFramework(TOOLS.toString(), core.toString()));
        assertEquals(TargetFramework.NET4_7_2, TargetFrameworkResolver.resolveFramework(TOOLS.toString(), project.toString()));
        // no attribute: not a .NET Core assembly, so the .NET Framework resolver names its mscorlib 4.0
        assertEquals(TargetFramework.NET4_0, TargetFrameworkResolver.resolveFramework(TOOLS.toString(), plain.toString()));
    }
}
