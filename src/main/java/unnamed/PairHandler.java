package unnamed;

/**
 * Handles a pair of strings; the jdeps runners take the files to analyse and the class path.
 */
public interface PairHandler {
    void handle(String first, String second);
}
