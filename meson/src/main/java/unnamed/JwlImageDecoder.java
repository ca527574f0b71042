package unnamed;

import com.brivorio.compress.image.ReusableArrays;
import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;
import com.sun.image.codec.jpeg.JPEGCodec;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.libjpegturbo.turbojpeg.TJ;
import org.libjpegturbo.turbojpeg.TJDecompressor;

/**
 * An ImageProducer that decodes images in JWL format: a JPEG base layer,
 * refined by a wavelet enhancement layer, with an optional GIF alpha layer.
 * <p>
 * Data chunks are passed to load(). GIF data is decoded as the alpha layer by
 * the default toolkit, with this instance as its ImageConsumer. The first other
 * chunk is decoded as the JPEG base layer; a following chunk holds the JWL
 * enhancement layer, which doubles the width (and in MODE_FULL the height).
 */
public class JwlImageDecoder implements ImageProducer, ProgressiveImageSource, ImageConsumer {
  /**
   * Flag indicating whether pooled arrays may be used by the library.
   */
  public static boolean poolingEnabled = true;

  /** com.sun.image.codec.jpeg.JPEGCodec is available. */
  public static boolean jpegCodecAvailable = false;

  /** Whether pooled arrays are used; initialized from poolingEnabled. */
  public static boolean usePooledArrays = poolingEnabled;

  /**
   * Flag indicating whether the libjpeg-turbo TurboJPEG decompressor is used.
   */
  public static boolean turboJpegEnabled = false;

  /** turbojpeg.jar is available. */
  public static boolean turboJpegAvailable = true;

  /** TurboJPEG decompressor instance. */
  private TJDecompressor turboDecompressor = null;

  /**
   * Flag indicating that the JPEG base layer is decoded to YCbCr samples by
   * TurboJPEG or the Sun JPEG codec instead of to RGB pixels.
   */
  private boolean useNativeDecoder;

  public boolean restartPending = false;

  /**
   * When set, decoded pixels are not sent to the consumer, and load() runs even
   * without a consumer.
   */
  public static boolean suppressProduction = false;

  /**
   * Time profiling switch. When set to true, time of certain methods are
   * reported to System.out.
   */
  public static boolean timingEnabled = false;

  // ===== decoding modes =====

  /** Mode flag: the enhancement layer doubles both width and height. */
  public static int MODE_FULL = 0;

  /** Mode flag: the enhancement layer doubles the width only. */
  public static int MODE_HALF = 1;

  /**
   * Mode flag: only the JPEG base layer is decoded and produced.
   */
  public static int MODE_PROGRESSIVE = 2;

  /** Expected JWL encoder version in the stream header. */
  private static int jwlVersion = 0;

  /**
   * The number of padding pixels added to the stride when the output width is a
   * power of two.
   */
  private int padding = 2;

  public static int hintFlags = 16384;

  public static int hintTopDown = 32768;

  /**
   * Flag indicating whether edge aware alpha interpolation from the half size
   * alpha layer may be used.
   */
  private static boolean edgeAwareSmoothing = true;

  // ============ common instance state ==================

  private ImageConsumer consumer;

  public BitInputStream bitStream;

  private int frameCount = 0;

  /** Set when loading the data failed. */
  private boolean failed = false;

  /**
   * The output dimensions of this image.
   */
  private int outWidth, outHeight;

  /**
   * The output stride of all output buffers, this number taking
   * padding into account.
   */
  private int stride;

  /** The dimensions of the produced image. */
  private int rawWidth, rawHeight;

  /**
   * The dimensions of the decoded JPEG base layer.
   */
  private int decodedWidth, decodedHeight;

  /**
   * Resulting image ARGB pixel array of size (stride * outHeight).
   */
  private int[] pixels;

  /** Y and wavelet coefficient array; shares the pixel array. */
  public int[] luma;

  /**
   * Temporary working chroma array (for RGB->YUV conversion). Only used when the
   * native JPEG decoder is NOT used.
   */
  private int[] chroma;

  /**
   * Y samples from the Sun JPEG codec.
   */
  private int[] yPlane;

  /**
   * Working Cb array used when the Sun JPEG codec is used. The data is
   * output of decompression and input to pixel buffer generation.
   */
  public int[] cbPlane;

