import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.Vector;

/**
 * Holds a column of FileIcons. Can also be used for selecting FileIcons
 */
public class FileColumn {

	private Vector fileIcons = new Vector();

	public void clear() {
		fileIcons.removeAllElements();
	}

	public void addFileIcon(FileIcon icon) {
		fileIcons.addElement(icon);
	}

	public int getNumRows() {
		return fileIcons.size();
	}

	public FileIcon getIcon(int index) {
		return (FileIcon) fileIcons.elementAt(index);
	}

	//get the FileIcon that is at this y offset within the column
	public FileIcon getIconAt(int y) {
		int n = y / FileIcon.size.height;
		if (n >= 0 && n < fileIcons.size()) {
			return (FileIcon) fileIcons.elementAt(n);
		}
		return null;
	}

	public void paint(Graphics g, int x, int y, ImageObserver observer) {

		for (int i = 0; i < fileIcons.size(); i++, y += FileIcon.size.height) {

			FileIcon fi = (FileIcon) fileIcons.elementAt(i);
			fi.paint(g, x, y, observer);
		}
	}

	//clear the selection list
	public void deselect() {
		for (int i = 0; i < fileIcons.size(); i++) {
			FileIcon fi = (FileIcon) fileIcons.elementAt(i);
			fi.setSelected(false);
		}
	}

	public void getSelectedIcons(Vector selected) {

		for (int i = 0; i < fileIcons.size(); i++) {

			FileIcon icon = (FileIcon) fileIcons.elementAt(i);
			if (icon.isSelected())
				selected.addElement(icon);
		}
	}
}
