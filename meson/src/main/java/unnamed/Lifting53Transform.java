/*
 * Integer lifting routines that split a strided run of samples into low and high outputs using
 * shifts and rounding offsets. At the ends a missing neighbour is replaced by the mirrored one.
 */
package unnamed;

public class Lifting53Transform {
	
	private final static float[] lowPassTaps =
		{0.5f, 1.0f, 0.5f},
		highPassTaps = {-0.125f, -0.25f, 0.75f, -0.25f, -0.125f};
	
	/**
	 * Odd samples yield highs (sample minus the floored mean of its neighbours), even samples
	 * yield lows; for input 4, 6, 8 this gives high 0 and lows 4 and 8.
	 */
	public static void forwardLift(int[] input, int offset, int arrayLength,
			int step, int[] low, int low_offset, int low_step,
			int[] high, int high_offset, int high_step)
	{
		int k = 2 * step;
		
		int low_pos = low_offset;
		int high_pos = high_offset;
		int pos = offset + step;
		
		for(int s = 1; s < arrayLength - 1; s += 2) {
			// The arithmetic shift rounds down, so (-3) >> 1 is -2.
			high[high_pos] = input[pos] - ((input[pos - step] + input[pos + step]) >> 1);
			pos += k;
			high_pos += high_step;
		}
		
		if((arrayLength % 2) == 0) {
			high[high_pos] = input[pos] - ((2 * input[pos - step]) >> 1); // change ends for symmetric extension
		}
		
		high_pos = high_offset;
		pos = offset;
		if(arrayLength > 1) {
			// (h + 1) >> 1 equals the mirrored form (2h + 2) >> 2 used at the other end.
			low[low_pos] = input[pos] + ((high[high_pos] + 1) >> 1);
		}
		else {
			low[low_pos] = input[pos];
		}
		pos += k;
		low_pos += low_step;
		high_pos += high_step;
		
		for(int s = 2; s < arrayLength - 1; s += 2) {
			low[low_pos] = input[pos] + ((high[high_pos - high_step] + high[high_pos] + 2) >> 2);
			pos += k;
			low_pos += low_step;
			high_pos += high_step;
		}
		
		if((arrayLength % 2) == 1 && (arrayLength > 2)) {
			low[low_pos] = input[pos] + ((2 * high[high_pos - high_step] + 2) >> 2); // change ends for symmetric extension
		}
	}
	
	/**
	 * Uses the same rules with the roles of the two positions swapped: even samples yield highs
	 * and odd samples yield lows, so high gets ceil(n/2) entries and low floor(n/2).
	 */
	public static void inverseLift(int[] input, int offset, int arrayLength,
			int step, int[] low, int low_offset, int low_step,
			int[] high, int high_offset, int high_step)
	{
		int k = 2 * step;
		
		int pos = offset;
		int high_pos = high_offset;
		if(arrayLength > 1) {
			high[high_pos] = input[pos] - input[pos + step];
		}
		else {
			// A single sample is doubled.
			high[high_pos] = input[pos] << 1;
		}
		
		pos += k;
		high_pos += high_step;
		
		if(arrayLength > 3) {
			for(int s = 2; s < arrayLength - 1; s += 2) {
				high[high_pos] = input[pos] - ((input[pos - step] + input[pos + step]) >> 1);
				pos += k;
				high_pos += high_step;
			}
		}
		
		if((arrayLength % 2) == 1 && (arrayLength > 1)) {
			// With an odd length the last sample is even and is compared only with its left
			// neighbour.
			high[high_pos] = input[pos] - input[pos - step];
		}
		
		int low_pos = low_offset;
		high_pos = high_offset;
		pos = offset + step;
		
		for(int s = 1; s < arrayLength - 1; s += 2) {
			low[low_pos] = input[pos] + ((high[high_pos] + high[high_pos + high_step] + 2) >> 2);
			pos += k;
			low_pos += low_step;
			high_pos += high_step;
		}
		
		// With an even length the last odd sample only has a high value on its left, counted
		// twice.
		if(arrayLength > 1 && (arrayLength % 2) == 0) {
			low[low_pos] = input[pos] + ((2 * high[high_pos] + 2) >> 2);
		}
	}

}