  /**
   * Working Cr array used when the Sun JPEG codec is used. The data is
   * output of decompression and input to pixel buffer generation.
   */
  public int[] crPlane;

  private boolean ready = false;

  /** Optional alpha channel/layer array. */
  private int[] alpha;

  private int alphaStride;

  /** Height of the alpha layer. */
  private int alphaHeight;

  public static ColorModel defaultColorModel = ColorModel.getRGBdefault();

  private boolean useAlpha = false;

  private int mode = MODE_FULL;

  /**
   * Flag indicating whether the JPEG base layer has been decoded.
   */
  private boolean decodedFrame = false;

  private boolean completed = false;

  /** Flag indicating that the alpha layer is used without interpolation. */
  private boolean alphaUnfiltered = false;

  private volatile boolean producing = false;

  private byte[] pendingData;

  // ===== TURBO JPEG state =====

  /**
   * TurboJPEG planar YUV output buffer.
   */
  private byte[] yuvBytes;

  /** Cb plane offset in YUV buffer. */
  private int uOffset;

  /** Cr plane offset in YUV buffer. */
  private int vOffset;

  /** One time warning message flag. */
  public static boolean warnedNoTurbo = false;

  /**
   * Construct with no consumer and default arguments.
   */
  public JwlImageDecoder() {
    this(null, false, MODE_FULL);
  }

  /**
   * Construct with a decoded pixel consumer and no alpha stored.
   * 
   * @param consumer
   *          optional pixel receiver
   */
  public JwlImageDecoder(ImageConsumer consumer) {
    this(consumer, false, MODE_FULL);
  }

  /**
   * Construct with a decoded pixel consumer and no alpha stored.
   * 
   * @param consumer
   *          optional pixel receiver
   */
  public JwlImageDecoder(ImageConsumer consumer, int mode) {
    this(consumer, false, mode);
  }

  /**
   * Construct with a decoded pixel consumer and flag to consume alpha.
   * 
   * @param consumer
   *          optional pixel receiver
   * @param useAlpha
   *          true to premultiply the alpha layer into the pixels
   */
  public JwlImageDecoder(ImageConsumer consumer, boolean useAlpha, int mode) {
    boolean hasTurbo = false;
    this.consumer = consumer;
    this.useAlpha = useAlpha;
    this.mode = mode;
    try {
      turboDecompressor = new TJDecompressor();
      hasTurbo = true;
      if (!turboJpegEnabled) {
        turboJpegEnabled = true;
        System.err.println("Enabled using TurboJPEG decompressor of libjpeg-turbo library");
      }
    } catch (Exception e) {
      if (!warnedNoTurbo) {
        warnedNoTurbo = true;
        System.err.println("Not using libjpeg-turbo: " + e);
      }
    } catch (NoClassDefFoundError e) {
      if (!warnedNoTurbo) {
        warnedNoTurbo = true;
        System.err.println("Not using libjpeg-turbo: " + e);
      }
    }
    if (!hasTurbo) {
      turboJpegEnabled = false;
      turboDecompressor = null;
      if (turboJpegAvailable) {
        turboJpegAvailable = false;
        System.err.println("Disabled using TurboJPEG decompressor. turbojpeg.jar not available.");
      }
    }

    if (!jpegCodecAvailable) {
      // check Sun JPEG Codec
      try {
        Class.forName("com.sun.image.codec.jpeg.JPEGCodec");
        jpegCodecAvailable = true;
      } catch (ClassNotFoundException e) {
        jpegCodecAvailable = false;
      }
    }

    useNativeDecoder = ((jpegCodecAvailable || turboJpegEnabled) && (mode == MODE_FULL));
  }

  /**
   * Use this to decide if the optional alpha layer was present in
   * the data stream.
   * 
   * @return true if an alpha layer was received
   */
  public boolean hasAlpha() {
    return alpha != null;
  }

  // //////////////////////////////////////////////////////////
  // ProgressiveImageSource methods
  // //////////////////////////////////////////////////////////

  /**
   * Returns the width of the output image.
   * 
   * @return width pixels
   */
  public int getWidth() {
    return outWidth;
  }

  /**
   * Returns the height of the output image.
   * 
   * @return height in pixels
   */
  public int getHeight() {
    return outHeight;
  }

  public int getFrameCount() {
    return 0;
  }

  /**
   * Always returns 3.
   */
  public float getProgress() {
    return 3;
  }

