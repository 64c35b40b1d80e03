package org.lorlerix.config.enums;

/**
 * The Go dependency managers, by the name of their command (the go.dependencyManager setting).
 */
public enum GoDependencyManagerType {
    VGO("vgo"),
    MODULES("modules"),
    VNDR("vndr");

    private final String type;

    GoDependencyManagerType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
