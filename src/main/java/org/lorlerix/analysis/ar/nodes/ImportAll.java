package org.lorlerix.analysis.ar.nodes;

/**
 * from module import *: every name of the imported file becomes accessible.
 */
public class ImportAll extends Import {

    ImportAll() {
        super();
    }

    ImportAll(String importName, String importFilePath) {
        super(importName, importFilePath);
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }
}
