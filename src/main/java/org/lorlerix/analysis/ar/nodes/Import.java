package org.lorlerix.analysis.ar.nodes;

import com.google.common.base.Strings;
import com.google.common.base.Suppliers;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;

import unnamed.CommandResolver;

public class Import extends ARInvocation {
    private String name;
    private String filepath;

    /*
    This Supplier holds the absolute (canonical) target file path given the relative
    path of an Import node.
    The value is resolved once getImportedFilepath is called, and is then kept as its internal
    value in case the method is called again. This relies on the
    assumption that the canonical path is invariable.
    */
    private Supplier<String> canonicalFilepath;

    /**
     * Memoization is set up before the name and path are assigned; the lambda reads filepath when
     * it first runs, so the path must be set before the first get.
     */
    Import() {
        super();
        canonicalFilepath = memoizeCanonization();
    }

    Import(String importName, String importFilePath) {
        this();
        this.name = importName;
        this.filepath = importFilePath;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return Collections.emptySet();
    }

    public String getName() {
        return name;
    }

    /**
     * Canonicalized on first call and cached afterward; a null or empty path is returned as is.
     */
    public String getImportedFilepath() {
        return canonicalFilepath.get();
    }

    private Supplier<String> memoizeCanonization() {
        return Suppliers.memoize(() -> {
            if (!Strings.isNullOrEmpty(filepath)) {
                return CommandResolver.canonicalize(filepath);
            }
            return filepath;
        });
    }
}
