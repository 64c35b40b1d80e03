package unnamed;

import java.io.File;

/**
 * File-system helpers shared by the runners and analyzers.
 */
public final class FileCleaner {

    private FileCleaner() {
    }

    /**
     * The folder external tools run in unless told otherwise: the current directory.
     */
    public static File defaultWorkingDirectory() {
        return new File(System.getProperty("user.dir"));
    }
}
