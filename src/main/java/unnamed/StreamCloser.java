/*
 * Closes a process's stdin, stdout and stderr in that order, after calling the optional hook's
 * beforeClose. Every close is tried even if an earlier one failed. The first IOException is thrown
 * at the end, undeclared, with the later ones attached as suppressed.
 */
package unnamed;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamCloser implements ProcessCleaner {

    private final static Logger LOG = LoggerFactory.getLogger(StreamCloser.class);

    private ProcessHook hook;


    public StreamCloser(ProcessHook hook) {
        this.hook = hook;
    }

    @Override
    public final void cleanUp(Process process) {
        IOException ex = null;
        if (this.hook != null) {
            this.hook.beforeClose();
        }

        try {
            process.getOutputStream().close();
        } catch (IOException e) {
            // A "Stream closed" failure on stdin is only traced and is not thrown.
            if (e.getMessage().equals("Stream closed")) {
                LOG.trace("Failed to close process output stream:", e);
            } else {
                ex = mergeException(ex, e);
            }
        }

        try {
            process.getInputStream().close();
        } catch (IOException e) {
            ex = mergeException(ex, e);
        }

        try {
            process.getErrorStream().close();
        } catch (IOException e) {
            ex = mergeException(ex, e);
        }

        if (ex != null) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * The first exception becomes the one that is thrown, and each later one is added to it as
     * suppressed.
     */
    private static IOException mergeException(IOException ex, IOException e) {
        if (ex == null) {
            ex = e;
        } else {
            SuppressedExceptions.addSuppressed(ex, e);
        }
        return ex;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
