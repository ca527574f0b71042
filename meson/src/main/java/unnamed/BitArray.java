package unnamed;

/**
 * A simple, fast array of bits, represented compactly by an array of ints internally.
 */
public final class BitArray
{
	/**
	 * Bit i lives in word i >> 5 at position i & 0x1F. Capacity is bits.length * 32 bits, which
	 * can be more than size.
	 */
	private int[] bits;
	private int size;

	public BitArray()
	{
		this.size = 0;
		// One word lets the first 32 appends go in without growing the array.
		this.bits = new int[1];
	}

	public BitArray(int size)
	{
		this.size = size;
		this.bits = wordsFor(size);
	}

	public int size()
	{
		return size;
	}

	public int byteCount()
	{
		// Rounds up to whole bytes: a size of 9 gives (9 + 7) >> 3 = 2.
		return (size + 7) >> 3;
	}

	private final void ensureCapacity(int length)
	{
		// Grows to exactly the words needed. Appending bit by bit therefore reallocates at each
		// 32-bit boundary, for example at length 33 with one word.
		if (length > bits.length << 5)
		{
			int[] newBits = wordsFor(length);
			System.arraycopy(bits, 0, newBits, 0, bits.length);
			this.bits = newBits;
		}
	}

	/**
	* @param index bit to get
	* @return true iff bit i is set
	*/
	public boolean get(int index)
	{
		// Only the array bounds are checked, not size; an index past the last word throws
		// ArrayIndexOutOfBoundsException.
		return (bits[index >> 5] & (1 << (index & 0x1F))) != 0;
	}

	public void set(int index)
	{
		bits[index >> 5] |= 1 << (index & 0x1F);
	}

	/**
	* Flips bit i.
	*
	* @param index bit to flip
	*/
	public void flip(int index)
	{
		bits[index >> 5] ^= 1 << (index & 0x1F);
	}

	/**
	* @param from index to start looking for a set bit
	* @return index of next set bit or {@link #size()} if there are none
	*/
	public int nextSetBit(int from)
	{
		if (from >= size)
		{
			return size;
		}
		// With from 37 this is word 1, and the mask below clears that word's bits 0 to 4.
		int bitsOffset = from >> 5;
		int currentBits = bits[bitsOffset];
		// mask off lesser bits first
		currentBits &= ~((1 << (from & 0x1F)) - 1);
		while (currentBits == 0)
		{
			if (++bitsOffset == bits.length)
			{
				return size;
			}
			currentBits = bits[bitsOffset];
		}
		int result = (bitsOffset << 5) + Integer.numberOfTrailingZeros(currentBits);
		// The scan can land on bits of the last word past size, so the result is clamped to size.
		return result > size ? size : result;
	}

	/**
	* @param from index to start looking for a clear bit
	* @return index of next clear bit or {@link #size()} if there are none
	*/
	public int nextClearBit(int from)
	{
		// see nextSetBit
		if (from >= size)
		{
			return size;
		}
		int bitsOffset = from >> 5;
		// Inverting turns clear bits into set bits, so the nextSetBit scan applies. Bits past size
		// read as clear here, hence the clamp below.
		int currentBits = ~bits[bitsOffset];
		currentBits &= ~((1 << (from & 0x1F)) - 1);
		while (currentBits == 0)
		{
			if (++bitsOffset == bits.length)
			{
				return size;
			}
			currentBits = ~bits[bitsOffset];
		}
		int result = (bitsOffset << 5) + Integer.numberOfTrailingZeros(currentBits);
		return result > size ? size : result;
	}

	/**
	* Replaces the whole 32-bit word that contains bit i.
	*/
	public void setWord(int i, int newBits)
	{
		// i is a bit index, not a word index: setWord(40, x) replaces bits 32 to 63.
		bits[i >> 5] = newBits;
	}

	/**
	* Sets a range of bits.
	*
	* @param start start of range, inclusive.
	* @param end end of range, exclusive
	*/
	public void setRange(int start, int end)
	{
		if (end < start)
		{
			throw new IllegalArgumentException();
		}
		if (end == start)
		{
			return;
		}
		end--;
		// will be easier to treat this as the last actually set bit -- inclusive
		int firstInt = start >> 5;
		int lastInt = end >> 5;
		for (int i = firstInt; i <= lastInt; i++)
		{
			// The first word starts at start's bit and the last ends at end's bit. Start 3 and end
			// 40 give bits 3 to 31 of word 0 and bits 0 to 7 of word 1.
			int firstBit = i > firstInt ? 0 : start & 0x1F;
			int lastBit = i < lastInt ? 31 : end & 0x1F;
			int mask;
			if (firstBit == 0 && lastBit == 31)
			{
				mask = -1;
			}
			else
			{
				mask = 0;
				for (int j = firstBit; j <= lastBit; j++)
				{
					mask |= 1 << j;
				}
			}
			// Neither size nor capacity is checked or grown here.
			bits[i] |= mask;
		}
	}

