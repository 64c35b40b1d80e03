package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connects the three streams of a started process; beforeClose stops whatever onStart began.
 */
public interface StreamHandler extends ProcessHook {

    /**
     * Receives the process's stdin.
     */
    void onOutput(OutputStream processInput) throws IOException;

    /**
     * Receives the process's stdout.
     */
    void onErrorInput(InputStream processOutput) throws IOException;

    /**
     * Receives the process's stderr; not called when stderr is merged into stdout.
     */
    void onInput(InputStream processError) throws IOException;

    void onStart();
}
