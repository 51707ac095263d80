import java.text.NumberFormat;
import java.util.Date;

/**
 * Represents information about a file that is held by NCP.
 */
public class FileInformation {
    private String name = null;
    private String type = null;
    private boolean directory = false;  // directory flag
    private boolean readonly=false;     // readonly file
    private boolean hidden = false;     // hidden file
    private boolean system = false;     // system file
    private boolean archive = false;    // archive file
    private String comments = "";      // comments
    private int    size;         // the file size (bytes)
    private long   modified;     // the time the file was modified

    /**
     * Creates a new FileInformation object with the specified attributes and type.
     */
    public FileInformation(String name, boolean isDirectory, boolean isReadonly, boolean isHidden, boolean isSystem,
			   boolean isArchive, String comments, int size, long time, String type) {
	this.name = name;
	this.directory= isDirectory;
	this.readonly = isReadonly;
	this.hidden = isHidden;
	this.system= isSystem;
	this.archive = isArchive;
	this.comments = comments;
	this.size= size;
	this.modified= time;
	this.type = type;
    }

    /**
     * Creates a new FileInformation object with the specified attributes,
     * taking the type from the lower-cased file name extension.
     */
    public FileInformation(String name, boolean isDirectory, boolean isReadonly, boolean isHidden, boolean isSystem,
			   boolean isArchive, String comments, int size, long time) {
	this.name = name;
	this.directory= isDirectory;
	this.readonly = isReadonly;
	this.hidden = isHidden;
	this.system= isSystem;
	this.archive = isArchive;
	this.comments = comments;
	this.size= size;
	this.modified= time;

	int dot = name.lastIndexOf('.');
	if (dot != -1) {
	    type = name.substring(dot+1);
	    type = type.toLowerCase();
	}
	else {
	    type = "";
	}
    }

    /** Gets the file name */
    public String getName() {
	return name;
    }

    /** Gets the directory flag, whether the file is a directory */
    public boolean isDirectory() {
	return directory;
    }

    /** Gets the readonly flag */
    public boolean isReadonly() {
	return readonly;
    }

    /** Gets the hidden flag */
    public boolean isHidden() {
	return hidden;
    }

    /** Gets the system file flag */
    public boolean isSystem() {
	return system;
    }

    /** Gets the archive flag */
    public boolean isArchive() {
	return archive;
    }

    /** Gets the comments for this file */
    public String getComments() {
	return comments;
    }

    /** Gets the file type */
    public String getType() {
	return type;
    }

    /** Gets the file size, in bytes */
    public int getSize() {
	return size;
    }

    /** Gets the time the file was last modified */
    public long getModified() {
	return modified;
    }

    /** Gets the file size as a string */
    public String sizeString() {
	NumberFormat nf = NumberFormat.getInstance();
	return nf.format(size);
    }

    /** Gets the time the file was last modified as a string */
    public String dateString() {
	Date date = new Date(modified);
	return date.toString();
    }

    public String toString() {

	int len = name.length();
	String s = name;
	for (int a=len;a<25;a++) {
	    s = s + " ";
	}

	return s + "\t" + ((directory) ? "directory" : sizeString()+ " bytes") +
	    "\t" + dateString();
    }
}
