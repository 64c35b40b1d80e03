package org.lorlerix.agent.dependency.resolver.bazel;

import java.util.LinkedList;
import java.util.List;

/**
 * One rule of a "bazel query --output build" listing: its kind (e.g. maven_jar) and the lines of
 * its attributes, one "key = value," a line.
 */
public class RuleBlock {

    private final String blockName;
    private final List<String> blockInfo = new LinkedList<>();

    public RuleBlock(String blockName) {
        this.blockName = blockName;
    }

    public String getBlockName() {
        return blockName;
    }

    public List<String> getBlockInfo() {
        return blockInfo;
    }
}
