package unnamed;

import java.io.File;

public final class SourceModuleLocator {

    public static ModuleFactory factory = null;

    /**
     * Tries dir first; on any failure it retries with the parent of moduleFile as the directory.
     */
    public static ScriptModule resolveModule(final File dir, final File moduleFile) {
        if (factory == null) {
            // factory must be assigned before any module is resolved.
            throw new RuntimeException("Source file module factory was not initialized");
        }
        ScriptModule result = null;
        try {
            result = factory.createModule(dir, moduleFile);
        } catch (Exception e) {
            result = factory.createModule(moduleFile.getParentFile(), moduleFile);
        }
        return result;
    }
}
