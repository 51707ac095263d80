/*
 * Stand-in for the Psion handheld (EPOC), a device these machines lack. It plays the Psion's side
 * of the link, NCP and the remote file server over one byte stream, serving a local folder as
 * drive C:, and computes every answer from that folder. Run as a program it speaks on standard
 * input and output, so that socat can make it a serial device:
 *   socat PTY,raw,echo=0,link=/tmp/ttyPsion EXEC:"java -cp target/psionlink.jar PsionStandIn DIR"
 * Its log lines go to standard error.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Pattern;

public class PsionStandIn implements Runnable {

	//the folder served as drive C:
	private File root;

	//frames and reads the link's packets; nothing else of it is used
	private DataLinkLayer link;

	private DataLinkPacket received = DataLinkPacket.newPacket();
	private DataLinkPacket sent = DataLinkPacket.newPacket();

	//sequence of the last data packet received in order
	private int lastReceived = 0;

	//sequence of our last data packet, and whether it still waits for its acknowledgement
	private int lastSent = 0;
	private boolean waiting = false;

	//NCP frames waiting to be sent, each a byte[]
	private Vector toSend = new Vector();

	//the RFSV request being put together from partial data frames
	private byte[] request = new byte[RFSVFrame.MAX_SIZE + 31];
	private int requestLength = 0;

	private byte[] reply = new byte[RFSVFrame.MAX_SIZE];
	private int replyLength = 0;

	private String sessionPath = "C:\\";

	//open directories (a Vector of the Files left to read) and files (a RandomAccessFile)
	private Hashtable handles = new Hashtable();
	private int nextHandle = 1;

	//the time that RFSVFrame.readReadDir counts modification times from
	private static final long EPOCH = new GregorianCalendar(-1, 11, 21, 12, 0, 0).getTime().getTime();

	public PsionStandIn(File root, InputStream in, final OutputStream out) {
		this.root = root;
		//the end of the stream ends run()
		final InputStream ending = new FilterInputStream(in) {
			public int read() throws IOException {
				int b = super.read();
				if( b < 0 )
					throw new EOFException();
				return b;
			}
		};
		link = new DataLinkLayer(new PhysicalLayer() {
			public InputStream getInputStream() {
				return ending;
			}

			public OutputStream getOutputStream() {
				return out;
			}
		});
	}

	public static void main(String args[]) {
		if( args.length != 1 ) {
			System.err.println("usage: PsionStandIn FOLDER");
			System.exit(2);
		}
		OutputStream out = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out));
		//the link owns standard output
		System.setOut(System.err);
		new PsionStandIn(new File(args[0]), new BufferedInputStream(System.in), out).run();
	}

	public void run() {
		System.err.println("PsionStandIn: serving " + root.getAbsolutePath() + " as C:");
		while( true ) {
			try {
				link.receive(received);
				switch( received.type() ) {
					case 0:
						System.err.println("PsionStandIn: connection request");
						reset();
						int magic = new Random().nextInt();
						byte[] magicBytes = { (byte)(magic >> 24), (byte)(magic >> 16), (byte)(magic >> 8), (byte)magic };
						send(2, 4, magicBytes, 4);
						break;
					case 4:
						System.err.println("PsionStandIn: disconnected");
						reset();
						break;
					case 2:
						if( waiting && received.getSequence() == lastSent )
							waiting = false;
						break;
					case 3:
						send(0, received.getSequence(), null, 0);
						//a packet sent again is acknowledged, not answered again
						if( received.getSequence() == (lastReceived + 1) % 2048 ) {
							lastReceived = received.getSequence();
							ncp(received.data, received.getDataLength());
						}
						break;
				}
				if( !waiting && !toSend.isEmpty() ) {
					byte[] frame = (byte[])toSend.elementAt(0);
					toSend.removeElementAt(0);
					lastSent = (lastSent + 1) % 2048;
					send(3, lastSent, frame, frame.length);
					waiting = true;
				}
			} catch(EOFException e) {
				System.err.println("PsionStandIn: end of stream");
				return;
			} catch(IOException e) {
				System.err.println("PsionStandIn: " + e.getMessage());
			}
		}
	}

	//a new connection starts a fresh session
	private void reset() throws IOException {
		lastReceived = 0;
		lastSent = 0;
		waiting = false;
		toSend.removeAllElements();
		requestLength = 0;
		sessionPath = "C:\\";
		while( !handles.isEmpty() )
			close(handles.keys().nextElement());
	}

	private void send(int control, int sequence, byte[] data, int length) throws IOException {
		sent.setControl(control);
		sent.setSequence(sequence);
		if( length > 0 )
			System.arraycopy(data, 0, sent.data, 0, length);
		sent.setDataLength(length);
		link.send(sent);
	}

	private void ncp(byte[] data, int length) {
		NCPFrame frame = new NCPFrame();
		System.arraycopy(data, 0, frame.data, 0, length);
		frame.setLength(length);
		switch( frame.type() ) {
			case NCPFrame.CONNECT:
				String name = "";
				for(int i=3;i<length && data[i] != 0;i++)
					name += (char)data[i];
				boolean known = name.equals("LINK.*") || name.equals("SYS$RFSV.*");
				System.err.println("PsionStandIn: connect " + name + (known ? "" : " refused"));
				frame.setConnectResponse(frame.getSourceChannel(), frame.getSourceChannel(),
					known ? 0 : ErrorCodes.EPOC_NOT_FOUND);
				toSend.addElement(Arrays.copyOf(frame.data, frame.getLength()));
				break;
			case NCPFrame.DATA_PARTIAL:
			case NCPFrame.DATA_COMPLETE:
				if( requestLength + length - 3 > request.length ) {
					requestLength = 0;
					return;
				}
				System.arraycopy(data, 3, request, requestLength, length - 3);
				requestLength += length - 3;
				if( frame.type() == NCPFrame.DATA_PARTIAL )
					return;
				rfsv();
				requestLength = 0;
				//back in frames of at most 297 bytes, partial then complete
				for(int pos=0;pos<replyLength;pos+=297) {
					int size = Math.min(297, replyLength - pos);
					byte[] piece = new byte[3 + size];
					piece[0] = data[1];
					piece[1] = data[0];
					piece[2] = (byte)((pos + size < replyLength) ? 2 : 1);
					System.arraycopy(reply, pos, piece, 3, size);
					toSend.addElement(piece);
				}
				break;
		}
	}

	//answers the request with reason REPLY, its operation id, a status and the status's fields
	private void rfsv() {
		replyLength = 0;
		putShort(RFSVFrame.REPLY);
		putShort(readShort(2));
		putInt(0);
		int status;
		try {
			status = answer(readShort(0));
		} catch(IOException e) {
			System.err.println("PsionStandIn: " + e);
			status = ErrorCodes.EPOC_GENERAL;
		}
		//the status stands before the fields, which only a success keeps
		if( status != 0 )
			replyLength = 8;
		for(int i=0;i<4;i++)
			reply[4 + i] = (byte)(status >> (8 * i));
	}

	private int answer(int op) throws IOException {
		File file;
		Object handle;
		switch( op ) {
			case RFSVFrame.SESSION_PATH:
				putShort(sessionPath.length());
				putBytes(sessionPath);
				return 0;

			case RFSVFrame.SET_SESSION_PATH:
				String path = absolute(readString(4));
				file = resolve(path);
				if( file == null || !file.isDirectory() )
					return ErrorCodes.EPOC_PATH_NOT_FOUND;
				sessionPath = path.endsWith("\\") ? path : path + "\\";
				return 0;

			case RFSVFrame.GET_DRIVE_LIST:
				for(int i=0;i<26;i++)
					reply[replyLength++] = (byte)((i == 2) ? 1 : 0);
				return 0;

			case RFSVFrame.VOLUME:
				if( readInt(4) != 2 )
					return ErrorCodes.EPOC_NOT_READY;
				//media type, battery, drive and media attributes and UID are not known here
				for(int i=0;i<5;i++)
					putInt(0);
				putLong(root.getTotalSpace());
				putLong(root.getUsableSpace());
				String label = root.getAbsoluteFile().getName();
				putInt(label.length());
				putBytes(label);
				return 0;

			case RFSVFrame.OPEN_DIR:
				String full = absolute(readString(8));
				int at = full.lastIndexOf('\\');
				file = resolve(full.substring(0, at + 1));
				if( file == null || !file.isDirectory() )
					return ErrorCodes.EPOC_PATH_NOT_FOUND;
				String mask = (at + 1 < full.length()) ? full.substring(at + 1) : "*";
				String regex = "";
				for(int i=0;i<mask.length();i++) {
					char c = mask.charAt(i);
					regex += (c == '*') ? ".*" : (c == '?') ? "." : Pattern.quote("" + c);
				}
				Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
				String[] names = file.list();
				Arrays.sort(names);
				Vector entries = new Vector();
				for(int i=0;i<names.length;i++)
					if( pattern.matcher(names[i]).matches() )
						entries.addElement(new File(file, names[i]));
				return putHandle(entries);

			case RFSVFrame.READ_DIR:
				handle = handles.get(Integer.valueOf(readInt(4)));
				if( !(handle instanceof Vector) )
					return ErrorCodes.EPOC_BAD_HANDLE;
				Vector left = (Vector)handle;
				if( left.isEmpty() )
					return ErrorCodes.EPOC_EOF;
				while( !left.isEmpty() && putEntry((File)left.elementAt(0)) )
					left.removeElementAt(0);
				return 0;

			case RFSVFrame.OPEN_FILE:
			case RFSVFrame.REPLACE_FILE:
				file = resolve(absolute(readString(8)));
				if( file == null || !file.getParentFile().isDirectory() )
					return ErrorCodes.EPOC_PATH_NOT_FOUND;
				if( op == RFSVFrame.OPEN_FILE && !file.isFile() )
					return ErrorCodes.EPOC_NOT_FOUND;
				RandomAccessFile raf = new RandomAccessFile(file, (op == RFSVFrame.OPEN_FILE) ? "r" : "rw");
				if( op == RFSVFrame.REPLACE_FILE )
					raf.setLength(0);
				return putHandle(raf);

			case RFSVFrame.READ_FILE:
				handle = handles.get(Integer.valueOf(readInt(4)));
				if( !(handle instanceof RandomAccessFile) )
					return ErrorCodes.EPOC_BAD_HANDLE;
				int read = ((RandomAccessFile)handle).read(reply, 8, Math.min(readInt(8), reply.length - 8));
				replyLength += Math.max(read, 0);
				return 0;

			case RFSVFrame.WRITE_FILE:
				handle = handles.get(Integer.valueOf(readInt(4)));
				if( !(handle instanceof RandomAccessFile) )
					return ErrorCodes.EPOC_BAD_HANDLE;
				((RandomAccessFile)handle).write(request, 8, requestLength - 8);
				return 0;

			case RFSVFrame.CLOSE_HANDLE:
				return close(Integer.valueOf(readInt(4)));

			case RFSVFrame.PATH_TEST:
				file = resolve(absolute(readString(4)));
				return (file != null && file.exists()) ? 0 : ErrorCodes.EPOC_NOT_FOUND;
		}
		return ErrorCodes.EPOC_NOT_SUPPORTED;
	}

	private int close(Object key) throws IOException {
		Object handle = handles.remove(key);
		if( handle == null )
			return ErrorCodes.EPOC_BAD_HANDLE;
		if( handle instanceof RandomAccessFile )
			((RandomAccessFile)handle).close();
		return 0;
	}

	private int putHandle(Object handle) {
		handles.put(Integer.valueOf(nextHandle), handle);
		putInt(nextHandle++);
		return 0;
	}

	//one directory entry in the layout RFSVFrame.readReadDir parses; false when it doesn't fit
	private boolean putEntry(File file) throws IOException {
		String name = file.getName();
		if( replyLength + 36 + name.length() + 3 > reply.length )
			return false;
		putInt(0);
		putInt((file.isDirectory() ? 0x10 : 0) | (file.canWrite() ? 0 : 1));
		putInt(file.isDirectory() ? 0 : (int)file.length());
		putLong((file.lastModified() - EPOCH) * 1000);
		//an EPOC file starts with its three UIDs
		byte[] uids = new byte[12];
		if( file.isFile() && file.length() >= 12 ) {
			FileInputStream in = new FileInputStream(file);
			in.read(uids);
			in.close();
		}
		for(int i=0;i<12;i++)
			reply[replyLength++] = uids[i];
		putInt(name.length());
		putBytes(name);
		while( replyLength % 4 != 0 )
			reply[replyLength++] = 0;
		return true;
	}

	//an EPOC path: "C:\Docs\", "\Docs\" on the session's drive, or relative to the session path
	private String absolute(String path) {
		if( path.length() >= 2 && path.charAt(1) == ':' )
			return Character.toUpperCase(path.charAt(0)) + path.substring(1);
		if( path.startsWith("\\") )
			return sessionPath.substring(0, 2) + path;
		return sessionPath + path;
	}

	//the local file for an absolute path, null off drive C:
	private File resolve(String path) {
		if( !path.startsWith("C:\\") )
			return null;
		return new File(root, path.substring(3).replace('\\', File.separatorChar));
	}

	private int readShort(int p) {
		return (request[p] & 0xff) | ((request[p + 1] & 0xff) << 8);
	}

	private int readInt(int p) {
		return readShort(p) | (readShort(p + 2) << 16);
	}

	private String readString(int p) {
		String s = "";
		for(int i=0;i<readShort(p);i++)
			s += (char)request[p + 2 + i];
		return s;
	}

	private void putShort(int n) {
		reply[replyLength++] = (byte)n;
		reply[replyLength++] = (byte)(n >> 8);
	}

	private void putInt(int n) {
		putShort(n);
		putShort(n >> 16);
	}

	private void putLong(long n) {
		putInt((int)n);
		putInt((int)(n >>> 32));
	}

	private void putBytes(String s) {
		for(int i=0;i<s.length();i++)
			reply[replyLength++] = (byte)s.charAt(i);
	}
}
