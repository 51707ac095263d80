/*
 * Draws a horizontal bar whose filled width and centred percentage text show currentValue as a
 * share of maxValue, as the ProgressIndicator the rest of the program reports to.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * An instance of the ProgressBar class is used to
 * visualize the progress of long-term tasks, such
 * as loading or saving.
 */
public class ProgressBar extends Canvas implements ProgressIndicator {

    /**
     * This is the maximum value.
     */
    private int maxValue = 0;

    /**
     * This is the value we should show right now.
     */
    private int currentValue = 0;

    /**
     * Return the preferred size of this ProgressBar.
     */
    public Dimension getPreferredSize() {
	return new Dimension(100, 20);
    }

    /**
     * Set the maximum value.
     */
    public void setMaxValue(int maxValue) {
	this.maxValue = maxValue;
	// Starting a new range resets the progress to zero.
	currentValue = 0;
	repaint();
    }

    /**
     * Set the value to indicate.
     */
    public void setValue(int currentValue) {
	this.currentValue = currentValue;
	repaint();
    }

    /**
     * Paint our view of this ProgressBar.
     */
    public void paint(Graphics g) {
	g.setColor(getForeground());
	Dimension size = getSize();
	g.drawRect(0, 0, size.width-1, size.height-1);
	// Both values multiply before the integer division, and a zero value skips the division. For
	// example, width 100, value 30 and max 120 give a fill 25 pixels wide and the text "25%".
	int intWidth = ((currentValue==0)?0:((size.width*currentValue)/maxValue));
	int percentage = ((currentValue==0)?0:((100*currentValue)/maxValue));
	String percentageText = percentage+"%";


	FontMetrics fm = g.getFontMetrics();
	int ascent = fm.getAscent();
	int width = fm.stringWidth(percentageText);
	int fontHeight = fm.getHeight();
	int x = (size.width - width)>>1;
	int y = ((size.height - fontHeight)>>1)+ascent;
	g.drawString(percentageText, x, y);
	// The text is drawn twice: first in the foreground colour across the bar, then in the
	// background colour clipped to the filled part, so it stays readable where the fill covers it.
	g.setClip(0, 0, intWidth, size.height);
	g.fillRect(0, 0, intWidth, size.height);
	g.setColor(getBackground());
	g.drawString(percentageText, x, y);
    }
}
