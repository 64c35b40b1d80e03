package unnamed;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the module of a source file (see ScriptModule) and remembers the last one made for each
 * source file, for the call-graph front end.
 */
public final class ScriptModuleLoader {

    private static final Map<File, ScriptModule> modules = new ConcurrentHashMap<>();

    private ScriptModuleLoader() {
    }

    /**
     * The module of file (a source file or its x_transpiled.js), which must lie inside dir.
     */
    public static ScriptModule createModule(File dir, File file) {
        try {
            File source = ScriptModule.sourceOf(file).getCanonicalFile();
            if (!source.toPath().startsWith(dir.getCanonicalFile().toPath())) {
                throw new IllegalArgumentException(file + " is not inside " + dir);
            }
            ScriptModule module = new ScriptModule(source, file);
            modules.put(source, module);
            return module;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Can not read module " + file, e);
        }
    }

    /**
     * The last module made for a source file, or null.
     */
    static ScriptModule moduleOf(File source) throws java.io.IOException {
        return modules.get(source.getCanonicalFile());
    }
}
