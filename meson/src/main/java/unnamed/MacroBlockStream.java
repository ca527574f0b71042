package unnamed;

import com.brivorio.compress.video.KVCJarReader;

import java.util.Vector;

/**
 * Provides access to the uncompressed macroblocks of a compressed block-aligned image frames
 */
public class MacroBlockStream
{
	public int width, height, blockSize, blocksPerRow, blockArea, bufferLength, blockIndex = 0;
	public FrameDecoder frameDecoder;
	public int currentBuffer[];
	public Vector freeBuffers = new Vector();
	public Vector pendingBuffers = new Vector();
	public int activeBuffer[] = null;
	public byte emptyBytes[] = null;
	public int quality;
	public KVCJarReader reader;
	private boolean readerFlag;
	public static boolean pooling = true;

	/**
	 * Constructs a MacroBlockStream instance.
	 * 
	 * @param reader The reader passed on to the frame decoder
	 * @param width The width of the frames in pixels
	 * @param height The height of the frames in pixels
	 * @param blockSize The width/height of the blocks in pixels
	 * @param blocksPerRow The number of horizontal blocks per frame
	 * @param quality The compression mode passed to the FrameDecoder object
	 */
	public MacroBlockStream(KVCJarReader reader, int width, int height, int blockSize, int blocksPerRow, int quality)
	{
		this.reader = reader;
		this.width = width;
		this.height = height;
		this.blockSize = blockSize;
		this.blockArea = blockSize * blockSize;
		this.blocksPerRow = blocksPerRow;
		// Each buffer holds one horizontal strip of blocks, not a whole frame. With blockSize 8
		// and blocksPerRow 40 that is 64 * 40 = 2560 ints.
		this.bufferLength = blockArea * blocksPerRow;
		// The decoder sees each fed frame as one strip, blocksPerRow * blockSize wide and
		// blockSize high.
		this.frameDecoder = new FrameDecoder( reader, blocksPerRow * blockSize, blockSize, quality);
		this.quality = quality;
		this.readerFlag = reader != null && reader.getStreaming();
		
		this.currentBuffer = new int[bufferLength];
	}
	
	/**
	 * Feeds a compressed frame into the stream. If the stream is active the frame
	 * will be queued for later activation, else it is immediately activated and
	 * can be read via <CODE>readBlock()</CODE>.
	 * 
	 * @param data The byte array containing the compressed frame
	 * @see #readBlock
	 */
	public void feed( byte data[]) throws java.io.IOException
	{
		if( pooling)
		{

			// In pooling mode pendingBuffers holds compressed byte arrays that are decoded only
			// when needed. Otherwise it holds already decoded int arrays. clear() relies on this
			// difference.
			if( activeBuffer == null)
			{

			  	if( freeBuffers.isEmpty())
				  	currentBuffer = new int[ bufferLength];
			  	else
			  	{
			  		currentBuffer = (int[])freeBuffers.firstElement();
			  		freeBuffers.remove( currentBuffer);
			  	}
			  	frameDecoder.decodeFrame( data, currentBuffer);
		
					activeBuffer = currentBuffer;  // Swap it in
					blockIndex = 0;
			}
			else // Active buffer in progress, queue for later processing
						pendingBuffers.addElement( data);
		}//pooling
		else // no queue mode
		{
			if( freeBuffers.isEmpty())
				currentBuffer = new int[ bufferLength];
			else
			{
				currentBuffer = (int[])freeBuffers.firstElement();
				freeBuffers.remove( currentBuffer);
			}
			frameDecoder.decodeFrame( data, currentBuffer);

			if( activeBuffer == null)
			{
		  		activeBuffer = currentBuffer;  // Swap it in
					blockIndex = 0;            // rewind
			}
			else // Active buffer in progress, queue for later processing
				pendingBuffers.addElement( currentBuffer);
		}//no pooling
	}

	/**
	 * Reads the next block from the stream.
	 * 
	 * @param image A integer array containing the (decompressed) image in flat RGB-888 format
	 * @param x The x-position of the block's upper left edge
	 * @param y The y-position of the block's upper left edge
	 */
	public void readBlock( int image[], int x, int y) throws java.io.IOException
	{
		int source, destOffset, pixelIndex, row, col;
		
	// Thrown before any feed, after clear(), and once every queued strip has been read.
	if( activeBuffer == null)
		throw new java.io.IOException("Macro Blocks Stream exhausted");

	// if block fully inside image area just dump data
	if( (y + blockSize) < height && (x + blockSize) < width)
	for( row=0; row<blockSize; row++)
	{
		// Strip pixels are row-major with a row width of blocksPerRow * blockSize. Block 3, row 2
		// with blockSize 8 and 40 blocks per row starts at 2*320 + 3*8 = 664.
		pixelIndex = row*blocksPerRow*blockSize+blockIndex*blockSize;
		destOffset = (y+row)*width+x;
		System.arraycopy( activeBuffer, pixelIndex, image, destOffset, blockSize);
	}
	else  // Block is near border and therefor we need to take precautions
	{
		// Rows below the image height are dropped.
		for( row=0; row<blockSize && (y+row)<height; row++)
		{
			pixelIndex = row*blocksPerRow*blockSize+blockIndex*blockSize;
		
			if( (x + blockSize) >= width)
			{
				// Columns past the right border are dropped, so only width - x pixels per row are
				// copied.
				for( col=0; col < (width-x); col++)
						image[(y+row)*width+x+col] = activeBuffer[pixelIndex + col];
			}
			else // block is not near the right border, only near the bottom
			{
				destOffset = (y+row)*width+x;
				System.arraycopy( activeBuffer, pixelIndex, image, destOffset, blockSize);
			}
		}
	}
	// goto next block
	blockIndex++;

	// if active buffer exhausted, reset pointer and switch buffers
	if( blockIndex >= blocksPerRow)
	{
		if( pooling)
		{
			if( pendingBuffers.isEmpty())
			{
				freeBuffers.addElement( activeBuffer);
				activeBuffer = null;
			}
			else // Queue is not empty
			{
				if( activeBuffer == null) //no current
				{						  
						activeBuffer = (int[])freeBuffers.firstElement();
						freeBuffers.remove( activeBuffer);
				}
				byte data[] = (byte[])pendingBuffers.firstElement();
                // The next queued frame is decoded into the same buffer the finished strip used.
                frameDecoder.decodeFrame( data, activeBuffer);
                pendingBuffers.remove( data);
			} //queue not empty
		}//pooling
		else // no pooling rotating queue
		{
			freeBuffers.addElement( activeBuffer);

			if( pendingBuffers.isEmpty())
				activeBuffer = null;
			else // Queue is not empty
			{
				activeBuffer = (int[])pendingBuffers.firstElement();
				pendingBuffers.remove( activeBuffer);
			}
		}//no pooling
		
 	blockIndex = 0;
    }//activeBuffer exhausted
	} // readBlock

	/**
	 * Clear the Cache
	 */
	public void clear()
	{
	  // Dump the queued entries; in non pooling mode recycle their buffers
		
	  while( !pendingBuffers.isEmpty())
	  {
	     Object o = pendingBuffers.firstElement();
	     pendingBuffers.remove( o);
	     if( !pooling)
	       freeBuffers.add( o);
	  }
      // The active strip is not recycled, so the next feed activates its frame at once.
      activeBuffer = null;
	}

	/**
	 * There is no range check. readBlock expects 0 to blocksPerRow - 1.
	 */
	public void setBlockIndex(final int _ix)
	{
		blockIndex=_ix;
	}
}
