package unnamed;

import java.io.File;

/**
 * Creates a CallGraph for a file within a directory.
 */
public interface ModuleFactory {

    CallGraph createModule(File dir, File basePath);
}
