import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

public class FileIcon {
    private FileInformation file = null;
    private boolean selected= false; // selected flag
    private int row, column; // icon position in the display grid

    public final static Dimension size = new Dimension(128,32);

    private Image icon  = null; // image

    public FileIcon(FileInformation file, int row, int column) {
	this.file = file;
	this.row = row;
	this.column = column;

	// load image
	icon = Images.getIconImage(file);
    }

    public int getRow() {
	return row;
    }

    public int getColumn() {
	return column;
    }

    public FileInformation getFile() {
	return file;
    }

    public boolean isSelected() {
	return selected;
    }

    public void setSelected(boolean selected) {
	this.selected = selected;
    }

    /**
     * Draws a String at the specified location, splitting it over two
     * lines if it is too long to fit.
     */
    public void drawString(Graphics g, String s, int x, int y) {
	FontMetrics fm = g.getFontMetrics();
	int sw = fm.stringWidth(s);
	int fh = fm.getHeight();

	g.setColor(Color.black);
	if (sw >= FileIcon.size.width-30) {


	    char space = ' ';
	    char[] na = s.toCharArray();

	    int lastPos = na.length-1;
	    int i = 0;
	    int width = sw;

	    // try cutting at the last space
	    int a = -1;
	    while ((a = s.lastIndexOf(space,lastPos-1)) != -1) {

		lastPos = a;
		width = fm.charsWidth(na,0,lastPos);

		if (width < FileIcon.size.width-30) {
		    break;
		}
	    }

	    for (int j=lastPos;j>=0;j--) {
		// cut at the last character that fits
		width = fm.charsWidth(na,0,j);
		if (width < FileIcon.size.width-30) {
		    i = j;
		    break;
		}
	    }

	    int x2 = x+30;
	    int y2 = y+fm.getAscent();

	    if (selected) {
		int w = Math.max(width,fm.stringWidth(s)-width);
		g.fillRect(x2-2,y2-fm.getAscent(),w+4,fh*2);
		g.setColor(Color.white);
	    }
	    g.drawChars(na,0,i,x2,y2);

	    // chop off the leading space if necessary
	    if (na[i] == ' ') i++;
	    g.drawChars(na,i,na.length-i, x2,y2+fh);
	}
	else {
	    if (selected) {
		g.setColor(Color.black);
		g.fillRect(x+28,y+20-fm.getAscent(),sw+4,fh);
		g.setColor(Color.white);
	    }
	    g.drawString(s, x+30, y+20);

	}
    }

    public void paint(Graphics g, int x, int y, ImageObserver observ) {
	g.setClip(x,y,size.width,size.height);

	String s = file.getName();
	boolean isUp = file.isDirectory();

	g.drawImage(icon, x+4,y+4,observ);

	if (isUp && s.equals("..")) {   // parent directory
	    if (selected) {
		drawString(g, "(Close)", x, y);
	    }
	}
	else {
	    drawString(g, s, x, y);
	}
    }
}
