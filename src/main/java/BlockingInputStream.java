import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whatever bytes are available into a buffer and only blocks
 * on a single byte when nothing is available.
 */
public class BlockingInputStream extends InputStream {

	private byte [] buffer = null;
	private int current = 0;
	private int currentLength = 0;
	private InputStream in = null;


	public BlockingInputStream(InputStream in) {
		this(in, 4096);
	}

	public BlockingInputStream(InputStream in, int size) {
		this.in = in;

		buffer = new byte [size];
	}

	/**
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		if( current >= currentLength ) {
			// the buffer is empty, check if there are any
			// bytes available right now, in that case and only then
			// try to get them
			int size = in.available();
			size = Math.min(size, buffer.length);
			size = in.read(buffer, 0, size);
			if( size == 0 ) {
				// nothing available
				return in.read();
			} else {
				// Ok, we've got something, continue
				current = 0;
				currentLength = size;
			}
		}
		// grab the next byte out of our buffer
		int ret = (0xFF & buffer[current]);
		current++;
		return ret;
	}

}
