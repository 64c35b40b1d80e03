/*
 * Counts dependencies found by a pre-step or resolver and, in createComments, turns the counts
 * into the comments text shown in the base class's table row. Unique and duplicate counts
 * accumulate through the addTo methods, while the exclusion counts and the total are set directly.
 */
package org.lorlerix.statistics.StatisticsTypes;

import org.lorlerix.statistics.Statistics;

public class PreStepAndResolversStatistics extends Statistics {

    //---------------------------CONSTANTS--------------------------------
    private static final String TOTAL_DEPENDENCIES = "total dependencies";
    private static final String DEPENDENCIES = "dependencies";
    private static final String UNIQUE = "unique";
    private static final String EXCLUDES = "excluded";

    //--------------------------MEMBERS-------------------------------------
    private int totalUniqueDependenciesFound = 0;
    private int totalDuplicateDependenciesFound = 0;
    private int duplicateDependenciesExcludes = 0;
    private int uniqueDependenciesExcludes = 0;
    /**
     * -1 means unset; createComments then derives the total from the duplicate and unique counts.
     */
    private int totalDependcies = -1;

    //--------------------------CONSTRUCTORS---------------------------------

    public PreStepAndResolversStatistics(String stepName, boolean isSubStatistics, boolean printToLog) {
        super(stepName, isSubStatistics, printToLog);
    }

    @Override
    public void createComments() {
        StringBuilder commentsBuilder = new StringBuilder();
        // The derived total is stored, so additions made after the first createComments call no
        // longer change it. E.g. 8 duplicates plus 5 unique gives 13.
        if (totalDependcies < 0) {
            totalDependcies = totalDuplicateDependenciesFound + totalUniqueDependenciesFound;
        }
        // With total 13 and 5 unique this writes "13 total dependencies (5 unique)"; with no
        // unique dependencies it writes "0 dependencies" even if duplicates were counted.
        if (totalUniqueDependenciesFound > 0) {
            commentsBuilder.append(totalDependcies).append(" ").append(TOTAL_DEPENDENCIES).append(" ").append('(').append(totalUniqueDependenciesFound).append(" ").append(UNIQUE).append(')');
        } else {
            commentsBuilder.append(totalUniqueDependenciesFound).append(" ").append(DEPENDENCIES);
        }
        // Only duplicate exclusions are shown, e.g. 2 appends " (2 excluded)".
        if (duplicateDependenciesExcludes > 0) {
            commentsBuilder.append(" ").append('(').append(duplicateDependenciesExcludes).append(" ").append(EXCLUDES).append(')');
        }
        this.comments = commentsBuilder.toString();
    }
    //-------------------------GETTERS AND SETTERS-----------------------------------

    public int getTotalUniqueDependenciesFound() {
        return totalUniqueDependenciesFound;
    }

    public void addToTotalUniqueDependenciesFound(int totalUniqueDependenciesFound) {
        this.totalUniqueDependenciesFound += totalUniqueDependenciesFound;
    }

    public int getTotalDuplicateDependenciesFound() {
        return totalDuplicateDependenciesFound;
    }

    public void addToTotalDuplicateDependenciesFound(int totalDuplicateDependenciesFound) {
        this.totalDuplicateDependenciesFound += totalDuplicateDependenciesFound;
    }

    public int getDuplicateDependenciesExcludes() {
        return duplicateDependenciesExcludes;
    }

    public void setDuplicateDependenciesExcludes(int duplicateDependenciesExcludes) {
        this.duplicateDependenciesExcludes = duplicateDependenciesExcludes;
    }

    public int getUniqueDependenciesExcludes() {
        return uniqueDependenciesExcludes;
    }

    public void setUniqueDependenciesExcludes(int uniqueDependenciesExcludes) {
        this.uniqueDependenciesExcludes = uniqueDependenciesExcludes;
    }

    public int getTotalDependcies() {
        return totalDependcies;
    }

    public void setTotalDependcies(int totalDependencies) {
        this.totalDependcies = totalDependencies;
    }

}
