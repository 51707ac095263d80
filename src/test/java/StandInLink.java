import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Joins PhysicalLayer, DataLinkLayer, SessionLayer and RFSVServer as PsionLink does, with the
 * physical layer's streams piped to a PsionStandIn serving a folder, and connects them.
 */
public class StandInLink {
	public DataLinkLayer dataLink;
	public RFSVServer server;
	private PipedOutputStream toPsion;

	public StandInLink(File folder) throws Exception {
		PipedInputStream psionIn = new PipedInputStream(8192);
		toPsion = new PipedOutputStream(psionIn);
		final PipedInputStream pcIn = new PipedInputStream(8192);
		PipedOutputStream toPc = new PipedOutputStream(pcIn);
		Thread psion = new Thread(new PsionStandIn(folder, psionIn, toPc));
		psion.setDaemon(true);
		psion.start();

		PhysicalLayer physical = new PhysicalLayer() {
			public InputStream getInputStream() {
				return pcIn;
			}

			public OutputStream getOutputStream() {
				return toPsion;
			}
		};
		dataLink = new DataLinkLayer(physical);
		server = new RFSVServer(new SessionLayer(dataLink));
		dataLink.connect();
		waitFor(() -> server.isConnected());
	}

	/**
	 * Waits up to 20 s for the condition, and says whether it came true.
	 */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for(int i=0;i<200 && !condition.getAsBoolean();i++)
			Thread.sleep(100);
		return condition.getAsBoolean();
	}

	public void close() throws IOException {
		dataLink.disconnect();
		toPsion.close();
	}
}
