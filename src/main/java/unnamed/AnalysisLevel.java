package unnamed;

/**
 * How deep an effective-usage analysis goes: call graphs only, or with the reflection pass too.
 */
public enum AnalysisLevel {
    CallGraphAnalysis,
    ReflectionAnalysis
}
