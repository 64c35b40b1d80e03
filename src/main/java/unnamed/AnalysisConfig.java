package unnamed;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Settings of one effective-usage analysis: its folders, level, debug and dot-file flags,
 * thresholds and the options it was started with.
 */
public class AnalysisConfig {
    public Map<String, String> options = new HashMap<>();
    public boolean viaDebug;
    /** Folder of the analysis' scratch files; deleted after the run unless viaDebug. */
    public String workDirectory;
    /** Folder the bundled tools are extracted into. */
    public String rootPath;
    /** Folder of the unpacked application, scope files and graphs. */
    public String baseDir;
    public String outputDir;
    public AnalysisLevel analysisLevel = AnalysisLevel.CallGraphAnalysis;
    public boolean writeDotFiles;
    public boolean dotEnabled;
    private final ThresholdConfig thresholds = new ThresholdConfig();

    public AnalysisConfig(String workDirectory) {
        this.workDirectory = workDirectory;
        this.rootPath = workDirectory;
        this.baseDir = Paths.get(workDirectory, "base").toString();
        this.outputDir = Paths.get(workDirectory, "out").toString();
        new File(this.baseDir).mkdirs();
    }

    public Optional<String> get(String key) {
        return Optional.ofNullable(options == null ? null : options.get(key));
    }

    /** The folder the dependency graphs (dot files) are written to. */
    public String getSettings() {
        return Paths.get(workDirectory, "dots").toString();
    }

    public Object getThresholds() {
        return thresholds;
    }

    public String getRootPath() {
        return rootPath;
    }

    /** Time one call-graph task may take, in milliseconds. */
    public long getTimeout() {
        return thresholds.callGraphTimeout;
    }
}
