/*
 * Checks both Huffman decoders: IntervalDecoder reading a header of canonical code lengths and
 * then interval-coded signed values, and HuffmanDecoder.decode looking up a symbol by its code
 * bits and code length. bits turns a spaced binary string into bytes, padding the last byte with
 * zeros.
 */
package com.brivorio.compress.shared;

import static org.junit.Assert.*;

import org.junit.Test;

public class HuffmanDecoderTest
{
	static byte[] bits(String s)
	{
		s = s.replace(" ", "");
		while (s.length() % 8 != 0) s += "0";
		byte[] b = new byte[s.length() / 8];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(8 * i, 8 * i + 8), 2);
		return b;
	}

	@Test
	public void intervalDecoderReadsCanonicalCodesWithExtraBitsAndSign() throws Exception
	{
		// header: 0xAD, reserved, 3 symbols listed out of order as (symbol, code length):
		// (2,2) (0,1) (1,2) give canonical codes 0 -> "0", 1 -> "10", 2 -> "11"
		String header = "10101101 00000000 00000011 00000000"
			+ "00000010 00000010 00000000 00000001 00000001 00000010"
			+ "00000000000000000000000000100000 00000000000000000000000000000000"
			// extra bits per interval 0, 1, 2: bases 0, 1, 3
			+ "00000000 00000001 00000010 0000000000000000 0000000000000000";
		// 0; then +2 = interval 1 + extra 1; then -5 = interval 2 + extra 2; then 1
		String values = "0" + "10 0 1" + "11 1 10" + "10 0 0";
		// Traced: "10 0 1" is interval 1 (base 1) plus extra 1, giving 2; "11 1 10" is interval 2
		// (base 3) plus extra 2 with the sign set, giving -5.
		IntervalDecoder decoder = new IntervalDecoder(new BitInputStream(bits(header + values)));
		decoder.readHeader();
		assertEquals(0, decoder.decodeData(true));
		assertEquals(2, decoder.decodeData(true));
		assertEquals(-5, decoder.decodeData(true));
		assertEquals(1, decoder.decodeData(true));
	}

	@Test
	public void explicitCodesAreFoundByCodeAndLength()
	{
		// "0", "10", "110", "111"
		HuffmanDecoder table = new HuffmanDecoder(new int[] { 0, 2, 6, 7 }, new int[] { 1, 2, 3, 3 }, null, new int[4]);
		assertEquals(0, table.decode(0, 1));
		// A bit pattern that is only a prefix of a longer code at this length gives -1, as 1 at
		// length 1 and 3 at length 2 do.
		assertEquals(-1, table.decode(1, 1));
		assertEquals(1, table.decode(2, 2));
		assertEquals(-1, table.decode(3, 2));
		assertEquals(2, table.decode(6, 3));
		assertEquals(3, table.decode(7, 3));
	}
}
