/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves: only the
 * members that PhysicalLayer calls, handing the real serial work on to jSerialComm.
 */
package javax.comm;

/**
 * A port that CommPortIdentifier.open hands out.
 */
public abstract class CommPort {
}
