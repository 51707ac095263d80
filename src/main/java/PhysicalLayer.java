/*
 * Opens and configures a serial link to the Psion and hands its byte streams to the layers above.
 * selectPort shows a modal dialog that lists the serial ports and the baud rates. It then opens
 * the chosen port at 8 data bits, 1 stop bit and no parity, and replaces the port and both
 * streams. The port reports DSR changes, and serialEvent treats any DSR change as a lost
 * connection by calling disable on the DataLinkLayer, so setDataLinkLayer must be called before a
 * connection can drop. getInputStream and getOutputStream return null until a port has been
 * selected.
 */
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * A PhysicalLayer object controls the connection to the Psion.
 */
public class PhysicalLayer extends Canvas implements SerialPortEventListener {
    /**
     * The currently selected serial port.
     */
    private SerialPort port = null;

    /**
     * All incoming bytes arrive through this stream.
     */
    private InputStream in = null;

    /**
     * All outgoing bytes are written to this stream.
     */
    private OutputStream out = null;

    /**
     * The datalink layer above us.  This is used to notify it when we may have lost
     * connection to the Psion.
     */
    private DataLinkLayer dataLinkLayer = null;

    /**
     * Set the datalink layer above us.  This is used to notify it
     * when we may have lost connection to the Psion.
     */
    public void setDataLinkLayer(DataLinkLayer dataLinkLayer) {
	this.dataLinkLayer = dataLinkLayer;
    }

