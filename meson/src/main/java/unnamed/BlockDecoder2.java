/*
 * Rebuilds a frame of play pixels from one code per block, read in raster order either from bytes
 * through a RangeDecoder or from ints through a CompressedBitReader. Code 0 takes the block from
 * the MacroBlockStream target, code 1 leaves it unchanged, and a larger code copies the block from
 * the reference frame shifted by a spiral offset. In GPU mode, copies go through the CUDA adapter
 * on handles held in element 0 of the arrays. The count methods read the same codes but only tally
 * zeros.
 */
package unnamed;

import com.brivorio.compress.video.BufferObjects;
import com.brivorio.compress.video.KVCJarReader;

import java.io.IOException;

public class BlockDecoder2
{
private int               width, height;
private MacroBlockStream  target;
private int[]             offsets;
private CompressedBitReader reader2 = null;
/**
 * Static, so every instance shares it; both readers and both count methods take it as the decoding
 * context.
 */
public static int contextIndex = 1;
private RangeDecoder      reader;
private int               blockSize;
private KVCJarReader               source;

public BlockDecoder2(KVCJarReader source, int width, int height, MacroBlockStream target,
		int searchRange, int blockSize)
{
this.source = source;
this.width = width;
this.height = height;
this.target = target;
this.blockSize = blockSize;
// Flat (dx, dy) pairs; a searchRange of 2 gives 25 pairs, so codes up to 25 can select an offset.
offsets = buildSpiral(searchRange);
}


public void decodeBlocks(byte[] input, int[] input2, int[] reference, int[] play) throws IOException
{
int x, y, code, dx, dy;
final int size = blockSize;
int zeroBlocks = 0;
boolean bc = (input != null);

// Byte input selects the range decoder; otherwise input2 must be non-null, since it is loaded into
// a fresh bit reader.
if (bc) reader = new RangeDecoder(input);
else
	{
	reader2 = new CompressedBitReader();
	reader2.loadIntArray(input2, 0, input2.length);
	}

int size1 = blockSize;
for (y = 0; y < height; y += size)
	for (x = 0; x < width; x += size)
		{
		if (bc) code = reader.decodeExpGolomb(0, contextIndex);
		else code = reader2.readCompressedU8(contextIndex);

		// gpu path: blocks are copied on the device
		if (source != null && source.getGpuMode())
			if (code == 0)
				{
				target.readBlock(play, x, y);
				zeroBlocks++;
				}
			else
				{
				// In both paths the decrement maps code 1 to spiral index 0, which is skipped, so
				// play keeps its pixels there; code 3 becomes index 2, offset (1, 1).
				if (--code > 0) copyBlockGpu(reference, play, x, y, offsets[2 * code], offsets[2 * code + 1]);
				}

		// cpu path
		else if (code == 0)
			{
			target.readBlock(play, x, y);
			zeroBlocks++;
			}
		else
			{
			if (--code > 0)
				{
				dx = offsets[2 * code];
				dy = offsets[2 * code + 1];

				// copy row-wise when the block and its source lie fully inside the frame
				if (blockSize == 8 || y + size1 > height || y + size1 + dy > height
						|| x + size1 > width || x + size1 + dx > width
						|| y + dy < 0 || x + dx < 0)
					copyBlockOffset(reference, play, x, y, dx, dy);

				else copyRows(reference, play, x, y, dx, dy);
				}
			}
		}

if (source == null || !source.getGpuMode()) return;
if (source.bufferHandle != 0)
	{
	// copy reference buffer to display buffer on the gpu
	BufferObjects.getCudaAdapter().copyDeviceToDevice(reference[0], play[0], source.sourceOffset);
	BufferObjects.unmapAndUnregisterCuda(play[0]);
	}
}


/**
 * Clips at the frame edges for both the target and the source position.
 */
private final void copyBlockOffset(int[] reference, int[] play, int x, int y, int dx, int dy)
{
final int size = blockSize;

// Rows and columns start where the shifted source is non-negative and stop at the bottom or right
// edge of either position; e.g. y = 0 and dy = -2 start at row 2, leaving two rows unchanged.
for (int row = Math.max(0, -(y + dy)); row < size && y + row < height && y + row + dy < height; row++)
	for (int col = Math.max(0, -(x + dx)); col < size && x + col < width && x + col + dx < width; col++)
		play[(y + row) * width + (x + col)]
				= reference[(y + row + dy) * width + (x + col + dx)];
}


/**
 * The caller uses this only when the block and its shifted source lie fully inside the frame, so
 * each row is one unclipped arraycopy.
 */
private final void copyRows(int[] reference, int[] play, int x, int y, int dx, int dy)
{
final int size = blockSize;

for (int row = 0; row < size; row++)
	System.arraycopy(
			reference, (y + row + dy) * width + (x + dx),
			play, (y + row) * width + x, size);
}


/**
 * Lists (dx, dy) pairs spiralling out from (0,0): (0,0), (1,0), (1,1), (0,1), (-1,1), (-1,0),
 * (-1,-1), (0,-1), and so on. There are (2 * halfsize + 1)^2 pairs.
 */
public static int[] buildSpiral(int halfsize)
{
int[] map = new int[(2 * halfsize + 1) * (2 * halfsize + 1) * 2];

int tx, ty, dx, dy, sx, sy;
boolean xfirst = true;

sx = sy = tx = ty = 1;
dx = dy = 0;
int i = 0;

for (int j = 0; j < map.length / 2; j++)
	{
	map[i++] = dx;
	map[i++] = dy;
	if (xfirst)
		{
		// An x leg runs until |dx| reaches the ring radius tx, then flips the x direction and
		// takes the first y step.
		if (Math.abs(dx) - tx == 0)
			{
			xfirst = xfirst == false;
			sx = -sx;
			dy += sy;
			}
		else dx += sx;
		}
	else
		{
		if (Math.abs(dy) - tx == 0)
			{
			xfirst = xfirst == false;
			sy = -sy;
			// The radius grows only when sx is back to +1, so after (-1, -1) the walk heads right
			// along y = -1 out to (2, -1).
			if (sx == 1) tx++;
			dx += sx;
			}
		else dy += sy;
		}
	}

return map;
}


public int countZeroBlocks(int[] index) throws IOException
{
int x, y, code;
final int size = blockSize;
int zeroBlocks = 0;

reader2 = new CompressedBitReader();
reader2.loadIntArray(index, 0, index.length);

for (y = 0; y < height; y += size)
	for (x = 0; x < width; x += size)
		{
		code = reader2.readCompressedU8(contextIndex);

		if (code == 0) zeroBlocks++;
		}

return zeroBlocks;
}



public int countZeroBlocksFromBytes(byte[] index) throws IOException
{
int x, y, code;
final int size = blockSize;
int zeroBlocks = 0;

RangeDecoder decoder = new RangeDecoder(index);
for (y = 0; y < height; y += size)
	for (x = 0; x < width; x += size)
		{
		code = decoder.decodeExpGolomb(0, contextIndex);
		if (code == 0) zeroBlocks++;
		}

return zeroBlocks;
}


private final void copyBlockGpu(int[] reference, int[] play, int x, int y, int dx, int dy)
{
int stride = source.paddedCols * source.pixelScale;

BufferObjects.getCudaAdapter().copyRegion(
		play[0], x, y, stride,
		reference[0], x + dx, y + dy, stride,
		source.pixelScale);
}
}
