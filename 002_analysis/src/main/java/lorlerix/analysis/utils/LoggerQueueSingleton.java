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

/**
 *
 * Logger which dumps msgs to the queue,
 * and logs errors and debugs to file.
 *
 */
public enum LoggerQueueSingleton {
	INSTANCE;

	private static final String DATA = "data";
	/**
	 * A log file over this size makes the next call switch to a new timestamped file.
	 */
	private static final int FILE_SIZE_IN_BYTES = 20971520; // 20MB (20 * 1024 * 1024)
	private boolean hasErrors;

	/**
	 * SimpleDateFormat is not thread-safe, and this single instance is shared by every caller.
	 */
	private SimpleDateFormat logNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	private SimpleDateFormat messagesDateFormat = new SimpleDateFormat("hh:mm:ss");
	private Path tempLocation = new TempPathProvider().getTempPath();
	private String logName;
	private boolean shouldWriteToFile;
	private List<ViaMessage> messages = Collections.synchronizedList(new LinkedList<ViaMessage>());

	LoggerQueueSingleton() {
		this.logName = getNewLogName();
	}

	public static LoggerQueueSingleton getInstance() {
		return INSTANCE;
	}


	public List<ViaMessage> getMessages() {
		return messages;
	}

	public boolean isShouldWriteToFile() {
		return shouldWriteToFile;
	}

	public void setShouldWriteToFile(boolean shouldWriteToFile) {
		this.shouldWriteToFile = shouldWriteToFile;
	}

	public void setNewTempPath(Path newTempPath) {
		this.tempLocation = newTempPath;
	}

	public Path getLorlerixPath() {
		return tempLocation;
	}

	public Path getFilename() {
		Path path = Paths.get(getLorlerixPath().toString(), logName);
		// A missing file reports length 0, so a fresh log name is kept until it grows past the
		// limit.
		long fileSizeBytes = path.toFile().length();
		if (fileSizeBytes > FILE_SIZE_IN_BYTES) {
			// Names have one-second resolution, so a rollover within the same second reuses the
			// same full file.
			logName = getNewLogName();
			path = Paths.get(getLorlerixPath().toString(), logName);
		}
		return path;
	}

	/**
	 * Writes a message to the log file, if writing to file is enabled
	 */
	public void log(String message) {
		// Plain log, debug, warn and error(String) are silently dropped unless file writing is
		// enabled; error with a MessageCode always writes.
		if (shouldWriteToFile) {
			ViaMessage viaMessage = new ViaMessage(message);
			String loggedMessage = String.format("%s %s", getCurrentTimePrefix(), viaMessage.toString());
			writeToFile(loggedMessage, getFilename().toAbsolutePath().toString());
		}
	}

	public <T> void infoInNewFile(T obj, String fileName) throws IOException {
		infoInNewFile(obj, fileName, null, false);
	}

	/**
	 * Write obj as JSON to the data folder next to the log file
	 * @param append should append , or should "TRUNCATE" file
	 */
	public <T> void infoInNewFile(T obj, String fileName, boolean append) throws IOException {
		infoInNewFile(obj, fileName, null, append);
	}

	public<T> void infoInNewFile(T obj, String fileName, ExclusionStrategy strategy) throws IOException {
		infoInNewFile(obj, fileName, strategy, false);
	}

	public<T> void infoInNewFile(T obj, String fileName, ExclusionStrategy strategy, boolean append) throws IOException {
		writeJsonStream(obj, fileName, strategy, append);
	}

	public void debug(MessageCode messageCode, String displayedToUser, String internalMessage) {
		debug(messageCode.toString() + displayedToUser + internalMessage);
	}

	public void error(MessageCode messageCode, String displayedToUser, String internalMessage) {
		ViaMessage viaMessage = new ViaMessage(internalMessage, messageCode, displayedToUser);
		writeToFile(viaMessage.toString(), getFilename().toAbsolutePath().toString());
		messages.add(viaMessage);
		// Once set this flag is never cleared, so it reports any error since startup.
		hasErrors = true;
	}

	public boolean hasErrors() {
		return hasErrors;
	}

	public void debug(String error) {
		writeLogs(error, "      debug -> ");
	}

	public void error(String error) {
		writeLogs(error, "      error -> ");
	}

	public void warn(String error) {
		writeLogs(error, "      warn -> ");
	}

