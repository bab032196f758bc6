/*
 * Runs Parser.main end to end against the access_log table and checks what it prints. Before each
 * test the table is emptied and System.out is redirected into a buffer, then restored afterwards.
 * importLog writes the LOG fixture to a temporary file and runs the four-argument import, and
 * listedIps reduces the captured output to the reported addresses.
 */
package com.ef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParserTest {

    // The first line is a request that the hourly result needs.
    private static final String LOG = "2017-01-01 13:05:00.100|10.0.0.1|\"GET / HTTP/1.1\"|200|\"ua\"\n"
            + "2017-01-01 13:10:00.200|10.0.0.1|\"GET / HTTP/1.1\"|200|\"ua\"\n"
            + "2017-01-01 13:20:00.000|10.0.0.2|\"GET / HTTP/1.1\"|200|\"ua\"\n"
            + "\n"
            + "2017-01-01 15:00:00.000|10.0.0.2|\"GET / HTTP/1.1\"|200|\"ua\"\n"
            + "2017-01-01 16:00:00.000|10.0.0.2|\"GET / HTTP/1.1\"|200|\"ua\"\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Kept so restoreOutput can put the real stream back after each test.
     */
    private final PrintStream stdout = System.out;

    @Before
    public void emptyTableAndCaptureOutput() throws Exception {
        try (Connection con = Config.getCon()) {
            // Without this, rows from earlier tests or runs would add to the counts.
            con.createStatement().executeUpdate("delete from access_log");
        }
        // Autoflush makes printed text reach the buffer before it is read.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(stdout);
    }

    private String importLog() throws Exception {
        File log = folder.newFile("access.log");
        Files.write(log.toPath(), LOG.getBytes());
        Parser.main(new String[] {log.getPath(), "2017-01-01.13:00:00", "hourly", "1"});
        return out.toString();
    }

    /** The lines of the output that are an IP alone. */
    private List<String> listedIps() {
        List<String> ips = new ArrayList<>();
        // The \R pattern matches any line break.
        for (String line : out.toString().split("\\R")) {
            if (line.matches("[0-9.]+")) {
                ips.add(line);
            }
        }
        return ips;
    }

    @Test
    public void importsTheLogAndListsIpsOverTheThresholdInTheHour() throws Exception {
        String output = importLog();
        assertTrue(output.contains("Access log size is 5"));
        assertTrue(output.contains("5 records successfully persisted"));
        assertEquals(Arrays.asList("10.0.0.1"), listedIps());
    }

    @Test
    public void listsFromTheTableWithThreeArguments() throws Exception {
        importLog();
        // Drops the import's output so only the second run's lines are checked.
        out.reset();
        Parser.main(new String[] {"2017-01-01.13:00:00", "daily", "2"});
        assertEquals(Arrays.asList("10.0.0.2"), listedIps());
    }

    @Test
    public void refusesFewerThanThreeArguments() throws Exception {
        try {
            Parser.main(new String[] {"2017-01-01.13:00:00", "hourly"});
            // fail throws an AssertionError, which catch (Exception) does not catch, so the test
            // fails if main returns normally.
            fail();
        } catch (Exception e) {
            assertEquals("Arguments must contains atleast thre parameters", e.getMessage());
        }
    }
}
