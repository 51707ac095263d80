import java.awt.Image;
import java.awt.Toolkit;
import java.util.Hashtable;

/**
 * Maintains images
 */
public class Images {
    private static Hashtable images = new Hashtable();
    private static Images loader = new Images();

    /**
     * Loads an image resource relative to this class, caching it by name.
     *
     * @param name the resource name of the image
     * @return the image
     */
    public static Image getImage(String name) {
	Object obj = images.get(name);
	if (obj != null) {
	    return  (Image)obj;
	}

	Toolkit tk = Toolkit.getDefaultToolkit();
	Image image = tk.getImage(loader.getClass().getResource(name));
	images.put(name, image);
	return image;
    }

    /**
     * Gets an icon Image for the specified file.
     *
     * @param file the file
     * @return the icon Image
     */
    public static Image getIconImage(FileInformation file) {
	if (file.isDirectory()) {
	    if (file.getName().equals("..")) {
		return Images.getImage("close.gif");
	    }
	    else {
		return Images.getImage("folder.gif");
	    }
	}

	// determine the icon based on the file type
	String type = file.getType();

	if (type.equals("WORD")) {
	    return Images.getImage("word.gif");
	}
	else if (type.equals("SHEET")) {
	    return Images.getImage("sheet.gif");
	}
	else if (type.equals("DATA")) {
	    return Images.getImage("data.gif");
	}
	else if (type.equals("AGENDA")) {
	    return Images.getImage("agenda.gif");
	}
	else if (type.equals("SKETCH")) {
	    return Images.getImage("sketch.gif");
	}
	else if (type.equals("OPL")) {
	    return Images.getImage("opl.gif");
	}
	else if (type.equals("COMMS")) {
	    return Images.getImage("comms.gif");
	}
	else if (type.equals("RECORD")) {
	    return Images.getImage("record.gif");
	}
	else if (type.equals("JOTTER")) {
	    return Images.getImage("jotter.gif");
	}
	else if (type.equals("java") || type.equals("txt") ||
		 type.equals("pl") || type.equals("css")) {
	    return Images.getImage("editor.gif");
	}
	else if (type.equals("html") || type.equals("htm") ||
		 type.equals("gif") || type.equals("jpg")) {
	    return Images.getImage("web.gif");
	}
	else {
	    return Images.getImage("generic.gif");
	}
    }

}
