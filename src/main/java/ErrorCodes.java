/**
 * Names the protocol's status codes, where 0 means none and -1 to -43 are the error constants.
 * errorCode widens its byte argument and switches over these int constants, all of which fit in a
 * byte, to return the constant's name. For example, a byte of -33 returns "EPOC_TIMEOUT". Any
 * other value, including every positive one, falls to the default branch, so 5 returns "Unknown
 * error 5".
 */
public class ErrorCodes {

    /**
     * The EPOC error codes returned by the protocol.
     */

    public static final int EPOC_NONE = 0;
    public static final int EPOC_NOT_FOUND = -1;
    public static final int EPOC_GENERAL = -2;
    public static final int EPOC_CANCEL = -3;
    public static final int EPOC_NO_MEMORY = -4;
    public static final int EPOC_NOT_SUPPORTED = -5;
    public static final int EPOC_ARGUMENT = -6;
    public static final int EPOC_TOTAL_LOSS_OF_PRECISION = -7;
    public static final int EPOC_BAD_HANDLE = -8;
    public static final int EPOC_OVERFLOW = -9;
    public static final int EPOC_UNDERFLOW = -10;
    public static final int EPOC_ALREADY_EXISTS = -11;
    public static final int EPOC_PATH_NOT_FOUND = -12;
    public static final int EPOC_DIED = -13;
    public static final int EPOC_IN_USE = -14;
    public static final int EPOC_SERVER_TERMINATED = -15;
    public static final int EPOC_SERVER_BUSY = -16;
    public static final int EPOC_COMPLETION = -17;
    public static final int EPOC_NOT_READY = -18;
    public static final int EPOC_UNKNOWN = -19;
    public static final int EPOC_CORRUPT = -20;
    public static final int EPOC_ACCESS_DENIED = -21;
    public static final int EPOC_LOCKED = -22;
    public static final int EPOC_WRITE = -23;
    public static final int EPOC_DISMOUNTED = -24;
    public static final int EPOC_EOF = -25;
    public static final int EPOC_DISK_FULL = -26;
    public static final int EPOC_BAD_DRIVER = -27;
    public static final int EPOC_BAD_NAME = -28;
    public static final int EPOC_COMMS_LINE_FAIL = -29;
    public static final int EPOC_COMMS_LINE_FRAME = -30;
    public static final int EPOC_COMMS_LINE_OVERRUN = -31;
    public static final int EPOC_COMMS_LINE_PARITY = -32;
    public static final int EPOC_TIMEOUT = -33;
    public static final int EPOC_COULD_NOT_CONNECT = -34;
    public static final int EPOC_COULD_NOT_DISCONNECT = -35;
    public static final int EPOC_DISCONNECTED = -36;
    public static final int EPOC_BAD_LIBRARY_ENTRY_POINT = -37;
    public static final int EPOC_BAD_DESCRIPTOR = -38;
    public static final int EPOC_ABORT = -39;
    public static final int EPOC_TOO_BIG = -40;
    public static final int EPOC_DIVIDE_BY_ZERO = -41;
    public static final int EPOC_BAD_POWER = -42;
    public static final int EPOC_DIR_FULL = -43;

	public static String errorCode(byte value) {
	    switch(value) {
	        case EPOC_NONE:   
		        return "EPOC_NONE";
		    case EPOC_NOT_FOUND:   
		        return "EPOC_NOT_FOUND";
		    case EPOC_GENERAL:   
		        return "EPOC_GENERAL";
		    case EPOC_CANCEL:   
		        return "EPOC_CANCEL";
		    case EPOC_NO_MEMORY:   
		        return "EPOC_NO_MEMORY";
		    case EPOC_NOT_SUPPORTED:   
		        return "EPOC_NOT_SUPPORTED";
		    case EPOC_ARGUMENT:   
		        return "EPOC_ARGUMENT";
		    case EPOC_TOTAL_LOSS_OF_PRECISION:   
		        return "EPOC_TOTAL_LOSS_OF_PRECISION";
		    case EPOC_BAD_HANDLE:   
		        return "EPOC_BAD_HANDLE";
		    case EPOC_OVERFLOW:   
		        return "EPOC_OVERFLOW";
		    case EPOC_UNDERFLOW:   
		        return "EPOC_UNDERFLOW";
		    case EPOC_ALREADY_EXISTS:   
		        return "EPOC_ALREADY_EXISTS";
		    case EPOC_PATH_NOT_FOUND:   
		        return "EPOC_PATH_NOT_FOUND";
		    case EPOC_DIED:   
		        return "EPOC_DIED";
		    case EPOC_IN_USE:   
		        return "EPOC_IN_USE";
		    case EPOC_SERVER_TERMINATED:   
		        return "EPOC_SERVER_TERMINATED";
		    case EPOC_SERVER_BUSY:   
		        return "EPOC_SERVER_BUSY";
		    case EPOC_COMPLETION:   
		        return "EPOC_COMPLETION";
		    case EPOC_NOT_READY:   
		        return "EPOC_NOT_READY";
		    case EPOC_UNKNOWN:   
		        return "EPOC_UNKNOWN";
		    case EPOC_CORRUPT:   
		        return "EPOC_CORRUPT";
		    case EPOC_ACCESS_DENIED:   
		        return "EPOC_ACCESS_DENIED";
		    case EPOC_LOCKED:   
		        return "EPOC_LOCKED";
		    case EPOC_WRITE:   
		        return "EPOC_WRITE";
		    case EPOC_DISMOUNTED:   
		        return "EPOC_DISMOUNTED";
		    case EPOC_EOF:   
		        return "EPOC_EOF";
		    case EPOC_DISK_FULL:   
		        return "EPOC_DISK_FULL";
		    case EPOC_BAD_DRIVER:   
		        return "EPOC_BAD_DRIVER";
		    case EPOC_BAD_NAME:   
		        return "EPOC_BAD_NAME";
		    case EPOC_COMMS_LINE_FAIL:   
		        return "EPOC_COMMS_LINE_FAIL";
		    case EPOC_COMMS_LINE_FRAME:   
		        return "EPOC_COMMS_LINE_FRAME";
		    case EPOC_COMMS_LINE_OVERRUN:   
		        return "EPOC_COMMS_LINE_OVERRUN";
		    case EPOC_COMMS_LINE_PARITY:   
		        return "EPOC_COMMS_LINE_PARITY";
		    case EPOC_TIMEOUT:   
		        return "EPOC_TIMEOUT";
		    case EPOC_COULD_NOT_CONNECT:   
		        return "EPOC_COULD_NOT_CONNECT";
		    case EPOC_COULD_NOT_DISCONNECT:   
		        return "EPOC_COULD_NOT_DISCONNECT";
		    case EPOC_DISCONNECTED:   
		        return "EPOC_DISCONNECTED";
		    case EPOC_BAD_LIBRARY_ENTRY_POINT:   
		        return "EPOC_BAD_LIBRARY_ENTRY_POINT";
		    case EPOC_BAD_DESCRIPTOR:   
		        return "EPOC_BAD_DESCRIPTOR";
		    case EPOC_ABORT:   
		        return "EPOC_ABORT";
		    case EPOC_TOO_BIG:   
		        return "EPOC_TOO_BIG";
		    case EPOC_DIVIDE_BY_ZERO:   
		        return "EPOC_DIVIDE_BY_ZERO";
		    case EPOC_BAD_POWER:   
		        return "EPOC_BAD_POWER";
		    case EPOC_DIR_FULL:   
		        return "EPOC_DIR_FULL";
		    default:
		        return "Unknown error " + value;
	    }
	}
}
