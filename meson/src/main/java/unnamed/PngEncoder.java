/*
 * Turns ARGB pixels, given directly or grabbed from an Image, into a PNG file: signature, IHDR,
 * one IDAT and IEND. Each row is split into RGB or RGBA bytes, optionally sub-filtered, prefixed
 * with its filter byte and deflated at the chosen level. Setters and pngEncode change the options
 * before encode runs.
 */
package unnamed;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes 8-bit RGB or RGBA PNG files from an Image or from ARGB pixels.  Filter type 0 writes
 * the rows as they are, 1 ("sub") stores each byte less the byte one pixel to the left.
 */
public class PngEncoder
{
	private Image image;
	private int[] pixels;
	private int width, height;
	private boolean encodeAlpha;
	private int filterType;
	private int compressionLevel = Deflater.DEFAULT_COMPRESSION;

	public PngEncoder(Image image)
	{
		this.image = image;
	}

	public PngEncoder(Image image, boolean encodeAlpha, int filterType, int compressionLevel)
	{
		this(image);
		this.encodeAlpha = encodeAlpha;
		this.filterType = filterType;
		this.compressionLevel = compressionLevel;
	}

	public PngEncoder(int[] pixels, int width, int height, boolean encodeAlpha, int filterType, int compressionLevel)
	{
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.encodeAlpha = encodeAlpha;
		this.filterType = filterType;
		this.compressionLevel = compressionLevel;
	}

	public void setFilterType(int filterType)
	{
		this.filterType = filterType;
	}

	public void setCompressionLevel(int level)
	{
		this.compressionLevel = level;
	}

	public byte[] pngEncode(boolean encodeAlpha)
	{
		this.encodeAlpha = encodeAlpha;
		return encode();
	}

	/**
	 * @return the PNG file bytes, or null when the image's pixels cannot be grabbed
	 */
	public byte[] encode()
	{
		try
		{
			// Pixels grabbed from an Image are kept in the field, so later encodes reuse them
			// along with the width and height read here.
			if (pixels == null)
			{
				ImageLoadWaiter.waitForLoad(image, 60000L);
				width = image.getWidth(null);
				height = image.getHeight(null);
				pixels = new int[width * height];
				PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
				// When the grab does not succeed, encode returns null, just as it does for I/O
				// errors and interruption.
				if (!grabber.grabPixels()) return null;
			}
			int bytesPerPixel = encodeAlpha ? 4 : 3;
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			Deflater deflater = new Deflater(compressionLevel);
			DeflaterOutputStream zip = new DeflaterOutputStream(idat, deflater);
			byte[] row = new byte[width * bytesPerPixel];
			for (int y = 0; y < height; y++)
			{
				int k = 0;
				for (int x = 0; x < width; x++)
				{
					int argb = pixels[y * width + x];
					row[k++] = (byte)(argb >> 16);
					row[k++] = (byte)(argb >> 8);
					row[k++] = (byte)argb;
					if (encodeAlpha) row[k++] = (byte)(argb >>> 24);
				}
				// Working right to left means each left neighbour is read before it has been
				// filtered, so the sub filter can run in place; the first pixel's bytes stay as
				// they are. For RGB, row[3] becomes row[3] - row[0].
				if (filterType == 1)
				{
					for (k = row.length - 1; k >= bytesPerPixel; k--) row[k] -= row[k - bytesPerPixel];
				}
				// Every scanline begins with its filter type byte. Any filterType other than 1
				// writes type 0 and the raw row.
				zip.write(filterType == 1 ? 1 : 0);
				zip.write(row);
			}
			zip.finish();
			// finish pushes the remaining compressed data into idat before it is read. end then
			// releases the deflater's native memory.
			deflater.end();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(out);
			data.write(new byte[] { (byte)137, 80, 78, 71, 13, 10, 26, 10 });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream headerData = new DataOutputStream(header);
			headerData.writeInt(width);
			headerData.writeInt(height);
			// Bit depth 8, colour type 6 (RGBA) or 2 (RGB), then compression method, filter method
			// and interlace all 0.
			headerData.write(new byte[] { 8, (byte)(encodeAlpha ? 6 : 2), 0, 0, 0 });
			writeChunk(data, "IHDR", header.toByteArray());
			writeChunk(data, "IDAT", idat.toByteArray());
			writeChunk(data, "IEND", new byte[0]);
			return out.toByteArray();
		}
		catch (IOException ex) { return null; }
		catch (InterruptedException ex) { return null; }
	}

	private static void writeChunk(DataOutputStream out, String type, byte[] body) throws IOException
	{
		// As PNG requires, the CRC covers the chunk type and body but not the length field, and
		// the length counts only the body.
		CRC32 crc = new CRC32();
		byte[] name = type.getBytes("US-ASCII");
		crc.update(name);
		crc.update(body);
		out.writeInt(body.length);
		out.write(name);
		out.write(body);
		out.writeInt((int)crc.getValue());
	}
}
