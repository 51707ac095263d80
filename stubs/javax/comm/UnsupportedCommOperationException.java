/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves: only the
 * members that PhysicalLayer calls, handing the real serial work on to jSerialComm.
 */
package javax.comm;

/**
 * Thrown when the port refuses a setting.
 */
public class UnsupportedCommOperationException extends Exception {
    public UnsupportedCommOperationException(String message) {
	super(message);
    }
}
