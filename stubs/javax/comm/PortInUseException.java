/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves: only the
 * members that PhysicalLayer calls, handing the real serial work on to jSerialComm.
 */
package javax.comm;

/**
 * Thrown when a port can't be opened.
 */
public class PortInUseException extends Exception {
    public PortInUseException(String message) {
	super(message);
    }
}
