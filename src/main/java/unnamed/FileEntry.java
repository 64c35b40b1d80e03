package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A file of the analysis' work folder, created empty when it does not exist yet.
 */
public class FileEntry {
    public final File file;

    public FileEntry(File file) {
        this.file = file;
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
