/*
 * Runs the whole PsionLink window over a pseudo-terminal: socat creates it, links it into the
 * temporary folder and attaches its other side to a command, either PsionStandIn in a second JVM
 * serving a folder named Internal, or sleep, which never answers. The port is offered through the
 * javax.comm.ports property and chosen in the "select port" dialog, and the checks follow the
 * window's title, drive menu and enabled controls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PsionLink window, connecting through the javax.comm replacement to a pseudo-terminal that
 * socat makes, as a user connects it.
 */
public class PsionLinkTest {
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	private Process socat;
	private PsionLink frame;

	@After
	public void close() throws Exception {
		// closing the window would exit the JVM
		if( frame != null ) {
			frame.setVisible(false);
			frame.dataLink.disconnect();
		}
		if( socat != null )
			socat.destroy();
	}

	/**
	 * socat gives the terminal raw mode without echo and sends its own output and errors to the
	 * test's; the path is returned only once the link file exists, within the 20 s wait.
	 */
	private String port(String command) throws Exception {
		File tty = new File(temporary.getRoot(), "tty");
		socat = new ProcessBuilder("socat", "PTY,raw,echo=0,link=" + tty, "EXEC:" + command)
			.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		assertTrue(StandInLink.waitFor(() -> tty.exists()));
		return tty.getPath();
	}

	/**
	 * Starts PsionStandIn with this JVM's java and the classes under target/classes, a path taken
	 * relative to the directory the tests run in.
	 */
	private static String standIn(File psion) {
		String java = System.getProperty("java.home") + "/bin/java";
		return java + " -cp " + new File("target/classes").getAbsolutePath() + " PsionStandIn " + psion;
	}

	private void connect(String port) throws Exception {
		// The property is set before the PsionLink is built; until a connection is made, the get
		// and put buttons and the disk menu stay disabled.
		System.setProperty("javax.comm.ports", port);
		frame = new PsionLink();
		frame.pack();
		frame.show();
		assertFalse(frame.get.isEnabled());
		assertFalse(frame.put.isEnabled());
		assertFalse(frame.diskMenu.isEnabled());
		frame.connect.dispatchEvent(new ActionEvent(frame.connect, ActionEvent.ACTION_PERFORMED, "New Connection"));
		PsionFileBrowserTest.press(PsionFileBrowserTest.window("select port"), "Done");
	}

	@Test
	public void newConnectionShowsThePsionsFilesAndDrives() throws Exception {
		File psion = temporary.newFolder("Internal");
		new File(psion, "Docs").mkdir();
		new File(psion, "note.txt").createNewFile();
		connect(port(standIn(psion)));

		// PsionStandIn reports only drive C, labelled with the served folder's name, so the menu
		// holds one item; the two files are Docs and note.txt.
		assertTrue(StandInLink.waitFor(() -> frame.diskMenu.getItemCount() == 1));
		assertEquals("Psion C:\\", frame.getTitle());
		assertEquals("C \"Internal\"", frame.diskMenu.getItem(0).getLabel());
		assertTrue(frame.get.isEnabled() && frame.put.isEnabled() && frame.diskMenu.isEnabled());
		assertEquals(2, frame.psionBrowser.files.length);

		frame.psionBrowser.cd("C:\\Docs\\");
		assertTrue(StandInLink.waitFor(() -> frame.getTitle().equals("Psion C:\\Docs\\")));
		// Choosing drive C from the menu goes back to its top folder and lists it again.
		frame.diskMenu.getItem(0).dispatchEvent(new ActionEvent(frame.diskMenu.getItem(0), ActionEvent.ACTION_PERFORMED, "C"));
		assertTrue(StandInLink.waitFor(() -> frame.getTitle().equals("Psion C:\\") && frame.psionBrowser.files.length == 2));

		frame.dataLink.disconnect();
		assertTrue(frame.connect.isEnabled());
		assertFalse(frame.get.isEnabled() || frame.diskMenu.isEnabled());
	}

	@Test
	public void sessionLayerMainHandsTheServerToTheBrowserWindow() throws Exception {
		File psion = temporary.newFolder("Internal");
		new File(psion, "note.txt").createNewFile();
		System.setProperty("javax.comm.ports", port(standIn(psion)));
		// main runs on its own thread so that this one can answer the port dialog; the browser is
		// the first component of the window titled with the top folder.
		new Thread(() -> SessionLayer.main(new String[0])).start();
		PsionFileBrowserTest.press(PsionFileBrowserTest.window("select port"), "Done");
		PsionFileBrowser browser = (PsionFileBrowser)PsionFileBrowserTest.window("Psion C:\\").getComponent(0);
		assertTrue(StandInLink.waitFor(() -> browser.files != null && browser.files.length == 1));
	}

	@Test
	public void aPortWithNoPsionEndsInTheErrorDialog() throws Exception {
		// sleep neither reads nor writes, so no confirmation comes back; the error dialog shows
		// the exception as text, and after Ok the window can connect again.
		connect(port("sleep 60"));
		Window error = PsionFileBrowserTest.window("Error");
		assertNotNull(PsionFileBrowserTest.find(error, Label.class, "java.io.IOException: failed to receive confirmation"));
		PsionFileBrowserTest.press(error, "Ok");
		assertTrue(StandInLink.waitFor(() -> frame.connect.isEnabled()));
		assertFalse(frame.get.isEnabled());
	}
}
