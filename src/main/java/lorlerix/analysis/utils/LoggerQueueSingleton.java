/*
 * Collects log output for the analysis into timestamped text files under a temporary directory,
 * held in one enum-based instance reached through INSTANCE or getInstance(). Plain messages from
 * log, debug, warn and the single-argument error all pass through log, which writes only after
 * setShouldWriteToFile(true). Coded errors from error(MessageCode, ...) are always written, kept
 * in the shared messages list and flag hasErrors. Each write finds its target through getFilename,
 * which starts a new file once the current one passes the size limit. Objects can also be dumped
 * as indented JSON into a data folder beside the log, or serialized into a log line by
 * safeLogInfo, which catches serialization failures.
 */
package lorlerix.analysis.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import unnamed.TempDirs;

public enum LoggerQueueSingleton {
    INSTANCE;

    /**
     * Rotation threshold: 20 * 1024 * 1024 = 20,971,520 bytes; a log longer than this gets a fresh
     * name in getFilename.
     */
    private final static int FILE_SIZE_IN_BYTES = 20 * 1024 * 1024;
    private static final String DATA = "data";
    /**
     * Gives log names like log_yyyyMMdd_HHmmss.txt, so files created in different seconds get
     * different names.
     */
    private SimpleDateFormat logNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private SimpleDateFormat messagesDateFormat = new SimpleDateFormat("hh:mm:ss");
    /**
     * Only error(MessageCode, String, String) adds to this list; Collections.synchronizedList
     * serializes concurrent adds.
     */
    private List<ViaMessage> messages;
    private Path tempLocation;
    private String logName;
    private boolean hasErrors;
    /**
     * Defaults to false, so log and everything routed through it writes nothing until this is
     * enabled.
     */
    private boolean shouldWriteToFile;


    /**
     * Runs once, when the enum class initializes INSTANCE; the starting directory is what
     * TempDirs.tempDirectory() returns after a TempDirs instance is created, and the first log
     * name is fixed here.
     */
    LoggerQueueSingleton() {
        new TempDirs();
        tempLocation = TempDirs.tempDirectory();
        this.messages = Collections.synchronizedList(new LinkedList<>());
        this.logName = getNewLogName();
    }

    public static LoggerQueueSingleton getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the live synchronized list, not a copy; callers iterating it should hold its lock,
     * as Collections.synchronizedList requires.
     */
    public final List<ViaMessage> getMessages() {
        return this.messages;
    }

    public final boolean isShouldWriteToFile() {
        return this.shouldWriteToFile;
    }

    public final void setShouldWriteToFile(boolean value) {
        this.shouldWriteToFile = value;
    }

    /**
     * Only the directory changes; logName is kept, so the next write goes to a file of the same
     * name in the new location.
     */
    public final void setNewTempPath(Path tempLocation) {
        this.tempLocation = tempLocation;
    }

    public final Path getLorlerixPath() {
        return tempLocation;
    }

    /**
     * File.length() is 0 for a file that does not exist yet, so a new location keeps the current
     * name; only an existing file over the limit triggers a new timestamped name, which later
     * calls keep using.
     */
    public final Path getFilename() {
        Path filename = Paths.get(getLorlerixPath().toString(), logName);
        if (filename.toFile().length() > FILE_SIZE_IN_BYTES) {
            logName = getNewLogName();
            filename = Paths.get(getLorlerixPath().toString(), logName);
        }
        return filename;
    }

    /**
     * Each line starts with the current time, e.g. "03:15:42 ", followed by the ViaMessage's
     * string form.
     */
    public final void log(String message) {
        if(shouldWriteToFile) {
            ViaMessage codedMessage = new ViaMessage(message);
            writeToFile(String.format("%s %s", getCurrentTimePrefix(), codedMessage.toString()), getFilename().toAbsolutePath().toString());
        }
    }

    /**
     * These overloads pass a null strategy, which selects a plain Gson, and append false, which
     * replaces any existing file content.
     */
    public final <T> void infoInNewFile(T object, String fileName) throws IOException {
        infoInNewFile(object, fileName, null, false);
    }

    public final <T> void infoInNewFile(T object, String fileName, boolean append) throws IOException {
        infoInNewFile(object, fileName, null, append);
    }

    public final <T> void infoInNewFile(T object, String fileName, ExclusionStrategy strategy) throws IOException {
        infoInNewFile(object, fileName, strategy, false);
    }

    public final <T> void infoInNewFile(T object, String fileName, ExclusionStrategy strategy, boolean append) throws IOException {
        writeJsonStream(object, fileName, strategy, append);
    }

    /**
     * The code label, origin and message are joined with no separator and logged as a debug line,
     * so this is also dropped while file writing is off.
     */
    public final void debug(MessageCode errorCode, String from, String message) {
        debug(errorCode.toString() + from + message);
    }

