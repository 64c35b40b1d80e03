/*
 * A PrintStream that discards all output through a commons-io NullOutputStream.
 */
package unnamed;

import java.io.PrintStream;

import org.apache.commons.io.output.NullOutputStream;

public final class NullPrintStream extends PrintStream {
    public NullPrintStream() {
        super(new NullOutputStream());
    }
}
