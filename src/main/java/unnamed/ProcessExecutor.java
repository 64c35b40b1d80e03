/*
 * Configures and launches one external process around a ProcessBuilder and wires its streams. The
 * constructor sets up a PumpStreamHandler that discards stdout and merges stderr into it.
 * setOutputStream then swaps in a handler that sends stderr to a given stream instead. A caller
 * applies the environment, calls start, and hands the process to attach. attach connects the
 * handler to the process streams, notifies the listeners and returns a CommandResultHandle.
 * CommandRunner.execute drives exactly this order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.io.output.NullOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessExecutor {
    public static final Logger LOG = LoggerFactory.getLogger(ProcessExecutor.class);
    /**
     * Read once at class load; it decides whether quoteArguments rewrites anything.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").startsWith("Windows");
    public final ProcessBuilder processBuilder = new ProcessBuilder();
    /**
     * Overrides for the child's environment, applied by applyEnvironment; a null value removes the
     * variable, and insertion order is kept for describe.
     */
    public final Map<String, String> environment = new LinkedHashMap<>();
    private Set<Integer> validExitCodes = null;
    private ProcessTerminatorContract processTerminator = ProcessTerminator.INSTANCE;

    /**
     * Must be a PumpStreamHandler whenever pumpStreamHandler reads it or readOutput is true.
     */
    public StreamHandler streamHandler;

    public boolean readOutput = false;

    /**
     * Listeners get beforeStart before launch and a dispatch after attach, and a copy of them goes
     * to the result handle.
     */
    public final CompositeProcessListener listeners = new CompositeProcessListener();

    public LogAction logAction = LogActions.DEBUG;

    public ProcessExecutor() {
        // No handler exists yet, so psh is null and the first handler has NullOutputStream as
        // stdout and null error and input streams.
        final PumpStreamHandler psh = pumpStreamHandler();
        setStreamHandler(new PumpStreamHandler(NullOutputStream.INSTANCE, psh == null ? null : psh.errorStream, psh == null ? null : psh.inputStream));
        // Null is replaced by NullOutputStream for the error slot; this also turns stderr merging
        // off.
        setOutputStream(null);
        listeners.removeListenersOf(NoOpProcessListener.class);
        // Must come after setOutputStream, which turns merging off; after construction stderr is
        // merged into stdout.
        setRedirectErrorStream(true);
    }

    private ProcessExecutor setRedirectErrorStream(final boolean redirectErrorStream) {
        processBuilder.redirectErrorStream(redirectErrorStream);
        return this;
    }

    private ProcessExecutor setStreamHandler(final StreamHandler streamHandler) {
        validateStreamHandler(streamHandler, readOutput);
        this.streamHandler = streamHandler;
        return this;
    }

    public final ProcessExecutor setOutputStream(final OutputStream outputStream) {
        // Null is turned into NullOutputStream by recursion, so the handler never holds a null
        // error stream from here.
        if (outputStream == null)
            return setOutputStream(NullOutputStream.INSTANCE);

        final PumpStreamHandler psh = pumpStreamHandler();
        // Only the second slot, the error stream, is replaced; the output and input streams of the
        // current handler are kept.
        setStreamHandler(new PumpStreamHandler(psh == null ? null : psh.outputStream, outputStream, psh == null ? null : psh.inputStream));
        // Merging is turned off so stderr reaches the stream just set instead of being mixed into
        // stdout.
        setRedirectErrorStream(false);
        return this;
    }

    /**
     * Null before any handler is set; any handler other than a PumpStreamHandler is rejected.
     */
    private PumpStreamHandler pumpStreamHandler() {
        if (streamHandler == null)
            return null;
        else if (streamHandler instanceof PumpStreamHandler)
            return (PumpStreamHandler) streamHandler;
        else
            throw new IllegalStateException("Only PumpStreamHandler is supported.");
    }

    public static void validateStreamHandler(final StreamHandler streamHandler, final boolean readOutput) {
        // With readOutput false any handler passes, null included.
        if (readOutput && !(streamHandler instanceof PumpStreamHandler))
            throw new IllegalStateException("Only PumpStreamHandler is supported if readOutput is true.");
    }

    @SneakyThrows
    public final Process start() {
        try {
            return processBuilder.start();
        } catch (final IOException ioException) {
            // Only an exception of exactly IOException, not a subclass, gets the descriptive
            // message. parseError may turn it into a ProcessIOException; otherwise it is wrapped
            // in a new IOException.
            if (ioException.getClass().equals(IOException.class)) {
                final String startFailureMessage = startFailureMessage();
                final ProcessIOException error = ProcessIOException.parseError(startFailureMessage, ioException);
                if (error != null)
                    throw error;
                else
                    throw new IOException(startFailureMessage, ioException);
            }
            throw ioException;
        } catch (final RuntimeException runtimeException) {
            // Likewise only an exact IllegalArgumentException is rewrapped with the message; every
            // other runtime exception passes through.
            if (runtimeException.getClass().equals(IllegalArgumentException.class))
                throw new IllegalArgumentException(startFailureMessage(), runtimeException);
            throw runtimeException;
        }
    }

    private String startFailureMessage() {
        return "Could not execute " + describe();
    }

    /**
     * For example, a command [nm, a.o] in directory /tmp with no overrides gives "[nm, a.o] in
     * /tmp.".
     */
    public final String describe() {
        String desc = processBuilder.command().toString();
        if (processBuilder.directory() != null)
            desc += " in " + processBuilder.directory();
        if (!environment.isEmpty())
            desc += " with environment " + environment;
        desc += ".";
        return desc;
    }

    @SneakyThrows
    public final CommandResultHandle attach(final Process process, final CommandSpec spec, final StreamHandler streamHandler_, final ByteArrayOutputStream out) {
        // With a null handler no stream is wired, and the StreamCloser is built around null.
        if (streamHandler_ != null) {
            try {
                streamHandler_.onOutput(process.getOutputStream());
                streamHandler_.onErrorInput(process.getInputStream());
                // The process error stream is wired only when it is not merged into stdout.
                if (!processBuilder.redirectErrorStream())
                    streamHandler_.onInput(process.getErrorStream());
            } catch (final IOException e) {
                // A process whose streams could not be wired is destroyed rather than left
                // running.
                process.destroy();
                throw e;
            }
            streamHandler_.onStart();
        }

        final StreamCloser closer = new StreamCloser(streamHandler_);
        final CommandResultHandle commandResultHandle = new CommandResultHandle(process, spec, processTerminator, closer, out, listeners.copy(), logAction);

        // Listeners are notified only after the result handle exists.
        listeners.dispatchWithContext(process, this);
        return commandResultHandle;
    }

    public final void applyEnvironment() {
        // Empty overrides leave the environment inherited by ProcessBuilder untouched.
        if (environment.isEmpty())
            return;
        final Map<String, String> env = processBuilder.environment();
        for (final Entry<String, String> entry : this.environment.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            if (value == null)
                env.remove(key);
            else
                env.put(key, value);
        }
    }

    public static List<String> quoteArguments(final List<String> arguments) {
        // Off Windows the same list instance is returned unchanged.
        if (!IS_WINDOWS) {
            return arguments;
        }
        // On Windows a copy is made in which each empty argument becomes two double quotes, so it
        // survives on the command line; for example, [a, "", b] becomes [a, "\"\"", b].
        final List<String> quotedList = new ArrayList<>(arguments);
        final ListIterator<String> i = quotedList.listIterator();
        while (i.hasNext()) {
            if ("".equals(i.next())) {
                i.set("\"\"");
            }
        }
        return quotedList;
    }
}
