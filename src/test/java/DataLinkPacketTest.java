/*
 * Checks DataLinkPacket's byte layout against hand-traced bytes: send writes the header and data
 * with each 0x10 written twice and no framing, and receive, fed the same bytes followed by 0x10
 * 0x03, rebuilds the control, sequence and data. Other cases cover the one- and two-byte sequence
 * headers, how control and sequence map to type(), the CRC over header and data, and the two ways
 * receive fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class DataLinkPacketTest {

	/**
	 * Takes a packet from the pool and reads it from the bytes; every array passed in ends with
	 * 0x10 0x03, where receive returns.
	 */
	private static DataLinkPacket received(byte[] bytes) throws IOException {
		DataLinkPacket p = DataLinkPacket.newPacket();
		p.receive(new ByteArrayInputStream(bytes));
		return p;
	}

	@Test
	public void dataPacketDoublesDLEAndReadsBack() throws IOException {
		DataLinkPacket p = DataLinkPacket.newPacket();
		p.setControl(3);
		p.setSequence(2);
		p.data[0] = 0x41;
		p.data[1] = 0x10;
		p.data[2] = 0x42;
		p.setDataLength(3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.send(out);
		// Header (3 << 4) | 2 = 0x32, then the three data bytes with the 0x10 written twice: five
		// bytes in all.
		assertArrayEquals(new byte[] { 0x32, 0x41, 0x10, 0x10, 0x42 }, out.toByteArray());

		DataLinkPacket q = received(new byte[] { 0x32, 0x41, 0x10, 0x10, 0x42, 0x10, 0x03 });
		assertEquals(3, q.type());
		assertEquals(2, q.getSequence());
		assertEquals(3, q.getDataLength());
		assertEquals(0x10, q.data[1]);
		assertEquals(0x42, q.data[2]);
	}

	@Test
	public void acknowledgementWithExtendedSequence() throws IOException {
		DataLinkPacket p = DataLinkPacket.newPacket();
		p.setControl(0);
		p.setSequence(300);
		p.setDataLength(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.send(out);
		// (0 << 4) | 8 | (300 & 7), then 300 >> 3
		assertArrayEquals(new byte[] { 0x0C, 0x25 }, out.toByteArray());

		// 0x0C gives control 0, sequence 4 and the extension bit 8; then 0x25 << 3 = 296 is ORed
		// in, making 300.
		DataLinkPacket q = received(new byte[] { 0x0C, 0x25, 0x10, 0x03 });
		assertEquals(2, q.type());
		assertEquals(300, q.getSequence());
		assertEquals(0, q.getDataLength());
	}

	@Test
	public void connectionAndDisconnectTypes() throws IOException {
		assertEquals(0, received(new byte[] { 0x21, 0x10, 0x03 }).type());
		// Header 0x24 is control 2 with sequence 4, a connection confirmation; the four bytes
		// after it are data.
		assertEquals(1, received(new byte[] { 0x24, 0, 0, 0, 1, 0x10, 0x03 }).type());
		// control 1, sequence 0 is a DLE itself
		DataLinkPacket disconnect = received(new byte[] { 0x10, 0x10, 0x10, 0x03 });
		assertEquals(4, disconnect.type());
		assertEquals(0, disconnect.getSequence());
	}

	@Test
	public void crcIsXmodemOverHeaderAndData() {
		// header 0x31 ("1": control 3, sequence 1) and the data "23456789" give the bytes "123456789"
		DataLinkPacket p = DataLinkPacket.newPacket();
		p.setControl(3);
		p.setSequence(1);
		byte[] rest = "23456789".getBytes();
		System.arraycopy(rest, 0, p.data, 0, rest.length);
		p.setDataLength(rest.length);
		assertEquals(0x31C3, p.calculateCRC());
	}

	@Test
	public void receiveFailsAtEndOfStreamAndOnOverflow() {
		try {
			received(new byte[] { 0x32, 0x41 });
			fail("end of stream");
		} catch(IOException expected) {
		}
		// One header byte 0x33, then MAX_DATA + 1 zero data bytes: the last of them no longer
		// fits, so receive throws before the stream runs out.
		byte[] tooLong = new byte[DataLinkLayer.MAX_DATA + 2];
		tooLong[0] = 0x33;
		try {
			received(tooLong);
			fail("overflow");
		} catch(IOException expected) {
		}
	}
}
