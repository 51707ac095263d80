/*
 * Lays out a directory listing as columns of FileIcons inside a scrolling PsionFileBrowser parent
 * and tracks the keyboard and mouse selection. setFiles rebuilds the columns, fitting their height
 * to the parent, and picks an initial selection. next, prev, left and right walk the column grid
 * and feed select, which keeps a plain, toggled or shift-extended selection. In every non-root
 * directory a ".." back icon heads the first column. Painting goes through an offscreen image that
 * setFiles discards whenever the layout changes.
 */
import java.awt.Canvas;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.util.Vector;

/**
 * Instances of this class are responsible for the display of
 * a set of files.  They rearrange themselves and publish
 * themselves in their ScrollPane parent.
 */
public class PsionBrowserPane extends Canvas 
{
    /**
     * The iconified files currently being shown to the user.
     */
    private FileInformation files[] = null;

    /**
     * The icon for the previous directory.
     */
    private FileIcon back=new FileIcon(new FileInformation("..", true, true, false, false, false, "", 0, 0L), 0, 0);

    /**
     * Is this a root directory or not?
     */
    private boolean isRoot = false;

    /**
     * The last selected entry.
     */
    private FileIcon lastSelected = back;

    /**
     * The first selected entry.
     */
    private FileIcon firstSelected = back;

    /**
     * The columns getting shown.
     */
    private Vector fileColumns = new Vector();

    /**
     * Our offscreen image.
     */
    private Image offScrImage = null;

    /**
     * The graphics of our offscreen image.
     */
    private Graphics offScrGr = null;

    /**
     * The popup menu that is currently active.
     */
    private PopupMenu popup = null;

    /**
     * Return the current viewport of our ScrollPane parent.
     */
    private Dimension getViewportSize() {
	// The parent must be a ScrollPane; its viewport width decides whether a horizontal scrollbar
	// will appear.
	return((ScrollPane)getParent()).getViewportSize();
    }
    
    /**
     * Return the size of our parent.
     */
    private Dimension getScrollPaneSize() {
	return(getParent().getSize());
    }
    
    /**
     * Return our parent PsionFileBrowser.
     */
    private PsionFileBrowser getPsionFileBrowser() {
	// getViewportSize casts this same parent to ScrollPane, so the parent must be a
	// PsionFileBrowser that is also a ScrollPane.
	return((PsionFileBrowser)getParent());
    }

    /**
     * Return the preferred size of this PsionBrowserPane.
     */
    public Dimension getPreferredSize() {
	// setFiles recomputes width and height; until it runs, the 480 by 320 defaults are reported.
	return(new Dimension(width, height));
    }

    /**
     * The width of this component.
     */
    private int width = 480;

    /**
     * The height of this component.
     */
    private int height = 320;

    /**
     * The previous directory of the current list,
     * so we now which item to select initially.
     */
    private String previousDir = null;

