/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves: only the
 * members that PhysicalLayer calls, handing the real serial work on to jSerialComm.
 */
package javax.comm;

import java.io.File;
import java.util.Vector;
import java.util.Enumeration;

/**
 * Names a serial port: the ones jSerialComm finds, and the device paths in the
 * system property javax.comm.ports (separated by the path separator), since
 * jSerialComm lists no pseudo-terminals.
 */
public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    private String name;

    private CommPortIdentifier(String name) {
	this.name = name;
    }

    public static Enumeration getPortIdentifiers() {
	Vector ids = new Vector();
	com.fazecast.jSerialComm.SerialPort[] ports = com.fazecast.jSerialComm.SerialPort.getCommPorts();
	for (int i = 0; i < ports.length; i++) {
	    ids.addElement(new CommPortIdentifier(ports[i].getSystemPortPath()));
	}
	String named = System.getProperty("javax.comm.ports", "");
	String[] paths = named.split(File.pathSeparator);
	for (int i = 0; i < paths.length; i++) {
	    if (paths[i].length() > 0) {
		ids.addElement(new CommPortIdentifier(paths[i]));
	    }
	}
	return ids.elements();
    }

    public int getPortType() {
	return PORT_SERIAL;
    }

    public String getName() {
	return name;
    }

    public String toString() {
	return name;
    }

    /**
     * Opens the port; the owner and the time to wait are not used by jSerialComm.
     */
    public CommPort open(String owner, int ms) throws PortInUseException {
	com.fazecast.jSerialComm.SerialPort port;
	try {
	    port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
	} catch (Exception e) {
	    throw new PortInUseException(name + ": " + e.getMessage());
	}
	if (!port.openPort()) {
	    throw new PortInUseException(name + " can't be opened");
	}
	return new SerialPort(port);
    }
}
