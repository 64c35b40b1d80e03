package org.lorlerix.analysis.ar.nodes;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Directed link from one node's output port to another's input port, carrying the set of types
 * that flow along it.
 */
public class DataFlowConnection {

    private OutDataPort source;
    private InDataPort destination;

    protected Set<ARType> data = new HashSet<>();

    /**
     * Drops a LazyARFile callee when a resolved ARFile with the same canonical path is also
     * present. For example, a lazy import and an ARFile both for one path keep only the ARFile. If
     * a path cannot be canonicalized, the callees are kept unchanged, as a copy. Always returns true.
     */
    public boolean setData(Set<ARType> callees) {

        //In case one of the callees is an unresolved import, we should see if one of the other callees in the file is an instance of the import
        // (especially tailored for from... import * scenarios)

        Set<ARType> kept = new HashSet<>();
        try {

            Set<String> filePaths = new HashSet<>();
            Set<LazyARFile> imports = new HashSet<>();

            for (ARType callee : callees) {
                if (callee instanceof LazyARFile) {
                    imports.add((LazyARFile) callee);
                } else {
                    if (callee instanceof ARFile) {
                        filePaths.add(new File(((ARFile) callee).getFilepath()).getCanonicalPath());
                    }
                    kept.add(callee);
                }
            }
            Set<LazyARFile> redundantImports = new HashSet<>();
            for (LazyARFile importLazyFile : imports) {
                if (filePaths.contains(new File(importLazyFile.getFilepath()).getCanonicalPath())) {
                    redundantImports.add(importLazyFile);
                }
            }
            //Either all the imports are redundant, in which case no imports will remain, or
            //at least some of the imports are not represented in the file, in which case the non-redundant imports are added
            imports.removeAll(redundantImports);
            kept.addAll(imports);
        } catch (IOException e) {
            kept = new HashSet<>(callees);
        }
        this.data = kept;
        return true;
    }

    private boolean isSubSet(Set<ARType> findFiles, Set<ARType> files) {
        List<ARType> common = findFiles.stream().filter(files::contains).collect(Collectors.toList());
        if (common.size() == findFiles.size())
            return true;

        return false;
    }

    public Set<ARType> getData() {
        return data != null ? data : Collections.emptySet();
    }

    DataFlowConnection(OutDataPort source, InDataPort destination) {
        this.source = source;
        this.destination = destination;
        connect();
    }

    public OutDataPort source() {
        return source;
    }

    public InDataPort destination() {
        return destination;
    }

    /**
     * An input port accepts only one connection, so a second connect throws; an output port may
     * feed many.
     */
    protected void connect() {
        if (destination.getConnection() != null) {
            throw new RuntimeException("Destination  connected.");
        }
        destination.connect(this);
        source.connect(this);
    }

    public void disconnect() {
        source.disconnect(this);
        destination.disconnect();
    }

    public void clearData() {
        data.clear();
    }
}
