package com.brivorio.compress.shared;

import java.io.IOException;

/**
 * A value is a Huffman-coded interval index, then that interval's extra bits added to its base
 * value.
 */
public class IntervalDecoder {

	private BitInputStream str;
	private int symbolCount;	
	private int extraBits;

	private int [] baseValues;
	private int [] bits;
	
	// most common code ( 0 )
	private int baseValue0;
	private int bit0;
 	
	private HuffmanDecoder currentTable;
	
	// for 64-bit
	private int packetRadix;
	private int numberOfPackets;
	private byte[] map;

	public IntervalDecoder (BitInputStream str) {
		this.str = str;
	}
	
	public BitInputStream getBitStream () {
		return str;
	}
	
	// read along bitstream to pick up all the info
	public void readHeader () throws IOException {
		
		// Header layout: 0xAD, a reserved byte, symbol count, extraBits, then one byte pair per
		// symbol. After that come two 32-bit packet fields, one bit-count byte per table, and two
		// reserved 16-bit fields.
		int magicNumber = str.readBits(8);
		if (magicNumber != 0xAD) {
			throw new IOException("Invalid bit stream " + magicNumber);
		}
		// reserved byte
		int reservedByte = str.readBits(8);
		
		symbolCount = str.readBits(8);
		extraBits = str.readBits(8);
		currentTable = null;
		
		int [] symbols = new int[symbolCount];
		int [] bits = new int[symbolCount];
		for(int i=0;i<symbolCount;i++) {
			symbols[i] = str.readBits(8);
			bits[i] = str.readBits(8);
		}
		
		currentTable = new HuffmanDecoder(symbols, bits);
		map = currentTable.getMap();

		// Reading 64-bit support data
		packetRadix = str.readBits(32);
		numberOfPackets = str.readBits(32);

		// other tables
		initTables (str);
		
		int reserved1 = str.readBits(16);
		int reserved2 = str.readBits(16);
	}
	
	public final int decodeData (boolean signed) throws IOException {
		int value = 0;
		int extra = 0;
		int sign = 0;
		int base = 0;
		int prevPos = 1;
		int pos = 0;
		
		int iCode = 0;
		byte data = -1;
		
		// -1 in map means no symbol yet. Tree level k occupies entries 2^k-2 upward. Bits 1 then 0
		// look up index 1, then index 4.
		while (data == -1) {
			// read a bit
			iCode = (iCode << 1) | str.readBit();
			pos = (prevPos << 1);
			data = map[pos - 2 + iCode];
			
			prevPos = pos;
		}
		
		// update actual value
		if (data == 0) {
			extra = bit0;
		} else {
			extra = bits[data];
		}
		
		// read sign bit
		if ((data != 0 || extra != 0) && signed) {
			sign = str.readBit();
		}
		
		if (data == 0) {
			base = baseValue0;
		} else {
			base = baseValues[data];
		}
		
		value = base;
		if (extra > 0) {
			value += str.readBits(extra);
		}

		if (sign == 1) {
			return -value;
		}
		return value;
	}
	
	public int decodeLongData(boolean signed) throws IOException {
		if (!signed) {
			return decodeData(false);
		}
		
		int value = decodeData(true);
		int sign = 0;

		// Result is packetRadix*index+value. With radix 65536, a first value of -2 and a second
		// value of 5 give 131077.
		if (value < 0) {
			// a negative first value holds the negated packet index
			sign = -(value);
			// get the actual value;
			value = decodeData(false);
		} 

		return packetRadix * sign + value;
	}

	/**
	 * Bases are cumulative, each table covering 2^bits values. Bit counts 0,1,2 give bases 0,1,3.
	 */
	private final void initTables (BitInputStream str) throws IOException {
		// Number of tables to be read
		int tableCount = symbolCount;
		baseValues = new int[tableCount];
		bits = new int[tableCount];
		int nBaseValue = 0;

		for (int iCnt = 0; iCnt < tableCount; iCnt ++) {
			// read number of bits to be used for the table
			int bitCount = str.readBits(8);
			// Number of bits
			bits[iCnt] = bitCount;
			// Base value
			baseValues[iCnt] = nBaseValue;
			nBaseValue += 1 << bitCount; // 2 ^ numBits(i)
		}
		baseValue0 = baseValues[0];
		bit0 = bits[0];
	}
}