    /**
     * Set all files, and change the image correspondingly.
     * Note that this clears the directory contents.
     *
     * @param dir  The directory that contains these files.
     * @param files  The contents of this directory.
     */
    public void setFiles(String dir, FileInformation files[]) {
	this.files = files;
	// A directory counts as root when its last backslash is at index 2, as in "C:\"; "C:\Docs\"
	// has its last backslash at index 7 and is not root.
	isRoot = (dir.lastIndexOf('\\') == 2);
	boolean previousIsSame = previousDir != null && dir.equals(previousDir);
	String selectedFile = null;
	// Moving to a shorter path is taken as going up, and the name of the directory just left is
	// extracted so it can be selected. From "C:\Docs\Letters\" to "C:\Docs\", the search starts
	// before the trailing backslash, finds index 7, and substring(8, 15) yields "Letters".
	if (previousDir != null && previousDir.length() > dir.length()) {
	    int pos = previousDir.lastIndexOf('\\', previousDir.length() - 2);
	    selectedFile = previousDir.substring(pos+1, previousDir.length() - 1);
	}
	// Saved so that the next call can compare against this directory.
	previousDir = dir;
	// The selection of the old listing, so that below we can tell whether this one chose its own.
	FileIcon oldSelected = lastSelected;
	fileColumns.removeAllElements();

	FileColumn currentColumn = new FileColumn();
	fileColumns.addElement(currentColumn);

	if (!isRoot) {
	    currentColumn.addFileIcon(back);
	    // The back icon is selected only when neither the name of the directory just left nor a
	    // reload of the same directory will choose another icon.
	    if (selectedFile == null && !previousIsSame) {
		selectBack(false, false);
	    }
	}

	//
	// Compute the maximum height of one column.  We align on an
	// integral multiple of the FileIcon height
	// 
	height = Math.max(FileIcon.size.height, getScrollPaneSize().height - 
	    (getScrollPaneSize().height % FileIcon.size.height));
	// height is rounded down to whole icon rows, but never below one row; for example, a
	// 330-pixel pane with 40-pixel icons gives a height of 320 and 8 rows per column.
	int maxYPerColumn = height / FileIcon.size.height;

	//
	// Compute the preliminary total width of the columns.
	// 
        int totalWidth = ((files.length+maxYPerColumn)/maxYPerColumn)*FileIcon.size.width;

	// 
	// If the total width is larger than that of the viewport,
	// a horizontal scrollbar will appear, so we reduce the
	// height to leave space for it.
	// 
	if (totalWidth > getViewportSize().width && height > FileIcon.size.height) {
            // Dropping one icon row keeps the last row from hiding behind the horizontal
            // scrollbar; the estimate above rounds up the columns that the entries and the back
            // icon's slot fill. A column keeps at least one row.
            height -= FileIcon.size.height;
        }

        // In a non-root directory the first column starts below the back icon, at row 1.
        int y = isRoot?0:FileIcon.size.height;
	int lno = isRoot?0:1;
        int cno = 0;
        for (int i=0; i < files.length; i++) {
            // When a column is full, the next icon starts a new column at row 0. Each icon carries
            // its row and column, which navigation and scrolling rely on.
            if (y >= height) {
                y = 0;
		currentColumn = new FileColumn();
		fileColumns.addElement(currentColumn);
                cno++;
                lno = 0;
            }
	    FileIcon icon = new FileIcon(files[i], lno, cno);
	    currentColumn.addFileIcon(icon);

	    // The icon named after the directory just left is selected. Failing that, when the same
	    // directory is reloaded, the icon with the previously selected name is selected again.
	    if (selectedFile != null) {
		if (files[i].getName().equals(selectedFile)) {
		    select(icon, false, false);
		}
	    } else if (previousIsSame) {
		FileInformation lastSelFile = lastSelected.getFile();
		if (files[i].getName().equals(lastSelFile.getName())) {
		    select(icon, false, false);
		}
	    }

            y += FileIcon.size.height;
            lno++;
        }
	// When none of this listing's icons was chosen and the last selection is an icon of the old
	// listing, as after a jump to another drive's root or a reload without the selected file, the
	// selection starts from the back icon, as at the start.
	if (lastSelected == oldSelected && lastSelected != back) {
	    select(back, false, false);
	}
	// The component is one icon width per column wide, which getPreferredSize reports.
	width = fileColumns.size()*FileIcon.size.width;

	if (offScrGr != null) {
	    // The offscreen graphics are dropped under the same lock paint holds, so the next paint
	    // allocates an image of the new size.
	    synchronized(this) {
		// get rid of unused offscreen buffers:
		offScrGr=null;
	    }
	}
	// Laying out the parent again lets the ScrollPane pick up the new preferred size and scroll
	// range.
	Container c = getParent();
	c.invalidate();
	c.doLayout();
	repaint();
    }

    /**
     * Select the back icon.
     *
     * @param extend  Should the selection be extended
     * @param addSel  Should the present selection be toggled
     */
    public void selectBack(boolean extend, boolean addSel) {
	// The root has no back icon, so nothing happens there.
	if (isRoot) {
	    return;
	}
	select(back, extend, addSel);
    }

    /**
     * The vector of shift-selected icons.
     */
    private Vector shiftSelected=new Vector();

    /**
     * Select the given entry
     *
     * @param fi  The FileIcon to select.
     * @param extend  Should the selection be extended from the first.
     * @param toggle  Should present selection get toggled.
     */
    public void select(FileIcon fi, boolean extend, boolean toggle) {
	lastSelected = fi;
	// Without extend, this icon becomes the anchor for later shift-selection and any earlier range
	// is forgotten.
	if (!extend) {
	    firstSelected = lastSelected;
	    shiftSelected.removeAllElements();
	}
	// If we aren't supposed to preserve the present selection
	if (!toggle && !extend) {
	    // A plain selection clears every icon first, while a toggle keeps the others and flips
	    // only this one.
	    deselect();
	}
	if (!extend) {
	    if (toggle) {
		fi.setSelected(!fi.isSelected());
	    } else {
		fi.setSelected(true);
	    }
	} else {
	    // Extending reselects the whole range from the anchor to this icon in column-then-row
	    // order.
	    selectFrom(firstSelected, lastSelected);
	}
	ensureVisible(fi);
	repaint();
    }

