/*
 * Builds a DOT graph of the require edges that lead into files of given vulnerable packages,
 * starting from a main file. build works through a queue. RequireScanner scans each pending file,
 * following its relative requires. Every required module or file is then resolved to a path. If
 * that path's package is in the vulnerable set, edges from the requiring files are kept and the
 * package is queued for its own scan. resolveModule searches the node_modules folders between the
 * current directory and the main file's directory. resolveFileCandidate tries a file as given,
 * with .js, and with .json. The finished text is left in dotGraph.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public final class RequireGraphBuilder {
    /**
     * Resolved paths already matched to a vulnerable package, so each is queued and edged once.
     */
    private Set<String> matchedFiles;
    private Set<String> visitedFiles;
    private Set<String> pendingFiles;
    public String dotGraph;

    private Set<File> knownFiles = new HashSet<>();

    /**
     * All three sets order by canonical path, so two spellings of the same file count as one
     * entry.
     */
    public RequireGraphBuilder() {
        matchedFiles =
                new TreeSet<>(canonicalPathComparator());
        pendingFiles =
                new TreeSet<>(canonicalPathComparator());
        visitedFiles =
                new TreeSet<>(canonicalPathComparator());

    }

    /**
     * Compares canonical paths; on an IOException it prints the trace and returns -1.
     */
    public static Comparator<String> canonicalPathComparator() {
        return (s1, s2) -> {
            try {
                return (new File(s1)).getCanonicalPath().compareTo(
                        (new File(s2)).getCanonicalPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1;
        };
    }


    @SneakyThrows
    public final void build(String mainFilePath, Set<PackageIdentifier> vulnerablePackages) {
        
        pendingFiles.add(mainFilePath);
        // The main file's directory bounds how far up resolveModule searches for node_modules.
        File rootDir = toDirectory(mainFilePath);


        ArrayList<String> lines = new ArrayList<>();
        while (pendingFiles.size() > 0) {
            // The TreeSet yields the smallest canonical path first.
            String nextFile = pendingFiles.iterator().next();
            File currentDir = toDirectory(nextFile);
            pendingFiles.remove(nextFile);
            if (!visitedFiles.contains(nextFile)) {
                visitedFiles.add(nextFile);

                // RequireScanner keeps its results in static fields that each scan replaces, so
                // they are read right after this call.
                RequireScanner.scan(nextFile);
                Set<String> reqModules = new HashSet<>(RequireScanner.externalModules);
                Set<String> reqFiles = RequireScanner.getResolvedFiles();

                reqModules.addAll(reqFiles);

                for (String moduleOrFilePath : reqModules) {

                    String filePath = moduleOrFilePath.replace("'", "");
                    File requiredLocalFile = new File(filePath);
                    StringBuilder resolvedName = new StringBuilder();

                    String resolvedPath;
                    // Absolute existing paths come from the scanner's local files; filePath is
                    // canonicalized so it matches the requiredBy keys.
                    if (requiredLocalFile.isAbsolute() && requiredLocalFile.exists()) {
                        resolvedPath = requiredLocalFile.getCanonicalPath();
                        resolvedName.append(resolvedPath);
                        filePath= resolvedPath;
                    } else {
                        // Other names are looked up in node_modules; the result is a directory,
                        // and resolvedName receives the entry file's canonical path.
                        resolvedPath = resolveModule(rootDir, currentDir, filePath, resolvedName);
                    }

                    if (resolvedPath != null) {
                        String rootPackage = packageRootOf((resolvedPath));
                        Optional<PackageIdentifier> packageId = NodeModuleUtils.readPackageIdentifier(rootPackage);


                        if ((!matchedFiles.contains(resolvedPath))) {
                            if (packageId.isPresent() && (vulnerablePackages.contains(packageId.get()))) {
                                // requiredBy is keyed by the bare module name or the canonical
                                // path; e.g. /app/index.js requiring lodash, resolved to
                                // /app/node_modules/lodash/lodash.js, adds
                                // "/app/index.js"->"/app/node_modules/lodash/lodash.js". Only .js
                                // targets are kept, without duplicates.
                                if(RequireScanner.getRequiredBy().containsKey(filePath)){
                                    RequireScanner.getRequiredBy().get(filePath).forEach(name -> {
                                       String node =  resolvedName.toString();
                                        String line = String.format("\"%s\"->\"%s\"",name,node);
                                       if(!lines.contains(line))
                                           if(node.endsWith(".js"))
                                            lines.add(line);
                                    });
                                }
                                matchedFiles.add(resolvedPath);
                                // The queued path is a package directory, or the directory holding
                                // the file; scan then finds its entry file.
                                pendingFiles.add(resolvedPath);
                            }
                        }
                    }
                }
            }
        }

        // DOT header and styles, then one edge per collected line, with CRLF line ends.
        StringBuilder sb = new StringBuilder();

        sb.append("digraph \"DirectedGraph\" {\r\n");

        sb.append("graph [label = \"mydotgrapg\", labelloc=t, concentrate = true];");

        sb.append("center=true;fontsize=6;");
        sb.append("node [");
        sb.append(" color=blue");
        sb.append(",shape=\"box\"");
        sb.append("fontsize=6");
        sb.append(",fontcolor=black");
        sb.append(",fontname=Arial];");

        sb.append("edge [");
        sb.append(" color=black");
        sb.append(",fontsize=6");
        sb.append(",fontcolor=black");
        sb.append(",fontname=Arial];");
        sb.append(" \r\n");

       lines.forEach(line ->  sb.append(line + "\r\n"));

        sb.append("}");
        this.dotGraph = sb.toString();
    }


    private static String packageRootOf(String path) {

        File root = new File(path);
        if(root.toString().contains("node_modules")){
            while(!(root.getParentFile().toString().endsWith("node_modules") || root.getParentFile().getName().startsWith("@"))){
                root = root.getParentFile();
            }
        }
        return root.getPath();
    }
    /**
     * Returns the nearest package.json at or above the start directory, or null once a missing
     * directory or the file-system root is reached.
     */
    private static File findPackageJson(File startDirectory) {
        File current = startDirectory;

        while (current.exists()) {

            File packageJson = new File(current, "package.json");
            if (packageJson.exists()) {

                return packageJson;

            } else {
                current = current.getParentFile();

                if (current == null) {
                    break;
                }
            }
        }

        return null; // 'package.json' not found
    }

    /**
     * Absolute path; anything not an existing directory is replaced by its parent.
     */
    private static File toDirectory(String path) {

        File file = new File(path).getAbsoluteFile();
        if (!file.isDirectory()) {
            file = file.getParentFile();
        }
        return file;
    }

    @SneakyThrows
    private static String resolveModule(File rootDir, File dir, String moduleName, StringBuilder resolvedName) {

        File current = dir;

        LinkedList<File> candidates = new LinkedList<>();

        // find relevant node_modules directories
        while (current.getCanonicalPath().startsWith(rootDir.getCanonicalPath()) && current.toPath().getNameCount() > 0) {

            if (!current.getName().equals("node_modules")) {

                candidates.add(new File(current, "node_modules"));

            }

            current = current.getParentFile();
        }

        // try relevant node_modules directories
        for (File candidate : candidates) {

            // Tries the name as a file in the node_modules folder, first bare, then with .js, then
            // with .json.
            String resolvedPath = resolveFileCandidate(new File(candidate, moduleName), resolvedName);

            if (resolvedPath != null) {

                return resolvedPath;

            } else {

                File packageDir = new File(candidate, moduleName);

                File packageJson = findPackageJson(packageDir);
                if (packageJson != null && packageJson.isFile()) {
                    String packageSrc;
                    File packageHomeDir = packageJson.getParentFile();
                    String packageJsonText = FileReaderUtils.readFileContent(packageJson);

                    JSONObject packageInfo = new JSONObject(packageJsonText);

                    if (packageInfo.has("main")) {
                        String mainFile = packageInfo.getString("main");


                        File mainFileCandidate = new File(packageHomeDir, mainFile);
                        resolveFileCandidate(mainFileCandidate, resolvedName);



                        // When main names no file, main is treated as a directory and its index.js
                        // is tried.
                        if (StringUtils.isBlank(resolvedName.toString())) {
                            //try index
                            resolveFileCandidate( new File(mainFileCandidate, "index.js"),resolvedName);
                        }
                    } else {
                        resolveFileCandidate(new File(packageHomeDir, "index.js"),resolvedName);

                    }
                    // The package.json directory is returned even when no entry file resolved,
                    // leaving resolvedName empty.
                    packageSrc = packageJson.getParent();

                    if (packageSrc != null) {

                        return packageSrc;

                    }
                }
            }
        }

        return null;
    }

    /**
     * On a match, appends the file's canonical path to resolvedName and returns its parent
     * directory; null when neither the name, name.js nor name.json is a file.
     */
    @SneakyThrows
    private static String resolveFileCandidate(File fileCandidate, StringBuilder resolvedName) {

        String resolvedPath;

        if (fileCandidate.isFile()) {
            resolvedName.append(fileCandidate.getCanonicalPath());
            resolvedPath = fileCandidate.getParent();

        } else {
            File candidateWithExtension;
            candidateWithExtension = new File(fileCandidate + ".js");

            if (candidateWithExtension.isFile()) {

                resolvedPath = candidateWithExtension.getParent();
                resolvedName.append((candidateWithExtension.getCanonicalPath()));
            } else {
                candidateWithExtension = new File(fileCandidate + ".json");

                if (candidateWithExtension.isFile()) {

                    resolvedPath = candidateWithExtension.getParent();
                    resolvedName.append((candidateWithExtension.getCanonicalPath()));
                } else {
                    return null;
                }
            }
        }

        return resolvedPath;
    }

}
