package org.lorlerix.config.enums;

/**
 * The languages of the effective-usage analysis (the iaLanguage setting).
 */
public enum ViaLanguage {
    JAVA("java"),
    JAVA_SCRIPT("javascript"),
    PYTHON("python"),
    DOTNET("dotnet");

    private final String language;

    ViaLanguage(String language) {
        this.language = language;
    }

    @Override
    public String toString() {
        return language;
    }
}
