package org.lorlerix.config.utils;

/**
 * A setting: its name, its value when none is given, and for arrays and lists the regular
 * expression that splits a text value.
 */
public class PropertyDefinition<T> {
    private final String name;
    private final T defaultValue;
    private final String splitDelimiter;

    public PropertyDefinition(String name, T defaultValue) {
        this(name, defaultValue, null);
    }

    public PropertyDefinition(String name, T defaultValue, String splitDelimiter) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.splitDelimiter = splitDelimiter;
    }

    public String getName() {
        return name;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public String getSplitDelimiter() {
        return splitDelimiter;
    }
}
