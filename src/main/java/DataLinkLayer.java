import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * This class performs all the data link layer operations.
 */
public class DataLinkLayer {

	/**
	 * these are the codes which are the data link layer e.g. start, end, escape
	 */
	public static final int STX = 0x02;
	public static final int ETX = 0x03;
	public static final int EOT = 0x04;
	public static final int DLE = 0x10;

	/**
	 * this is the Synchronise character which starts the packet
	 */
	public static final int SYN = 0x16;

	public static int MAX_DATA = 0x12C;

	//our underlying physical layer
	private PhysicalLayer physical = null;
	//who owns us
	private SessionLayer sessionLayer = null;
	//awake and ready; both are read by the sender and receiver threads
	volatile boolean enabled = false;

	volatile boolean connected = false;

	//sequence number of the last data packet that was acknowledged
	private int lastTransmittedSequence = 0;
	//sequence number of the last data packet received in order
	private int lastReceivedSequence = 0;
	//random number sent with the connection confirmation
	private int magicNumber = 0;
	//the timeout for an individual packet (in ms)
	private int timeout = 1000;
	//the timeout for no activity
	private int inactivity = 60000;

	//partner acknowledgement
	private int lastAcknowledgement = 0;

	//this holds the data which has been received in full
	private Vector receivedDataPackets = new Vector();
	//this holds the data which is about to be sent to our client
	private Vector dataPacketsToSend = new Vector();

	//if we have any listener of our data attached to us
	private Vector dataLinkListeners = new Vector();

	//this thread blocks on dataPacketsToSend synchronizes with dataLinkLayer		
	private Thread senderThread = null;	

	public DataLinkLayer(PhysicalLayer physical) {
		this.physical = physical;
		physical.setDataLinkLayer(this);

		magicNumber = new Random().nextInt();
	}

	public void setSessionLayer(SessionLayer sessionLayer) {
		this.sessionLayer = sessionLayer;
	}

	public void addListener(DataLinkListener listener) {
		dataLinkListeners.addElement(listener);
	}

	private void dataSent() {
		for(int i=0;i<dataLinkListeners.size();i++) {
			DataLinkListener dataListener = (DataLinkListener)dataLinkListeners.elementAt(i);		
			dataListener.dataSent();
		}
	}

	private void dataReceived() {
		for(int i=0;i<dataLinkListeners.size();i++) {
			DataLinkListener dataListener = (DataLinkListener)dataLinkListeners.elementAt(i);		
			dataListener.dataReceived();
		}
	}

	private void enableListeners() {
		for(int i=0;i<dataLinkListeners.size();i++) {
			DataLinkListener dataListener = (DataLinkListener)dataLinkListeners.elementAt(i);		
			dataListener.enabled();
		}
	}

	private void disableListeners() {
		for(int i=0;i<dataLinkListeners.size();i++) {
			DataLinkListener dataListener = (DataLinkListener)dataLinkListeners.elementAt(i);		
			dataListener.disabled();
		}
	}

	//increment the sequence in a safe manner
	private int incrSequence(int seq) {
		seq++;
		return (seq % 2048);
	}

	//reset the dll
	public void reset() {
		enabled = false;
		lastTransmittedSequence = 0;
		lastReceivedSequence = 0;
	}

	/**
	 * queues the given data as a data packet (control 3)
	 */
	public void write(byte [] buf, int length) throws IOException {
		DataLinkPacket p = DataLinkPacket.newPacket();
		System.arraycopy(buf, 0, p.data, 0, length );
		p.setDataLength(length);
		p.setControl(3);
		addPacketToSend(p);
	}

	/**
	 * reads one packet and processes it, only while connected
	 */
	public void receive() throws IOException {
		if( !connected )
			return;

		DataLinkPacket p = DataLinkPacket.newPacket();
		try {
			receive(p);
			processReceived(p);
			dataReceived();
		} finally {
			p.dispose();
		}
	}

	/**
	 * stops the link, drops pending packets and exits the application
	 */
	public void disable() {
		enabled = false;
		connected = false;

		try {
			senderThread.join();
		} catch(Exception e) {System.err.println(e);}

		//drop the packets still waiting to be sent
		this.dataPacketsToSend.removeAllElements();
		this.disableListeners();

		sessionLayer.disconnect();

		System.exit(0);
	}

	public void disconnect() throws IOException {

		if( !enabled )
			return;

		sendDisconnect();
		enabled = false;
		
		try {
			senderThread.join();
		} catch(Exception e) {System.err.println(e);}

		this.disableListeners();
		sessionLayer.disconnect();
		connected = false;
	}

