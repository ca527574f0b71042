/*
 * Feeds encoded macro-block frames to frameDecoder, which decodes each into a device buffer held
 * as a one-element int array, and serves blocks from the active buffer through the CUDA adapter. A
 * frame fed while a buffer is active waits in pendingBuffers. After blocksPerRow reads, the next
 * pending frame is decoded into the same buffer, or the buffer goes back to freeBuffers. clear
 * queues device frees for the active and free buffers.
 */
package unnamed;

import com.brivorio.compress.video.BufferObjects;
import com.brivorio.compress.video.KVCJarReader;

import java.io.IOException;

public class BlockStreamWriter extends MacroBlockStream
{
public BlockStreamWriter(KVCJarReader reader, int width, int height, int blockSize, int blocksPerRow, int quality)
{
super(reader, width, height, blockSize, blocksPerRow, quality);
}

@Override
public void feed(byte[] data) throws IOException
{
if (activeBuffer == null)
	{
	if (freeBuffers.isEmpty())
		{
		currentBuffer = new int[1];
		// The device buffer holds bufferLength ints, so its byte size is bufferLength << 2.
		currentBuffer[0] = BufferObjects.getCudaAdapter().allocDevice(bufferLength << 2);
		}
	else
		{
		currentBuffer = (int[]) freeBuffers.firstElement();
		freeBuffers.remove(currentBuffer);
		}

	frameDecoder.setOutput( currentBuffer[0], false );
	frameDecoder.decode( data, null );

	activeBuffer = currentBuffer;
	blockIndex = 0;
	}
else
	{
	pendingBuffers.addElement(data);
	}
}

@Override
public void readBlock(int[] block, int col, int row) throws IOException
{
// Reading before any feed, or after the last block of the last pending frame, throws here.
if (activeBuffer == null) throw new IOException("Macro Blocks Stream exhausted");
copyBlock(activeBuffer, block, col, row);
blockIndex++;

// once every block of the buffer is read, recycle it or decode the next pending frame
if (blockIndex >= blocksPerRow)
	{
	if (pendingBuffers.isEmpty())
		{
		freeBuffers.addElement(activeBuffer);
		activeBuffer = null;
		}
	else
		{
		// take a free buffer if none is active
		if (activeBuffer == null)
			{
			activeBuffer = (int[]) freeBuffers.firstElement();
			freeBuffers.remove(activeBuffer);
			}

		// decode the next frame on the pending list
		byte[] data = (byte[]) pendingBuffers.firstElement();
		this.frameDecoder.setOutput( activeBuffer[0], false );
		this.frameDecoder.decode( data, activeBuffer );

		pendingBuffers.remove(data);
		}
	blockIndex = 0;
	}
}

private final void copyBlock(int[] buffer, int[] block, int col, int row)
{
int rowStride = reader.paddedCols * reader.pixelScale;
// Blocks are read side by side from row 0 of the buffer; block blockIndex starts blockIndex times
// pixelScale across.
int blockStride = blocksPerRow * reader.pixelScale;


BufferObjects.getCudaAdapter().copyRegion(
	block[0], col, row, rowStride,
	buffer[0], blockIndex * reader.pixelScale, 0, blockStride,
	reader.pixelScale);
}


@Override
public void clear()
{
if (activeBuffer != null) BufferObjects.queueCudaFree(activeBuffer[0]);
while (!freeBuffers.isEmpty())
	{
	int buffer[] = (int[]) freeBuffers.firstElement();
	BufferObjects.queueCudaFree(buffer[0]);
	freeBuffers.remove(buffer);
	}
activeBuffer = null;
}


@Override
public void finalize() throws Throwable
{
clear();
}
}
