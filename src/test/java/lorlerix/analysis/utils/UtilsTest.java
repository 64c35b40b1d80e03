/*
 * Checks that buildPathString keeps both module folders, in map order and each followed by a
 * colon, when one folder's name begins the other's.
 */
package lorlerix.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void thePathStringKeepsAModuleWhoseFolderBeginsAnEarlierOne() {
        Map<String, List<String>> modules = new LinkedHashMap<>();
        modules.put("/libs/vulnlib", List.of());
        modules.put("/libs/vuln", List.of());

        assertEquals("/libs/vulnlib:/libs/vuln:", Utils.buildPathString(modules));
    }
}
