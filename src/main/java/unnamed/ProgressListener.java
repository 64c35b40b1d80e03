/*
 * Callback interface that reports analysis progress as a step advance, a percentage update or a
 * reset.
 */
package unnamed;

public interface ProgressListener {
    public void advance(boolean lineMode, int totalSteps);

    public void update(boolean lineMode, double processed, int totalSteps);

    public void reset();
}
