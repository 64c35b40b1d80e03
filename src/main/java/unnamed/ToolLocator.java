package unnamed;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;

/**
 * Where the bundled helper tools are: inside the program's own jar (extracted on use into
 * baseDir), or, when running from a classes folder, beside the sources.
 */
public enum ToolLocator {
    INSTANCE;

    /** Folder the tools were last extracted into. */
    public Path baseDir;

    /** Whether the program runs from its jar, so the tools are taken from it. */
    public static boolean isEnabled() {
        return getBaseDir().isFile();
    }

    /** The archive (or classes folder) this program was loaded from. */
    public static File getBaseDir() {
        try {
            return new File(ToolLocator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
