package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;

/**
 * The invocation that stands for running a file's own code. Its callee is an identifier named after
 * the file, declared in the file.
 */
public class FileFunctionsInvocation extends MethodInvocation {

    private FileFunctionsInvocation(Identifier identifier) {
        super(identifier, new ArrayList<>());
    }

    public static FileFunctionsInvocation createFileFunctionsInvocationWithIdentifier(ARFile file) {
        Identifier identifier = new Identifier(file.getName());
        identifier.setParent(file);
        identifier.setPosition(file.getPosition());
        FileFunctionsInvocation invocation = new FileFunctionsInvocation(identifier);
        invocation.setParent(file);
        invocation.setPosition(file.getPosition());
        return invocation;
    }

    public Identifier getIdentifier() {
        return (Identifier) getTarget();
    }
}
