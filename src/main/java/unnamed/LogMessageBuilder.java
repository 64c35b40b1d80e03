package unnamed;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Keeps dependency logs short: leaves out the children and the analysis results of each
 * dependency when it is written to the log.
 */
public class LogMessageBuilder implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getName().equals("children") || f.getName().equals("vulnerabilityAnalysisResult");
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