	/**
	* Clears all bits (sets to false).
	*/
	public void clear()
	{
		int max = bits.length;
		for (int i = 0; i < max; i++)
		{
			bits[i] = 0;
		}
	}

	public boolean rangeEquals(int start, int end, boolean value)
	{
		if (end < start)
		{
			throw new IllegalArgumentException();
		}
		if (end == start)
		{
			return true; // empty range matches
		}
		end--;
		// will be easier to treat this as the last actually set bit -- inclusive
		int firstInt = start >> 5;
		int lastInt = end >> 5;
		for (int i = firstInt; i <= lastInt; i++)
		{
			int firstBit = i > firstInt ? 0 : start & 0x1F;
			int lastBit = i < lastInt ? 31 : end & 0x1F;
			int mask;
			if (firstBit == 0 && lastBit == 31)
			{
				mask = -1;
			}
			else
			{
				mask = 0;
				for (int j = firstBit; j <= lastBit; j++)
				{
					mask |= 1 << j;
				}
			}
			// True requires every masked bit set; false requires every masked bit clear.
			int expected = value ? mask : 0;
			if ((bits[i] & mask) != expected)
			{
				return false;
			}
		}
		return true;
	}

	/**
	* Appends a bit at end of the bit array.
	*
	* @param aBit boolean bit to append
	*/
	public void append(boolean aBit)
	{
		ensureCapacity(size + 1);
		if (aBit)
		{
			bits[size >> 5] |= 1 << (size & 0x1F);
		}
		size++;
	}

	/**
	* Appends a range of bits in an int at the end of the bit array.  Accepts a parameter which
	* indicates how many bits to read from the lower-bit end.
	*
	* @param value an int from which some range of bits will be appended
	* @param numBits number of bits to append;  0 <= numBits <= 32
	*/
	public void appendBits(int value, int numBits)
	{
		if (numBits < 0 || numBits > 32)
		{
			throw new IllegalArgumentException("Num bits must be between 0 and 32");
		}
		// Growing once up front keeps the per-bit append calls from reallocating.
		ensureCapacity(size + numBits);
		for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--)
		{
			// The highest of the low numBits goes first: value 5 with numBits 3 appends 1, 0, 1. A
			// numBits of 0 appends nothing.
			append(((value >> (numBitsLeft - 1)) & 0x01) == 1);
		}
	}

	public void appendBitArray(BitArray other)
	{
		int otherSize = other.size;
		ensureCapacity(size + otherSize);
		for (int i = 0; i < otherSize; i++)
		{
			append(other.get(i));
		}
	}

	public void xorWith(BitArray other)
	{
		// Word counts are compared, not sizes, so sizes 33 and 64 both pass.
		if (bits.length != other.bits.length)
		{
			throw new IllegalArgumentException("Sizes don't match");
		}
		for (int i = 0; i < bits.length; i++)
		{
			// The last int could be incomplete (i.e. not have 32 bits in
			// it) but there is no problem since 0 XOR 0 == 0.
			bits[i] ^= other.bits[i];
		}
	}

	/**
	* @param bitOffset first bit to start writing
	* @param array array to write into. Bytes are written most-significant byte first. This is the
	* opposite of the internal representation, which is exposed by {@link #words()}
	* @param offset position in array to start writing
	* @param numBytes how many bytes to write
	*/
	public void writeBytes(int bitOffset, byte[] array, int offset, int numBytes)
	{
		for (int i = 0; i < numBytes; i++)
		{
			int theByte = 0;
			for (int j = 0; j < 8; j++)
			{
				if (get(bitOffset))
				{
					// The first bit read becomes the byte's top bit: bits 1,0,0,0,0,0,0,0 give
					// 0x80.
					theByte |= 1 << (7 - j);
				}
				bitOffset++;
			}
			array[offset + i] = (byte) theByte;
		}
	}

	/**
	* @return underlying array of ints. The first element holds the first 32 bits, and the least
	* significant bit is bit 0.
	*/
	public int[] words()
	{
		// This is the live field; writes through it change this array.
		return bits;
	}

	public void reverse()
	{
		// A fresh array keeps bits past size clear. With size 3, bits 0, 1, 2 move to 2, 1, 0.
		int[] newBits = new int[bits.length];
		int len = size;
		// bit i of the result is bit (size - i - 1) of the original
		for (int i = 0; i < len; i++)
		{
			if (get(len - i - 1))
			{
				newBits[i >> 5] |= 1 << (i & 0x1F);
			}
		}
		bits = newBits;
	}

	private static int[] wordsFor(int size)
	{
		// A size of 0 gives no words, 32 gives one and 33 gives two.
		return new int[(size + 31) >> 5];
	}

	/**
	* @return A String representation of the bit array
	*/
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(size);
		for (int i = 0; i < size; i++)
		{
			// A space precedes each group of eight, including one at the very start.
			if ((i & 0x07) == 0)
			{
				result.append(' ');
			}
			result.append(get(i) ? 'X' : '.');
		}
		return result.toString();
	}
}
