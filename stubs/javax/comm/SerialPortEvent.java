/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves: only the
 * members that PhysicalLayer calls, handing the real serial work on to jSerialComm.
 */
package javax.comm;

import java.util.EventObject;

/**
 * A change on a serial port's lines.
 */
public class SerialPortEvent extends EventObject {
    public static final int DSR = 3;

    private int eventType;

    public SerialPortEvent(SerialPort source, int eventType) {
	super(source);
	this.eventType = eventType;
    }

    public int getEventType() {
	return eventType;
    }
}
