package unnamed;

/**
 * A holder for constants used by the range coder classes
 */

/* constants */
public class CodecConstants
{
    /** version string     */
    public static String VERSION = "2.707.4";
    /** copyright notice string         */
    public static String COPYRIGHT = "// Copyright 2005 Example Software Co.";
public static int ESCAPE_SYMBOL = 0;  
public static int MAX_SYMBOLS = 1024;
/**
 * Equals 1023 + 16384 = 17407. BitStream writes contexts from here up raw.
 */
public static int SPECIAL_LIMIT = (MAX_SYMBOLS-1+(1<<14));
public static int DEFAULT_LIMIT = 1024;
public static int BITS_PER_WORD = 16;
/**
 * 0x8000 and 0x4000 are the top two bits of the 16 bit coder bounds.
 */
public static int TOP_BIT = (1<<(BITS_PER_WORD-1));
public static int LOWER_MASK = (TOP_BIT-1);
public static int SECOND_BIT = (1<<(BITS_PER_WORD-2));
public static int MASK_14 = (1<<(BITS_PER_WORD-2))-1;
public static int[] NIBBLE_REVERSE = new int[] { 0,8,4,12,2,10,6,14,1,9,5,13,3,11,7,15 };

}
