package org.lorlerix.statistics;

/**
 * How a timed step ended, as printed in the summary table.
 */
public enum CompletionStatus {
    COMPLETED,
    FAILED
}
