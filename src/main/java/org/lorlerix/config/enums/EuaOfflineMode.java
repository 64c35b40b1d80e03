package org.lorlerix.config.enums;

/**
 * The steps of an offline effective-usage run, as given with -euaOffline.
 */
public enum EuaOfflineMode {
    VUL("vul"),
    UPL("upl"),
    RES("res"),
    DEP("dep");

    private final String value;

    EuaOfflineMode(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