    /**
     * Scroll the parent so that the given icon is visible.
     */
    private void ensureVisible(FileIcon fi) {
	PsionFileBrowser pfb = (PsionFileBrowser)getParent();
	int row = fi.getRow();
	int x = fi.getColumn()*FileIcon.size.width;
	int y = row*FileIcon.size.height;
	int width = FileIcon.size.width;
	int height = FileIcon.size.height;
	// The icon's rectangle comes from its row and column alone, matching the grid built by
	// setFiles.
	pfb.makeVisible(new Rectangle(x, y, width, height));
    }

    /**
     * Select from one entry to another
     *
     * @param from  From where in the list
     * @param to    To where in the list
     */
    public void selectFrom(FileIcon from, FileIcon to) {
	// The endpoints are ordered by column and then by row, so the walk with next always moves
	// forward.
	if (from.getColumn() > to.getColumn()) {
	    FileIcon tmp = from;
	    from = to;
	    to = tmp;
	} else if (from.getColumn() == to.getColumn() &&
	    (from.getRow() > to.getRow())) {
	    FileIcon tmp = from;
	    from = to;
	    to = tmp;
	}
	// Icons of the previous shift range are cleared first, so shrinking a range deselects the
	// icons that fall outside it.
	for (int i=0; i<shiftSelected.size(); i++) {
	    FileIcon fi=(FileIcon)shiftSelected.elementAt(i);
	    fi.setSelected(false);
        }
	shiftSelected.removeAllElements();
	FileIcon current = from;
	current.setSelected(true);
	shiftSelected.addElement(current);
	while (current != to) {
	    current = next(current);
	    current.setSelected(true);
	    shiftSelected.addElement(current);
	}
    }

    /**
     * Return the next FileIcon after the given one.
     */
    private FileIcon next(FileIcon src) {
	int row = src.getRow();
	int col = src.getColumn();
	// Moves down the column and wraps to the top of the next one; returns null after the last icon
	// of the last column.
	int maxRows = ((FileColumn)fileColumns.elementAt(col)).getNumRows();
	row++;
	if (row>=maxRows) {
	    row=0;
	    col++;
	}
	if (col < fileColumns.size()) {
	    return(((FileColumn)fileColumns.elementAt(col)).getIcon(row));
	} else {
	    return null;
	}
    }

    /**
     * The previous icon.
     */
    private FileIcon prev(FileIcon src) {
	int row = src.getRow();
	int col = src.getColumn();
	FileColumn fc = (FileColumn)fileColumns.elementAt(col);
	int maxRows = fc.getNumRows();
	row--;
	// Moving up from row 0 lands on the last icon of the previous column; returns null above the
	// first icon.
	if (row < 0) {
	    if (--col >= 0) {
		fc = (FileColumn)fileColumns.elementAt(col);
		maxRows = fc.getNumRows();
		row = maxRows - 1;
		return(fc.getIcon(row));
	    } else {
		return null;
	    }
	}
	return(fc.getIcon(row));
    }

    /**
     * The icon to the left of this one.
     */
    private FileIcon left(FileIcon src) {
	int row = src.getRow();
	int col = src.getColumn();
	col--;
	// Keeps the same row in the column to the left; returns null from the first column.
	if (col >= 0) {
	    return(((FileColumn)fileColumns.elementAt(col)).getIcon(row));
	} else {
	    return null;
	}
    }

    /**
     * The icon to the right of this one.
     */
    private FileIcon right(FileIcon src) {
	int row = src.getRow();
	int col = src.getColumn();
	col++;
	if (col < fileColumns.size()) {
	    FileColumn fc=(FileColumn)fileColumns.elementAt(col);
	    // The column to the right may be shorter, so the row is clamped to its last icon.
	    row=Math.min(row, fc.getNumRows()-1);
	    return(fc.getIcon(row));
	} else {
	    return null;
	}
    }

    /**
     * Return the last selected FileIcon.
     */
    public FileIcon getLastSelected() {
	return(lastSelected);
    }

