// Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder (gone from the JDK): writes a JPEG through
// javax.imageio with the quality and chroma subsampling of its JPEGEncodeParam.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Unlike the JDK's JPEGImageEncoder, which was an interface, this one is a class; encode hands the
 * image to the first javax.imageio JPEG writer, clamps quality to 0..1, and gives each component
 * the sampling factor largest subsampling divided by its own.
 */
public class JPEGImageEncoder
{
	private static final String FORMAT = "javax_imageio_jpeg_image_1.0";
	private OutputStream out;
	private JPEGEncodeParam param;

	JPEGImageEncoder(OutputStream out)
	{
		this.out = out;
	}

	public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image)
	{
		return new JPEGEncodeParam(image.getRaster().getNumBands());
	}

	public void setJPEGEncodeParam(JPEGEncodeParam param)
	{
		this.param = param;
	}

	public void encode(BufferedImage image) throws IOException
	{
		if (param == null) param = getDefaultJPEGEncodeParam(image);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam writeParam = writer.getDefaultWriteParam();
		writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		writeParam.setCompressionQuality(Math.max(0f, Math.min(1f, param.quality)));
		IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writeParam);
		Element tree = (Element)metadata.getAsTree(FORMAT);
		NodeList specs = tree.getElementsByTagName("componentSpec");
		int maxH = 1, maxV = 1;
		for (int i = 0; i < param.horizontalSubsampling.length; i++)
		{
			maxH = Math.max(maxH, param.horizontalSubsampling[i]);
			maxV = Math.max(maxV, param.verticalSubsampling[i]);
		}
		// a component subsampled by f gets the sampling factor max/f in the frame header
		for (int i = 0; i < specs.getLength() && i < param.horizontalSubsampling.length; i++)
		{
			Element spec = (Element)specs.item(i);
			spec.setAttribute("HsamplingFactor", String.valueOf(maxH / param.horizontalSubsampling[i]));
			spec.setAttribute("VsamplingFactor", String.valueOf(maxV / param.verticalSubsampling[i]));
		}
		metadata.setFromTree(FORMAT, tree);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try
		{
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, metadata), writeParam);
		}
		finally
		{
			ios.flush();
			writer.dispose();
		}
	}
}
