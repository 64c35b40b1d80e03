/*
 * Reads package.json files of Node.js modules, parsing each file anew on every call: a single
 * string field, whether a name appears under dependencies, the module's entry file, and the
 * name-version pair. getModuleEntryFile first climbs from a path inside node_modules to the
 * module's root folder, then resolves main with a .js fallback, and otherwise falls back to
 * index.js or <folder name>.js. readPackageIdentifier builds on getPackageField and returns an
 * empty Optional instead of null.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import lombok.SneakyThrows;

import org.json.JSONObject;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

/**
 * Provides utility functions when working with Node.js modules.
 */
public final class NodeModuleUtils {
    private static LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();

    /**
     * Returns null when the path isn't a directory, has no package.json, or lacks the field;
     * org.json's getString throws when the field isn't a string.
     */
    public static String getPackageField(File modulePath, String requestedField) {
        if (!modulePath.isDirectory()) {
            return null;
        } else {
            File packageJsonFile = new File(modulePath, "package.json");
            if (packageJsonFile.isFile()) {
                String packageJsonText = FileCleaner.readFile(packageJsonFile);
                JSONObject packageJson = new JSONObject(packageJsonText);
                return packageJson.has(requestedField) ? packageJson.getString(requestedField) : null;
            } else {
                return null;
            }
        }
    }

    @SneakyThrows
    public static boolean hasDependency(File modulePath, String dependencyModuleName) {
        // Unlike getPackageField, a non-directory path throws DependencyException; a missing
        // package.json or missing dependencies object gives false, and only the dependencies
        // object is consulted.
        if (!modulePath.isDirectory()) {
            throw new DependencyException("Could not open package.json file: " + modulePath.toString());
        } else {
            File packageJsonFile = new File(modulePath, "package.json");
            if (packageJsonFile.isFile()) {
                String packageJsonText = FileCleaner.readFile(packageJsonFile);
                JSONObject packageJson = new JSONObject(packageJsonText);
                String jsonKey = "dependencies";
                return packageJson.has(jsonKey) ? packageJson.getJSONObject(jsonKey).has(dependencyModuleName) : false;
            } else {
                return false;
            }
        }
    }

    @SneakyThrows
    public static File getModuleEntryFile(File nodeModulePath, boolean validateModule) {
        File modulePath = nodeModulePath;
        File parent = nodeModulePath.getParentFile();

        // Climbs until the parent is node_modules or a scope folder starting with @. For example,
        // .../node_modules/foo/lib/x.js stops at foo, and .../node_modules/@s/pkg/lib/x.js stops
        // at pkg. Paths without node_modules aren't climbed at all.
        while(!parent.getName().equals("node_modules") && !parent.getName().startsWith("@") && modulePath.getPath().contains("node_modules")) {
            modulePath = parent;
            parent = parent.getParentFile();
        }

        File mainFile;
        String mainFilePath = null;
        String field = "main";
        File packagePath = modulePath;
        String packageName = modulePath.getName();
        if (packagePath.isDirectory()) {
            File packageJsonFile = new File(packagePath, "package.json");
            if (packageJsonFile.isFile()) {
                String packageJsonText = FileCleaner.readFile(packageJsonFile);
                JSONObject packageJson = new JSONObject(packageJsonText);
                if (packageJson.has(field)) {
                    String mainFieldVal = packageJson.getString(field);
                    File mainModuleFile = new File(packagePath, mainFieldVal);
                    // When main doesn't exist or doesn't end in .js, main plus ".js" is tried, so
                    // lib/index becomes lib/index.js if that file exists; otherwise the original
                    // path is kept.
                    if (!mainModuleFile.exists() || !mainModuleFile.getName().endsWith(".js")) {
                        File jsFile = new File(mainModuleFile.getCanonicalPath() + ".js");
                        if (jsFile.exists()) {
                            mainModuleFile = jsFile;
                        }
                    }

                    mainFilePath = mainModuleFile.getCanonicalPath();
                }
            }

            // Without a main field, index.js is tried first, then a .js file named after the
            // module folder.
            if (mainFilePath == null) {
                File indexFile = new File(packagePath.getCanonicalPath() + File.separator + "index.js");
                if (!indexFile.exists()) {
                    indexFile = new File(packagePath.getCanonicalPath() + File.separator + packageName + ".js");
                    if (!indexFile.exists()) {
                        indexFile = null;
                    }
                }

                mainFile = indexFile;
            } else {

                mainFile = new File(mainFilePath);
                // A main that points to a folder resolves only to that folder's index.js.
                if (mainFile.isDirectory()) {
                    File indexFile = new File(mainFile.getCanonicalPath() + File.separator + "index.js");
                    if (!indexFile.exists()) {
                        indexFile = null;
                    }

                    mainFile = indexFile;
                }
            }
        } else {
            mainFile = null;
        }

        // A missing entry file is always logged but throws only when validateModule is set;
        // otherwise the result is null or a File that doesn't exist.
        if (null == mainFile || !mainFile.exists()) {
            String reason = " The module in path " + modulePath.getCanonicalPath() + " does not point to a valid entry file.";
            String errorMessage = String.format(" The module %s does not point to a valid entry file (%s).", modulePath.getName(), modulePath.getCanonicalPath());
            LoggerQueueSingleton.getInstance().error(MessageCode.EUA250, errorMessage, reason);
            if (validateModule) {
                throw new DependencyException("Failed to get main file of module " + modulePath.getName());
            }
        }

        return mainFile;
    }

    /**
     * Accepts a file or a directory, reading the parent folder for a file, and returns empty
     * unless both name and version are present.
     */
    public static Optional<PackageIdentifier> readPackageIdentifier(String filePath) {
        try {
            // keeps the IOException handler valid for the compiler
            if (false) {
                throw (IOException) null;
            }
            File modulePath = new File(filePath);
            if (!modulePath.isDirectory()) {
                modulePath = modulePath.getParentFile();
            }

            String name = getPackageField(modulePath, "name");
            String version = getPackageField(modulePath, "version");
            if (name != null && version != null) {
                return Optional.of(new PackageIdentifier(name, version));
            }
        } catch (IOException e) {
            logger.log(MessageCode.EUA110 + ": failed to read package identifier in " + filePath);
        }

        return Optional.empty();
    }
}