  /**
   * Returns the current level.
   */
  public int getLevel() {
    return 0;
  }

  /**
   * Returns the number of levels that may be later decoded.
   */
  public int getMaxLevel() {
    return 0;
  }

  /**
   * Returns the decoded pixels.
   *
   * @return the pixel array produced by decoding.
   */
  public int[] getPixels() {
    return pixels;
  }

  /**
   * Set the consumer of the decoded pixels.
   * 
   * @param consumer
   *          intended recipient of decoding sessions
   */
  public void setConsumer(ImageConsumer consumer) {
    this.consumer = consumer;
  }

  /**
   * Get the consumer of this producer.
   * 
   * @return recipient of decoding sessions
   */
  public ImageConsumer getConsumer() {
    return consumer;
  }

  /**
   * Load the next data chunk: a GIF alpha layer, the JPEG base layer or the JWL
   * enhancement layer.
   *
   * @param loadData
   *          data to be decoded
   */
  public void load(byte[] loadData) throws IOException {
    if (consumer == null && !suppressProduction) {
      return;
    }
    try {
      bitStream = new BitInputStream(loadData);
      if (bitStream.readBits(8) == 'G' && bitStream.readBits(8) == 'I' && bitStream.readBits(8) == 'F') {
        if (frameCount == 0) {
          if (mode == MODE_PROGRESSIVE) {
            decodeWithToolkit(loadData);
          } else {
            pendingData = loadData;
          }
        } else if (mode != MODE_PROGRESSIVE) {
          alphaUnfiltered = (frameCount > 0);
          decodeWithToolkit(loadData);
          pendingData = null;
        }
        frameCount++;
        return;

      } else if ((frameCount <= 1) && !decodedFrame) {
        decodeJpeg(loadData);
        frameCount++;
        return;
      }

      if (mode == MODE_PROGRESSIVE) {
        // progressive only
        return;
      }

      if (pendingData != null) {
        decodeWithToolkit(pendingData);
      }
      bitStream = new BitInputStream(loadData);
      readHeader();
      if (useNativeDecoder) {
        luma = pixels;
        if (turboJpegEnabled) {
          int i = 0;
          for (int y = 0; y < decodedHeight; y++) {
            for (int x = 0; x < decodedWidth; x++) {
              luma[y * stride + x] = (int) yuvBytes[i++] & 0xFF;
            }
          }
        } else {
          // Y required to be in pixels, so direct copy
          for (int y = 0; y < decodedHeight; y++) {
            System.arraycopy(yPlane, y * decodedWidth, luma, y * stride, decodedWidth);
          }
          if (usePooledArrays) {
            ReusableArrays.recycle(yPlane);
          } else {
            yPlane = null;
          }
        }
      } else {
        convertRgbToYuv();
      }
      decodeQuadTree(bitStream, luma, outWidth, outHeight, stride);
      reconstructWavelet(luma, outWidth, outHeight, stride);
      waitForProduction();
      if (alpha != null) {
        int halfBit = (mode == MODE_FULL) ? 1 : 0;
        int alphaRows = alphaUnfiltered ? outHeight : ((outHeight - 1) >> halfBit) + 1;
        int alphaCols = alphaUnfiltered ? outWidth : ((outWidth - 1) >> 1) + 1;
        if (alphaStride < alphaCols || alphaHeight < alphaRows || alpha.length < alphaStride * alphaRows) {
          throw new IOException("Alpha layer does not match JWL image dimensions");
        }
      }
      convertYuvToRgb();
      rawWidth = outWidth;
      rawHeight = outHeight;
      if (consumer != null && !suppressProduction) {
        startProduction(consumer);
      }
      completed = true;
      frameCount++;
    } catch (IOException e) {
      failed = true;
      throw e;
    }
  }

  /**
   * Decode GIF data (the alpha layer) with the default toolkit, with this
   * instance as its consumer.
   */
  private final void decodeWithToolkit(byte[] loadData) {
    Image image = Toolkit.getDefaultToolkit().createImage(loadData);
    ImageProducer ip = image.getSource();
    producing = true;
    ip.startProduction(this);
  }

