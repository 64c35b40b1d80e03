/*
 * Holds one queued log message, which counts as an error only when it carries a message code;
 * toStringRepresentation pairs that code with the user-facing text, while toString pairs it with
 * the internal message.
 */
package lorlerix.analysis.utils;

/**
 * Message in Queue
 */
public class ViaMessage {

	public static final String INFO = "";

	public static final String ERROR = "";

	private final String message;
	private String displayedToUser;
	private MessageCode messageCode;

	public ViaMessage(String message) {
		this.message = message;
	}

	public ViaMessage(String internalMessage, MessageCode messageCode, String displayedToUser) {
		this(internalMessage);
		this.messageCode = messageCode;
		this.displayedToUser = displayedToUser;
	}

	public String toStringRepresentation() {
		String result = INFO;
		if (isError()) {
			result = messageCode.toString();
		}
		return String.format("%s %s", result, displayedToUser);
	}

	@Override
	public String toString() {
		StringBuilder logMessage = new StringBuilder();
		if (isError()) {
			logMessage.append(messageCode.toString());
		}
		// Without a code, the result starts with ", " followed by the message.
		logMessage.append(", ").append(message);
		return logMessage.toString();
	}

	public boolean isError() {
		return messageCode != null;
	}
}
