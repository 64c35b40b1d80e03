/*
 * IOException holding a numeric code parsed from another IOException's message. parseError takes
 * the text between the last " error=" and the next ", ", and returns null if either marker is
 * missing or that text is not an integer. For "x error=5, y" the code is 5 and the message ends
 * with " Error=5, y".
 */
package unnamed;

import java.io.IOException;

public final class ProcessIOException extends IOException {

    private final int errorCode;

    private ProcessIOException(final String message, final Throwable cause, final int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public static ProcessIOException parseError(final String message, final IOException e) {
        String msg = e.getMessage();
        if (msg == null) {
            return null;
        }

        int idx = msg.lastIndexOf(" error=");
        if (idx == -1) {
            return null;
        }
        int commaIdx = msg.indexOf(", ", idx);
        if (commaIdx == -1) {
            return null;
        }
        int errCode;
        try {
            errCode = Integer.parseInt(msg.substring(idx + 7, commaIdx));
        } catch (NumberFormatException nfe) {
            return null;
        }
        return new ProcessIOException(message + " Error=" + msg.substring(idx + 7), e, errCode);
    }


}