  /**
   * Read the JWL header that precedes the bit stream.
   * 
   * @exception IOException
   *              when bad format occurs
   */
  private final void readHeader() throws IOException {
    if (bitStream.readBits(8) != 0xDA) {
      throw new IOException("Invalid JWL data stream");
    }
    bitStream.readBits(8);
    int width = bitStream.readBits(16);
    int height = bitStream.readBits(16);
    if (pixels == null || width > (decodedWidth << 1) || width > stride
        || (mode == MODE_FULL && height > (decodedHeight << 1))) {
      throw new IOException("Invalid JWL image dimensions");
    }
    outWidth = width;
    if (mode == MODE_FULL) {
      outHeight = height;
    }
    if (bitStream.readBits(8) != jwlVersion) {
      throw new IOException("Unknown version of JWL encoder");
    }
    bitStream.readBits(32);
    bitStream.readBits(32);
  }

  /**
   * Decode the JPEG base layer and allocate the output pixel array.
   */
  private final void decodeJpeg(byte[] loadData) {
    Image image = null;
    byte[] turboRgb = null;

    long t0 = 0;
    if (timingEnabled) {
      t0 = (long) HighResTimer.elapsedMicros();
    }
    if (timingEnabled) {
      System.out.println((t0 / 1000) + " Start JPEG Decoding " + this);
    }

    if (useNativeDecoder) {
      if (turboJpegEnabled) {
        try {
          turboDecompressor.setJPEGImage(loadData, loadData.length);
          rawWidth = decodedWidth = outWidth = stride = turboDecompressor.getWidth();
          rawHeight = decodedHeight = outHeight = turboDecompressor.getHeight();
          yuvBytes = turboDecompressor.decompressToYUV(0);
          int subSamp = turboDecompressor.getSubsamp();
          if (subSamp == TJ.SAMP_444) {
            uOffset = decodedWidth * decodedHeight;
            vOffset = uOffset << 1;
          } else {
            System.err.println("ImageDecoderJWL: unsupported JPEG chrominance subsampling");
            useNativeDecoder = false;
          }
        } catch (Exception e) {
          e.printStackTrace(System.out);
          useNativeDecoder = false;
        }
      } else {
        try {
          Raster r = JPEGCodec.createJPEGDecoder(new ByteArrayInputStream(loadData)).decodeAsRaster();
          rawWidth = decodedWidth = outWidth = stride = r.getWidth();
          rawHeight = decodedHeight = outHeight = r.getHeight();
          if (usePooledArrays) {
            long t1 = 0;
            if (timingEnabled) {
              t1 = (long) HighResTimer.elapsedMicros();
            }
            yPlane = ReusableArrays.allocateReusable(decodedWidth * decodedHeight, false);
            cbPlane = ReusableArrays.allocateReusable(decodedWidth * decodedHeight, false);
            crPlane = ReusableArrays.allocateReusable(decodedWidth * decodedHeight, false);
            if (timingEnabled) {
              System.out.println("Allocate 3 sample arrays  " + ((long) HighResTimer.elapsedMicros() - t1));
            }
          } else {
            yPlane = new int[decodedWidth * decodedHeight];
            cbPlane = new int[decodedWidth * decodedHeight];
            crPlane = new int[decodedWidth * decodedHeight];
          }
          r.getSamples(0, 0, decodedWidth, decodedHeight, 0, yPlane);
          r.getSamples(0, 0, decodedWidth, decodedHeight, 1, cbPlane);
          r.getSamples(0, 0, decodedWidth, decodedHeight, 2, crPlane);
          if (timingEnabled) {
            System.out.println("JPEG getSamples() time = " + ((long) HighResTimer.elapsedMicros() - t0));
          }
        } catch (IOException e) {
          useNativeDecoder = false;
        }
      }
    }
    if (!useNativeDecoder) {
      if (turboJpegEnabled) {
        try {
          // Parse the JPEG header
          turboDecompressor.setJPEGImage(loadData, loadData.length);
          rawWidth = decodedWidth = outWidth = stride = turboDecompressor.getWidth();
          rawHeight = decodedHeight = outHeight = turboDecompressor.getHeight();

          // Decompress image into RGB buffer
          int pixelFormat = TJ.PF_RGB;
          turboRgb = turboDecompressor.decompress(rawWidth, rawWidth * 3, rawHeight, pixelFormat, 0);
        } catch (Exception e) {
          e.printStackTrace(System.out);
          failed = true;
          return;
        }
      } else {
        image = Toolkit.getDefaultToolkit().createImage(loadData);
        ImageLoadWaiter.prepareAndWait(image, 300000L);
        rawWidth = decodedWidth = outWidth = stride = image.getWidth(null);
        rawHeight = decodedHeight = outHeight = image.getHeight(null);
      }
    }
    if (mode != MODE_PROGRESSIVE) {
      outWidth = rawWidth << 1;
      stride = alignStride(outWidth);
    }
    if (mode == MODE_FULL) {
      outHeight = rawHeight << 1;
    }
    if (rawWidth == -1 || rawHeight == -1) {
      return;
    }
    long t4 = 0;
    if (timingEnabled) {
      t4 = (long) HighResTimer.elapsedMicros();
    }
    if (usePooledArrays) {
      pixels = ReusableArrays.allocate(stride * outHeight);
    } else {
      pixels = new int[stride * outHeight];
    }
    if (timingEnabled) {
      System.out.println("alloc " + (stride * outHeight) + " time = " + ((long) HighResTimer.elapsedMicros() - t4));
    }
    if (!useNativeDecoder) {
      if (turboJpegEnabled) {
        try {
          // Convert RGB buffer to ARGB pixels
          int i = 0;
          for (int y = 0; y < rawHeight; y++) {
            for (int x = 0; x < rawWidth; x++) {
              pixels[y * stride + x] = 0xFF000000 | (((int) turboRgb[i] & 0xFF) << 16)
                  | (((int) turboRgb[i + 1] & 0xFF) << 8) | (((int) turboRgb[i + 2] & 0xFF));
              i += 3;
            }
          }
        } catch (Exception e) {
          e.printStackTrace(System.out);
        }
      } else {
        PixelGrabber pg = new PixelGrabber(image, 0, 0, rawWidth, rawHeight, pixels, 0, stride);
        try {
          if (!pg.grabPixels()) {
            failed = true;
            return;
          }
        } catch (InterruptedException e) {
          System.err.println("interrupted waiting for pixels!");
          Thread.currentThread().interrupt();
          failed = true;
          return;
        }
      }
    }
    if (consumer != null && !suppressProduction) {
      if (mode == MODE_PROGRESSIVE) {
        waitForProduction();
        if (alpha != null && alpha.length >= outWidth * outHeight) {
          int size = outWidth * outHeight;
          if (useAlpha) {
            for (int i = size - 1; i >= 0; i--) {
              pixels[i] = blendAlpha(alpha[i] & 0xFF, pixels[i] & 0x00FFFFFF);
            }
          } else {
            for (int i = size - 1; i >= 0; i--) {
              pixels[i] = ((alpha[i] & 0xFF) << 24) | (0x00FFFFFF & pixels[i]);
            }
          }
        }
        startProduction(consumer);
      }
    }
    decodedFrame = true;
    long t6 = (long) HighResTimer.elapsedMicros();
    if (timingEnabled) {
      System.out.println((t6 / 1000) + " End JPEG Decoding " + this);
    }

    if (timingEnabled) {
      System.out.println("JPEG Decoding time = " + (t6 - t0));
    }
  }

