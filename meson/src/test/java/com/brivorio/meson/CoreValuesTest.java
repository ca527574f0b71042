/*
 * Checks the core value types: FastHashtable accepting string pairs and equal strings as the same
 * key, its cursor walk, FastVector removal, MesonByteBuffer reading big-endian values from an
 * array or from a region of a mapped file, and HighResTimer's microsecond clock.
 */
package com.brivorio.meson;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.junit.Test;

import unnamed.HighResTimer;

public class CoreValuesTest
{
	@Test
	public void stringPairAndEqualStringFindOneEntry()
	{
		FastHashtable t = new FastHashtable(3);
		t.put(t.newStringPair("Image.logo", ".x"), "pair");
		assertEquals("pair", t.get("Image.logo.x"));
		t.put("Image.logo.y", "string");
		assertEquals("string", t.get(t.newStringPair("Image.logo", ".y")));
		t.put("Image.logo.x", "replaced");
		// Replacing through the plain string keeps size 2, since the pair key and the string key
		// name one entry.
		assertEquals(2, t.size());
		assertEquals("replaced", t.get(t.newStringPair("Image.", "logo.x")));
		t.remove(t.newStringPair("Image.logo", ".y"));
		assertNull(t.get("Image.logo.y"));
	}

	@Test
	public void cursorWalkVisitsEveryEntryOnce()
	{
		FastHashtable t = new FastHashtable(2);
		// -1 is the cursor of an empty table.
		assertEquals(-1, t.iterator());
		for (int i = 0; i < 50; i++) t.put("k" + i, Integer.valueOf(i));
		boolean[] seen = new boolean[50];
		int n = 0;
		// The cursor is a long handed back to advance, getValue and getKey; 50 entries in a table
		// of capacity 2 also force it to grow.
		for (long c = t.iterator(); c != -1; c = t.advance(c), n++)
		{
			int i = ((Integer)t.getValue(c)).intValue();
			assertEquals("k" + i, t.getKey(c));
			assertFalse(seen[i]);
			seen[i] = true;
		}
		assertEquals(50, n);
		t.clear();
		assertEquals(-1, t.iterator());
	}

	@Test
	public void fastVectorRemoveShiftsLaterElements()
	{
		FastVector v = new FastVector(0, 0);
		for (int i = 0; i < 5; i++) v.add("e" + i);
		v.remove(1);
		assertEquals(4, v.size());
		assertEquals("e2", v.get(1));
		assertEquals(3, v.indexOf("e4"));
		assertEquals("[e0, e2, e3, e4]", v.toString());
		try
		{
			// Index 4 is past the size of 4 and throws.
			v.get(4);
			fail();
		}
		catch (ArrayIndexOutOfBoundsException expected) {}
	}

	private static byte[] sample()
	{
		// 14 bytes, big-endian: int 0x01020304, short -2, float 1.5, int 7.
		return ByteBuffer.allocate(14).putInt(0x01020304).putShort((short)-2).putFloat(1.5f).putInt(7).array();
	}

	private static void readBack(MesonByteBuffer b)
	{
		assertEquals(0x01020304, b.getInt());
		assertEquals(-2, b.getShort());
		assertEquals(1.5f, b.getFloat(), 0);
		// After 10 bytes, the last int's 4 bytes remain.
		assertEquals(4, b.remaining());
		b.position(1);
		// At position 1 the next byte is 0x02.
		assertEquals(2, b.get());
		b.rewind();
		assertEquals(0, b.position());
		byte[] d = new byte[2];
		// After rewind, the two bytes read are 0x01 and 0x02.
		b.get(d, 0, 2);
		assertEquals(2, d[1]);
	}

	@Test
	public void byteBufferReadsBigEndianFromArrayAndMappedFile() throws Exception
	{
		readBack(MesonByteBuffer.wrap(sample()));
		File f = File.createTempFile("mbb", ".bin");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f))
		{
			// Three filler bytes come first, so the buffer over offset 3 with length 14 must count
			// positions from the region's start.
			out.write(new byte[] {9, 9, 9});
			out.write(sample());
		}
		try (RandomAccessFile in = new RandomAccessFile(f, "r"))
		{
			readBack(new MesonByteBuffer(f.toString(), in.getChannel(), 3, 14));
		}
	}

	@Test
	public void highResTimerIsMonotonicAndNonNegative() throws Exception
	{
		double last = HighResTimer.elapsedMicros();
		assertTrue(last >= 0);
		for (int i = 0; i < 5; i++)
		{
			Thread.sleep(2);
			double now = HighResTimer.elapsedMicros();
			assertTrue(now > last);
			last = now;
		}
		// 3.0e9 microseconds is 3000 s, so moving the base back must make the elapsed time exceed
		// 3.0e9.
		HighResTimer.baseTicks -= 3.0e9;  // as if the clock had run for 50 minutes
		try
		{
			assertTrue(HighResTimer.elapsedMicros() > 3.0e9);
		}
		finally
		{
			// Restores the base so the shifted clock does not leak out of the test.
			HighResTimer.baseTicks += 3.0e9;
		}
	}
}
