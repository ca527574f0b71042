/*
 * Declares the timestamp, flush and frame-writing calls of a frame sink, plus two long constants.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public interface FrameSink
{
	long THRESHOLD = 10 * 1000;
	long INTERVAL = 1 * 1000;

	long getTimestamp();
	void flush();
	void writeFrame(DataOutputStream out, byte[] buffer, String mimeType, String motionVectors) throws IOException;
}
