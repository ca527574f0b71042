/*
 * Rebuilds up to four float planes from a bit stream, where each sample is a decoded residual
 * added to a prediction from its left, above and above-left neighbours. The first plane uses one
 * decoder. After a 32-bit skip and byte alignment, a second decoder's header is read, and that
 * decoder fills the remaining planes in order.
 */
package unnamed;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

public class DeltaPlaneDecoder
{
	private float firstPlane[], secondPlane[], thirdPlane[], fourthPlane[];
	private int columns, rows, stride;

	public DeltaPlaneDecoder(float firstPlane[], float secondPlane[], float thirdPlane[], float fourthPlane[], int columns, int rows, int stride)
	{
		this.firstPlane = firstPlane;
		this.secondPlane = secondPlane;
		this.thirdPlane = thirdPlane;
		this.fourthPlane = fourthPlane;
		this.columns = columns;
		this.rows = rows;
		this.stride = stride;
	}

	public void decodePlanes(BitInputStream bitstream) throws java.io.IOException
	{
		IntervalDecoder intervalEntropyWidthDecoder = new IntervalDecoder(bitstream);
		IntervalDecoder intervalEntropyHeightDecoder = new IntervalDecoder(bitstream);
		
		intervalEntropyWidthDecoder.readHeader();
		
		decodePlane(firstPlane, intervalEntropyWidthDecoder);
		
		bitstream.readBits(32); // skip 32 bits
		bitstream.alignToByteBoundary();
		
		// Read only after the skip and alignment, so this header is taken from the byte-aligned
		// position.
		intervalEntropyHeightDecoder.readHeader();

		decodePlane(secondPlane, intervalEntropyHeightDecoder);
		decodePlane(thirdPlane, intervalEntropyHeightDecoder);
		if( fourthPlane != null)
			decodePlane(fourthPlane, intervalEntropyHeightDecoder);
	}
	
	public void decodePlanes(byte data[]) throws java.io.IOException
	{
		decodePlanes(new BitInputStream(data));
	}

	private final void decodePlane(float plane[], IntervalDecoder intervalEntropyDecoder) throws java.io.IOException
	{
		float left = 0;
		float aboveLeft = 0;
		float above = 0;
		int row;
		int column;
		int offset = 0;
		int aboveOffset = 0;
		for (row = 0; row < rows; ++ row)
		{
			offset = row * stride;
			if (row >= 1)
			{
				aboveOffset = (row - 1) * stride;
				// Seed the neighbours for column 1 from the first two samples of the previous row.
				// Rows start at row * stride, so stride may exceed columns.
				aboveLeft = plane[aboveOffset];
				above = plane[aboveOffset + 1];
			}
			for (column = 0; column < columns; ++ column)
			{
				if( (row < 1) || (column < 1) ) // first row and column are stored without prediction
					plane[offset + column] = left = intervalEntropyDecoder.decodeData(true);
				else
				{
					float prediction;
					// Median edge predictor. If above-left is the largest of the three, take the
					// smaller of left and above. If it is the smallest, take the larger. Otherwise
					// take left + above - aboveLeft. E.g. left 10, above 20: above-left 25 gives
					// 10, 5 gives 20, 15 gives 15.
					if (aboveLeft >= left && aboveLeft >= above)
						prediction = left < above ? left : above;
					else if (aboveLeft <= left && aboveLeft <= above)
						prediction = left > above ? left : above;
					else
						prediction = left - aboveLeft + above;
					plane[offset + column] = left = prediction + intervalEntropyDecoder.decodeData(true);
					// Slide the window one column right, so that above-left and above match the
					// next sample.
					aboveLeft = above;
					above = plane[aboveOffset + column + 1];
				}
			}
		}
	}

}
