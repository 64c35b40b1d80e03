package unnamed;

import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * Similarity tests of two function bodies by their Levenshtein distance.
 */
public class FuzzyMatcher {

    /**
     * The distance relative to the length of s (1 for an empty s).
     */
    public double distanceRatio(String s, Integer distance) {
        return s.isEmpty() ? 1d : distance.doubleValue() / s.length();
    }

    /**
     * At most one edit in twenty characters of the longer text.
     */
    public boolean similarEnough(String a, String b, LevenshteinDistance alg) {
        int longest = Math.max(a.length(), b.length());
        return longest > 0 && alg.apply(a, b) * 20 <= longest;
    }

    /**
     * One text holds the other, and that one is most of it.
     */
    public boolean closeEnough(String a, String b, LevenshteinDistance alg) {
        String shorter = a.length() <= b.length() ? a : b;
        String longer = shorter == a ? b : a;
        return !shorter.isEmpty() && longer.contains(shorter) && alg.apply(a, b) * 10 <= longer.length();
    }
}
