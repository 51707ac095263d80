/*
 * Shows a dialog, titled for download or upload, that reports the file being transferred: its
 * name, its size, an icon and a progress bar that callers reach through getProgressBar. Callers
 * push each new file through one of the setCurrentFile overloads. These store the icon image in a
 * field that the nested Icon canvas reads when it repaints. Pressing Cancel interrupts the thread
 * that built the dialog and then disposes the window, so the transfer is expected to run on that
 * same thread and respond to its interrupt.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * Displays information about a file that is currently being downloaded.
 */
public class FileDownload extends Dialog {
    private Label      currentFile  = new Label("-------------------------------"); // current file name
    private Label      size = new Label(""); // size of the file
    private Label      speed  = new Label(""); // speed of the download
    private ProgressBar progress = new ProgressBar();     // progress bar object

    // the list of files
    private FileInformation[] files = null;

    // the file system
    private FileSystem fs = null;

    // download thread
    private Thread downloadThread = null;

    /**
     * Shared with the nested Icon canvas, which paints nothing while this is null, that is, until
     * the first setCurrentFile call.
     */
    private Image  image = null;
    private Icon icon = null;

    /**
     * Creates a new download dialog window.
     */
    public FileDownload(Frame parent, boolean isDownload) {
	super(parent);
	this.setTitle(isDownload ? "Downloading" : "Uploading");

	Container c = new Panel();
	icon = new Icon(this);
	c.add(icon);
	add(c,BorderLayout.WEST);

	Container p2  = new Panel(new GridLayout(3,1));
	p2.add(currentFile);
	p2.add(size);
	p2.add(speed);
	add(p2,BorderLayout.CENTER);

	Button b = new Button("Cancel");
	b.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    cancel();
		}
	    });


	Container p = new Panel(new GridLayout(2,1));
	Container bp1 = new Panel();
	bp1.add(b);
	Container bp = new Panel();
	bp.add(progress);
	p.add(bp);
	p.add(bp1);
	add(p,BorderLayout.SOUTH);

	// Records the constructing thread as the one cancel() interrupts, so the dialog must be built
	// on the thread doing the transfer for Cancel to stop it.
	downloadThread = Thread.currentThread();
	pack();
    }

    public ProgressBar getProgressBar() {
	return progress;
    }

    /**
     * Remote variant: the size uses the locale-grouped sizeString and the icon is chosen from the
     * file type, while a directory shows no size and hides the progress bar.
     */
    public void setCurrentFile(FileInformation file) {
	currentFile.setText(file.getName());
	String txt = file.isDirectory() ? "" : file.sizeString() + " bytes";
	size.setText(txt);
	image = Images.getIconImage(file);

	if (file.isDirectory()) {
	    progress.setVisible(false);
	}
	else {
	    progress.setVisible(true);
	}

	invalidate();
	// The canvas is repainted on its own because it draws the image field set just above.
	icon.repaint();
	repaint();
    }

    /**
     * Sets the current file.
     */
    public void setCurrentFile(File file) {
	// Local variant: the size is the raw byte length and the icon is only ever folder.gif or
	// generic.gif.
	currentFile.setText(file.getName());
	String txt = file.isDirectory() ? "" : file.length() + " bytes";
	size.setText(txt);
	image = Images.getImage(file.isDirectory() ? "folder.gif" : "generic.gif");
	if (file.isDirectory()) {
	    progress.setVisible(false);
	}
	else {
	    progress.setVisible(true);
	}

	invalidate();
	icon.repaint();
	repaint();
    }

    private void cancel() {
	// interrupt the download thread
	downloadThread.interrupt();
	dispose();
    }

    static class Icon extends Canvas {
	private final FileDownload owner;

	public Icon(FileDownload owner) {
	    this.owner = owner;
	    setBackground(Color.white);
	}

	public Dimension getPreferredSize() {
	    return new Dimension(28,28);
	}

	/**
	 * The border and image are drawn only after an image exists, leaving a plain white square
	 * before that.
	 */
	public void paint(Graphics g) {
	    if (owner.image == null) return;
	    g.drawRect(0,0,getSize().width-1,getSize().height-1);
	    g.drawImage(owner.image,2,2,this);
	}
    }
}
