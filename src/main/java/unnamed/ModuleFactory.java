package unnamed;

import java.io.File;

/**
 * Creates a ScriptModule for a file within a directory.
 */
public interface ModuleFactory {

    ScriptModule createModule(File dir, File moduleFile);
}