	public void connect() throws IOException {

		enabled = true;
		this.enableListeners();
		DebugLog.println("DataLinkLayer, listeners enabled");

		senderThread = new Thread() {
			public void run() {
				while(enabled) {
					try {
						sendDataPackets();
						Thread.yield();
					} catch(Exception e) {
						try {
							Thread.sleep(200);
						} catch(Exception e2) {}
					}					
				}
			}
		};
		senderThread.start();

		Thread receiver = new Thread() {
			public void run() {
				while(enabled) {
					if( !connected ) {

					} else {
						try {
							receive();
							Thread.yield();
						} catch(Exception e) {
							try {
								Thread.sleep(200);
							} catch(Exception e2) {}
						}
					}
				}
			}
		};
		receiver.start();

		DebugLog.println("DataLinkLayer, sendConnectionRequest");

		boolean confirmed = false;
		int retries = 4;
		while( !confirmed && (retries > 0) ) {

			DataLinkPacket p = DataLinkPacket.newPacket();

			DebugLog.println("retries left = " + retries);
			sendConnectionRequest();

			try {

				//block in receive() until the whole packet comes in
				receive(p);
				DebugLog.println("received reply to connection request");

			} catch(IOException io) {
				DebugLog.println("retrying");
				retries--;
				p.dispose();
				continue;
			}

			//type 1 is the connection confirmation
			if( p.type() == 1 ) {

				confirmed = true;
				DebugLog.println("connection confirmed");
				p.dispose();
				break;
			} else {
				DebugLog.println("received something else");
				processReceived(p);
			}
			p.dispose();
		}

		if( !confirmed ) {
			enabled = false;
			throw new IOException("failed to receive confirmation");
		}

		//send our acknowledgement
		DebugLog.println("sending confirmation acknowledgement");
		sendAcknowledgement();
		connected = true;

		sessionLayer.connected();
	}

	private void addPacketToSend(DataLinkPacket p) {

		synchronized(this.dataPacketsToSend) {
			dataPacketsToSend.addElement(p);
			dataPacketsToSend.notify();
		}
	}

	private DataLinkPacket findNextAcknowledgementPacket() {

		for(int i=0;i<dataPacketsToSend.size();i++) {

			DataLinkPacket p = (DataLinkPacket)dataPacketsToSend.elementAt(i);
			if( p.type() == 2 ) {
				dataPacketsToSend.removeElementAt(i);
				return p;
			}
		}
		return null;
	}

	/**
	 * sends one queued acknowledgement while a data packet is still unacknowledged
	 */
	private void tryAndSendPendingAcknowledgements() throws IOException {
		DataLinkPacket p = findNextAcknowledgementPacket();
		if( p != null ) {
			send(p);
			p.dispose();
		}
	}

	//this only gets called from the sender thread
	public void sendDataPackets() throws IOException {

		//wait until a packet arrives
		synchronized(this.dataPacketsToSend) {
			if( this.dataPacketsToSend.isEmpty() ) {
				try {
					dataPacketsToSend.wait(timeout);
				} catch(Exception e) {}
			}
			//woken with nothing to send, so the loop can see that we were disabled
			if( this.dataPacketsToSend.isEmpty() )
				return;
		}

		DataLinkPacket q = (DataLinkPacket)dataPacketsToSend.elementAt(0);
		dataPacketsToSend.removeElementAt(0);

		if( q.type() == 3 ) {

			boolean acknowledged = false;
			int retries = 8;
			int sequence = incrSequence(this.lastTransmittedSequence);
			q.setSequence(sequence);

			while( !acknowledged && (retries > 0) ) {

				try {
					if(DebugLog.DEBUG)DebugLog.println("retries " + retries);

					send(q);

					acknowledged = waitForAcknowledgement(q);
					if(!acknowledged) {
						if(DebugLog.DEBUG)DebugLog.println("retrying data packet " + sequence);
						retries--;
						tryAndSendPendingAcknowledgements();
					} else {
						if(DebugLog.DEBUG)DebugLog.println("acknowledged");
					}
				} catch(IOException io) {
					if(DebugLog.DEBUG)DebugLog.println("retrying data packet " + sequence);
					retries--;
					tryAndSendPendingAcknowledgements();
				}
			}
			if( !acknowledged )
				throw new IOException("failed to send data");
	
			//sequence was acknowledged properly
			//when sending the next one add +1 to this
			lastTransmittedSequence = sequence;
		} else {
			//control packets are sent once, without waiting for an acknowledgement
			send(q);
		}
		q.dispose();
		dataSent();
	}