    /**
     * Unlike the other logging methods this ignores shouldWriteToFile: the line is always written,
     * kept in messages, and hasErrors is set and never cleared by this class.
     */
    public final void error(MessageCode errorCode, String from, String message) {
        ViaMessage codedMessage = new ViaMessage(message, errorCode, from);

        writeToFile(codedMessage.toString(), getFilename().toAbsolutePath().toString());
        messages.add(codedMessage);
        hasErrors = true;
    }

    public final boolean hasErrors() {
        return hasErrors;
    }

    public final void debug(String message) {
        writeLogs(message, "      debug -> ");
    }

    public final void error(String message) {
        writeLogs(message, "      error -> ");
    }

    public final void warn(String message) {
        writeLogs(message, "      warn -> ");
    }

    /**
     * Serializes on a separate thread with a one-minute limit; the heading is joined to the JSON
     * with no separator. Failures are reported through log rather than thrown, so they too appear
     * only while file writing is on.
     */
    public final void safeLogInfo(Object object, String heading) {
        try {
            runWithTimeout(() -> serializeAndWrite(object, heading));
        } catch (OutOfMemoryError e) {
            this.log(heading + " : Caught OutOfMemoryError in json serialization: " + e.getMessage());
        } catch (TimeoutException | ExecutionException e) {
            this.log(heading + " : Caught TimeoutException in json serialization: " + e.getMessage());
        } catch (InterruptedException e) {
            this.log(heading + " : Caught InterruptedException in json serialization: " + e.getMessage());
        }
    }

    /**
     * Runs on the calling thread with no time limit and catches every Throwable, including
     * failures raised by the exclusion strategy.
     */
    public final void safeLogInfo(Object object, String heading, ExclusionStrategy strategy) {
        try {
            log(String.format("%s %s", heading, gsonify(object, strategy)));
        } catch (Throwable e) {
            this.log(heading + " : Caught throwable in json serialization: " + e.getMessage());
        }
    }

    private String getNewLogName() {
        return "log_" + logNameFormat.format(new Date()) + ".txt";
    }

    private String gsonify(Object object, ExclusionStrategy strategy) {
        return new GsonBuilder().addSerializationExclusionStrategy(strategy).create().toJson(object);
    }

    /**
     * The JSON file goes into the data subfolder of the current log's directory; calling
     * getFilename here can also rotate the log name as a side effect.
     */
    private <T> void writeJsonStream(T object, String fileName, ExclusionStrategy strategy, boolean append) throws IOException {

        Path jsonFilePath = Paths.get(getFilename().toAbsolutePath().getParent().toString(),DATA ,fileName);
        File file = jsonFilePath.toFile();

        createFileIfNotExists(file);

        Gson gson = strategy == null ? new Gson() : new GsonBuilder().addSerializationExclusionStrategy(strategy).create();
        // The append flag decides whether old content is kept; both resources close when the block
        // ends, which flushes the JSON writer.
        try (final OutputStream os = new FileOutputStream(jsonFilePath.toString(), append);
             final JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
            jsonWriter.setIndent("  ");
            gson.toJson(object, object.getClass(), jsonWriter);
        }
    }

    /**
     * File creation happens outside the lock, but each append holds this instance's monitor so
     * lines from different threads do not interleave; an IOException is printed and not passed to
     * the caller.
     */
    private void writeToFile(String message, String fileName) {

        try {
            File file = new File(fileName);
            createFileIfNotExists(file);

            synchronized (this) {
                // Opened in append mode and closed after every line, so each call reopens the
                // file; the writer uses the platform default charset.
                try (FileOutputStream outputStream = new FileOutputStream(file, true);
                     OutputStreamWriter writer = new OutputStreamWriter(outputStream);
                     BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                    bufferedWriter.write(message);
                    bufferedWriter.newLine();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates any missing parent directories before the file itself; an existing file is left
     * untouched.
     */
    private void createFileIfNotExists(File file) throws IOException {
        if (!file.exists()) {
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        }
    }

    private void writeLogs(String message, String logLevel) {
        log(logLevel + message);
    }

    /**
     * A new cached pool is created per call and shut down in finally; exceptions thrown by the
     * task reach the caller wrapped in ExecutionException.
     */
    private void runWithTimeout(Callable<Void> callable)
            throws TimeoutException, ExecutionException, InterruptedException {
        final ExecutorService executor = Executors.newCachedThreadPool();
        final Future<Void> future = executor.submit(callable);
        try {
            // Waits at most one minute; on timeout the task is cancelled with interruption before
            // the TimeoutException is rethrown.
            future.get(1, TimeUnit.MINUTES);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw e;
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Returns Void so the lambda calling it fits Callable<Void>.
     */
    private Void serializeAndWrite(Object object, String heading) {
        this.log(heading + new Gson().toJson(object));
        return null;
    }

    private String getCurrentTimePrefix() {
        return messagesDateFormat.format(new Date());
    }
}