  /**
   * Returns the row stride of the pixel array.
   */
  public int getStride() {
    return stride;
  }

  /**
   * Adds padding to a width that is a power of two.
   */
  private final int alignStride(int rawStride) {
    // true when rawStride is a power of two
    int stride = rawStride;

    if ((rawStride | (rawStride - 1)) == (rawStride * 2 - 1)) {
      stride += padding;
    }
    return stride;
  }

  /**
   * Before the de-corelation is performed, convert RGB to YUV in Y in pixels[]
   * and U+V in chroma[].
   */
  private final void convertRgbToYuv() {
    long time = 0;

    if (timingEnabled) {
      time = (long) HighResTimer.elapsedMicros();
    }
    // Y shares the pixel array
    luma = pixels;
    if (usePooledArrays) {
      chroma = ReusableArrays.allocate(decodedWidth * decodedHeight);
    } else {
      chroma = new int[decodedWidth * decodedHeight];
    }
    for (int y = decodedHeight - 1; y >= 0; y--) {
      for (int x = decodedWidth - 1; x >= 0; x--) {
        int rgb = pixels[y * stride + x];
        int red = (rgb >> 16) & 0xff;
        int green = (rgb >> 8) & 0xff;
        int blue = rgb & 0xff;

        luma[y * stride + x] = (red + 2 * green + blue) / 4;
        // B-G in the upper and R-G in the lower 16 bits
        chroma[y * decodedWidth + x] = (((blue - green) << 16) | ((red - green) & 0xffff));
      }
    }
    if (timingEnabled) {
      System.out.println("RGB->YUV time = " + ((long) HighResTimer.elapsedMicros() - time));
    }
  }

