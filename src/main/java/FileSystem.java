import java.io.IOException;

/**
 * This is the interface that defines the operations provided by the EPOC remote file
 * system.
 */
public interface FileSystem {


    /**
     * Gets the current directory.
     * @return the current directory path (e.g. C:\System).
     */
    public String cd() throws IOException;

    /**
     * Changes the current directory.
     * @param path the directory path to change to (e.g. C:\System)
     * @return the new current directory.
     */
    public String cd(String path) throws IOException;

    /**
     * Changes to the parent directory.
     * @return the new current directory.
     */
    public String up() throws IOException;

    /**
     * Obtains the list of files in the current directory.
     * @return the list of files in the current directory.
     */
    public FileInformation[] list() throws IOException;

    /**
     * Changes to and obtains the list of files in the specified directory.
     * @param path the new directory path.
     * @return the list of files in the specified directory.
     */
    public FileInformation[] list(String path) throws IOException;

    /**
     * Obtains the contents of a file in the current directory.
     * @param path the file to obtain
     * @return the file contents.
     * @throws IOException if an error occurs.
     */
    public byte[] get(String path) throws IOException;

    /**
     * Obtains the contents of a file in the current directory.
     * @param path the file to obtain.
     * @param fileSize the expected file size.
     * @return the file contents.
     * @throws IOException if an error occurs.
     */
    public byte[] get(String path, int fileSize) throws IOException;

    /**
     * Saves a file to the current directory.
     * @param name the file name.
     * @param data the file data.
     * @throws IOException if an error occurs.
     */
    public void put(String name, byte[] data) throws IOException;

    /**
     * Checks that the specified file exists in the current directory.
     * @param path the name of the file to check.
     * @return true if the file exists
     */
    public boolean exists(String path) throws IOException;
}
