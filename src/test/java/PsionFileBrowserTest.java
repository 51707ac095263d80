/*
 * Puts a PsionFileBrowser in a shown AWT Frame, connects it to the RFSVServer of a StandInLink
 * serving a temporary folder, and drives it with synthetic mouse and key events dispatched
 * straight to its browserPane. Listings come over the link, so checks after a change of folder
 * poll with StandInLink.waitFor. The static helpers window, find and press locate a titled window,
 * find a Button or Label inside it and press the button on the event thread; PsionLinkTest uses
 * them too.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The browser pane's jobs in a window, on a server connected to the stand-in.
 */
public class PsionFileBrowserTest {
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	private File psion;
	private StandInLink link;
	private Frame frame;
	private PsionFileBrowser browser;

	/**
	 * C:\ holds the folder Docs and the files big.bin (5000 bytes) and note.txt; the file system
	 * is set only after the frame is shown.
	 */
	@Before
	public void open() throws Exception {
		psion = temporary.newFolder("psion");
		new File(psion, "Docs").mkdir();
		Files.write(new File(psion, "Docs/letter.txt").toPath(), "dear".getBytes());
		Files.write(new File(psion, "big.bin").toPath(), new byte[5000]);
		Files.write(new File(psion, "note.txt").toPath(), "note".getBytes());
		link = new StandInLink(psion);
		frame = new Frame();
		browser = new PsionFileBrowser();
		frame.add(browser);
		frame.pack();
		frame.show();
		browser.setFileSystem(link.server);
	}

	@After
	public void close() throws IOException {
		frame.dispose();
		link.close();
	}

	private static FileInformation file(String name, boolean directory) {
		return new FileInformation(name, directory, false, false, false, false, "", 0, 0L);
	}

	private static String names(FileInformation[] files) {
		String s = "";
		for(int i=0;i<files.length;i++)
			s += files[i].getName() + " ";
		return s.trim();
	}

	private String selected() {
		FileIcon[] icons = browser.getSelectedIcons();
		String s = "";
		for(int i=0;i<icons.length;i++)
			s += icons[i].getFile().getName() + " ";
		return s.trim();
	}

	/**
	 * Releases the mouse 10 pixels into the given row, one icon height per row: row 1 lands at y =
	 * height + 10, on the second icon.
	 */
	private void click(int row) {
		browser.browserPane.dispatchEvent(new MouseEvent(browser.browserPane, MouseEvent.MOUSE_RELEASED,
			0, 0, 10, row * FileIcon.size.height + 10, 1, false));
	}

	private void key(int code, int modifiers, char c) {
		browser.browserPane.dispatchEvent(new KeyEvent(browser.browserPane, KeyEvent.KEY_PRESSED, 0, modifiers, code, c));
	}

