/*
 * Names a file by a canonical name, links it to the source holding it, and opens it for reading.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * A source file known by a canonical name, optionally held by a containing source.
 */
public class FileSource {
    public final File file;
    public final String canonicalName;
    public final FileSource container;

    public FileSource(File file, String canonicalName, FileSource container) {
        this.file = file;
        this.canonicalName = canonicalName;
        this.container = container;
    }

    /**
     * Each call opens a new stream that the caller must close; a missing file surfaces as
     * UncheckedIOException.
     */
    public InputStream openStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }
}
