/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves: only the
 * members that PhysicalLayer calls, handing the real serial work on to jSerialComm.
 */
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

import com.fazecast.jSerialComm.SerialPortDataListener;

/**
 * An open serial port.
 */
public class SerialPort extends CommPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
    public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;

    private com.fazecast.jSerialComm.SerialPort port;

    private boolean notifyOnDSR = false;

    SerialPort(com.fazecast.jSerialComm.SerialPort port) {
	this.port = port;
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
	throws UnsupportedCommOperationException
    {
	if (!port.setComPortParameters(baudRate, dataBits, stopBits, parity)) {
	    throw new UnsupportedCommOperationException("can't set " + baudRate + " baud");
	}
    }

    public int getBaudRate() {
	return port.getBaudRate();
    }

    /**
     * A read with nothing to read gives up after ms.
     */
    public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException {
	if (!port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, ms, 0)) {
	    throw new UnsupportedCommOperationException("can't set a receive timeout");
	}
    }

    public InputStream getInputStream() {
	return port.getInputStream();
    }

    public OutputStream getOutputStream() {
	return port.getOutputStream();
    }

    public void close() {
	port.closePort();
    }

    public boolean isDSR() {
	return port.getDSR();
    }

    public void notifyOnDSR(boolean enable) {
	notifyOnDSR = enable;
    }

    /**
     * Hands DSR changes, once notifyOnDSR is on, to the listener.
     */
    public void addEventListener(final SerialPortEventListener listener) {
	final SerialPort source = this;
	port.addDataListener(new SerialPortDataListener() {
		public int getListeningEvents() {
		    return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DSR;
		}

		public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
		    if (notifyOnDSR) {
			listener.serialEvent(new SerialPortEvent(source, SerialPortEvent.DSR));
		    }
		}
	    });
    }
}
