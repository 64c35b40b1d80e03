package org.lorlerix.agent.dependency.resolver.bazel;

import java.util.LinkedList;
import java.util.List;

/**
 * Helpers over the output of bazel commands.
 */
public final class BazelUtils {

    private BazelUtils() {
    }

    /**
     * Splits "bazel query --output build" output into its rules: a "kind(" line opens a rule, a ")"
     * line closes it, and the trimmed lines between are its attributes. Comments and blank lines
     * are left out; no output (null) gives no rules.
     */
    public static List<RuleBlock> bazelRuleBlocksParser(List<String> lines) {
        List<RuleBlock> blocks = new LinkedList<>();
        if (lines == null) {
            return blocks;
        }
        RuleBlock block = null;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            if (block == null) {
                if (trimmed.endsWith("(")) {
                    block = new RuleBlock(trimmed.substring(0, trimmed.length() - 1).trim());
                }
            } else if (trimmed.equals(")")) {
                blocks.add(block);
                block = null;
            } else {
                block.getBlockInfo().add(trimmed);
            }
        }
        return blocks;
    }
}
