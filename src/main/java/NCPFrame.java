/*
 * Holds one link frame in a fixed 300-byte buffer, where byte 0 is the destination channel, byte 1
 * the source channel and byte 2 a command code. The set methods fill the buffer and length for
 * outgoing control frames. type() and toString decode a frame whose length comes from setLength.
 */
import java.util.Random;

public class NCPFrame {
    // frame types
    public static final int XOFF = 0;
    public static final int XON = 1;
    public static final int CONNECT = 2;
    public static final int CONNECT_RESPONSE = 3;
    public static final int CONNECT_TERMINATION = 4;
    public static final int NCP_INFORMATION = 5;
    public static final int DISCONNECT = 6;
    public static final int NCP_TERMINATION = 7;
    public static final int DATA_COMPLETE = 8;
    public static final int DATA_PARTIAL = 9;

    /**
     * The buffer size is fixed, and length stays -1 until a set method or setLength assigns it.
     */
    public static final int MAX_SIZE = 300;
    public byte[] data = new byte[MAX_SIZE];
    private int length = -1;

    public int type() {
	// Maps wire codes to the constants above, which are one lower for control frames: code 1 gives
	// XOFF (0) and code 3 gives CONNECT (2). The information frame also needs source channel 0,
	// and any other combination yields -1.
	if (data[0] == 0) {     // destination channel is zero, so control frame
	    if (data[2] == 1) return XOFF;
	    else if (data[2] == 2) return XON;
	    else if (data[2] == 3) return CONNECT;
	    else if (data[2] == 4) return CONNECT_RESPONSE;
	    else if (data[2] == 5) return CONNECT_TERMINATION;
	    else if (data[2] == 6 && data[1] == 0) return NCP_INFORMATION;
	    else if (data[2] == 7) return DISCONNECT;
	    else if (data[2] == 8) return NCP_TERMINATION;
	}
	else {  // data frame
	    if (data[2] == 1) return DATA_COMPLETE;
	    else if (data[2] == 2) return DATA_PARTIAL;
	}

	return -1;
    }

    public void setLength(int length) {
	this.length = length;
    }

    public int getLength() {
	return length;
    }

    public int getDestinationChannel() {
	// Masking turns a byte such as 0xff into 255 instead of -1.
	return (0xff & data[0]);
    }

    public int getSourceChannel() {
	return (0xff & data[1]);
    }

    public void setXOFF(int sourceChannel) {
	length = 3;
	data[0] = 0;
	data[1] = (byte)sourceChannel;
	data[2] = 1;
    }

    public void setXON(int sourceChannel) {
	length = 3;
	data[0] = 0;
	data[1] = (byte)sourceChannel;
	data[2] = 2;
    }

    public void setConnectFrame(int channel, String name) {
	char[] chars = name.toCharArray();
	// Counts a 3-byte header, the name and a terminating zero: the name FOO gives length 7, with
	// the zero at data[6]. Each char keeps only its low 8 bits.
	length = 3 + chars.length;
	length++;
	if (chars.length > 15) {
	    throw new RuntimeException("name too long");
	}

	// channel data
	data[0] = 0;
	data[1] = (byte)channel;
	data[2] = 3;

	for (int a=0;a<chars.length;a++) {
	    data[a+3] = (byte)(0xff & chars[a]);
	}
	data[length - 1] = 0;
    }

    public void setConnectResponse(int sourceChannel, int destChannel, int errorCode) {
	length = 5;
	data[0] = 0;
	data[1] = (byte)sourceChannel;
	data[2] = 4;
	data[3] = (byte)(0xff & destChannel);
	data[4] = (byte)(0xff & errorCode);
    }

    public void setNCPInformation() {
	length = 8;
	data[0] = 0;
	data[1] = 0;
	data[2] = 6;
	data[3] = 6;  // EPOC
	// A random 32-bit id is stored low byte first in bytes 4 to 7.
	int random = new Random().nextInt();
	data[4] = (byte)(0xff & random);
	data[5] = (byte)(0xff & (random >> 8));
	data[6] = (byte)(0xff & (random >> 16));
	data[7] = (byte)(0xff & (random >> 24));
    }

    public String toString() {
	if (data[0] == 0) {    // = 0, so control command
	    if (data[2] == 3) {
		char[] chars = new char[length-3];
		for (int a=0;a<chars.length-1;a++) {
		    chars[a] = (char)data[a+3];
		}
		return "Frame [ " + data[0] + " " + data[1] + " " + data[2] + " " +
		    new String(chars) + " ]";
	    }
	    else if (data[0] == 0) {
		if (data[2] == 6) {
		    int version = data[3];
		    int b1 = 0xff & data[4];
		    int b2 = 0xff & data[5];
		    int b3 = 0xff & data[6];
		    int b4 = 0xff & data[7];

		    // The bytes are printed in storage order without zero padding, so a byte of 0x0a shows
		    // as a.
		    String id = Integer.toHexString(b1) + Integer.toHexString(b2) +
			Integer.toHexString(b3) + Integer.toHexString(b4);

		    String versionName = null;
		    switch( version ) {
		    case 2: versionName = "SIBO (old)"; break;
		    case 3: versionName = "SIBO (new)"; break;
		    case 6: versionName = "EPOC"; break;
		    default: versionName = "unknown " + version;
		    }

		    return "Frame [ info version " + versionName + " id " + id + " ]";
		}
		else if (data[2] == 4) {
		    return "Frame [ connect response server channel " +
			Integer.toHexString(0xff & data[1]) + " client channel " +
			Integer.toHexString(0xff & data[3]) + " error code " +
			ErrorCodes.errorCode(data[4]) + "(" + data[4] + ")  ]";
		}
	    }
	}

	return "Frame [ unknown ]";
    }

}