  /**
   * Decode the high frequency sub-band (MODE_HALF) or the three high frequency
   * sub-bands (MODE_FULL).
   */
  private final void decodeQuadTree(BitInputStream bis, int[] component, int width, int height, int stride)
      throws IOException {
    long time = 0;

    if (timingEnabled) {
      time = (long) HighResTimer.elapsedMicros();
    }

    IntervalDecoder ied = new IntervalDecoder(bis);
    ied.readHeader();

    boolean color = (mode == MODE_FULL);
    int hw = (width + 1) / 2; // width of left edge subbands
    int hh = height; // full depth of bottom subband(s)
    int hhh; // full depth of top-right subband

    if (mode == MODE_FULL) {
      hh = (height + 1) / 2;
    }
    hhh = hh;

    int cropw = width - hw;
    int croph = height - hhh;

    // upper right
    QuadtreeSubbandDecoder qsn = new QuadtreeSubbandDecoder(component, hw, 0, cropw, hhh, stride, ied, null, 0, 0);
    qsn.decode();
    if (color) {
      // lower left
      qsn = new QuadtreeSubbandDecoder(component, 0, hh, hw, croph, stride, ied, null, 0, 0);
      qsn.decode();
      // lower right
      qsn = new QuadtreeSubbandDecoder(component, hw, hh, cropw, croph, stride, ied, null, 0, 0);
      qsn.decode();
    }
    if (timingEnabled) {
      System.out.println("QuadTree Decoding time = " + ((long) HighResTimer.elapsedMicros() - time));
    }
  }

  /**
   * Reconstruct the samples with an inverse integer wavelet transform.
   * 
   * @param pixels
   *          array with wavelet coefficients
   */
  private final void reconstructWavelet(int[] pixels, int cropw, int croph, int stride) {
    long time = 0;

    if (timingEnabled) {
      time = (long) HighResTimer.elapsedMicros();
    }
    if (mode == MODE_FULL) {
      ArrayWavelet.liftIntsSeparable(pixels, 0, 0, cropw, croph, stride);
    } else {
      ArrayWavelet.liftIntRows(pixels, 0, 0, cropw, croph, stride);
    }
    if (timingEnabled) {
      System.out.println("Wavelet Reconstruct time = " + ((long) HighResTimer.elapsedMicros() - time));
    }
  }

