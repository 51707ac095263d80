/*
 * Holds one RFSV message in a fixed byte buffer together with the count of bytes in use. Request
 * builders write a 16-bit reason code at offset 0 and an operation id at offset 2, then their
 * arguments from offset 4, and set the length. Reply readers decode fields starting at offset 8,
 * after the reason code, operation id and a 32-bit status at offset 4. All integers are
 * little-endian. Strings use one byte per character.
 */
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class RFSVFrame {
  /**
   * The number of bytes of data that make up the current message.
   */
  public int getLength() {
    return length;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public int getReasonCode() {
    // Built from two little-endian bytes; for example, data[0]=0x10 and data[1]=0x00 give 0x0010,
    // which is OPEN_DIR.
    return (data[0] & 0xff) | ((data[1] & 0xff) << 8);
  }
  
  public int getOperationId() {
    return (data[2] & 0xff) | ((data[3] & 0xff) << 8);
  }

  /**
   * Bytes 4 to 7 form a signed little-endian int, so a top byte of 0xff makes the result negative.
   */
  public int getReplyStatusCode() {
    return (data[4] & 0xff) | 
        ((data[5] & 0xff) << 8) | 
        ((data[6] & 0xff) << 16) | 
        ((data[7] & 0xff) << 24);    
  }
  
  /**
   * Reads a 16-bit count at p, then that many single bytes starting at p+2, with each byte cast to
   * a char.
   */
  private String readString(int p) {
    int count = (data[p] & 0xff) | ((data[p + 1] & 0xff) << 8);
    String s = "";
    for(int i = 0; i < count; ++i) {
      s += (char)data[p + 2 + i];
    }
    return s;
  }
  /**
   * Keeps only the low 8 bits of each char and returns the bytes written, including the 2-byte
   * prefix; "C:\" writes 3 characters and returns 5.
   */
  private int writeString(String s, int p) {
    char [] str = s.toCharArray();
    int l = str.length;
    data[p] = (byte)(l & 0xff);
    data[p+1] = (byte)((l >> 8) & 0xff);
    for(int i = 0; i < l; ++i) {
      char ch = str[i];
      data[p + 2 + i] = (byte)ch;
    }
    return l + 2;
  }

  private void writeInt(int n, int p) {
    data[p] = (byte)(n & 0xff);
    data[p+1] = (byte)((n >> 8) & 0xff);
    data[p+2] = (byte)((n >> 16) & 0xff);
    data[p+3] = (byte)((n >> 24) & 0xff);
  }

  private int readInt(int p) {
    int n = (data[p] & 0xff) | 
	    ((data[p + 1] & 0xff) << 8)  |
	    ((data[p + 2] & 0xff) << 16) |
	    ((data[p + 3] & 0xff) << 24);
    return n;
  }

  public void setReasonCode(int value) {
    data[0] = (byte)(value & 0xff);
    data[1] = (byte)((value >> 8) & 0xff);
  }
  
  public void setOperationId(int value) {
    data[2] = (byte)(value & 0xff);
    data[3] = (byte)((value >> 8) & 0xff);
  }

  /**
   * Reason code, operation id and a 4-byte handle add up to the 8-byte length.
   */
  public void closeHandle(int handle, int operationId) {
    setReasonCode(CLOSE_HANDLE);
    setOperationId(operationId);
    writeInt(handle, 4);
    length = 8;
  }

  public void sessionPath(int operationId) {
    setReasonCode(SESSION_PATH);
    setOperationId(operationId);
    length = 4;
  }

  public String readSessionPath() {
    return readString(8);
  }
  
  /**
   * The path starts at offset 4, so a path of n characters gives a length of 4 + 2 + n.
   */
  public void setSessionPath(String path, int operationId) {
    setReasonCode(SET_SESSION_PATH);
    setOperationId(operationId);
    length = 4 + writeString(path, 4);
  }

  /**
   * The handle goes at offset 4 and the path at offset 8; for the path "C:\", the length is 8 + 5
   * = 13.
   */
  public void openDir(int handle, String path, int operationId) {
    setReasonCode(OPEN_DIR);
    setOperationId(operationId);
    writeInt(handle, 4);
    length = 8 + writeString(path, 8);
  }

  public int readOpenDirHandle() {
    return readInt(8);
  }
  
  public void readDir(int handle, int operationId) {
    setReasonCode(READ_DIR);
    setOperationId(operationId);
    writeInt(handle, 4);
    length = 8;
  }

  /**
   * The base time for directory timestamps. readReadDir divides the 64-bit interval by 1000 and
   * adds the result as milliseconds, so the interval is counted in microseconds.
   */
  private Date midnightFirstJanuary0001
      = new GregorianCalendar(-1, 11, 21, 12, 0, 0).getTime();

  /**
   * Walks the entries of the reply from offset 8 to length. Each entry holds a second-name length,
   * attributes, size, a 64-bit time as low then high words, three UIDs, a name length and the
   * name; the name is followed by padding and, when present, a second name. The second name is
   * read past but not kept.
   */
  public FileInformation [] readReadDir() {
    int p = 8;
    Vector entries = new Vector();
    boolean atEnd = p >= length;
    while(atEnd == false) {
      int attributes;
      int size;
      int secondNameLength = readInt(p);
      p += 4;
      attributes = readInt(p);
      p += 4;
      size = readInt(p);
      p += 4;
      long low = readInt(p) & 0xffffffffL;
      p += 4;
      long high = readInt(p) & 0xffffffffL;
      p += 4;
      long interval = low | (high << 32);
      long modified = midnightFirstJanuary0001.getTime() + interval /
          1000;
      int uid1, uid2, uid3;
      uid1 = readInt(p);
      p += 4;
      uid2 = readInt(p);
      p += 4;
      uid3 = readInt(p);
      p += 4;
      int nameLength = readInt(p);
      p += 4;
      String file = "";
      for(int i = 0; i < nameLength; ++i) {
        file += (char)data[p + i];
      }
      p += nameLength;
      // Moves p to the next multiple of 4; at p=45 it adds (4-1)%4 = 3 to reach 48, and at p=48 it
      // adds nothing.
      p += (4 - (p % 4)) % 4;
      if(secondNameLength != 0) {
        String secondName = "";
        for(int i = 0; i < secondNameLength; ++i) {
          secondName += (char)data[p + i];
        }
        p += secondNameLength;
      }
      atEnd = p >= length;
      // Padding is skipped only when more data follows, and the end check is then repeated on the
      // padded position.
      if(atEnd == false)
        p += ( 4 - (p % 4)) % 4;
      atEnd = p >= length;
      boolean directory = false;
      boolean readOnly = false;
      boolean hidden = false;
      boolean system = false;
      boolean archive = false;
      // Attribute bits: 0x01 read-only, 0x02 hidden, 0x04 system, 0x10 directory, 0x20 archive.
      if((attributes & 1) != 0)
        readOnly = true;
      if((attributes & 2) != 0)
        hidden = true;
      if((attributes & 4) != 0)
        system = true;
      if((attributes & 0x10) != 0)
        directory = true;
      if((attributes & 0x20) != 0)
        archive = true;
      // now identify the file type
      String filetype = null;
      // The type name is chosen from the exact UID triple; any combination not listed leaves
      // filetype null.
      switch(uid1) {
        case 0x10000037 :
          if(uid2 == 0x1000006d) {
            switch(uid3) {
              case 0x1000007d :
                filetype = "SKETCH";
                break;
              case 0x1000007e :
                filetype = "RECORD";
                break;
              case 0x1000007f :
                filetype = "WORD";
                break;
              case 0x10000085 :
                filetype = "OPL";
                break;
              case 0x10000087 :
                filetype = "COMMS";
                break;
              case 0x10000088 :
                filetype = "SHEET";
                break;
            }
          } else if(uid2 == 0x10000042) {
            if(uid3 == 0)
              filetype = "MBM";
          } else if(uid2 == 0x1000016d && uid3 == 0x10000087)
            filetype = "COMMS";
          break;
        case 0x10000050 :
          if(uid2 == 0x1000006d) {
            switch(uid3) {
              case 0x10000084 :
                filetype = "AGENDA";
                break;
              case 0x10000086 :
                filetype = "DATA";
                break;
              case 0x10000cea :
                filetype = "JOTTER";
                break;
            }
          }
          break;
        case 0x1000007a :
          if(uid2 == 0 && uid3 == 0)
            filetype = "APP";
          break;
      }
      // Entries with no recognised type use the constructor that takes no type argument.
      if(filetype == null) {
        entries.addElement(new FileInformation(file, directory, readOnly,
          hidden, system, archive, "", size, modified));
      } else {
        entries.addElement(new FileInformation(file, directory, readOnly,
          hidden, system, archive, "", size, modified, filetype));
      }
    }
    FileInformation[] f = new FileInformation[entries.size()];
    entries.copyInto(f);
    return f;
  }
  
  public void getDriveList(int operationId) {
    setReasonCode(GET_DRIVE_LIST);
    setOperationId(operationId);
    length = 4;
  }

  /**
   * Copies the 26 bytes that start at the reply data offset 8.
   */
  public byte[] getDriveStatusBytes() {
    byte [] status = new byte[26];
    System.arraycopy(data, 8, status, 0, status.length);
    return status;
  }

  /**
   * The handle argument fills the 4 bytes at offset 4, which gives an 8-byte request.
   */
  public void getVolumeInformation(int handle, int operationId) {
    setReasonCode(VOLUME);
    setOperationId(operationId);
    writeInt(handle, 4);
    length = 8;
  }

  /**
   * Reads eight little-endian ints from offset 8, where two pairs of them form the 64-bit total
   * and free sizes. These are followed by a 4-byte label length and the label bytes.
   */
  public DriveInformation readVolumeInformation() {
    int p = 8;
    int mediaType = readInt(p);
    p += 4;
    int batteryStatus = readInt(p);
    p += 4;
    int volumeId = readInt(p);
    p += 4;
    int blockSize = readInt(p);
    p += 4;
    int blocksPerAllocationUnit = readInt(p);
    p += 4;
    long low = readInt(p) & 0xffffffffL;
    p += 4;
    long high = readInt(p) & 0xffffffffL;
    p += 4;
    long totalSize = low | (high << 32);
    low = readInt(p) & 0xffffffffL;
    p += 4;
    high = readInt(p) & 0xffffffffL;
    p += 4;
    long freeBytes = low | (high << 32);
    String label = "";
    int len = readInt(p);
    p += 4;
    for(int i = 0; i < len; ++i) {
      label += (char)data[p + i];
    }
    return new DriveInformation(mediaType, batteryStatus, volumeId, blockSize,
	blocksPerAllocationUnit, totalSize, freeBytes, label);
  }
  
  /**
   * The mode goes at offset 4 and the file name, with its length prefix, at offset 8.
   */
  public void openFile(String fileName, int mode, int operationId) {
    setReasonCode(OPEN_FILE);
    setOperationId(operationId);
    writeInt(mode, 4);
    length = 8 + writeString(fileName, 8);
  }
    
  public int readOpenFileHandle() {
    return readInt(8);
  }
  
  /**
   * The handle and the requested byte count go at offsets 4 and 8, which gives a 12-byte request.
   */
  public void readFile(int handle, int size, int operationId) {
    setReasonCode(READ_FILE);
    setOperationId(operationId);
    writeInt(handle, 4);
    writeInt(size, 8);
    length = 12;
  }
  
  /**
   * Copies len bytes of reply payload from offset 8; the caller chooses len.
   */
  public void readReadFileData(byte [] buf, int off, int len) {
    System.arraycopy(data, 8, buf, off, len);  
  }

  public void writeFile(int handle, byte [] buf, int off, int len,
      int operationId) {
    setReasonCode(WRITE_FILE);
    setOperationId(operationId);
    writeInt(handle, 4);
    // The payload follows the handle at offset 8, so len can be at most the buffer size minus 8.
    System.arraycopy(buf, off, data, 8, len);
    length = 8 + len;
  }
  
  /**
   * The uniqueId goes where other requests put a handle, at offset 4, and the name follows at
   * offset 8.
   */
  public void replaceFile(String fileName, int uniqueId, int operationId) {
    setReasonCode(REPLACE_FILE);
    setOperationId(operationId);
    writeInt(uniqueId, 4);
    length = 8 + writeString(fileName, 8);
  }
  
  /**
   * The path goes straight after the operation id at offset 4; the println writes the path and the
   * resulting length to standard output.
   */
  public void exists(String file, int operationId) {
    setReasonCode(PATH_TEST);
    setOperationId(operationId);
    length = 4 + writeString(file, 4);
    System.out.println(file + " " + length);
  }
  
  /**
   * Only OPEN_DIR messages are decoded, by reading the path at offset 8; every other reason code
   * gives "unknown".
   */
  public String toString() {
    switch(getReasonCode()) {
      case OPEN_DIR :
        return "OPEN_DIR " + readString(8);
    }    
    return "unknown";
  }
  
  /**
   * MAX_SIZE + 31 gives 2079 bytes; the array is public so other code can read and write frame
   * bytes directly.
   */
  public final byte [] data = new byte[MAX_SIZE + 31];

  /**
   * Set by each request builder and compared against by readReadDir to find where the entries end.
   */
  private int length = 0;
  
  public static final int MAX_SIZE = 2048;
  /**
   * Reason codes written into bytes 0 and 1 by the request builders.
   */
  public static final int CLOSE_HANDLE = 0x0001;
  public static final int OPEN_DIR = 0x0010;
  public static final int REPLY = 0x0011;
  public static final int READ_DIR = 0x0012;
  public static final int GET_DRIVE_LIST = 0x0013;
  public static final int VOLUME = 0x0014;
  public static final int VOLUME_LABEL = 0x0015;
  public static final int OPEN_FILE = 0x0016;
  public static final int TEMP_FILE = 0x0017;
  public static final int READ_FILE = 0x0018;
  public static final int WRITE_FILE = 0x0019;
  public static final int SEEK_FILE = 0x001a;
  public static final int DELETE = 0x001b;
  public static final int REMOTE_ENTRY = 0x001c; 
  public static final int FLUSH = 0x001d;
  public static final int SET_SIZE = 0x001e;
  public static final int RENAME = 0x001f;
  public static final int MK_DIR_ALL = 0x0020;
  public static final int RM_DIR = 0x0021;
  public static final int SET_ATT = 0x0022;
  public static final int ATT = 0x0023;
  public static final int SET_MODIFIED = 0x0024;
  public static final int MODIFIED = 0x0025;
  public static final int SET_SESSION_PATH = 0x0026;
  public static final int SESSION_PATH = 0x0027;
  public static final int READ_WRITE_FILE = 0x0028;
  public static final int CREATE_FILE = 0x0029;
  public static final int REPLACE_FILE = 0x002a;
  public static final int PATH_TEST = 0x002b;
  public static final int LOCK = 0x002d;
  public static final int UNLOCK = 0x002e;
  public static final int OPEN_DIR_UID = 0x002f;
  public static final int DRIVE_NAME = 0x0030;
  public static final int SET_DRIVE_NAME = 0x0031;
  public static final int REPLACE = 0x0032;

}
