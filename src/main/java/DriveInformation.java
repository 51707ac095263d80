/**
 * Holds the drive details passed to the constructor. The field defaults of -1 and null are always
 * replaced, since the constructor assigns every field. Only the label can be read back.
 */
public class DriveInformation {

	private int mediaType = -1;
	private int batteryStatus = -1;
	private int driveAttributes = -1;
	private int mediaAttributes = -1;
	private int UID = -1;
	private long size = -1;
	private long free = -1;

	private String label = null;

	/**
	 * this is the current drive information about the current drive
	 */
	public DriveInformation(int mediaType, int batteryStatus, int driveAttributes, int mediaAttributes, int UID, long size, long free, String label) {
		this.mediaType = mediaType;
		this.batteryStatus = batteryStatus;
		this.driveAttributes = driveAttributes;
		this.mediaAttributes = mediaAttributes;
		this.UID = UID;
		this.size = size;
		this.free = free;

		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