	public void safeLogInfo(final Object toGsonify, final String logMessage) {
		try {
			// Serialization runs on a separate thread so a huge or cyclic object cannot block the
			// caller for more than a minute.
			runWithTimeout( () -> serializeAndWrite(toGsonify, logMessage));
		} catch (OutOfMemoryError t) {
			String msg = logMessage + " : Caught OutOfMemoryError in json serialization: " + t.getMessage();
			log(msg);
		} catch (TimeoutException | ExecutionException t) {
			String msg = logMessage + " : Caught TimeoutException in json serialization: " + t.getMessage();
			log(msg);
		} catch (InterruptedException t) {
			String msg = logMessage + " : Caught InterruptedException in json serialization: " + t.getMessage();
			log(msg);
		}
	}

	public void safeLogInfo(Object toGsonify, String logMessage, ExclusionStrategy strategy) {
		try {
			String msg = String.format("%s %s", logMessage, gsonify(toGsonify, strategy));
			log(msg);
		} catch (Throwable t) {
			String msg = logMessage + " : Caught throwable in json serialization: " + t.getMessage();
			log(msg);
		}
	}

	private String getNewLogName() {
		return "log_" + logNameFormat.format(new Date()) + ".txt";
	}

	private String gsonify(Object toGsonify, ExclusionStrategy strategy) {
		return new GsonBuilder().addSerializationExclusionStrategy(strategy).create().toJson(toGsonify);
	}

	private <T> void writeJsonStream(T obj, String fileName, ExclusionStrategy strategy, boolean append) throws IOException {
		Path logPath = getFilename().toAbsolutePath();
		// JSON dumps go into a "data" folder beside the current log file, so they follow log
		// rollover and temp path changes.
		Path fsaPath = Paths.get(logPath.getParent().toString(), DATA,  fileName);
		createFileIfNotExists(fsaPath.toFile());

		// The runtime class is used as the type, so fields of subclasses are serialized too.
		java.lang.reflect.Type type = obj.getClass();
		Gson gson;
		if (strategy != null) {
			gson = new GsonBuilder().addSerializationExclusionStrategy(strategy).create();
		} else {
			gson = new Gson();
		}

		try (OutputStream out = new FileOutputStream(fsaPath.toString(), append);
				JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
			writer.setIndent("  ");
			gson.toJson(obj, type, writer);
		}
	}

	private void writeToFile(String text, String outputFile) {
		try {
			File fout = new File(outputFile);
			// File creation happens outside the lock; two threads may both try to create it, and
			// createNewFile simply returns false for the loser.
			createFileIfNotExists(fout);
			//synchronized prevents over writing the same line in the logs when running in parallel
			synchronized (this){
				try (FileOutputStream fos = new FileOutputStream(fout, true);
						OutputStreamWriter out = new OutputStreamWriter(fos);
						BufferedWriter bw = new BufferedWriter(out)) {
					bw.write(text);
					bw.newLine();
				}
			}
		} catch (IOException e) {
			// Write failures go to stderr only, so logging never throws to the caller.
			e.printStackTrace();
		}
	}

	private void createFileIfNotExists(File fout) throws IOException {
		if (!fout.exists()) {
			if (fout.getParentFile() != null && !fout.getParentFile().exists()) {
				fout.getParentFile().mkdirs();
			}
			fout.createNewFile();
		}
	}

	/**
	 * Executes a log (error, debug or warn)
	 *
	 * @param error - the error
	 * @param errorLevel - printed in the error prefix
	 */
	private void writeLogs(String error, String errorLevel) {
		log(errorLevel + error);
	}

	// Runs the task, giving up on it after one minute
	private void runWithTimeout(Callable<Void> task) throws InterruptedException, ExecutionException, TimeoutException {
		// A fresh pool per call; shutdownNow in finally ensures no thread outlives the call.
		final ExecutorService executor = Executors.newCachedThreadPool();
		final Future<Void> future = executor.submit(task);
		try {
			future.get(1, TimeUnit.MINUTES);
		} catch (TimeoutException t) {
			future.cancel(true); // interrupts the task if it is still running
			throw t;
		} finally {
			executor.shutdownNow();
		}
	}

	private Void serializeAndWrite(Object toGsonify, String logMessage) {
		String msg = logMessage + new Gson().toJson(toGsonify);
		log(msg);
		return null;
	}

	private String getCurrentTimePrefix() {
		return messagesDateFormat.format(new Date());
	}
}