	/**
	 * this waits for the acknowledgement of the PDU
	 */
	public boolean waitForAcknowledgement(DataLinkPacket q) {
		
		synchronized(this) {

			if( lastAcknowledgement != q.getSequence() ) {			

				try {
					wait(this.timeout);
				} catch(Exception e) {}

				return( lastAcknowledgement == q.getSequence() );
					
			} else {

				//the acknowledgement has already arrived
				return true;
			}
		}
	}

	/**
	 * frames the packet and writes it to the physical layer
	 */
	public void send(DataLinkPacket p) throws IOException {

		if( p.type() == 2 )
			if(DebugLog.DEBUG)DebugLog.println("sent ACK " + p.getSequence());
		if( p.type() == 3 )
			if(DebugLog.DEBUG)DebugLog.println("sent DATA " + p.getSequence());

		OutputStream os = physical.getOutputStream();

		int crc = p.calculateCRC();
		os.write(SYN);
		os.write(DLE);
		os.write(STX);
		p.send(os);
		os.write(DLE);
		os.write(ETX);
		os.write(crc >> 8);
		os.write(crc & 0xFF);
		os.flush();
	}

	private final byte[] rheader = new byte[3];

	public void receive(DataLinkPacket p) throws IOException {

		InputStream in = physical.getInputStream();

		if( in.read() != SYN )
			throw new IOException("Invalid SYN");
		if( in.read() != DLE )
			throw new IOException("Invalid DLE");
		if( in.read() != STX )
			throw new IOException("Invalid STX");

		p.receive(in);
		
		int actualCRC = ((in.read() << 8) | in.read());
		int expectedCRC = p.calculateCRC();
		
		if( expectedCRC != actualCRC )
			throw new IOException("Invalid CRC");
	}

	public void processReceived(DataLinkPacket p) throws IOException {
		switch( p.type() ) {

			case 0:
				if(DebugLog.DEBUG)DebugLog.println("processed CON_REQ");
				sendConnectionConfirmation();
				break;

			case 2:
				if(DebugLog.DEBUG)DebugLog.println("processed ACK " + p.getSequence());
				//wake up a sender waiting for this acknowledgement
				synchronized(this) {
					lastAcknowledgement = p.getSequence();
					this.notifyAll();
				}
				break;

			case 3:
				if(DebugLog.DEBUG)DebugLog.println("processed DATA " + p.getSequence());

				if( connected ) {		

					//acknowledge what we found
					int expected = incrSequence(lastReceivedSequence);
					boolean acknowledgable = false;

					if( expected == p.getSequence() ) {
						lastReceivedSequence = expected;
						acknowledgable = true;
					} else {
						if(DebugLog.DEBUG)DebugLog.println("wrong sequence, expected " + expected + " got " + p.getSequence()); 
					}

					//if we have new info and have acknowledged it, we can tell the session layer about it.
					if( acknowledgable )
						sessionLayer.dataReceived(p.data, p.getDataLength());
				
					sendAcknowledgement();
				}
				break;

		}
	}

	/**
	 * queues a connection request (control 2)
	 */
	public void sendConnectionRequest() throws IOException {
		DataLinkPacket p = DataLinkPacket.newPacket();
		p.setControl(2);
		p.setSequence(1);
		p.setDataLength(0);
		addPacketToSend(p);
	}

	/**
	 * queues a disconnect request (control 1)
	 */
	public void sendDisconnect() throws IOException {
		DataLinkPacket p = DataLinkPacket.newPacket();
		p.setControl(1);
		p.setSequence(0);
		p.setDataLength(0);
		addPacketToSend(p);
	}

	/**
	 * queues a connection confirmation carrying the magic number
	 */
	public void sendConnectionConfirmation() throws IOException {
		DataLinkPacket p = DataLinkPacket.newPacket();
		p.setDataLength(4);
		p.data[0] = (byte)((magicNumber & 0xFF000000) >> 24);
		p.data[1] = (byte)((magicNumber & 0x00FF0000) >> 16);
		p.data[2] = (byte)((magicNumber & 0x0000FF00) >> 8);
		p.data[3] = (byte)(magicNumber & 0x000000FF);
		p.setControl(2);
		p.setSequence(4);
		addPacketToSend(p);
	}

	/**
	 * control ACK is 0
	 */
	public void sendAcknowledgement() throws IOException {
		DataLinkPacket p = DataLinkPacket.newPacket();
		p.setControl(0);
		p.setSequence(lastReceivedSequence);
		p.setDataLength(0);
		addPacketToSend(p);
	}
}
