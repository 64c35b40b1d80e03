package unnamed;

import java.io.File;

public final class SourceModuleLocator {

    public static ModuleFactory factory = null;

    /**
     * Tries dir first; on any failure it retries with the parent of basePath as the directory.
     */
    public static CallGraph resolveModule(final File dir, final File basePath) {
        if (factory == null) {
            // factory must be assigned before any module is resolved.
            throw new RuntimeException("Source file module factory was not initialized");
        }
        CallGraph result = null;
        try {
            result = factory.createModule(dir, basePath);
        } catch (Exception e) {
            result = factory.createModule(basePath.getParentFile(), basePath);
        }
        return result;
    }
}
