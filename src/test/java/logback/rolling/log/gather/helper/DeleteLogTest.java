/*
 * Tests DeleteLog's file helpers in a temporary folder that JUnit removes after each test.
 */
package logback.rolling.log.gather.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeleteLogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void safetyDeleteMovesToOldLogThenDeletes() throws Exception {
        File log = folder.newFile("app.log");
        // After a true result the file is gone and old_log exists but is empty; list() would
        // return null if old_log were not a directory.
        assertTrue(DeleteLog.safetyDelete(log));
        assertFalse(log.exists());
        assertEquals(0, new File(folder.getRoot(), "old_log").list().length);
    }

    @Test
    public void newFilePathTakesFirstFreeNumber() throws Exception {
        new File(folder.newFolder("old_log"), "app.log_0").createNewFile();
        String dir = folder.getRoot().getPath();
        // With app.log_0 already taken, the expected name ends in _1: the suffix counts up from 0
        // to the first name not yet in old_log.
        assertEquals(dir + File.separator + "old_log" + File.separator + "app.log_1",
                DeleteLog.getNewFilePath(dir, "app.log"));
    }
}