  /**
   * After a de-corelation is performed, convert Y U and V back to RGB again,
   * merging in the alpha layer if present.
   */
  private final void convertYuvToRgb() {
    // wait until the alpha layer has been received
    waitForProduction();
    long time = 0;
    int u = 0;
    int v = 0;

    if (timingEnabled) {
      time = (long) HighResTimer.elapsedMicros();
    }

    // Output pixels replace the Y source array.
    pixels = luma;
    int denom = 13;
    int centerWeight = 8;
    int above = 0;
    int center = 0;
    int below = 0;
    int p = 0;

    // chroma and alpha rows are halved in MODE_FULL
    int halfBit = 0;
    if (mode == MODE_FULL) {
      halfBit = 1;
    }
    for (int row = 0; row < outHeight; row++) {
      for (int col = 0; col < outWidth; col++) {
        int lum = luma[row * stride + col];
        int red;
        int green;
        int blue;
        if (useNativeDecoder) {
          int adj = lum << 10;
          if ((col & 0x01) == 0) {
            int chromaIndex = (row >> halfBit) * decodedWidth + (col >> 1);
            if (turboJpegEnabled) {
              u = ((int) yuvBytes[uOffset + chromaIndex] & 0xFF) - 128;
              v = ((int) yuvBytes[vOffset + chromaIndex] & 0xFF) - 128;
            } else {
              u = cbPlane[chromaIndex] - 128;
              v = (crPlane[chromaIndex] - 128);
            }
          }

          // YCbCr->RGB in 10 bit fixed point
          red = (adj + 1436 * v) >> 10;
          red = (red < 0) ? 0 : (red > 255 ? 255 : red);

          green = (adj - 352 * u - 731 * v) >> 10;
          green = (green < 0) ? 0 : (green > 255 ? 255 : green);

          blue = (adj + 1814 * u) >> 10;
          blue = (blue < 0) ? 0 : (blue > 255 ? 255 : blue);
        } else {
          int uv = chroma[(row >> halfBit) * decodedWidth + (col >> 1)];
          u = uv >> 16;
          v = (uv << 16) >> 16;

          green = lum - ((u + v) >> 2);
          green = (green < 0) ? 0 : (green > 255 ? 255 : green);

          red = v + green;
          red = (red < 0) ? 0 : (red > 255 ? 255 : red);

          blue = u + green;
          blue = (blue < 0) ? 0 : (blue > 255 ? 255 : blue);
        }
        // Compose separate color components to 24-bit no alpha RGB value
        int rgb = (red << 16) | (green << 8) | blue;
        if (alpha != null) {
          int alphaValue;

          if (alphaUnfiltered) {
            alphaValue = alpha[row * alphaStride + col] & 0xFF;

          } else if (edgeAwareSmoothing && col >= 2 && col < (outWidth - 3) && row >= 2 && row < (outHeight - 3)) {
            // interpolate from the half size alpha layer; odd columns reuse the
            // samples read at the preceding even column
            int alphaCol = col >> 1;
            int base = (row >> halfBit) * alphaStride;
            if ((row & 1) == 0) {
              if ((col & 1) == 0) {
                center = alpha[base + alphaCol] & 0xFF;
                int aboveLeft = alpha[base - alphaStride + alphaCol - 1] & 0xFF;
                above = alpha[base - alphaStride + alphaCol] & 0xFF;
                alphaValue = (centerWeight * center + aboveLeft + 2 * above + 2 * (alpha[base + alphaCol - 1] & 0xFF))
                    / denom;
              } else {
                alphaValue = (centerWeight * center + 2 * above + (alpha[base - alphaStride + alphaCol + 1] & 0xFF)
                    + 2 * (alpha[base + alphaCol + 1] & 0xFF)) / denom;
              }
            } else if ((col & 1) == 0) {
              center = alpha[base + alphaCol] & 0xFF;
              int left = alpha[base + alphaCol - 1] & 0xFF;
              int belowLeft = alpha[base + alphaStride + alphaCol - 1] & 0xFF;
              below = alpha[base + alphaStride + alphaCol] & 0xFF;
              alphaValue = (centerWeight * center + 2 * left + belowLeft + 2 * below) / denom;
            } else {
              alphaValue = (centerWeight * center + 2 * (alpha[base + alphaCol + 1] & 0xFF) + 2 * below
                  + (alpha[base + alphaStride + alphaCol + 1] & 0xFF)) / denom;
            }

          } else {
            alphaValue = alpha[(row >> halfBit) * alphaStride + (col >> 1)] & 0xFF;
          }
          if (useAlpha) {
            pixels[p++] = blendAlpha(alphaValue, rgb);
          } else {
            pixels[p++] = (alphaValue << 24) | rgb;
          }
        } else {
          pixels[p++] = 0xff000000 | rgb;
        }
      }
    }
    if (timingEnabled) {
      System.out.println("YUV->RGB time = " + ((long) HighResTimer.elapsedMicros() - time));
    }
    // end color reconstruct
    if (usePooledArrays) {
      ReusableArrays.recycle(chroma);
      ReusableArrays.recycle(alpha);
    }
  }

  /**
   * Send this frame to the consumer.
   * 
   * @param ic
   *          consumer of data
   */
  public synchronized void startProduction(ImageConsumer ic) {
    long time = 0;

    if (timingEnabled) {
      time = (long) HighResTimer.elapsedMicros();
    }

    if (ic == null) {
      return;
    }
    consumer = ic;
    if (failed) {
      consumer.imageComplete(ImageConsumer.IMAGEERROR);
      return;
    }
    consumer.setDimensions(rawWidth, rawHeight);
    consumer.setPixels(0, 0, rawWidth, rawHeight, defaultColorModel, pixels, 0, rawWidth);
    if (alpha != null && useAlpha) {
      // set a priori alpha hints
      consumer.setHints(hintFlags);
    }
    consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
    if (timingEnabled) {
      long end = (long) HighResTimer.elapsedMicros();
      System.out.println((end / 1000) + " setPixels time = " + (end - time));
    }
  }

