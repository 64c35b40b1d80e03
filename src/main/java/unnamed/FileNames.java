package unnamed;

import org.apache.commons.io.FilenameUtils;

/**
 * File-name helpers: extension, kind of file, name without extension.
 */
public final class FileNames {

    private FileNames() {
    }

    /** The extension without the dot, "" when there is none; "tar.gz" for a gzipped tar. */
    public static String extensionOf(String name) {
        return name.toLowerCase().endsWith(".tar.gz") ? name.substring(name.length() - 6) : FilenameUtils.getExtension(name);
    }

    /** The kind of a file by its name, as shown in messages: its extension in lower case. */
    public static String typeOf(String name) {
        return extensionOf(name).toLowerCase();
    }

    /** The name without its extension. */
    public static String normalize(String name) {
        return stripExtension(name);
    }

    public static String stripExtension(String name) {
        return FilenameUtils.removeExtension(name);
    }
}
