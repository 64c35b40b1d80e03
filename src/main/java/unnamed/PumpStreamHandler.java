package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Copies the process's stdout into outputStream, its stderr into errorStream and inputStream into
 * its stdin, each on a daemon thread that carries the creating thread's MDC. A null output or
 * error stream discards what the process writes there; a null input stream closes its stdin.
 */
public class PumpStreamHandler implements StreamHandler {

    private static final Logger LOG = LoggerFactory.getLogger(PumpStreamHandler.class);

    final OutputStream outputStream;
    final OutputStream errorStream;
    final InputStream inputStream;

    private final Map<String, String> contextMap = MDC.getCopyOfContextMap();
    private final List<Thread> pumps = new ArrayList<>();

    public PumpStreamHandler(OutputStream outputStream, OutputStream errorStream, InputStream inputStream) {
        this.outputStream = outputStream;
        this.errorStream = errorStream;
        this.inputStream = inputStream;
    }

    @Override
    public void onOutput(OutputStream processInput) throws IOException {
        if (inputStream == null) {
            processInput.close();
        } else {
            pumps.add(pump(inputStream, processInput, true));
        }
    }

    @Override
    public void onErrorInput(InputStream processOutput) {
        pumps.add(pump(processOutput, outputStream, false));
    }

    @Override
    public void onInput(InputStream processError) {
        pumps.add(pump(processError, errorStream, false));
    }

    @Override
    public void onStart() {
        pumps.forEach(Thread::start);
    }

    /**
     * Waits until every pump has copied all it can, so the target streams are complete.
     */
    @Override
    public void beforeClose() {
        for (Thread pump : pumps) {
            try {
                pump.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        flush(outputStream);
        flush(errorStream);
    }

    private Thread pump(InputStream from, OutputStream to, boolean closeWhenDone) {
        OutputStream target = to == null ? NullOutputStream.INSTANCE : to;
        Runnable copy = () -> {
            try {
                from.transferTo(target);
                if (closeWhenDone) {
                    target.close();
                }
            } catch (IOException e) {
                LOG.debug("Stream pump stopped", e);
            }
        };
        Thread thread = new Thread(contextMap == null ? copy : new ContextPropagatingRunnable(copy, contextMap));
        thread.setDaemon(true);
        return thread;
    }

    private static void flush(OutputStream stream) {
        try {
            if (stream != null) {
                stream.flush();
            }
        } catch (IOException e) {
            LOG.debug("Flush failed", e);
        }
    }
}
