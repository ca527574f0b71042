/*
 * Decodes screen-cast frames from a byte stream into AWT images and paints them. decodeFrame reads
 * a fixed big-endian header into instance fields and then, by frame kind, either a full-frame JPEG
 * with its block mask, up to four JPEG tiles, or no image at all. An optional secondary overlay
 * and optional trailing blocks follow. paint draws what the last decode stored, only while
 * frameReady is set, which each decode clears first and sets only on success. blockSize is static,
 * so every header changes it for all instances.
 */
package unnamed;

import com.brivorio.meson.gl.remote.MesonGLSocketClient;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class ScreenCastDecoder implements ImageObserver {
   public static boolean enabled = true;
   public static boolean traceEnabled = false;
   public static boolean verbose = false;
   public static int flagBit1 = 1;
   public static int flagBit2 = 2;
   public static int flagBit4 = 4;
   public static int flagBit16 = 16;
   public static int flagBit32 = 32;
   public static int flagBit64 = 64;
   public static int flagBit128 = 128;
   public static int flagBit256 = 256;
   public static int flagBit512 = 512;
   public static int flagBit1024 = 1024;
   public static int flagBit2048 = 2048;
   public static int flagBit4096 = 4096;
   public static int flagBit8192 = 8192;
   public static int flagBit16384 = 16384;
   public static int flagBit32768 = 32768;
   public static int flagBit65536 = 65536;
   public static int flagBit131072 = 131072;
   public static int flagBit262144 = 262144;
   public static int flagBit524288 = 524288;
   public static int flagBit1048576 = 1048576;
   public static int flagBit2097152 = 2097152;
   public static int flagBit4194304 = 4194304;
   public static int flagBit8388608 = 8388608;
   /**
    * Header bits the ScreenCastEncoder adds to the frame flags (on bits no other part uses); they
    * announce the optional header sections it writes. This decoder reads none of those sections.
    */
   public static int flagHiQuality = flagBit2048, flagForceI = flagBit4096, flagToolbarHidden = flagBit8192,
      flagToolbarDirty = flagBit16384, flagToolbarPersistent = flagBit32768, flagToolbarReversed = flagBit65536,
      flagPointerActive = flagBit131072, flagOcclusionChanged = flagBit262144, flagDiff = flagBit524288,
      flagXXX = flagBit1048576, flagPdfBounds = flagBit2097152, flagE = flagBit4194304, flagF = flagBit8388608,
      flagPdfActive = 16777216;
   public static int defaultQuality = 90;
   public static int jpegQuality = 90;
   public static int thumbQuality = 60;
   public static int frameWidth;
   public static int frameHeight;
   public static int highQuality = 98;
   public static int mediumQuality = 95;
   public static int packetLimit = 1041;
   private boolean ready = false;
   /**
    * tileImages holds gridCols * gridRows = 4 entries, so decodeFrame rejects a header whose
    * tileCol * tileRow exceeds 4, for example 3x2.
    */
   public static int gridCols = 2;
   public static int gridRows = 2;
   /**
    * Two code sets overlap: encodingNone and encodingJpeg are compared with the header's
    * encodingType, while encodingTiles, encodingSingle, encodingPlanar and encodingMask (0 to 3)
    * are compared with frameKind.
    */
   public static int encodingNone = 0;
   public static int encodingJpeg = 1;
   public static int encodingTiles = 0;
   public static int encodingSingle = 1;
   public static int encodingPlanar = 2;
   public static int encodingMask = 3;
   private static int blockShift = 4;
   /**
    * Starts at 16; after the first header it holds that header's value, which drawBlocks uses for
    * all block geometry.
    */
   public static int blockSize = 1 << blockShift;
   private int encodingType;
   private int originX;
   private int originY;
   private int imageWidth;
   private int imageHeight;
   private int regionWidth;
   private int regionHeight;
   private int frameKind;
   private int formatCode;
   private int formatVariant;
   private Image primaryImage;
   private Image secondaryImage;
   private Image[] tileImages = new Image[gridCols * gridRows];
   private int frameSize;
   private int tileCol;
   private int tileRow;
   private int tileCount;
   private int staleFrames;
   private float scaleX = -1.0F;
   private float scaleY = -1.0F;
   private int flags;
   private int timestamp;
   private int decodeTime;
   private boolean headerOnly;
   private boolean frameReady;
   private long frameTimestamp;
   private int frameIndex;
   private final int layerIndex = 1;
   private int regionIndex = -1;
   private int[][] blockTable = new int[2][2];
   private static int processorCount;
   /**
    * Block mask of the last full frame, one bit per block; paint passes it to drawBlocks to place
    * blocks of primaryImage.
    */
   private byte[] primaryData;
   private int blockCols;
   private int blockRows;
   private int blockCount;
   private byte[] secondaryData;
   private int secondarySize;
   private byte[] extraBytes;
   private int extraCount;
   private static boolean abbreviatedWarned;

   public boolean hasFlagBit4() {
      return (this.flags & flagBit4) != 0;
   }

   public void setVerbose(boolean verbose) {
      ScreenCastDecoder.verbose = verbose;
   }

   /**
    * Returning false tells AWT that no further update notifications are wanted for this image;
    * decodeImage waits for loading through a MediaTracker instead.
    */
   public boolean imageUpdate(Image image, int infoFlags, int x, int y, int width, int height) {
      return false;
   }

   public int getFrameSize() {
      return this.frameSize;
   }

   public int getFrameIndex() {
      return this.frameIndex;
   }

   public boolean isHeaderOnly() {
      return this.headerOnly;
   }

   public int getImageWidth() {
      return this.imageWidth;
   }

   public int getImageHeight() {
      return this.imageHeight;
   }

   public boolean hasScale() {
      return this.scaleX != -1.0F;
   }

   public float getScaleX() {
      return this.scaleX;
   }

   public float getScaleY() {
      return this.scaleY;
   }

   public int getTimestamp() {
      return this.timestamp;
   }

   public int getElapsedMs() {
      return this.decodeTime;
   }

   /**
    * Maps frameKind to a short label: 0 gives I, 3 gives Z, 2 gives LP, and any other value,
    * including 1 for full frames, gives P.
    */
   public String getCodecLabel() {
      return this.frameKind == encodingTiles?"I":(this.frameKind == encodingMask?"Z":(this.frameKind == encodingPlanar?"LP":"P"));
   }

   public int getFormatCode() {
      return this.formatCode;
   }

   public int getFormatVariant() {
      return this.formatVariant;
   }

   public long getFrameTimestamp() {
      return this.frameTimestamp;
   }

   public int getExtraCount() {
      return this.extraCount;
   }

   public boolean hasFlagBit1() {
      return (this.flags & flagBit1) != 0;
   }

   public boolean hasFlagBit2() {
      return (this.flags & flagBit2) != 0;
   }

   public boolean hasFlagBit16() {
      return (this.flags & flagBit16) != 0;
   }

   private final boolean hasFlagBit32() {
      return (this.flags & flagBit32) != 0;
   }

   private final boolean hasFlagBit64() {
      return (this.flags & flagBit64) != 0;
   }

   public boolean hasFlagBit128() {
      return (this.flags & flagBit128) != 0;
   }

   public boolean hasFlagBit256() {
      return (this.flags & flagBit256) != 0;
   }

   public byte[] getExtraBytes() {
      return this.extraBytes;
   }

   /**
    * Only mask frames increment staleFrames and full or tile frames reset it, so this turns true
    * after 201 consecutive mask frames.
    */
   public boolean isStale() {
      return this.staleFrames > 200;
   }

   public void decode(byte[] data) throws IOException {
      this.decodeFrom(data, false);
   }

   public void decodeFrom(byte[] data, boolean headerOnly) throws IOException {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      decodeFrame(dis, headerOnly);
   }

   /**
    * Returns the counted payload bytes, or 0 when the encoding is unsupported or any exception
    * occurs; in those cases frameReady stays false.
    */
   public int decodeFrame(DataInputStream stream, boolean headerOnly) throws IOException {
      long start = currentTimeMs();
      this.frameReady = false;
      // Counts a fixed amount for the header plus each block's payload length; the 4-byte length
      // prefix of each block is not added.
      int total = 0;
      this.extraBytes = null;

      try {
         this.readHeader(stream);
         total += 46;
         // abbreviatedWarned remembers the last reported state of flag bit 64, so a message prints
         // only when that state changes between frames.
         if(abbreviatedWarned != this.hasFlagBit64()) {
            if((abbreviatedWarned = this.hasFlagBit64())) System.out.println("JPEG Stream is abbreviated");
            else System.out.println("JPEG Stream is not abbreviated");
         }
         //--- Header-only mode stops after decoding fixed metadata fields.
         if(this.headerOnly) {
            total += MesonGLSocketClient.clientCapabilities;
            this.frameReady = true;
            return total;
         }
         // The caller's headerOnly argument stops right after the header fields are stored,
         // leaving frameReady false so paint draws nothing.
         if(headerOnly) {
            return total;
         }
         //--- Only the JPEG encoding is supported.
         if(this.encodingType != encodingJpeg) {
            System.err.println("MesonGLScreenCastDecoder: unsupported encoding: " + this.encodingType);
            return 0;
         }
         //--- Mask frames carry no image payload, only optional side chunks.
         if(this.frameKind == encodingMask) {
            // Mask frames leave primaryImage and tileImages from earlier frames untouched; only
            // the secondary layer and trailing blocks are read.
            if(this.secondarySize > 0) {
               total += this.readSecondaryLayer(stream);
            }

            if(this.hasFlagBit128()) {
               this.extraBytes = this.readBlock(stream);
               total += this.extraBytes.length;
            }

            if(this.hasFlagBit256()) {
               total += this.readBlock(stream).length;
            }

            this.frameReady = true;
            this.decodeTime = (int)(currentTimeMs() - start);
            // Mask frames count toward isStale, while full and tile frames reset the counter when
            // they decode successfully.
            ++this.staleFrames;
            return total;
         }
         //--- Decode a single full-frame image.
         if(this.frameKind == encodingSingle) {
            if(this.primaryImage != null) this.primaryImage.flush();
            // The first block is the block mask and the second a JPEG strip holding only the
            // blocks the mask marks, which drawBlocks places later.
            this.primaryData = this.readBlock(stream);
            total += this.primaryData.length;
            byte[] imageData = this.readBlock(stream);
            total += imageData.length;
            this.primaryImage = this.decodeImage(imageData, this.hasFlagBit32(), true);
            this.staleFrames = 0;
         //--- Decode planar/tiled regions, optionally in parallel across processors.
         } else if(this.frameKind == encodingTiles || this.frameKind == encodingPlanar) {
            if(this.primaryImage != null) this.primaryImage.flush();
            // Rejects negative counts and layouts beyond the four tile slots before any tile is
            // read; the exception reaches the catch below, so the method returns 0. A layout with
            // a zero count passes and decodes no tiles.
            if(this.tileCol < 0 || this.tileRow < 0 || this.tileCol * this.tileRow > this.tileImages.length) {
               this.tileCount = 0;
               throw new IOException("MesonGLScreenCastDecoder: invalid tile layout " + this.tileCol + "x" + this.tileRow);
            }
            this.tileCount = this.tileCol * this.tileRow;
            // Blocks are still read one after another on this thread, since they follow each other
            // in the stream; only the JPEG decoding runs on one TileDecoder per tile, each writing
            // its own index.
            if(processorCount > 1) {
               TileDecoder[] decoders = new TileDecoder[this.tileCount];
               int index;
               for(index = 0; index < this.tileCount; ++index) {
                  byte[] tileData = this.readBlock(stream);
                  total += tileData.length;
                  if(this.tileImages[index] != null) this.tileImages[index].flush();
                  decoders[index] = new TileDecoder(this.tileImages, index, tileData);
                  decoders[index].start();
               }

               try {
                  // Joining every thread makes all tile slots written before frameReady is set; an
                  // interrupt ends the wait early and the frame is marked ready with whatever is
                  // stored so far.
                  for(index = 0; index < this.tileCount; ++index) {
                     decoders[index].join();
                  }
               } catch (InterruptedException interrupted) {
               }
            } else {
               // Single-processor path decodes each tile in stream order on this thread; paint
               // later draws them in the same row-major order.
               for(int index = 0; index < this.tileCount; ++index) {
                  byte[] tileData = this.readBlock(stream);
                  total += tileData.length;
                  if(this.tileImages[index] != null) this.tileImages[index].flush();
                  this.tileImages[index] = this.decodeImage(tileData, this.hasFlagBit32(), false);
               }
            }
         }
         //--- Read optional layers in protocol order after primary frame payload(s).
         if(this.secondarySize > 0) {
            // The optional blocks carry no tags, so they must be read in this order (secondary
            // layer, flag bit 128, flag bit 256) to stay aligned with the stream.
            total += this.readSecondaryLayer(stream);
         }

         if(this.hasFlagBit128()) {
            this.extraBytes = this.readBlock(stream);
            total += this.extraBytes.length;
         }

         if(this.hasFlagBit256()) {
            // This block is only consumed and counted; its content is not kept.
            total += this.readBlock(stream).length;
         }

         this.frameReady = true;
         this.staleFrames = 0;
      } catch (Exception ex) {
         // Any failure, including truncated input surfacing as EOFException, returns 0 with
         // frameReady false; the stack trace prints only when verbose is set.
         if(verbose && !(ex instanceof InterruptedException)) {
            ex.printStackTrace(System.err);
         }

         this.decodeTime = (int)(currentTimeMs() - start);
         return 0;
      }

      this.decodeTime = (int)(currentTimeMs() - start);
      return total;
   }

   /**
    * Reads the overlay's block mask and then its JPEG strip, and returns the two payload lengths
    * summed.
    */
   private final int readSecondaryLayer(DataInputStream stream) throws IOException {
      int total = 0;
      //--- Release the previous secondary image before replacing it.
      if(this.secondaryImage != null) this.secondaryImage.flush();
      this.secondaryData = this.readBlock(stream);
      total += this.secondaryData.length;
      byte[] imageData = this.readBlock(stream);
      total += imageData.length;
      this.secondaryImage = this.decodeImage(imageData, true, true);
      return total;
   }

   /**
    * The header is 68 bytes of big-endian fields: a 12-byte common prefix, 8 kind-specific bytes,
    * then 48 bytes of dimensions, tile layout, scale, flags, timing and overlay data.
    */
   private final void readHeader(DataInputStream stream) throws IOException {
      short magic = stream.readShort();
      if(magic != 2733) {
         throw new IOException("MesonGLScreenCastDecoder: invalid data stream 0x" + Integer.toHexString(magic & 0xffff));
      } else {
         this.headerOnly = false;
         //--- Prefix fixed fields in the order expected by the server encoder.
         this.frameKind = (int)stream.readShort();
         this.encodingType = (int)stream.readShort();
         blockSize = (int)stream.readShort();
         this.formatCode = (int)stream.readShort();
         this.formatVariant = (int)stream.readShort();
         //--- Full-frame header fields differ from region-update header fields.
         if(this.frameKind == encodingSingle) {
            // Only this kind's four fields are read; the other kind's fields keep earlier values,
            // so a region frame's overlay is still drawn with blockCols from the most recent full
            // frame.
            stream.readShort(); // skipped
            this.blockCount = (int)stream.readShort();
            this.blockCols = (int)stream.readShort();
            this.blockRows = (int)stream.readShort();
         } else {
            this.originX = (int)stream.readShort();
            this.originY = (int)stream.readShort();
            this.regionWidth = (int)stream.readShort();
            this.regionHeight = (int)stream.readShort();
         }
         this.imageWidth = (int)stream.readShort();
         this.imageHeight = (int)stream.readShort();
         this.frameSize = stream.readInt();
         this.tileCol = (int)stream.readShort();
         this.tileRow = (int)stream.readShort();
         this.scaleX = stream.readFloat();
         this.scaleY = stream.readFloat();
         this.flags = stream.readInt();
         this.timestamp = stream.readInt();
         this.frameTimestamp = stream.readLong();
         this.frameIndex = stream.readInt();
         // secondarySize only acts as an on/off switch for the overlay, and regionIndex selects
         // the single block row that overlay covers.
         this.secondarySize = (int)stream.readShort();
         this.regionIndex = (int)stream.readShort();
         this.extraCount = (int)stream.readShort();
         stream.readShort(); // reserved
      }
   }

   /**
    * Reads a 4-byte length and exactly that many bytes. The buffer starts at no more than 65536
    * bytes and doubles as data arrives, capped at the length: for 200000 it grows 65536, 131072,
    * 200000. A length of 0 returns an empty array.
    */
   private final byte[] readBlock(DataInputStream stream) throws IOException {
      int length = stream.readInt();
      if(length < 0) {
         throw new IOException("MesonGLScreenCastDecoder: invalid block length " + length);
      }

      //--- Grow the buffer as data arrives so the allocation follows the bytes actually received.
      byte[] data = new byte[Math.min(length, 65536)];
      int filled = 0;
      while(filled < length) {
         if(filled == data.length) {
            byte[] larger = new byte[(int)Math.min((long)length, (long)data.length * 2L)];
            System.arraycopy(data, 0, larger, 0, filled);
            data = larger;
         }

         // read may return fewer bytes than asked, so the loop repeats until the block is full;
         // end of stream before that throws EOFException.
         int count = stream.read(data, filled, data.length - filled);
         if(count < 0) {
            throw new EOFException();
         }

         filled += count;
      }

      return data;
   }

   /**
    * Draws the last successfully decoded frame at offset (x, y); scale divides positions and sizes
    * of tiled frames, while full-frame blocks and the overlay are drawn unscaled.
    */
   public void paint(Graphics g, int x, int y, float scale) {
      if(this.frameReady) {
         long start = currentTimeMs();
         if(this.frameKind == encodingSingle) {
            drawBlocks(g, this.primaryImage, 0, this.blockRows, this.primaryData, x, y);
         } else {
            //--- Planar/tiled frames need a non-zero destination region before drawing.
            if(this.regionWidth == 0 || this.regionHeight == 0) {
               return;
            }

            //--- If a composed frame is in a single tile, draw the full region directly.
            if(this.tileCount == 1) {
               // At scale 2, originX 100 and regionWidth 640 draw the tile at x + 50 with width
               // 320.
               if(scale == 1.0F) {
                  g.drawImage(this.tileImages[0], x + this.originX, y + this.originY, this);
               } else {
                  g.drawImage(this.tileImages[0], x + (int)((float)this.originX / scale), y + (int)((float)this.originY / scale), (int)((float)this.regionWidth / scale), (int)((float)this.regionHeight / scale), this);
               }
            //--- Tiled/planar frames draw each decoded tile directly into its region.
            } else if(this.tileCol > 0 && this.tileRow > 0 && (this.frameKind == encodingTiles || this.frameKind == encodingPlanar)) {
               // A 640x480 region in a 2x2 layout gives 320x240 tiles drawn row by row in decode
               // order; tileHeight is kept at least 1 so the row loop always advances.
               int tileWidth = this.regionWidth / this.tileCol;
               int tileHeight = Math.max(1, this.regionHeight / this.tileRow);
               int tile = 0;

               for(int rowY = this.originY; rowY < this.originY + this.regionHeight; rowY += tileHeight) {
                  for(int colX = this.originX; colX < this.originX + this.regionWidth; colX += tileWidth) {
                     // Ends the current row once the four-slot array is exhausted; later rows hit
                     // the same check, so nothing past slot 3 is drawn.
                     if(tile >= this.tileImages.length) {
                        break;
                     }

                     if(scale == 1.0F) {
                        g.drawImage(this.tileImages[tile++], x + colX, y + rowY, this);
                     } else {
                        g.drawImage(this.tileImages[tile++], x + (int)((float)colX / scale), y + (int)((float)rowY / scale), (int)((float)tileWidth / scale), (int)((float)tileHeight / scale), this);
                     }
                  }
               }
            }
         }

         //--- Overlay secondary image blocks after the primary frame when present.
         if(this.secondarySize > 0) {
            // The overlay covers one block row starting at regionIndex, using its own mask and
            // strip.
            drawBlocks(g, this.secondaryImage, this.regionIndex, 1, this.secondaryData, x, y);
         }

         // Adds paint time to decodeTime, so getElapsedMs reports decoding plus every paint since
         // that decode.
         this.decodeTime += currentTimeMs() - start;
      }
   }

   /**
    * Walks blocks row by row from firstRow, one mask bit per block; each set bit copies the next
    * piece of a source strip that stacks blocks vertically, so slot n starts at source y n *
    * blockSize.
    */
   private final void drawBlocks(Graphics g, Image image, int firstRow, int rowCount, byte[] mask, int x, int y) {
      int slot = 0;
      int bitIndex = 0;

      for(int row = firstRow; row < firstRow + rowCount; ++row) {
         for(int col = 0; col < this.blockCols; ++col) {
            //--- Block bitfield packs draw flags in row-major order.
            int byteIndex = bitIndex >> 3;
            // Ends the row when the mask runs out; every later row breaks here too, since bitIndex
            // no longer advances.
            if(byteIndex >= mask.length) {
               break;
            }

            // Bits are taken lowest first within each byte: a mask byte of 5 sets bits 0 and 2, so
            // blocks in columns 0 and 2 are drawn from slots 0 and 1.
            if((mask[byteIndex] >> (bitIndex & 7) & 1) == 1) {
               int top = row * blockSize;
               int left = col * blockSize;
               int width = blockSize;
               int height = blockSize;
               int right = left + blockSize;
               // Edge blocks are clipped to the image: with blockSize 16 and imageWidth 100,
               // column 6 starts at 96 and is drawn 4 pixels wide.
               if(right >= this.imageWidth) {
                  right = this.imageWidth;
                  width = this.imageWidth - left;
               }

               int bottom = top + blockSize;
               if(bottom >= this.imageHeight) {
                  bottom = this.imageHeight;
                  height = this.imageHeight - top;
               }

               //--- Copy the next packed block of the source strip to its position in the frame.
               g.drawImage(image, left + x, top + y, right + x, bottom + y, 0, slot * blockSize, width, slot * blockSize + height, this);
               ++slot;
            }
            ++bitIndex;
         }
      }

   }

   /**
    * Returns null without decoding when flag bit 64 is set; otherwise the image is loaded
    * synchronously, and errors are only printed, so a null or partly loaded image can come back.
    */
   private final Image decodeImage(byte[] data, boolean flagBit32Set, boolean fullFrame) throws IOException {
      Image image = null;
      if(this.hasFlagBit64()) {
         System.err.println("Abbreviated JPEG stream is not supported");
      //--- Decode normal JPEG payload through a transient media tracker/component.
      } else {
         try {
            MediaTracker tracker = new MediaTracker(new Canvas());
            image = Toolkit.getDefaultToolkit().createImage(data);
            tracker.addImage(image, 0);
            tracker.waitForAll();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return image;
   }

   /**
    * Calls System.nanoTime reflectively and converts to milliseconds, falling back to
    * currentTimeMillis when the call fails; the values are only used as differences.
    */
   private static long currentTimeMs() {
      try {
         return ((Long)System.class.getMethod("nanoTime").invoke((Object)null, (Object[])null)).longValue() / 1000000L;
      } catch (Exception e) {
         return System.currentTimeMillis();
      }
   }

   /**
    * Looks up availableProcessors reflectively; a failure returns 1, which selects serial tile
    * decoding.
    */
   private static int countProcessors() {
      try {
         Object runtime = Runtime.class.getMethod("getRuntime").invoke((Object)null, (Object[])null);
         return ((Integer)Runtime.class.getMethod("availableProcessors").invoke(runtime, (Object[])null)).intValue();
      } catch (Exception e) {
         return 1;
      }
   }

   /**
    * Decodes one tile's JPEG and stores it in its own slot of the shared array; a failed decode
    * leaves that slot holding its previous value.
    */
   class TileDecoder extends Thread {
      private int tileIndex;
      private byte[] tileData;
      private Image[] tileTargets;
      private MediaTracker tracker = new MediaTracker(new Canvas());

      public TileDecoder(Image[] tileTargets, int tileIndex, byte[] tileData) {
         this.tileTargets = tileTargets;
         this.tileIndex = tileIndex;
         this.tileData = tileData;
      }

      @Override
      public void run() {
         try {
            this.tileTargets[this.tileIndex] = decodeImageOf(ScreenCastDecoder.this, this.tileData, ScreenCastDecoder.hasFlagBit32Of(ScreenCastDecoder.this), false);
         } catch (Exception e) {
            if(ScreenCastDecoder.verbose) {
               e.printStackTrace();
            }

         }
      }
   }

   public static boolean hasFlagBit32Of(ScreenCastDecoder decoder) {
      return decoder.hasFlagBit32();
   }

   public static Image decodeImageOf(ScreenCastDecoder decoder, byte[] data, boolean flagBit32Set, boolean fullFrame) throws IOException {
      return decoder.decodeImage(data, flagBit32Set, fullFrame);
   }

   static {
      processorCount = countProcessors();
      abbreviatedWarned = false;
   }
}
