package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import com.ibm.wala.ipa.callgraph.AnalysisScope;

/**
 * Writes the analysis-scope files of the call-graph library: the JDK (primordial), then the
 * application's classes and its library jars, all in the application loader.
 */
public final class ScopeFileWriter {
    /** Newest class-file major version the call-graph library reads (Java 16). */
    private static final int MAX_CLASS_VERSION = 60;

    private ScopeFileWriter() {
    }

    public static void write(String classPath, String appDir, String scopeFile, Set<String> jars) {
        StringBuilder out = new StringBuilder(primordial());
        write(appDir, jars, out, classPath.split(File.pathSeparator), null);
        try {
            Files.write(Paths.get(scopeFile), out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Appends the application and each class-path entry that jars holds. */
    public static void write(String appDir, Set<String> jars, StringBuilder out, String[] classPath, Set<AnalysisScope> classFiles) {
        out.append(line(appDir));
        for (String entry : classPath) {
            if (!entry.isEmpty() && jars.contains(entry) && new File(entry).exists()) {
                out.append(line(entry));
            }
        }
    }

    private static String line(String path) {
        return "Application,Java," + (new File(path).isDirectory() ? "binaryDir," : "jarFile,") + path + "\n";
    }

    /**
     * The primordial lines. The JDK has no rt.jar since Java 9, so its java.base classes that the
     * call graphs keep are copied once into a jar, their class-file version lowered to one the
     * library reads.
     */
    public static synchronized String primordial() {
        File jdk = new File(System.getProperty("java.io.tmpdir"), "eua-java.base-" + System.getProperty("java.version") + ".jar");
        if (!jdk.exists()) {
            writeJdkJar(jdk);
        }
        return "Primordial,Java,jarFile," + jdk.getAbsolutePath() + "\nPrimordial,Java,jarFile,primordial.jar.model\n";
    }

    private static void writeJdkJar(File jdk) {
        File temp = new File(jdk.getPath() + "." + System.nanoTime());
        FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
        Path base = jrt.getPath("/modules/java.base");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(temp.toPath()));
             Stream<Path> files = Files.walk(base)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = base.relativize(file).toString();
                if (!name.endsWith(".class") || name.equals("module-info.class")
                        || JavaCallGraphBuilder.excluded(name.substring(0, name.length() - ".class".length()))) {
                    continue;
                }
                byte[] bytes;
                try (InputStream in = Files.newInputStream(file)) {
                    bytes = in.readAllBytes();
                }
                if (bytes[7] > MAX_CLASS_VERSION) {
                    bytes[6] = 0;
                    bytes[7] = MAX_CLASS_VERSION;
                }
                out.putNextEntry(new JarEntry(name));
                out.write(bytes);
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        temp.renameTo(jdk);
    }
}
