/*
 * Shows a single row that names the given directory's absolute path as the download destination.
 */
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.io.File;
import java.util.Vector;

/**
 * Shows the local directory that files are downloaded to.
 */
public class LocalDirectoryBrowser extends Panel {
    private File currentDir;
    private Choice choice;
    private Vector choiceDirectories = new Vector();
    private List list;

    public LocalDirectoryBrowser(File currentDir) {
	super(new FlowLayout());
	add(new Label("Download to: "));
	// The path is read once, at construction, so the label doesn't follow later changes of
	// directory.
	add(new Label(currentDir.getAbsolutePath()));
    }
}
