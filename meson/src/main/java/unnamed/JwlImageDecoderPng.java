package unnamed;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The 8-bit alpha image block of a JW2 image: 0xAC, version 0, a reserved byte, width 16 and
 * height 16 bits big-endian, then a zlib stream of the rows top to bottom, each a PNG filter byte
 * (0 none, 1 sub, 2 up) and one byte a sample.
 */
public class JwlImageDecoderPng
{
	private byte[] data;
	private boolean inverted, bottomUp;
	private int width, height;
	private byte[] pixels;

	/**
	 * @param inverted true to return 255 less each sample
	 * @param bottomUp true when the rows are stored bottom to top
	 */
	public JwlImageDecoderPng(byte[] data, boolean inverted, boolean bottomUp)
	{
		this.data = data;
		this.inverted = inverted;
		this.bottomUp = bottomUp;
	}

	public void decodeImage() throws IOException
	{
		if (data.length < 7 || (data[0] & 255) != 0xAC || data[1] != 0) throw new IOException("Invalid JWL alpha image");
		width = ((data[3] & 255) << 8) | (data[4] & 255);
		height = ((data[5] & 255) << 8) | (data[6] & 255);
		byte[] rows = new byte[(width + 1) * height];
		Inflater inflater = new Inflater();
		inflater.setInput(data, 7, data.length - 7);
		try
		{
			int filled = 0;
			while (filled < rows.length)
			{
				int n = inflater.inflate(rows, filled, rows.length - filled);
				if (n == 0 && (inflater.finished() || inflater.needsInput())) throw new IOException("Truncated JWL alpha image");
				filled += n;
			}
		}
		catch (DataFormatException ex) { throw new IOException("Invalid JWL alpha image: " + ex.getMessage()); }
		finally { inflater.end(); }

		pixels = new byte[width * height];
		for (int y = 0; y < height; y++)
		{
			int filter = rows[y * (width + 1)];
			int target = (bottomUp ? height - 1 - y : y) * width;
			int above = (bottomUp ? height - y : y - 1) * width;
			for (int x = 0; x < width; x++)
			{
				int value = rows[y * (width + 1) + 1 + x];
				if (filter == 1 && x > 0) value += pixels[target + x - 1];
				else if (filter == 2 && y > 0) value += pixels[above + x];
				pixels[target + x] = (byte) value;
			}
		}
		if (inverted) for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (255 - (pixels[i] & 255));
	}

	public byte[] getBytePixels()
	{
		return pixels;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
