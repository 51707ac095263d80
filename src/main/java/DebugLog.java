/**
 * Writes the trace lines of the link layers to System.err.
 */
public class DebugLog {

	//the per-packet trace lines test this before building their text
	public static boolean DEBUG = false;

	public static void println(String line) {
		System.err.println(line);
	}
}
