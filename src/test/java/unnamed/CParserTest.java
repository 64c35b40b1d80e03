/*
 * Parses a two-function C source with the C parser and checks, for each declared function, which
 * functions its control-flow graph calls, plus the set of names the file declares. The test saves
 * the static AbstractArParser.basePath before getting the parser and restores it in finally, so
 * whatever the parser setup leaves in that shared field does not reach other tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;

class CParserTest {
    @Test
    void aFileGivesItsFunctionsAndTheCallsInThem(@TempDir Path dir) throws Exception {
        Path source = dir.resolve("two.c");
        Files.write(source, List.of("int helper(int x) { return x + 1; }", "int main(void) { return helper(41); }"));

        String shared = AbstractArParser.basePath;
        ARFile file;
        try {
            file = AbstractArParser.getParserWithBasePath(Language.C, dir.toString())
                    .parseFile(new PathRequest(source.toString()), "", null);
        } finally {
            AbstractArParser.basePath = shared;
        }

        Map<String, List<String>> calls = new TreeMap<>();
        for (ARType method : file.getDeclarations()) {
            // Each MethodInvocation target is cast to Identifier, so a call through any other
            // expression form would throw here; helper makes no calls, so its list is empty.
            calls.put(method.getName(), method.getCfg().stream().filter(node -> node instanceof MethodInvocation)
                    .map(node -> ((Identifier) ((MethodInvocation) node).getTarget()).getName())
                    .collect(Collectors.toList()));
        }
        assertEquals(Map.of("helper", List.of(), "main", List.of("helper")), calls);
        assertEquals(Set.of("helper", "main"), file.getMethodsDeclaredByFile());
    }
}