    /**
     * Select an entry beginning with a certain character.
     * If there is no such entry, do nothing.
     * The search starts after the current selection and wraps around.
     */
    public void select(char c) {
	// Matching is case-insensitive on the first character of the name and starts after the current
	// selection.
	c=Character.toLowerCase(c);
	FileIcon oldSelected = lastSelected;
	FileIcon tmp = lastSelected;
	boolean hasFound = false;
	int maxIter = 0;

	// If there is only one entry, or none, don't select anything
	// and return.
	if (files.length <= 1) {
	    return;
	}  

	while (!hasFound && tmp != null) {
	    tmp = next(tmp);

	    // Past the last icon the search wraps to the back icon and continues from there. Coming
	    // back to the starting icon ends the search with no change.
	    if (tmp == null) {
		// A root directory shows no back icon, so there the search wraps to its first icon.
		tmp = isRoot ? ((FileColumn)fileColumns.elementAt(0)).getIcon(0) : back;
		if (oldSelected == tmp) {
		    return;
		}
	    } else if (tmp == oldSelected) {
		return;
	    }
	    if (tmp == back) {
		// nothing
	    } else if (tmp.getFile().getName().toLowerCase().indexOf(c)==0) {
		hasFound = true;
	    }
	    if (hasFound) break;
	    // Abort if we have no more files.
	    if (maxIter > files.length) {
		break;
	    }
	    maxIter++;
	}

	if (hasFound) {
	    select(tmp, false, false);
	}
    }

    /**
     * Select the left icon of the current.
     *
     * @param extend  Should the selection be extended
     * @param addSel  Should the present selection be toggled
     */
    public void selectLeft(boolean extend, boolean addSel) {
	FileIcon tmp = left(lastSelected);

	if (tmp != null) {
	    select(tmp, extend, addSel);
	}
    }

    /**
     * Select the right icon of the current.
     *
     * @param extend  Should the selection be extended
     * @param addSel  Should the present selection be toggled
     */
    public void selectRight(boolean extend, boolean addSel) {
	FileIcon tmp = right(lastSelected);

	if (tmp != null) {
	    select(tmp, extend, addSel);
	}
    }

    /**
     * Select the up icon of the current.
     * 
     * @param extend  Should the selection be extended
     * @param addSel  Should the present selection be toggled
     */
    public void selectUp(boolean extend, boolean addSel) {
	FileIcon tmp = prev(lastSelected);

	if (tmp != null) {
	    select(tmp, extend, addSel);
	}
    }

    /**
     * Select the down icon of the current.
     */
    public void selectDown(boolean extend, boolean addSel) {
	FileIcon tmp = next(lastSelected);

	if (tmp != null) {
	    select(tmp, extend, addSel);
	}
    }

    /**
     * Find the item under this point.
     *
     * @param x  The horizontal position.
     * @param y  The vertical position.
     * @return   The associated FileIcon.
     */
    public FileIcon getIconUnder(int x, int y) {
	// Columns have a fixed width, so the column index is x divided by the icon width, and the
	// column resolves y itself; returns null outside the columns.
	int col = x/FileIcon.size.width;
	if (col < 0 || col >= fileColumns.size()) {
	    return null;
	}
	return(((FileColumn)fileColumns.elementAt(col)).getIconAt(y));
    }

    /**
     * Find all icons that are selected
     *
     * @param v   A resulting vector of icons.
     */
    public void getSelectedIcons(Vector v) {
	// Selected icons are added to v column by column; this method does not clear v first.
	for (int i=0; i<fileColumns.size(); i++) {
	    FileColumn fc=(FileColumn)fileColumns.elementAt(i);
	    fc.getSelectedIcons(v);
	}
    }

    /**
     * Deselect all files.
     */
    public void deselect() {
	for (int i=0; i<fileColumns.size(); i++) {
	    FileColumn fc=(FileColumn)fileColumns.elementAt(i);
	    fc.deselect();
	}
    }

    /**
     * Skips the default background clear, because paint clears and redraws the clip area itself.
     */
    public void update(Graphics g) {
	paint(g);
    }

    /**
     * Paint the component
     *
     * @param g  The graphics context to paint to.
     */
    public void paint(Graphics g) {
	// Nothing is drawn until setFiles has supplied a listing.
	if (files == null) {
	    return;
	}
	// Shares the lock with setFiles, which drops offScrGr, so the buffer is not replaced while
	// drawing.
	synchronized(this) {
	    // Setup the offScrGr image and graphics.
	    if (offScrGr == null) {
		// The image and graphics variables have not been set up.
		offScrImage = createImage(getSize().width, getSize().height);
		offScrGr = offScrImage.getGraphics();
	    }
	    // Get the image to be 'repainted' cleared to its background color.
	    Rectangle clipRect = g.getClipBounds();
	    // Only the damaged clip area of the offscreen image is cleared before the columns redraw,
	    // and then the whole image is copied to the screen.
	    offScrGr.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
	    offScrGr.clearRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);

	    int x = 0;
	    for (int i=0; i<fileColumns.size(); i++) {
		FileColumn fc=(FileColumn)fileColumns.elementAt(i);
		fc.paint(offScrGr, x, 0, this);
		x += FileIcon.size.width;
	    }
	    // Draw the img to the screen.
	    g.drawImage(offScrImage, 0, 0, this);
	}
    }
}
