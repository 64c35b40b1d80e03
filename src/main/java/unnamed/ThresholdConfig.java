package unnamed;

/**
 * Limits of an analysis: the time one call-graph task may take, the time of the whole precise
 * pass, and the size limits of a graph walk.
 */
public class ThresholdConfig {
    public long callGraphTimeout = 10 * 60 * 1000L;
    public long analysisTimeout = 60 * 60 * 1000L;
    public int rootMethodDepth = 90000;
    public int maxNodes = 200000;
}
