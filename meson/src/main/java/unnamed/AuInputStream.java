package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the big-endian AU header on open and leaves the stream at the first audio byte.
 */
public class AuInputStream extends DataInputStream
{
    private String fileName;
    private int dataSize;
    private int encoding;
    private int sampleRate;
    private int channels;

    /**
     * Opens an au file and reads its header.
     */
    public AuInputStream(String fileName) throws IOException, FileNotFoundException
    {
        super(new BufferedInputStream(new FileInputStream(fileName), 1048576));
        this.fileName = fileName;
        readHeader();
    }

    /** Returns the size of the audio data in bytes. */
    public int getDataSize() { return dataSize; }
    /** Returns the encoding of the audio data (see encoding constants). */
    public int getEncoding() { return encoding; }
    /** Returns the sampling rate in hertz. */
    public int getSampleRate() { return sampleRate; }
    /** Returns the number of channels (1: mono, 2: stereo). */
    public int getChannels() { return channels; }

    private final void readHeader() throws IOException
    {
        int offset = 0;
        byte [] magic = new byte[4];
        read(magic);
        String magic2 = new String(magic);
        if (!magic2.equals(".snd"))
            throw new IOException("Not an AU format input file");
        offset = readInt();
        dataSize = readInt();
        encoding = readInt();
        sampleRate = readInt();
        channels = readInt();
        // The header is 24 bytes. Anything up to the data offset is skipped so later reads start
        // at the audio data, and an offset of 24 or less skips nothing.
        for (int i = 0; i < offset-24; i++)
            readByte();
    }
}
