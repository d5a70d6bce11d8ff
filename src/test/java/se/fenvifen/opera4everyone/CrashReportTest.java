/*
 * Checks that an exception escaping a plain thread is written to one crash report in L's log
 * directory and is then handed on to the handler that was there before. The report must begin with
 * the package name, version name and version code, each ended by CRLF, and must contain the
 * exception's class and message.
 */
package se.fenvifen.opera4everyone;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.fenvifen.opera4everyone.utils.L;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test public void anUncaughtExceptionWritesACrashReportThenReachesThePreviousHandler()
            throws Exception {
        final IllegalStateException crash = new IllegalStateException("crash for the report");
        // join makes sure the thread has died, and its exception has been handled, before the
        // directory is read.
        final Thread thread = new Thread(() -> { throw crash; });
        thread.start();
        thread.join();

        // Only files named LogCrash_ with a four-digit year and two-digit date and time fields
        // count, so other logs in the directory are ignored.
        final File[] reports = L.getLogDirectory().listFiles((dir, name) ->
            name.matches("LogCrash_\\d{4}_\\d\\d_\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"));
        assertEquals(1, reports.length);
        final String report = new String(Files.readAllBytes(reports[0].toPath()), UTF_8);
        assertTrue(report, report.startsWith(
            "package name: se.fenvifen.opera4everyone\r\nversion name: 1.0\r\nversion code: 1\r\n"));
        assertTrue(report, report.contains("IllegalStateException: crash for the report"));
        // The same exception object must arrive at the earlier handler exactly once.
        assertEquals(Collections.singletonList(crash), TestApplication.uncaught);
    }
}
