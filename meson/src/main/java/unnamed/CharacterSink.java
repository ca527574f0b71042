/*
 * Receives character data as len chars of buff starting at offset.
 */
package unnamed;

public interface CharacterSink
{
    void characters( char[] buff, int offset, int len );
}
