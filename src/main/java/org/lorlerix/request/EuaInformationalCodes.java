/*
 * Informational codes 270 and 280, each exposed as its int value.
 */
package org.lorlerix.request;

public enum EuaInformationalCodes {
    EUA270(270),
    EUA280(280);

    private final int value;

    EuaInformationalCodes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
