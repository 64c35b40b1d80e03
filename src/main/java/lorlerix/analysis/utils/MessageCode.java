/*
 * Defines the codes attached to logged errors, each constant pairing a three-digit code with an
 * optional description that toString combines into one printable label.
 */
package lorlerix.analysis.utils;

import org.apache.commons.lang3.StringUtils;

public enum MessageCode {
    EUA010("010", "A dependency filename was not found or is possibly corrupted"),
    EUA020("020", "Check connectivity and verify that the wss url parameter in the File System Agent configuration is set correctly"),
    EUA025("025", "EUA is not enabled for the organization"),
    EUA030("030", ""),
    EUA040("040", ""),
    EUA070("070", ""),
    EUA110("110", ""),
    EUA115("115", ""),
    EUA120("120", ""),
    EUA130("130", ""),
    EUA140("140", ""),
    EUA145("145", "Effective Usage Analysis will not run if the jdk bin folder is not specified in the PATH environment variable. Verify that PATH includes jdk bin folder (e.g., /jdk/bin)"),
    EUA147("147", ""),
    EUA150("150", ""),
    EUA160("160", ""),
    EUA170("170", ""),
    EUA190("190", "Effective Usage Analysis will not run if the system cannot locate a valid analysis target."),
    EUA220("220", "Could not TranslatorToCAst"),
    EUA240("240", ""),
    EUA250("250", "Main file of a module is missing."),
    EUA260("260", ""),
    EUA270("270", ""),
    EUA280("280", "");

    /**
     * Holds only the digits; toString adds the EUA prefix and brackets.
     */
    private final String errorCode;
    private final String description;

    MessageCode(String errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    /**
     * Builds "[EUA" + code + "]" and appends ": " plus the description only when it is not blank,
     * e.g. EUA025 becomes "[EUA025]: EUA is not enabled for the organization"; otherwise just the
     * bracketed code is returned.
     */
    @Override
    public final String toString() {
        String result = "[EUA" + errorCode + "]";
        if (StringUtils.isNotBlank(description)) {
            result += ": " + description;
        }
        return result;
    }
}