  /**
   * Register (add) an image consumer.
   * 
   * @param ic
   *          consumer of data
   */
  public void addConsumer(ImageConsumer ic) {
    consumer = ic;
  }

  /**
   * De-register (remove) an image consumer.
   * 
   * @param ic
   *          consumer of data
   */
  public synchronized void removeConsumer(ImageConsumer ic) {
    if (consumer != null) {
      consumer.imageComplete(ImageConsumer.IMAGEABORTED);
    }
    consumer = null;
  }

  /**
   * Query method.
   * 
   * @param ic
   *          consumer of data
   */
  public boolean isConsumer(ImageConsumer ic) {
    return consumer == ic;
  }

  /**
   * Only sets the consumer; nothing is resent.
   * 
   * @param ic
   *          consumer of data
   */
  public void requestTopDownLeftRightResend(ImageConsumer ic) {
    consumer = ic;
  }

  // /////////////////////////////////////////////////////////////////////////
  // ImageConsumer methods, receiving the GIF alpha layer
  // /////////////////////////////////////////////////////////////////////////

  @Override
  public void setProperties(Hashtable properties) {
  }

  @Override
  public void setColorModel(ColorModel model) {
  }

  @Override
  public void setHints(int hintflags) {
  }

  /**
   * Allocates the alpha layer.
   */
  @Override
  public void setDimensions(int width, int height) {
    alphaStride = width;
    alphaHeight = height;
    if (usePooledArrays) {
      alpha = ReusableArrays.allocate(alphaStride * alphaHeight);
    } else {
      alpha = new int[alphaStride * alphaHeight];
    }
  }

  @Override
  public void setPixels(int x0, int y0, int w, int h, ColorModel model, byte pixels[], int off, int scansize) {
    int x;

    if (mode == MODE_HALF) {
      for (x = 0; x < w; x++) {
        if (mode != MODE_HALF && 0 != 0) {
          int col = model.getBlue(0xFF & pixels[x]);
          alpha[((y0 >> 1) * alphaStride) + (x0 + x)] = (col + alpha[((y0 >> 1) * alphaStride) + (x0 + x)]) >> 1;
        } else {
          // a full-size layer keeps every second row; one of the base layer's size keeps them all
          alpha[((alphaUnfiltered ? y0 >> 1 : y0) * alphaStride) + (x0 + x)] = model.getBlue(0xFF & pixels[x]);
        }
      }
    } else {
      for (x = 0; x < w; x++) {
        alpha[(y0 * alphaStride) + (x0 + x)] = model.getBlue(0xFF & pixels[x]);
      }
    }
  }

  /**
   * Ignored.
   */
  @Override
  public void setPixels(int x, int y, int w, int h, ColorModel model, int pixels[], int off, int scansize) {
  }

  @Override
  public boolean isComplete() {
    if (mode == MODE_PROGRESSIVE) {
      return decodedFrame;
    }
    return completed;
  }

  /**
   * Premultiply an RGB value with an alpha value.
   */
  public static int blendAlpha(int rawAlpha, int pixel) {
    int color;

    // fully opaque
    if (rawAlpha == 0xff) {
      color = 0xff000000 | pixel;
    } else if (rawAlpha == 0) {
      color = 0;
    } else {
      color = (rawAlpha << 24)
          | (((rawAlpha * ((pixel >> 16) & 0xff)) << 8) & 0xff0000) | ((rawAlpha * ((pixel >> 8) & 0xff)) & 0xff00)
          | ((rawAlpha * (pixel & 0xff)) >> 8);
    }
    return color;
  }

  /**
   * Waits until the toolkit has finished producing the alpha layer.
   */
  private final synchronized void waitForProduction() {
    while (producing) {
      try {
        Thread.sleep(8);
      } catch (InterruptedException ie) {
      }
    }
  }

  @Override
  public void imageComplete(int status) {
    if (status == ImageConsumer.STATICIMAGEDONE || status == ImageConsumer.IMAGEABORTED
        || status == ImageConsumer.IMAGEERROR) {
      producing = false;
    }
  }
}
