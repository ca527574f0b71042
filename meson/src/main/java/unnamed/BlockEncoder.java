/*
 * Gathers blocks of the reference image into a one-block-high strip of iFrameBlockLimit slots and
 * encodes each full strip with FrameEncoder2 into a DataBlock packet. encodeBlock first compares
 * the block at its image position with the last lookback strip slots and returns the backward
 * distance of a close match; otherwise it copies the block in and returns 0. setReference must
 * precede encodeBlock, and flush also emits a partial strip. Both paths update static counters on
 * VideoEncoder.
 */
package unnamed;

import java.util.Arrays;
import java.util.Vector;

public class BlockEncoder
{
public int                lookback       = 0;
private boolean           enabled        = false;

private int               blockSize;
private int[]             pixels;
private int               blockCount     = 0;
private int[]           reference;
private int            width, height, codec, frameNumber, paddedWidth, paddedHeight;
private Vector            packets        = new Vector();
private FrameEncoder2     encoder;
private int               lastMatch      = -1;
private int               matchCount     = 0;
private int               blocksPerRow;
private int               skipCount;
private boolean           checkAlpha;

public BlockEncoder(int width, int height, int blockSize, float quality, int mode, int codec, boolean checkAlpha)
{
this.blockSize = blockSize;
this.width = width;
this.height = height;
this.codec = codec;
this.checkAlpha = checkAlpha;
paddedWidth = VideoEncoder.iFrameBlockLimit * blockSize;
paddedHeight = blockSize;
pixels = new int[paddedWidth * paddedHeight];
encoder = new FrameEncoder2(paddedWidth, paddedHeight, quality, mode, codec, checkAlpha);

blocksPerRow = this.width / blockSize;
// Rounds up, so a partial block at the right edge counts; width 100 with blockSize 16 gives 7.
if (this.width % blockSize != 0) blocksPerRow++;
skipCount = 0;
}


public void setCheckAlpha(boolean checkAlpha)
{
this.checkAlpha = checkAlpha;
}


public Vector getPackets()
{
return packets;
}


public void setReference(int[] reference)
{
this.reference = reference;
}


public int encodeBlock(int blockIndex, int frame)
{
// The packet carries the frame number of the first block put in the strip.
if (blockCount == 0) this.frameNumber = frame;
// Example: blocksPerRow 10, blockSize 16 and index 23 give x = 48, y = 32.
int x = (blockIndex % blocksPerRow) * blockSize;
int y = (blockIndex / blocksPerRow) * blockSize;

int base = blockCount * blockSize;

// first check for the quick exit possibilities
if (lookback > 0)
	{
	// Checks slots from the newest back, never below slot 0; a hit returns 1 for the previous
	// slot, 2 for the one before, and stores nothing.
	for (int i = blockCount - 1; i >= blockCount - lookback && i >= 0; i--)
		if (blockError(pixels, i * blockSize, 0, reference, x, y) < PatternSearcher.maxError)
			{
			skipCount++;
			return blockCount - i;
			}
	}

// copy the block into the strip, clamping at the image edges
for (int row = 0; row < blockSize; row++)
	for (int col = 0; col < blockSize; col++)
		if (y + row >= height && x + col >= width)
			pixels[row * paddedWidth + base + col]
				= reference[reference.length - 1];
		else if (y + row >= height)
			pixels[row * paddedWidth + base + col]
				= reference[(height - 1) * width + x + col];
		else if (x + col >= width)
			pixels[row * paddedWidth + base + col]
				= reference[(y + row) * width + width - 1];
		else
			pixels[row * paddedWidth + base + col]
				= reference[(y + row) * width + x + col];
blockCount++;

// if the limit is reached, flush the strip
if (blockCount == VideoEncoder.iFrameBlockLimit) flush(frame);

return 0;
}


public void flush(int frame)
{
blockCount = 0;
// Unused slots of a partial strip encode as zeros, because the strip starts zeroed and is cleared
// after each flush.
byte data[] = encoder.encode(pixels, frame);
packets.add(new DataBlock(DataBlock.TYPE_MB_PACKET, frameNumber, data));
Arrays.fill(pixels, 0);

VideoEncoder.mbBlockCount++;
// Adds 12 bytes per packet on top of the payload to the running size total.
VideoEncoder.mbBlockTotalSize += data.length + 3 * 4;
}


/**
 * Sums squared RGB differences, plus alpha when checkAlpha is set, over pixels inside the frame,
 * then divides by blockSize squared times 3 however many were compared; blockSize 8 divides by
 * 192.
 */
private final double blockError(int[] pixelData, int pixelX, int pixelY, int refData[],
		int refX, int refY)
{
double error = 0;
double r, g, b, a;
int pr;
int rr;
int scale = blockSize * blockSize * 3;

for (int row = 0; row < blockSize && refY + row < height; row++)
	for (int col = 0; col < blockSize; col++)
		{
		// grab the pixels from the block buffer and the reference
		pr = pixelData[paddedWidth * (pixelY + row) + pixelX + col];
		if (refX + col >= width) break;
		rr = refData[width * (refY + row) + (refX + col)];

		// compute and square the individual element differences
		r = ((pr >> 16) & 0xff) - ((rr >> 16) & 0xff);
		error += r * r;
		g = ((pr >> 8) & 0xff) - ((rr >> 8) & 0xff);
		error += g * g;
		b = (pr & 0xff) - (rr & 0xff);
		error += b * b;

		if (checkAlpha)
			{
			a = ((pr >> 24) & 0xff) - ((rr >> 24) & 0xff);
			error += a * a;
			}
		}

// average the error over the pixel count
error /= scale;

return error;
}
}
