package unnamed;

import com.brivorio.compress.video.BufferObjects;
import com.brivorio.compress.video.KVCJarReader;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.IOException;

/**
 * Decodes one compressed frame into a caller-supplied int array of width * height pixels.
 */
public class FrameDecoder
{
	private int width, height, mode, quality;
	private boolean progressive;
	private KVCJarReader reader;
	private int outputBuffer; // CUDA device buffer that decode() fills
	
	/**
	 * Creates a FrameDecoder instance with default compression settings.
	 * 
	 * @param width The width of the frame in pixels
	 * @param height The height of the frame in pixels
	 * @see #configure
	 */
	public FrameDecoder(int width, int height)
	{
	  // With a null reader, only the NO_PROFILE path avoids passing the reader on.
	  this( null, width, height, ImageSequenceDecoder.NO_PROFILE, 0, true);
	}
	public FrameDecoder(KVCJarReader reader, int width, int height)
	{
		this( reader, width, height, ImageSequenceDecoder.NO_PROFILE, 0, true);
	}
	/**
	 * Creates a FrameDecoder instance with default compression settings.
	 * 
	 * @param width The width of the frame in pixels
	 * @param height The height of the frame in pixels
	 * @param mode The compression mode
	 * @see #configure
	 */
	public FrameDecoder(KVCJarReader reader, int width, int height, int mode)
	{
	  this( reader, width, height, mode, 0, true);
	}
	
	/**
	 * Creates a FrameDecoder instance.
	 * 
	 * @param reader The reader passed on to the compressed frame decoder
	 * @param width The width of the frame in pixels
	 * @param height The height of the frame in pixels
	 * @param mode The compression mode
	 * @param quality The image quality
	 * @see #configure
	 */
	public FrameDecoder(KVCJarReader reader, int width, int height, int mode, int quality)
	{
	  this( reader, width, height, mode, quality, true);
	}

	/**
	 * Creates a FrameDecoder instance. This is the standard constructor. Do not use mode==NO_PROFILE unless for native JPEG encoded streams!
	 * 
	 * @param reader The reader passed on to the compressed frame decoder
	 * @param width The width of the frame in pixels
	 * @param height The height of the frame in pixels
	 * @param mode The compression mode
	 * @param quality The image quality
	 * @param progressive The progressive flag passed on to the compressed frame decoder
	 * @see #configure
	 */
	public FrameDecoder(KVCJarReader reader, int width, int height, int mode, int quality, boolean progressive)
	{
	  this.reader = reader;
		this.width = width;
		this.height = height;
		this.mode = mode;
		this.quality = quality;
		this.progressive = progressive;
	}
	
	/**
	 * Configures the image compression settings.
	 * 
	 * @param quality The image quality
	 * @param progressive The progressive flag passed on to the compressed frame decoder
	 */
	public void configure(int quality, boolean progressive)
	{
		// These take effect on the next decodeFrame call, because a new CompressedFrameDecoder is
		// built for every frame.
		this.quality = quality;
		this.progressive = progressive;
	}
	
	/**
	 * Decodes a frame as specified by the constructor.
	 * 
	 * @param data The compressed byte array
	 * @param frame An integer array in flat RGB-888 format
	 * @see #FrameDecoder(KVCJarReader, int, int, int, int, boolean)
	 */
	public void decodeFrame(byte data[], int frame[]) throws IOException
	{
	    // In this mode the data goes to the AWT toolkit image decoder. The decoded size must match
	    // width and height exactly.
	    if( mode == ImageSequenceDecoder.NO_PROFILE) // Just dump the data into a image and grab the pixels
		{
            		try
                	{
                		Image img = Toolkit.getDefaultToolkit().createImage(data);
						new ImageLoadWaiter();
						// This waits at most 3000 ms. If loading has not finished, getWidth and
						// getHeight return -1 and the size check fails.
						ImageLoadWaiter.waitForLoad( img, 3000L);

                		int iw = img.getWidth( null);
                		int ih = img.getHeight( null);

	                	if( iw != width || ih != height) throw new IOException("Invalid frame size");
                        		
                		// The scan width equals width, so frame needs at least width * height
                		// entries.
                		if( !new PixelGrabber( img, 0, 0, width, height, frame, 0, width).grabPixels()) throw new IOException("Pixel grab incomplete");
                	} catch( Exception e)
				{
					// Any failure, including a size mismatch, reaches the caller as this single
					// message.
					System.out.println(e);
					throw new IOException("Invalid or corrupt JPEG encoded data");
				}
		}
		else
		{
			CompressedFrameDecoder fc = new CompressedFrameDecoder(reader, width, height, quality);
			fc.decodeFrame(data, frame, progressive);
		}
	}

	/**
	 * Sets the CUDA device buffer that decode() fills.
	 */
	public void setOutput(int devicePointer, boolean flag)
	{
		outputBuffer = devicePointer;
	}

	/**
	 * Decodes a frame as decodeFrame does and copies it into the device buffer set by setOutput.
	 */
	public void decode(byte data[], int target[]) throws IOException
	{
		int[] frame = new int[width * height];
		decodeFrame(data, frame);
		BufferObjects.getCudaAdapter().copyIntsToDevice(outputBuffer, frame, frame.length);
	}
}
