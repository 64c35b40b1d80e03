package org.lorlerix.utils;

/**
 * How a run ends; the value is the program's exit status.
 */
public enum StatusCode {
    SUCCESS(0),
    ERROR(1),
    CLIENT_FAILURE(2);

    private final int value;

    StatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
