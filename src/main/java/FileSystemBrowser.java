/*
 * Runs a text console over the remote file system. main builds the link layers and server, then
 * run reads cd, ls and get commands from standard input on its own thread. get copies remote files
 * or whole directory trees into the working directory. recursiveGet walks subdirectories by
 * changing the remote current directory and back, and child keeps each local target inside its
 * parent folder. bytesReceived is a counter shared by run and recursiveGet for the rate report.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class FileSystemBrowser implements Runnable {
    private FileSystem fs = null;

    public FileSystemBrowser(FileSystem fs) {
	this.fs = fs;
    }

    /**
     * Picks the port, connects the link and reads commands from the console.
     */
    public static void main(String args[]) throws Exception {
	PhysicalLayer physicalLayer = new PhysicalLayer();
	// Nothing starts if no port is chosen, and the link is connected before the console thread
	// begins.
	if (physicalLayer.selectPort()) {
	    DataLinkLayer dataLinkLayer = new DataLinkLayer(physicalLayer);
	    RFSVServer server = new RFSVServer(new SessionLayer(dataLinkLayer));
	    dataLinkLayer.connect();
	    new FileSystemBrowser(server).start();
	}
    }

    public void start() {
	new Thread(this).start();
    }

    private int bytesReceived = 0;

    private static File child(File dir, String name) throws IOException {
	File file = new File(dir, name);
	// The separator is appended so that a sibling such as /data/u2 doesn't count as inside
	// /data/u, and a name like ../x that resolves outside dir fails with an IOException.
	String base = dir.getCanonicalPath();
	if (!base.endsWith(File.separator)) {
	    base = base + File.separator;
	}
	if (!file.getCanonicalPath().startsWith(base)) {
	    throw new IOException("invalid file name: " + name);
	}
	return file;
    }

    private static void writeFile(File file, byte[] data) throws IOException {
	FileOutputStream fos = new FileOutputStream(file);
	try {
	    fos.write(data);
	    fos.flush();
	} finally {
	    fos.close();
	}
    }

    private void recursiveGet(String path, File parent, String filename) throws IOException {
	// fs.get resolves names against the remote current directory, so this enters the subdirectory
	// first and changes back to path at the end, leaving the caller's directory set for its
	// remaining siblings.
	String newdir = fs.cd(path + filename + "\\");
	File file = child(parent, filename);
	if (!file.exists()) {
	    file.mkdirs();
	}

	System.out.println("getting files from: " + file);
	FileInformation[] files = fs.list();
	for (int a=0;a<files.length;a++) {
	    FileInformation fi = files[a];
	    String name = fi.getName();
	    if (fi.isDirectory()) {
		recursiveGet(newdir, file, name);
	    }
	    else {
		byte[] data = fs.get(name);
		System.out.println("received " + fi);
		bytesReceived += data.length;

		writeFile(child(file, name), data);
	    }
	}

	fs.cd(path);
    }

    public void run() {
	System.out.println("ready");
	Reader reader = new InputStreamReader(System.in);
	char[] chars = new char[100];

	while (true) {
	    try {
		System.out.println();
		System.out.print(">"); System.out.flush();
		// At most 100 characters are taken per read, so the rest of a longer line is handled as
		// the next command.
		int len = reader.read(chars);
		System.out.println();

		// the end of the input ends the console
		if (len == -1) return;
		String command = new String(chars,0,len).trim();
		// Exact matches are tested before the startsWith branches, so a bare cd prints the current
		// directory instead of changing to an empty path.
		if (command.equals("cd")) {
		    System.out.println( fs.cd() );
		}
		else if (command.equals("ls")) {
		    FileInformation[] files = fs.list();
		    for (int a=0;a<files.length;a++) {
			System.out.println(files[a]);
		    }
		}
		else if (command.startsWith("cd")) {
		    String path = command.substring(2).trim();
		    System.out.println( fs.cd(path) );
		}
		else if (command.startsWith("ls")) {
		    String path = command.substring(2).trim();
		    FileInformation[] files = fs.list(path);
		    for (int a=0;a<files.length;a++) {
			System.out.println(files[a]);
		    }
		}
		else if (command.startsWith("get")) {
		    String path = command.substring(3).trim();

		    long time = System.currentTimeMillis();
		    bytesReceived = 0;
		    // recursively copy to disk
		    FileInformation[] files = fs.list(path);
		    for (int a=0;a<files.length;a++) {
			FileInformation fi = files[a];
			if (fi.isDirectory()) {
			    // fs.list(path) has already moved into path, so fs.cd() returns that directory as
			    // the remote base for the recursion.
			    recursiveGet(fs.cd(), new File(System.getProperty("user.dir")), fi.getName());
			}
			else {
			    byte[] bytes = fs.get(fi.getName());

			    bytesReceived += bytes.length;
			    System.out.println("received " + bytes.length + " bytes");

			    writeFile(child(new File(System.getProperty("user.dir")), fi.getName()), bytes);
			}
		    }

		    long total = System.currentTimeMillis() - time;
		    // Integer division: 2048000 bytes over 4000 ms prints 2000 Kb in 4 secs, and
		    // 1000*2048000/1024/4000 gives 500.0 Kb/s.
		    System.out.println(bytesReceived/1024 + " Kb, in " + ((total)/1000) + " secs");
		    System.out.println(((float)(1000L*bytesReceived/1024) / total) + " Kb/s");
		}
	    }
	    catch (Exception e) {
		// Any failure is printed and the loop carries on to the next prompt, so one bad command
		// doesn't end the console.
		System.err.println(e);
		e.printStackTrace();
	    }
	}
    }
}
