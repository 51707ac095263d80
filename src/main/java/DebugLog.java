/**
 * Writes the trace lines of the link layers to System.err while DEBUG is on.
 */
public class DebugLog {

	//callers test this before building the text of a per-packet trace line
	public static boolean DEBUG = false;

	public static void println(String line) {
		if( DEBUG )
			System.err.println(line);
	}
}
