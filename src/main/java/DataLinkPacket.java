import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One packet of the data link layer: a header holding the control and the
 * sequence number, followed by the data.  Every DLE inside a packet is sent
 * twice; the framing around it is written and read by DataLinkLayer.
 */
public class DataLinkPacket {

	//packets given back by dispose, ready to be used again
	private static Vector pool = new Vector();

	public byte[] data = new byte[DataLinkLayer.MAX_DATA];

	private int length = 0;
	private int control = 0;
	private int sequence = 0;

	public static DataLinkPacket newPacket() {
		synchronized(pool) {
			if( pool.isEmpty() )
				return new DataLinkPacket();

			DataLinkPacket p = (DataLinkPacket)pool.lastElement();
			pool.removeElementAt(pool.size() - 1);
			p.length = 0;
			p.control = 0;
			p.sequence = 0;
			return p;
		}
	}

	public void dispose() {
		synchronized(pool) {
			pool.addElement(this);
		}
	}

	public void setDataLength(int length) {
		this.length = length;
	}

	public int getDataLength() {
		return length;
	}

	public void setControl(int control) {
		this.control = control;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getSequence() {
		return sequence;
	}

	/**
	 * 0 connection request, 1 connection confirmation, 2 acknowledgement,
	 * 3 data, 4 disconnect, -1 anything else
	 */
	public int type() {
		switch( control ) {
			case 0:
				return 2;
			case 1:
				return 4;
			case 2:
				if( sequence == 1 )
					return 0;
				if( sequence == 4 )
					return 1;
				return -1;
			case 3:
				return 3;
		}
		return -1;
	}

	//sequences past 7 take a second header byte
	private int headerLength() {
		return (sequence > 7) ? 2 : 1;
	}

	//the header and data bytes as they are before DLE doubling
	private int byteAt(int i) {
		if( i >= headerLength() )
			return data[i - headerLength()] & 0xFF;
		if( sequence <= 7 )
			return (control << 4) | sequence;
		if( i == 0 )
			return (control << 4) | 8 | (sequence & 7);
		return sequence >> 3;
	}

	public void send(OutputStream out) throws IOException {
		for(int i=0;i<headerLength() + length;i++) {
			int b = byteAt(i);
			out.write(b);
			if( b == DataLinkLayer.DLE )
				out.write(b);
		}
	}

	/**
	 * reads the header and data up to DLE ETX
	 */
	public void receive(InputStream in) throws IOException {
		int count = 0;
		boolean extended = false;
		length = 0;
		while( true ) {
			int b = in.read();
			if( b == DataLinkLayer.DLE ) {
				b = in.read();
				if( b == DataLinkLayer.ETX )
					return;
			}
			if( b < 0 )
				throw new IOException("end of stream");

			if( count == 0 ) {
				control = b >> 4;
				sequence = b & 7;
				extended = (b & 8) != 0;
			} else if( count == 1 && extended ) {
				sequence |= b << 3;
			} else {
				if( length >= data.length )
					throw new IOException("packet too long");
				data[length++] = (byte)b;
			}
			count++;
		}
	}

	/**
	 * CRC-16/CCITT (polynomial 0x1021, starting at 0) over the header and data
	 */
	public int calculateCRC() {
		int crc = 0;
		for(int i=0;i<headerLength() + length;i++) {
			crc ^= byteAt(i) << 8;
			for(int bit=0;bit<8;bit++) {
				if( (crc & 0x8000) != 0 )
					crc = (crc << 1) ^ 0x1021;
				else
					crc = crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}
}