    /**
     * Selects the serial port to which the pda is connected.
     * After this, the port is open and connected.
     *
     * The user will be prompted to select one of the available
     * ports, or to cancel if no ports exist or they cancel.
     *
     * @return  True indicates that the port was selected.  False
     *		indicates that the user cancelled the dialog.
     */
    public boolean selectPort() 
	throws PortInUseException, UnsupportedCommOperationException, IOException
    {
	/**
	 * This frame is used as an owner for the dialog box.
	 */
	Frame frame = new Frame();

	/**
	 * This dialog box is used to allow the user to select a port.
	 */
	Dialog dialog = new Dialog(frame, "select port");
	dialog.setLayout(new GridLayout(3, 1));

	/**
	 * This is a list of the available port names.
	 */
	Choice portChoice = new Choice();

	/**
	 * This vector holds the available ports, matching
	 * the entries in the portChoice.
	 */
	Vector ports = new Vector();

	/**
	 * Enumerate all available serial ports,
	 * and add them to the portChoice as well as the
	 * matching object to the ports vector.
	 */
	Enumeration en = CommPortIdentifier.getPortIdentifiers();

	// Only serial ports are kept. Each is inserted at index 0 of both the vector and the Choice,
	// so an index in one names the same port in the other, and the ports appear in reverse
	// enumeration order.
	while(en.hasMoreElements()) {
	    CommPortIdentifier id = (CommPortIdentifier) en.nextElement();
	    if (id.getPortType() != CommPortIdentifier.PORT_SERIAL) {
		continue;
	    }
	    ports.insertElementAt(id, 0);
	    portChoice.insert(id.getName(), 0);
	}

	/**
	 * A selection of valid baud rates.
	 */
	Choice baudChoice = new Choice();
	// The fastest rate is listed first, so 115200 is the default selection; the chosen string is
	// parsed as an integer when the port is configured.
	baudChoice.add("115200");
	baudChoice.add("57600");
	baudChoice.add("38400");
	baudChoice.add("19200");
	baudChoice.add("9600");

	/**
	 * This button is used to signal we are done
	 * with the dialog and may read the selected port and baud rate.
	 */
	Button doneButton = new Button("Done");
	doneButton.setActionCommand("done");

	/**
	 * This button is used to signal we are cancelling
	 * this dialog.
	 */
	Button cancelButton = new Button("Cancel");
	cancelButton.setActionCommand("cancel");

	/**
	 * This StringBuffer will return the button pressed.
	 */
	final StringBuffer actionResult = new StringBuffer();

	/**
	 * This is an ActionListener to handle the button clicked events.
	 */
	ActionListener listener = new ActionListener() {
		// Records which button was pressed and disposes the dialog, which lets the blocking show()
		// call below return.
		public void actionPerformed(ActionEvent event) {
		    String cmd = event.getActionCommand();
		    actionResult.append(cmd);
		    dialog.dispose();
		}
	    };

	doneButton.addActionListener(listener);
	cancelButton.addActionListener(listener);

	dialog.add(portChoice);
	dialog.add(baudChoice);

	Container buttonPanel = new Panel();
	buttonPanel.add(doneButton);
	buttonPanel.add(cancelButton);
	dialog.add(buttonPanel);
	dialog.setModal(true);
	dialog.pack();
	// The dialog is modal, so show() does not return until a button disposes it; closing it any
	// other way leaves actionResult empty, and the method returns false.
	dialog.show();
	frame.dispose();

	// Done with no port to choose is taken as a cancel.
	if (actionResult.toString().equals("done") && portChoice.getSelectedIndex() >= 0) {
	    // Any port opened earlier is released before the new one is opened, so the same device can
	    // be chosen again.
	    if (port != null) {
		port.close();
	    }
	    int selected = portChoice.getSelectedIndex();
	    DebugLog.println("selecting "+selected);
	    CommPortIdentifier identifier = (CommPortIdentifier) ports.elementAt(selected);
	    DebugLog.println("selected identifier"+identifier);
	    // Opens the port under the owner name "psion", waiting up to 1000 ms if another owner
	    // holds it; a PortInUseException propagates to the caller.
	    SerialPort newPort = (SerialPort) identifier.open("psion", 1000);
	    DebugLog.println("selected "+newPort);
	    try {
		newPort.setSerialPortParams(Integer.parseInt(baudChoice.getSelectedItem()),
					    SerialPort.DATABITS_8,
					    SerialPort.STOPBITS_1,
					    SerialPort.PARITY_NONE);

		DebugLog.println("baud rate "+newPort.getBaudRate());
		// Reads give up after 600 ms without data instead of waiting indefinitely.
		newPort.enableReceiveTimeout(600);
	    } catch(UnsupportedCommOperationException e) {
		// The port that refused is released again, so that it can be opened later.
		newPort.close();
		throw e;
	    }
	    InputStream newIn = newPort.getInputStream();
	    OutputStream newOut = newPort.getOutputStream();

	    port = newPort;
	    in = new BlockingInputStream(newIn);
	    // Output is collected in a 600-byte buffer, so callers must flush to push bytes out to the
	    // Psion.
	    out = new BufferedOutputStream(newOut, 600);

	    // DSR notification and the listener below route DSR changes to serialEvent; if adding the
	    // listener fails, the error is only printed and the method still returns true.
	    port.notifyOnDSR(true);

	    try {
		port.addEventListener(this);
	    } catch(Exception e) {
		System.err.println(e);
	    }
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * This method is called when a serial port event occurs.
     * Currently, this is only called when the DSR changes, and
     * in this case we interpret it as a loss of connection to
     * the Psion.
     */
    public void serialEvent(SerialPortEvent event) {
	DebugLog.println("event");
	// Only DSR events are handled, and a change in either direction disables the data link layer.
	switch (event.getEventType()) {
	case SerialPortEvent.DSR:
	    DebugLog.println("DSR changed: "+port.isDSR());
	    dataLinkLayer.disable();
	    break;
	}
    }

    /**
     * Return our incoming bytestream.
     */
    public InputStream getInputStream() {
	return in;
    }

    /**
     * Return our output bytestream.
     */
    public OutputStream getOutputStream() {
	return out;
    }

    /** Main program to quickly test port dialog box.
     */
    public static void main(String args[]) {
	PhysicalLayer pl=new PhysicalLayer();
	try {
	    // Exceptions from opening or configuring the chosen port are printed rather than thrown.
	    pl.selectPort();
	} catch(Exception e) {
	    System.err.println(e);
	}
    }
}
