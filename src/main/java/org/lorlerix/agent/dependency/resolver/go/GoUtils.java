package org.lorlerix.agent.dependency.resolver.go;

/**
 * The Go environment variables the managers consult.
 */
public final class GoUtils {

    private GoUtils() {
    }

    public static String getEnvVariableGoPath() {
        return System.getenv("GOPATH");
    }

    public static String getEnvVariableGo111Module() {
        return System.getenv("GO111MODULE");
    }
}
