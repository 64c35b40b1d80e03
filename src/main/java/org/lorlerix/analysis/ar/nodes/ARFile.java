/*
 * A file node in the abstract representation that carries the file's path, its top-level
 * declarations, and the sets of methods it declares and the outside methods it uses. Files whose
 * names are all imported into it are added with expandAccessibleTypes. That method copies their
 * scope names at once and keeps the files, so that getDirectSubtypes can also gather their
 * subtypes each time it is called.
 */
package org.lorlerix.analysis.ar.nodes;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ARFile extends ARType {
    String filepath;
    List<ARFile> importedAllFiles = new ArrayList<>();
    Set<String> externalMethodsUsedByFile = new HashSet<>();
    Set<String> methodsDeclaredByFile = new HashSet<>();
    /**
     * True while this file is gathering subtypes from imported files, which stops import cycles
     * from recursing forever.
     */
    private boolean expandingImports;

    public ARFile() {
    }

    public ARFile(String filepath, List<ARType> declarations) {
        super();
        // The node name is the last path component, so src/pkg/mod.py gives mod.py.
        this.name = Paths.get(filepath).getFileName().toString();
        this.filepath = filepath;
        this.declarations = declarations;
    }

    public static ARFile create(String filepath, List<ARType> declarations) {
        return new ARFile(filepath, declarations);
    }

    @Override
    public String getFilepath() {
        return filepath;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof ARFile)) {
            return false;
        }
        else {
            if (other instanceof ARFile) {
                // Two distinct ARFile objects are compared by ARType's equality.
                return super.equals(other);
            }
            // other is LazyARFile
            else {
                ARFile otherFile = ((LazyARFile) other).getARFile();
                if (Objects.equals(getARFile(), otherFile) && ((LazyARFile) other).ready()) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R arg) {
        return visitor.visit(this, arg);
    }

    public void expandAccessibleTypes(ARFile file) {
        importedAllFiles.add(file);
        // Scope names are copied as they stand now, so names the other file gains later are not
        // copied here, although its subtypes are still read on every getDirectSubtypes call.
        file.getScope().forEach(this::addNameToScope);
    }

    @Override
    public Set<ARType> getDirectSubtypes() {
        // The set from the superclass is added to in place, so this relies on it being a set that
        // can be modified. A file reached again through files importing all names from each other
        // adds only its own subtypes.
        Set<ARType> directSubtypes = super.getDirectSubtypes();
        if (expandingImports) {
            return directSubtypes;
        }
        // Because the flag is set before recursing, a cycle from A to B and back to A ends with A
        // returning its own set. The finally block clears the flag even if a nested call throws.
        expandingImports = true;
        try {
            importedAllFiles.forEach(
                    (file) -> directSubtypes.addAll(file.getDirectSubtypes())
                    );
        } finally {
            expandingImports = false;
        }
        return directSubtypes;
    }

    public Set<String> getExternalMethodsUsedByFile() {
        return externalMethodsUsedByFile;
    }

    public Set<String> getMethodsDeclaredByFile() {
        return methodsDeclaredByFile;
    }
}
