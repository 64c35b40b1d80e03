/*
 * Checks that the shared logger queues coded errors while file writing is off, and writes them out
 * once writing is on. Plain lines logged while writing was off must never reach the file.
 */
package lorlerix.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;

class LoggerQueueSingletonTest {

    @TempDir
    Path dir;

    @Test
    void codedErrorsAreQueuedAndWrittenWhilePlainLinesNeedFileWriting() throws Exception {
        LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
        // The logger is a single shared instance, so its temp path and write flag carry over into
        // other tests. For that reason the test ends by turning writing off again.
        logger.setNewTempPath(dir);
        logger.setShouldWriteToFile(false);

        logger.warn("not written");
        assertFalse(Files.exists(logger.getFilename()));

        // In the queued message, the code's text is followed by the file name after a space. The
        // written line instead ends with a comma and the reason, as the later asserts show.
        logger.error(MessageCode.EUA010, "lib.jar", "cannot read");
        assertTrue(logger.hasErrors());
        ViaMessage queued = logger.getMessages().get(logger.getMessages().size() - 1);
        assertTrue(queued.isError());
        assertEquals("[EUA010]: A dependency filename was not found or is possibly corrupted lib.jar", queued.toStringRepresentation());

        logger.setShouldWriteToFile(true);
        logger.debug("now written");
        // The map is written as JSON to data/deps.json below the temp path, not into the log file.
        logger.infoInNewFile(Map.of("sha1", "abc"), "deps.json");

        List<String> lines = Files.readAllLines(logger.getFilename());
        assertEquals("[EUA010]: A dependency filename was not found or is possibly corrupted, cannot read", lines.get(0));
        assertTrue(lines.get(1).endsWith(",       debug -> now written"), lines.get(1));
        assertEquals(Map.of("sha1", "abc"), new Gson().fromJson(Files.readString(dir.resolve("data/deps.json")), Map.class));
        assertFalse(lines.stream().anyMatch(l -> l.contains("not written") && !l.contains("now")));
        logger.setShouldWriteToFile(false);
    }
}
