// Stand-in for the JPEG codec factory of com.sun.image.codec.jpeg, which left the JDK in Java 7.
// Only the members the project calls; the work is done by javax.imageio.
package com.sun.image.codec.jpeg;

import java.io.InputStream;
import java.io.OutputStream;

public class JPEGCodec
{
	public static JPEGImageEncoder createJPEGEncoder(OutputStream out)
	{
		return new JPEGImageEncoder(out);
	}

	public static JPEGImageDecoder createJPEGDecoder(InputStream in)
	{
		return new JPEGImageDecoder(in);
	}
}
