// Stand-in for com.sun.image.codec.jpeg.JPEGImageDecoder (gone from the JDK): reads a JPEG through
// javax.imageio as a raster of its coded bands (Y, Cb, Cr for colour images), without colour conversion.
package com.sun.image.codec.jpeg;

import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class JPEGImageDecoder
{
	private InputStream in;

	JPEGImageDecoder(InputStream in)
	{
		this.in = in;
	}

	public Raster decodeAsRaster() throws IOException
	{
		ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
		ImageInputStream iis = ImageIO.createImageInputStream(in);
		try
		{
			reader.setInput(iis);
			return reader.readRaster(0, null);
		}
		finally
		{
			reader.dispose();
			iis.close();
		}
	}
}