	/**
	 * Polls all windows for a showing Dialog or Frame with exactly this title; other windows
	 * compare against null and never match. If none appears within the wait, null is returned.
	 */
	static Window window(String title) throws InterruptedException {
		final Window[] found = new Window[1];
		StandInLink.waitFor(() -> {
			Window[] windows = Window.getWindows();
			for(int i=0;i<windows.length;i++)
				if( windows[i].isShowing() && title.equals((windows[i] instanceof Dialog) ? ((Dialog)windows[i]).getTitle()
						: (windows[i] instanceof Frame) ? ((Frame)windows[i]).getTitle() : null) )
					found[0] = windows[i];
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Depth-first search for a Button with this label or a Label with this text; a child container
	 * is searched when the child itself does not match, and null comes back when nothing does.
	 */
	static Component find(Container c, Class type, String text) {
		Component[] children = c.getComponents();
		for(int i=0;i<children.length;i++) {
			Component child = children[i];
			if( type.isInstance(child) && text.equals((child instanceof Button) ? ((Button)child).getLabel() : ((Label)child).getText()) )
				return child;
			if( child instanceof Container && find((Container)child, type, text) != null )
				return find((Container)child, type, text);
		}
		return null;
	}

	/**
	 * Returns as soon as the event is queued; the press then runs on the AWT event thread, so
	 * another thread can answer a modal dialog that blocks the test's own call.
	 */
	static void press(Window window, String label) throws InterruptedException {
		final Button button = (Button)find(window, Button.class, label);
		// as a user's click, not before a modal dialog has settled
		Thread.sleep(300);
		EventQueue.invokeLater(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand())));
	}

	@Test
	public void sortsFoldersFirstThenByNameOrType() {
		FileInformation[] files = { file("b.txt", false), file("Zed", true), file("A.zzz", false),
			file("c.aaa", false), file("alpha", true), file("D.TXT", false) };
		// Folders come first, then files, each ordered by name with case ignored: alpha before
		// Zed, A.zzz before b.txt.
		browser.sortByName(files);
		assertEquals("alpha Zed A.zzz b.txt c.aaa D.TXT", names(files));
		// By type, files order on their extension with case ignored, so c.aaa leads and A.zzz
		// ends; b.txt and D.TXT share an extension and keep name order.
		browser.sortByType(files);
		assertEquals("alpha Zed c.aaa b.txt D.TXT A.zzz", names(files));
	}

	@Test
	public void clicksAndKeysSelectOpenAndGoUp() throws Exception {
		assertEquals("Psion C:\\", frame.getTitle());
		assertEquals("Docs big.bin note.txt", names(browser.files));
		click(1);
		assertEquals("big.bin", selected());
		// Shift with Down extends the selection from big.bin to the next icon; Ctrl with Up then
		// leaves only note.txt selected, and typing d selects Docs, the entry starting with that
		// letter.
		key(KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.CHAR_UNDEFINED);
		assertEquals("big.bin note.txt", selected());
		key(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK, KeyEvent.CHAR_UNDEFINED);
		assertEquals("note.txt", selected());
		key(KeyEvent.VK_D, 0, 'd');
		assertEquals("Docs", selected());

		// A click on Docs, already selected by the key, opens it; the new listing selects the back
		// icon "..", which is not among the files.
		click(0);
		assertTrue(StandInLink.waitFor(() -> frame.getTitle().equals("Psion C:\\Docs\\")));
		assertTrue(StandInLink.waitFor(() -> "..".equals(selected())));
		assertEquals("letter.txt", names(browser.files));
		key(KeyEvent.VK_ENTER, 0, '\n');
		assertTrue(StandInLink.waitFor(() -> frame.getTitle().equals("Psion C:\\") && "Docs".equals(selected())));
	}

	@Test
	public void listingsFitAShortPaneAndDropAVanishedSelection() throws Exception {
		// a browser shrunk below the height of one icon
		Frame shrunk = new Frame();
		// This frame is never shown; the pane is sized straight to 300 by 20, less than one icon,
		// and the first icon must still sit under the point (10, 10).
		PsionFileBrowser small = new PsionFileBrowser();
		shrunk.add(small);
		small.setSize(300, 20);
		small.setFileSystem(link.server);
		assertEquals("Docs", small.browserPane.getIconUnder(10, 10).getFile().getName());
		shrunk.dispose();

		// a reload without the selected file selects the back icon, as a new listing does
		browser.cd("C:\\Docs\\");
		assertTrue(StandInLink.waitFor(() -> "..".equals(selected())));
		// Row 0 holds "..", so row 1 is letter.txt; after it is deleted on disk, reading the same
		// folder again leaves the selection on "..".
		click(1);
		assertEquals("letter.txt", selected());
		new File(psion, "Docs/letter.txt").delete();
		browser.cd("C:\\Docs\\");
		assertTrue(StandInLink.waitFor(() -> "..".equals(selected())));
	}

	@Test
	public void getFilesCopiesFoldersAndAsksBeforeReplacing() throws Exception {
		File working = temporary.newFolder("working");
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", working.getPath());
		try {
			click(0);
			browser.downloadSelected();
			assertArrayEquals("dear".getBytes(), Files.readAllBytes(new File(working, "Docs/letter.txt").toPath()));

			// The second download of Docs finds Docs/letter.txt already there and blocks in a
			// modal Replace dialog; this thread cancels it, and the download ends with an
			// IOException whose message is "user".
			new Thread(() -> {
				try {
					// the Replace dialog has no title
					press(window(""), "Cancel");
				} catch(InterruptedException e) {
				}
			}).start();
			try {
				browser.downloadSelected();
				fail("cancelled");
			} catch(IOException e) {
				assertEquals("user", e.getMessage());
			}
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	public void putFileWritesIntoTheCurrentFolderAndRereadsIt() throws Exception {
		File local = temporary.newFile("upload.bin");
		Files.write(local.toPath(), new byte[3000]);
		// The 3000 bytes go into the current folder C:\, the served folder's top; the browser then
		// reads its listing again, which the poll waits for.
		browser.uploadFile(local);
		assertEquals(3000, new File(psion, "upload.bin").length());
		assertTrue(StandInLink.waitFor(() -> names(browser.files).contains("upload.bin")));
	}

	@Test
	public void infoShowsEachSelectedItem() throws Exception {
		click(1);
		// The info window is titled with the file's name and shows the size with thousands grouped
		// and the type taken from the extension.
		browser.showInfo();
		Window info = window("big.bin");
		assertTrue(find(info, Label.class, "5,000 bytes") != null);
		assertTrue(find(info, Label.class, "File type: bin") != null);
		info.dispose();
	}
}
