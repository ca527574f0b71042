package unnamed;

import com.brivorio.compress.image.ImageStreams;

/**
 * Writes compressed mesh streams for tests (the project has no mesh encoder): the header, the two
 * prefix-code tables (face operations and vertex tags, code i of 5 and 3 bits for table index i)
 * and IntervalDecoder data, in the order MeshDecoder and ConnectivityDecoder read them.
 */
public class MeshStreams extends ImageStreams.BitWriter
{
	/** a face operation or prefix code **/
	MeshStreams op(int op)
	{
		bits(op, 5);
		return this;
	}

	/** a vertex or attribute tag, then its signed values **/
	MeshStreams tag(int tag, int... values)
	{
		bits(tag, 3);
		for (int i = 0; i < values.length; i++) value(values[i]);
		return this;
	}

	/** tags 4 and 5: an index, unsigned (flags bit 0 clear) **/
	MeshStreams index(int tag, int v)
	{
		bits(tag, 3);
		if (v == 0) return (MeshStreams)bits(0, 4);
		int i = 1, base = 1;
		while (v >= base + (1 << (i - 1))) { base += 1 << (i - 1); i++; }
		return (MeshStreams)bits(i, 4).bits(v - base, i - 1);
	}

	/**
	 * A cube from -1 to 1, one UV set, one group (material 0) of 12 faces, each side its own
	 * smoothing group (1, 2, 4 ... 32), wound as the renderer draws front faces. Decoded vertices
	 * are CUBE_POSITIONS, pairs CUBE_UVS, faces CUBE_FACES. Every face operation family (24, 16,
	 * 0 with the edge flag, 8), vertex and UV tags 0-5 and the prefixes 25 and 27 occur.
	 */
	public static byte[] cube(int magic)
	{
		MeshStreams s = new MeshStreams();
		s.bits(magic, 8).bits(1, 4).bits(0, 4).bits(12, 24).bits(8, 24).bits(7, 24).bits(1, 16);
		s.bits(0, 16).bits(0, 16).bits(12, 24).bits(1, 8).bits(1, 8);
		s.bits(2, 32).bits(2, 32).bits(2, 32);
		for (int i = 0; i < 6; i++) s.bits(Float.floatToIntBits(i % 2 == 0 ? -1 : 1), 32);
		s.bits(2, 32).bits(6, 16);
		for (int i = 0; i < 6; i++) s.bits(1 << i, 32);
		s.bits(28, 8);
		for (int i = 0; i < 28; i++) s.bits(i, 16).bits(5, 8).bits(0, 8);
		s.bits(6, 8);
		for (int i = 0; i < 6; i++) s.bits(i, 16).bits(3, 8).bits(0, 8);
		s.intervalHeader();
		// faces: sequence prefix, operation, new vertex, UVs (27: all three given)
		s.op(24).tag(3, -1, -1, -1).tag(1, 2, 2, 0).tag(2, 0, -2, 0).tag(3, -1, -1).tag(1, 2, 2).tag(2, 0, -2);
		s.op(16).tag(0, 0, 0, 0).tag(0, 0, 0);
		s.op(25).value(2);
		s.op(27).op(1).tag(2, 0, -2, 2).index(4, 1).index(5, 1).index(4, 0);
		s.op(25).value(4);
		s.op(27).op(16).tag(3, 1, 1, 1).index(4, 2).index(4, 0).index(4, 1);
		s.op(1).tag(0, 0, 0, 0).tag(0, 0, 0);
		s.op(25).value(3);
		s.op(27).op(16).index(4, 2).index(4, 3).index(4, 1).index(4, 0);
		s.op(1).tag(3, 1, -1, 1).tag(3, 1, -1);
		s.op(25).value(1);
		s.op(27).op(1).index(5, 1).index(4, 0).index(4, 3).index(4, 1);
		s.op(25).value(5);
		s.op(27).op(16).index(5, 3).index(4, 1).index(4, 2).index(4, 0);
		s.op(25).value(1);
		s.op(27).op(1).index(4, 6).index(4, 2).index(4, 0).index(4, 1);
		s.op(25).value(2);
		s.op(27).op(8).index(4, 3).index(4, 0).index(4, 3).index(4, 1);
		s.op(25).value(5);
		s.op(16).index(5, 7).tag(2, -2, 0);
		return s.bytes();
	}

	public static final float[] CUBE_POSITIONS = {-1, -1, -1, 1, 1, -1, 1, -1, -1, -1, 1, -1, -1, -1, 1, 1, 1, 1, -1, 1, 1, 1, -1, 1};
	public static final float[] CUBE_UVS = {0, 0, 1, 1, 1, 0, 0, 1, 0, 1, 1, 0, 0, 1};
	/** per face: three vertices, three pairs, smoothing group **/
	public static final int[] CUBE_FACES = {
		0, 1, 2, 0, 1, 2, 1,   1, 0, 3, 1, 0, 3, 1,   3, 0, 4, 1, 2, 0, 4,   1, 3, 5, 2, 0, 1, 16,
		5, 3, 6, 1, 0, 4, 16,  1, 5, 2, 3, 1, 0, 8,   2, 5, 7, 0, 1, 5, 8,    7, 5, 6, 0, 3, 1, 2,
		2, 7, 4, 1, 2, 0, 32,  4, 7, 6, 2, 0, 1, 2,   4, 6, 3, 0, 3, 1, 4,    2, 4, 0, 1, 0, 6, 32};
}
