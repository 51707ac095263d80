/*
 * Calls RFSVServer's file jobs through DataLinkLayer and SessionLayer to a PsionStandIn over
 * pipes, with a StandInLink serving a fresh temporary folder named Internal for each test, and
 * checks each answer against that folder on disk. Cases cover listing, changing folders, drives,
 * file types, whole-file get and put, a cancelled get and requests for missing paths.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The RFSV jobs, run through the program's own layers against the stand-in Psion.
 */
public class RFSVServerTest {
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	private File folder;
	private StandInLink link;

	/**
	 * Each byte is i * 7 plus one for every 300 bytes passed, so byte 300 is the low byte of 2101,
	 * 53, not 52; a chunk landing at a wrong offset shows up as a difference.
	 */
	private static byte[] bytes(int length) {
		byte[] data = new byte[length];
		for(int i=0;i<length;i++)
			data[i] = (byte)(i * 7 + i / 300);
		return data;
	}

	private static FileInformation named(FileInformation[] files, String name) {
		for(int i=0;i<files.length;i++)
			if( files[i].getName().equals(name) )
				return files[i];
		return null;
	}

	@Before
	public void connect() throws Exception {
		folder = temporary.newFolder("Internal");
		new File(folder, "Docs").mkdir();
		Files.write(new File(folder, "Docs/letter.txt").toPath(), "dear".getBytes());
		Files.write(new File(folder, "big.bin").toPath(), bytes(5000));
		link = new StandInLink(folder);
		assertTrue(link.server.isConnected());
	}

	@After
	public void disconnect() throws IOException {
		link.close();
	}

	@Test
	public void browseFoldersAndDrives() throws IOException {
		RFSVServer server = link.server;
		assertEquals("C:\\", server.cd());
		FileInformation[] files = server.list();
		assertEquals(2, files.length);
		assertTrue(named(files, "Docs").isDirectory());
		FileInformation big = named(files, "big.bin");
		assertEquals(5000, big.getSize());
		// The modification time survives the round trip: PsionStandIn sends it counted from its
		// own epoch, and the value read back equals the file's lastModified.
		assertEquals(new File(folder, "big.bin").lastModified(), big.getModified());

		// A path without a drive is taken relative to the session path, so C:\ with Docs\ gives
		// C:\Docs\; up then returns to C:\.
		assertEquals("C:\\Docs\\", server.cd("Docs\\"));
		files = server.list();
		assertEquals(1, files.length);
		assertEquals("letter.txt", files[0].getName());
		assertEquals("C:\\", server.up());

		// The array is indexed by drive letter: A is empty, and C carries the served folder's name
		// as its label.
		DriveInformation[] drives = server.drives();
		assertNull(drives[0]);
		assertEquals("Internal", drives[2].getLabel());
	}

	@Test
	public void listingsLongerThanOneReply() throws IOException {
		File many = new File(folder, "Many");
		many.mkdir();
		for(int i=0;i<100;i++)
			new File(many, "file" + i + ".txt").createNewFile();
		// Each entry takes 48 bytes in PsionStandIn's reply (36 fixed, a 9- or 10-character name,
		// padding to a multiple of 4), 4800 bytes for all hundred, which it hands out over as many
		// directory reads as its reply buffer needs.
		assertEquals(100, link.server.list("Many\\*").length);
	}

	@Test
	public void listingClosesItsDirectoryHandle() throws Exception {
		RFSVServer server = link.server;
		server.list();
		// the stand-in numbers its handles from 1, so closing the listing's handle again must fail
		RFSVFrame close = new RFSVFrame();
		close.closeHandle(1, 0x7000);
		// The request and the wait for its reply run under the server's monitor as one exchange; a
		// nonzero status shows the handle was already gone.
		synchronized(server) {
			server.send(close);
			assertTrue(server.waitForFrame().getReplyStatusCode() != 0);
		}
	}

	@Test
	public void fileTypesFromTheUIDs() throws IOException {
		// the UIDs 0x10000037, 0x1000006d, 0x1000007f of a Word document, little-endian
		byte[] word = { 0x37, 0, 0, 0x10, 0x6d, 0, 0, 0x10, 0x7f, 0, 0, 0x10, 0, 0, 0, 0 };
		Files.write(new File(folder, "Letter").toPath(), word);
		// Letter takes its type from the UIDs at its start; big.bin, whose first bytes are 0, 7,
		// 14 and so on, is reported by its extension.
		assertEquals("WORD", named(link.server.list(), "Letter").getType());
		assertEquals("bin", named(link.server.list(), "big.bin").getType());
	}

	@Test
	public void getAndPutWholeFiles() throws IOException {
		RFSVServer server = link.server;
		assertArrayEquals(bytes(5000), server.get("big.bin"));

		assertFalse(server.exists("up.bin"));
		// The 4100 bytes make a new file; putting 10 bytes under the same name then leaves exactly
		// those 10, as PsionStandIn truncates a replaced file.
		server.put("up.bin", bytes(4100));
		assertTrue(server.exists("up.bin"));
		assertArrayEquals(bytes(4100), Files.readAllBytes(new File(folder, "up.bin").toPath()));
		server.put("up.bin", bytes(10));
		assertArrayEquals(bytes(10), Files.readAllBytes(new File(folder, "up.bin").toPath()));
	}

	@Test
	public void cancelledGetEndsAsUserAndLinkStillAnswers() throws IOException {
		RFSVServer server = link.server;
		// cancels as FileDownload's Cancel does, once the first chunk has come
		server.setProgressIndicator(new ProgressIndicator() {
			public void setMaxValue(int i) {
			}

			public void setValue(int i) {
				Thread.currentThread().interrupt();
			}
		});
		try {
			server.get("big.bin");
			fail("a cancelled get");
		} catch(IOException expected) {
			assertEquals("user", expected.getMessage());
		}
		// With no indicator left, a further list still gets its two entries, so the link stayed in
		// step after the cancel.
		server.setProgressIndicator(null);
		assertEquals(2, server.list().length);
	}

	@Test
	public void missingFoldersAndFilesFail() throws IOException {
		RFSVServer server = link.server;
		try {
			server.cd("Missing\\");
			fail("cd to a missing folder");
		} catch(IOException expected) {
		}
		try {
			server.get("missing.txt");
			fail("get of a missing file");
		} catch(IOException expected) {
		}
		try {
			// The two-argument get fails at the open, since no such file exists.
			server.get("missing.txt", 10);
			fail("open of a missing file");
		} catch(IOException expected) {
		}
		// the server still answers afterwards
		assertEquals("C:\\", server.cd());
	}
}
