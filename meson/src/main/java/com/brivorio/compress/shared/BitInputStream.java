/*
 * Reads bit fields from a byte array, most significant bit first, keeping fewer than eight
 * leftover bits between reads. A read past the end of the array throws
 * ArrayIndexOutOfBoundsException.
 */
package com.brivorio.compress.shared;

public class BitInputStream {
	
	private int bitBuffer = 0;
	private int bitCount = 0;
	private byte [] data;
	private final int noValue = -1;
	
	public int nextByteIndex = 0;
	public int dataLength = 0;
	
	public BitInputStream(byte [] data) {
		this(data, 0);
	}
	
	public BitInputStream(byte [] data, int startOffset) {
		this.data = data;
		dataLength = data.length;
		nextByteIndex = startOffset;
	}

	public final int readBits(int numBits) {
				
		int msBits = 0;	
		// Leftover bits become the high part of the result and whole bytes are loaded for the
		// rest. For example, 3 leftover bits 101 and readBits(5) over byte 0xC0 give (5 << 2) | 3
		// = 23 and leave 6 zero bits buffered.
		if (numBits > bitCount) {
			msBits = bitBuffer;
			bitBuffer = 0;
			numBits -= bitCount;
			bitCount = 0;
			// read in all required byte
			while (bitCount < numBits) {
				bitBuffer = (bitBuffer << 8) | (data[nextByteIndex++] & 0xFF);
				bitCount +=8;
			}
		}
		int rBits = msBits << numBits | (bitBuffer >>> (bitCount - numBits));
			
		bitCount -= numBits;
		bitBuffer = bitBuffer & ~(noValue << bitCount);
		return rBits;
	}
	
	public final int readBit() {
		if (bitCount == 0) {
			bitBuffer = (data[nextByteIndex++] & 0xFF);
			bitCount = 8;					
		}
		
		int rBits = 0;
	
		rBits = bitBuffer >>> (--bitCount);		
		bitBuffer = bitBuffer & ~(noValue << bitCount);
		return rBits;
	}
	
	public final float readFloat() {		
		return Float.intBitsToFloat(readBits(32));
	}
	
	public final void alignToByteBoundary() {
		// Rounds the buffered count down to whole bytes; since fewer than eight bits are ever
		// held, this drops them all.
		bitCount = (bitCount / 8) << 3; 
		// clear all the dangling bits
		bitBuffer = bitBuffer & ~(noValue << bitCount);
	}
}
