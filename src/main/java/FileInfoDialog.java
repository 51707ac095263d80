/*
 * Shows a dialog of details for one remote file: its icon, name and date and, for anything that
 * isn't a directory, its size and type. An Ok button closes the dialog by disposing it.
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

/**
 * Displays information about a file.
 */
public class FileInfoDialog extends Dialog {
    private FileInformation info = null;

    /**
     * Creates a new file information dialog window.
     */
    public FileInfoDialog(Frame parent, FileInformation info) {
	super(parent);
	this.setTitle(info.getName());
	this.info = info;

	setLayout(new BorderLayout());

	// icon for the file
	Container c = new Panel();
	c.add(new Icon(this));
	add(c, BorderLayout.WEST);

	// The row count matches the labels added below: a blank spacer, the name and the date for a
	// directory (3), plus size and type for a file (5).
	int rows = info.isDirectory() ? 3 : 5;
	Container p  = new Panel(new GridLayout(rows,1));
	p.add(new Label());
	p.add(new Label(info.getName()));
	if (!info.isDirectory()) {
	    p.add(new Label(info.sizeString() + " bytes"));
	}
	p.add(new Label(info.dateString()));
	if (!info.isDirectory()) {
	    p.add(new Label("File type: " + info.getType()));
	}
	add(p,BorderLayout.CENTER);

	Container p2 = new Panel();
	Button b = new Button("Ok");
	b.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    dispose();
		}
	    });
	p2.add(b);

	add(p2,BorderLayout.SOUTH);
    }

    /**
     * Icon for the file information dialog.
     */
    static class Icon extends Canvas {
	private Image  image;
	private final FileInfoDialog owner;

	public Icon(FileInfoDialog owner) {
	    this.owner = owner;
	    this.image = null;
	    setBackground(Color.white);
	}

	public Dimension getPreferredSize() {
	    return new Dimension(28,28);
	}

	public void paint(Graphics g) {

	    // The icon image is looked up from the owner's file on the first paint and reused on later
	    // repaints.
	    if (image == null) {
		image = Images.getIconImage(owner.info);
	    }
	    g.drawRect(0,0,getSize().width-1,getSize().height-1);
	    g.drawImage(image, 2, 2, this);
	}
    }
}
