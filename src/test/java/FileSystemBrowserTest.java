/*
 * Drives the console FileSystemBrowser as a user would: lines written to a pipe become System.in,
 * System.out is captured in a buffer, and user.dir points at a temporary working folder that get
 * copies into. The browser runs on its own daemon thread against the RFSVServer of a StandInLink
 * serving another temporary folder as C:, and the test polls the captured output to know when each
 * command has finished.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console browser, typed to as a user types, on a server connected to the stand-in.
 */
public class FileSystemBrowserTest {
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	@Test
	public void listsAndGetsFoldersIntoTheWorkingFolder() throws Exception {
		File psion = temporary.newFolder("psion");
		new File(psion, "Docs").mkdir();
		Files.write(new File(psion, "Docs/letter.txt").toPath(), "dear".getBytes());
		Files.write(new File(psion, "note.txt").toPath(), "note".getBytes());
		File working = temporary.newFolder("working");
		StandInLink link = new StandInLink(psion);

		// System.in, System.out and user.dir belong to the whole JVM, so they are saved here and
		// put back in the finally block even when an assertion fails.
		InputStream in = System.in;
		PrintStream out = System.out;
		String userDir = System.getProperty("user.dir");
		PipedOutputStream typed = new PipedOutputStream();
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(new PipedInputStream(typed));
			System.setOut(new PrintStream(printed, true));
			System.setProperty("user.dir", working.getPath());
			Thread console = new Thread(new FileSystemBrowser(link.server));
			console.setDaemon(true);
			console.start();

			typed.write("ls\n".getBytes());
			typed.flush();
			assertTrue(StandInLink.waitFor(() -> printed.toString().contains("note.txt")));
			assertTrue(printed.toString().contains("directory"));

			typed.write("get Docs\n".getBytes());
			typed.flush();
			// The rate line is taken as the sign that the whole Docs folder has been copied.
			assertTrue(StandInLink.waitFor(() -> printed.toString().contains("Kb/s")));
			assertArrayEquals("dear".getBytes(), Files.readAllBytes(new File(working, "Docs/letter.txt").toPath()));

			// the end of the input ends the console
			typed.close();
			console.join(5000);
			assertFalse(console.isAlive());
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setProperty("user.dir", userDir);
			link.close();
		}
	}
}
