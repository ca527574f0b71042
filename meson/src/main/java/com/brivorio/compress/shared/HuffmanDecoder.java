package com.brivorio.compress.shared;

/**
 * Prefix-code table.  Built either from code lengths alone (canonical codes, assigned by
 * increasing length, then by increasing symbol), giving the level-by-level map that
 * IntervalDecoder walks, or from explicit codes, looked up bit by bit with decode.
 */
public class HuffmanDecoder {

	private int[] codes;
	private int[] lengths;
	private int[] symbols;
	private int[] extraBits;
	private byte[] map;

	/**
	 * Canonical codes from the code lengths; a length of 0 leaves the symbol out.
	 */
	public HuffmanDecoder (int[] symbols, int[] codeLengths) {
		this.symbols = symbols;
		this.lengths = codeLengths;
		int count = symbols.length;
		int maxLength = 0;
		for (int i = 0; i < count; i++) {
			if (codeLengths[i] > maxLength) maxLength = codeLengths[i];
		}
		codes = new int[count];
		int code = 0;
		for (int length = 1; length <= maxLength; length++) {
			for (int value = 0; value < 256; value++) {
				for (int i = 0; i < count; i++) {
					if (codeLengths[i] == length && symbols[i] == value) {
						codes[i] = code++;
					}
				}
			}
			code <<= 1;
		}
		// level k holds 2^k entries starting at 2^k - 2; -1 marks an inner node
		map = new byte[(2 << maxLength) - 2];
		java.util.Arrays.fill(map, (byte)-1);
		for (int i = 0; i < count; i++) {
			if (codeLengths[i] > 0) {
				map[(1 << codeLengths[i]) - 2 + codes[i]] = (byte)symbols[i];
			}
		}
	}

	/**
	 * Explicit codes and their lengths.  decode returns the symbol at the matching index, or the
	 * index itself when symbols is null.
	 */
	public HuffmanDecoder (int[] codes, int[] lengths, int[] symbols, int[] extraBits) {
		this.codes = codes;
		this.lengths = lengths;
		this.symbols = symbols;
		this.extraBits = extraBits;
	}

	public byte[] getMap () {
		return map;
	}

	/**
	 * @return the symbol whose code is the nbits low bits of code, or -1 if none
	 */
	public int decode (int code, int nbits) {
		for (int i = 0; i < codes.length; i++) {
			if (lengths[i] == nbits && codes[i] == code) {
				return symbols == null ? i : symbols[i];
			}
		}
		return -1;
	}
}
