/*
 * Decodes a layered image stream into ARGB pixels for an AWT ImageConsumer, one block per call to
 * load. The first block holds either a segment table, whose segments are fed back into load, or
 * the main header; each later block is routed by its leading bytes to alpha, GIF,
 * region-of-interest, base-image or layer handling. The base layer is decoded by the AWT toolkit
 * with this object as its consumer: setDimensions allocates planes twice the base size, setPixels
 * fills them as Y, U, V shorts, and awaitPendingImages blocks until imageComplete clears the
 * pending flags. Each later layer fills the three detail quadrants of every plane through
 * QuadtreeSubbandDecoder instances sharing one IntervalDecoder, runs ArrayWavelet.liftShorts, and
 * emitPixels or emitStrip converts the planes back to RGB for the consumer. The flags
 * baseLayerRead, secondLayerRead and finalLayerRead are set in that order, so layer blocks are
 * handled in that order.
 */
package unnamed;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Acts as the producer for a single downstream consumer and as the consumer of the toolkit's GIF
 * and base-image decoding. The toolkit's setDimensions, setPixels and imageComplete calls fill the
 * planes and clear the pending flags while load waits in awaitPendingImages.
 */
public class JwlImageDecoder2 implements ImageProducer, ImageConsumer,
    ProgressiveImageSource
{
    /**
     * Both hint values are public, static and not final, so a change affects every instance; this
     * one goes to the consumer before the base layer, and hintsComplete when the base image
     * finishes.
     */
    public static int hintsProgressive = 16385;
    public static int hintsComplete = 16386;
    /**
     * When true, output for the second and final layers is suppressed, and load no longer skips
     * blocks that arrive with no consumer set.
     */
    public static boolean outputDisabled = false;
    /**
     * The encoder byte of the main header has to equal this value, or readHeader rejects the
     * stream.
     */
    private static int encoderVersion = 0;
    /**
     * The 24-bit field that follows the main header's version byte; getFrameCount reports it.
     */
    private int dataLength;
    /**
     * Row length in shorts: setDimensions sets it to twice the base width, and the final layer
     * resets it to frameWidth.
     */
    private int planeStride; // stride of the full planes
    private int imageWidth, imageHeight; // image dimensions
    private int frameWidth, frameHeight; // frame dimensions
    /**
     * Plane dimensions: twice the base size after setDimensions, then the frame size after each
     * frame header.
     */
    private int scaledWidth, scaledHeight;
    /**
     * Size and stride of the planes when the second layer began; the final layer reads the
     * previous layer through these, and half-resolution chroma is read with copyStride.
     */
    private int copyWidth, copyHeight, copyStride;
    /**
     * Base image size from the toolkit; setPixels also uses pendingWidth as the row length of the
     * residual planes.
     */
    private int pendingWidth, pendingHeight; // base image dimensions
    private boolean hasAlpha = false, hasRoi = false, hasResidual;
    /**
     * With a consumer present, true forwards the base image and the second layer as previews.
     */
    private boolean resampleChroma;
    private short[] planeY, planeU, planeV;
    public int roiLevel; // region of interest
    private QuadTreeDecoder roiChannel;
    public BitInputStream bitReader;
    /**
     * Set just before toolkit decoding starts and cleared in imageComplete; awaitPendingImages
     * waits on this object's monitor while either is true.
     */
    private boolean gifPending = false, imagePending = false; // which is pending
    private int blockCount = 0;
    /**
     * Set when load catches an IOException; emitPixels and decodeStriped then report IMAGEERROR
     * instead of emitting pixels.
     */
    private boolean failed = false;
    private static ColorModel rgbModel = ColorModel.getRGBdefault();
    /**
     * outY, outU and outV are strip buffers for the striped final layer; residuals holds three
     * correction planes that setPixels adds to the base image's red, green and blue.
     */
    private short[] outY, outV, outU, residuals[];
    private short[][] outPlanes;
    /**
     * Constant chroma used for every pixel when chromaMode is 0; otherwise both stay 0 and are
     * replaced by per-pixel plane values.
     */
    private int chromaOffsetU = 0, chromaOffsetV = 0;
    private boolean headerRead = false;
    private boolean baseLayerRead = false,
        secondLayerRead = false, finalLayerRead = false;
    private boolean roiRead = false, alphaRead = false;
    /**
     * 0 decodes only Y with constant chroma; any positive value decodes U and V too, and only 2
     * gives U and V full resolution in the final layer.
     */
    private int chromaMode;
    /**
     * Value 1 in a frame header halves the frame dimensions, rounding up.
     */
    private int colorMode;
    private IntervalDecoder intervalDecoder;
    /**
     * Zero makes the final layer decode as one full frame; any other value is the number of frame
     * rows per decoded strip.
     */
    private int stripHeight;
    private int filterMode = 0;
    private int reservedZero = 0;
    private int reservedOne = 1;
    private int reservedTwo = 2;
    /**
     * Defaults of 100 are kept unless the header gives both dimensions as positive; each quadrant
     * decoder receives them through setScale.
     */
    private int filterWidth = 100, filterHeight = 100;
    private int reservedThree = 0;
    private int auxWidth, auxHeight; // alpha image dimensions
    private byte[] alphaData;
    private int downsampledStride, downsampledHeight, downsampledLength; // downsampled
    // alpha
    private byte[] downsampledAlpha; // downsampled alpha
    private ImageConsumer consumer;
    /**
     * Output buffer that emitStrip allocates on first use and reuses for every strip; it is
     * released after the striped decode.
     */
    private int[] rowPixels;
    private int segmentCount; // the number of segments in the image
    private int[] segmentSizes;

    /**
     * subsamp becomes resampleChroma, which turns on preview forwarding of the base image and the
     * second layer.
     */
    public JwlImageDecoder2(ImageConsumer handler, boolean subsamp) {
        this.consumer = handler;
        this.resampleChroma = subsamp;
    }

    public void setConsumer(ImageConsumer handler) {
        this.consumer = handler; // set output handler
    }

    public ImageConsumer getConsumer() {
        return this.consumer; // return output handler
    }

    public int getWidth() {
        return this.imageWidth;
    }

    public int getHeight() {
        return this.imageHeight;
    }

    /**
     * Returns dataLength, the 24-bit field from the main header.
     */
    public int getFrameCount() {
        return this.dataLength;
    }

    /**
     * The result depends only on chromaMode: 1.0 for 0, 1.5 for 1, and 3.0 for every other value.
     */
    public float getProgress() {
        if (this.chromaMode == 0) {
            return 1.0F; // mode with no color
        }
        if (this.chromaMode == 1) {
            return 1.5F;
        }
        return 3.0F;
    }

    /**
     * Returns the U offset, which only a chromaMode 0 header sets; otherwise it stays 0.
     */
    public int getLevel() { // chrominance offset
        return this.chromaOffsetU; // in U component
    }

    public int getMaxLevel() { // chrominance offset
        return this.chromaOffsetV; // in V component
    }

    /**
     * Waits for pending toolkit decoding first so the layer flags are settled, then returns the
     * width of the newest decoded layer, or -1 before the base layer.
     */
    public int getCurrentWidth() {
        awaitPendingImages();
        return this.finalLayerRead ? this.frameWidth :
            this.secondLayerRead ? this.scaledWidth :
            this.baseLayerRead ? this.pendingWidth : -1;
    }

    public int getCurrentHeight() {
        awaitPendingImages();
        return this.finalLayerRead ? this.frameHeight :
            this.secondLayerRead ? this.scaledHeight :
            this.baseLayerRead ? this.pendingHeight : -1;
    }

    /**
     * Reads a 218 marker, version 3, an 8-bit count and one 32-bit size per segment, so the table
     * spans 3 + 4 * count bytes; with 2 segments that is 11 bytes. On a false result the stream
     * has already been advanced, and the caller builds a new one.
     */
    private final boolean readSegmentTable() throws IOException {
        if (this.bitReader.readBits(8) != 218) // not a JWL file
        {
            return false;
        }
        int version = this.bitReader.readBits(8); // read encoding version
        if (version != 3) {
            return false; // not a segmented JWL image
        }
        this.segmentCount = this.bitReader.readBits(8);
        this.segmentSizes = new int[this.segmentCount];
        for (int k = 0; k < this.segmentCount; k++) {
            this.segmentSizes[k] = this.bitReader.readBits(32);
        }
        return true; // valid segment table of a JWL image
    }

    /**
     * Reads the main header: marker 218, version 2, a 24-bit length, 16-bit width and height
     * (which set both image and frame size), mode bytes, encoder byte, alpha and ROI flags (plus a
     * level byte if ROI is set), filter mode, residual flag, optional chroma offsets, filter size
     * and 48 skipped bits.
     */
    private final void readHeader() throws IOException {
        if (this.bitReader.readBits(8) != 218) // not a JWL file
        {
            throw new IOException("Invalid JWL data stream");
        }
        int version = this.bitReader.readBits(8); // read encoding version
        if (version != 2) {
            throw new IOException("Invalid encoding version " + version
                                  + " of JWL data stream");
        }
        this.dataLength = this.bitReader.readBits(24); // read main header
        this.imageWidth = this.frameWidth = this.bitReader.readBits(16);
        this.imageHeight = this.frameHeight = this.bitReader.readBits(16);
        this.chromaMode = this.bitReader.readBits(8);
        this.stripHeight = this.bitReader.readBits(8);
        if (this.bitReader.readBits(8) != encoderVersion) {
            throw new IOException("Unknown version of JWL2 encoder");
        }
        this.hasAlpha = this.bitReader.readBits(8) != 0; // has alpha channel
        this.hasRoi = this.bitReader.readBits(8) != 0; // has region of interest
        if (this.hasRoi) {
            this.roiLevel = this.bitReader.readBits(8); // region of interest level
        }
        this.filterMode = this.bitReader.readBits(8);
        this.hasResidual = this.bitReader.readBits(8) != 0;
        if (this.chromaMode == 0) {
            // Sign-magnitude form: bit 256 is the sign and the low 8 bits the magnitude, so 261
            // decodes to -5.
            int u = this.bitReader.readBits(9); // read U offset (sign and magnitude)
            if ((u & 256) != 0) {
                u = -(u & 255);
            }
            this.chromaOffsetU = u;
            u = this.bitReader.readBits(9); // read V offset
            if ((u & 256) != 0) {
                u = -(u & 255);
            }
            this.chromaOffsetV = u;
            // 9 + 9 + 6 bits make three whole bytes, which keeps the following fields
            // byte-aligned.
            this.bitReader.readBits(6); // skip remaining bits
        }
        int filterWidth = this.bitReader.readBits(8);
        int filterHeight = this.bitReader.readBits(8);
        if (filterWidth > 0 && filterHeight > 0) {
            this.filterWidth = filterWidth;
            this.filterHeight = filterHeight;
        }
        this.bitReader.readBits(16); // ignore two last bytes of the main header
        this.bitReader.readBits(32); // reserved
    }

    /**
     * Reads a layer header with the same marker and version as the main header. Frame size and
     * colorMode replace the current values, and colorMode 1 halves the size, rounding up: 101 x 75
     * becomes 51 x 38.
     */
    private final void readFrameHeader() throws IOException {
        if (this.bitReader.readBits(8) != 218) // not a JWL block
        {
            throw new IOException("Invalid JWL data stream");
        }
        int version = this.bitReader.readBits(8); // read encoding version
        if (version != 2) {
            throw new IOException("Invalid encoding version of JWL data stream"
                                  );
        }
        this.frameWidth = this.bitReader.readBits(16);
        this.frameHeight = this.bitReader.readBits(16);
        this.colorMode = this.bitReader.readBits(8);
        if (this.colorMode == 1) {
            this.frameWidth = (this.frameWidth + 1) / 2;
            this.frameHeight = (this.frameHeight + 1) / 2;
        }
        this.scaledWidth = this.frameWidth; // dimensions of the planes
        this.scaledHeight = this.frameHeight; // are the same as frame dimensions
    }

    /**
     * Reads a 16-bit width and height, then decodes three planes in order from one IntervalDecoder
     * with noise level 0 and a stride equal to the width. setPixels indexes these planes with
     * pendingWidth, so this width has to match the base image width.
     */
    private final void readResidualPlanes() throws IOException {
        int residualWidth = this.bitReader.readBits(16);
        int residualHeight = this.bitReader.readBits(16);
        this.residuals = new short[3][residualWidth * residualHeight];
        IntervalDecoder decoder = new IntervalDecoder(this.bitReader);
        decoder.readHeader();
        for (int k = 0; k < 3; k++) {
            QuadtreeSubbandDecoder channelDecoder = new QuadtreeSubbandDecoder(
                this.residuals[k], 0, 0, residualWidth, residualHeight,
                residualWidth, decoder);
            channelDecoder.setNoiseLevel(0);
            channelDecoder.decode();
        }
    }

    /**
     * Handles one block per call. Before the main header is read, the data is either split by its
     * segment table or parsed as the header; afterwards, each block is classified and the matching
     * flag set. Any IOException marks the decoder failed, reports IMAGEERROR to the consumer and
     * is rethrown.
     */
    public void load(byte[] data) throws IOException {
        // skip data when nobody consumes it
        if (this.headerRead == true && this.consumer == null
            && outputDisabled == false) {
            return;
        }
        try {
            if (!headerRead) { // if this is the main header
                this.bitReader = new BitInputStream(data);
                // Each segment is passed back to load recursively; headerRead is still false, so
                // the first segment is parsed as the main header.
                if (this.readSegmentTable()) {
                    // The data offset starts after the table: 3 bytes plus 4 per size, so 11 for
                    // two segments.
                    int offset = 3 + 4 * this.segmentCount; // skip segment table
                    for (int s = 0; s < this.segmentCount; s++) {
                        int segmentSize = this.segmentSizes[s];
                        // Writing the test as size > length - offset avoids the integer overflow
                        // that offset + size could cause, and a segment can never extend past the
                        // buffer.
                        if (segmentSize < 0 || segmentSize > data.length - offset) {
                            throw new IOException("Invalid JWL data stream");
                        }
                        byte[] segmentData = new byte[segmentSize];
                        System.arraycopy(data, offset, segmentData, 0,
                                         segmentData.length);
                        offset += this.segmentSizes[s];
                        this.load(segmentData);
                    }
                } else {
                    // readSegmentTable has already consumed the first bytes, so a new stream is
                    // needed to read the header from byte 0.
                    this.bitReader = new BitInputStream(data); // without
                    this.readHeader(); // segment table: global header
                    this.headerRead = true;
                    if (this.hasResidual) // if has residual
                    {
                        this.readResidualPlanes(); // parse residual planes
                    }
                }
                return; // no image data here
            }
            // if we are here, main header has been read already
            this.bitReader = new BitInputStream(data);
            // decide what to do with this block
            int t1 = this.bitReader.readBits(8);
            int t2 = this.bitReader.readBits(8);
            int t3 = this.bitReader.readBits(8);
            // A 172 marker is an alpha image; its decoded bytes and size replace alphaData and the
            // alpha dimensions.
            if (t1 == 172) { // if it is an alpha image block
                JwlImageDecoderPng pngReader = new JwlImageDecoderPng(data, false,
                    false);
                pngReader.decodeImage();
                this.alphaData = pngReader.getBytePixels(); // get raw alpha data
                this.auxWidth = pngReader.getWidth(); // get dimensions of
                this.auxHeight = pngReader.getHeight(); // alpha image
                this.blockCount++;
            } else if (t1 == 71 && t2 == 73 && t3 == 70) { // if it is GIF
                this.loadGifImage(data); // parse it as GIF
                this.blockCount++;
            } else { // if it isn't alpha or GIF data
                // The stream is reset so that the first byte can be reread and the ROI decoder can
                // start right after it.
                this.bitReader = new BitInputStream(data);
                t1 = this.bitReader.readBits(8);
                // A 174 marker is handled once. Waiting first lets any GIF alpha finish before
                // AlphaGridDecoder builds on the current alphaData.
                if (t1 == 174 && !this.alphaRead) { // it is alpha shape
                    // wait until current image is complete
                    this.awaitPendingImages();
                    this.alphaData = (new AlphaGridDecoder(data, this.alphaData,
                        this.auxWidth, this.auxHeight)).decode();
                    this.blockCount++;
                    this.alphaRead = true;
                } else if (this.hasRoi && !this.roiRead) { // it is ROI
                    // channel
                    // parse region of interest channel
                    if (t1 != 175) {
                        throw new IOException(
                            "Wrong header of the ROI channel block");
                    }
                    this.roiChannel = new QuadTreeDecoder(this.imageWidth,
                        this.imageHeight, this.bitReader);
                    this.roiChannel.decode();
                    this.blockCount++;
                    this.roiRead = true;
                } else if (!this.baseLayerRead) { // if it is base image
                    // parse the base image
                    this.awaitPendingImages();
                    if (this.consumer != null) this.consumer.setHints(hintsProgressive);
                    this.loadImage(data);
                    this.awaitPendingImages();
                    this.blockCount++;
                    this.baseLayerRead = true;
                } else
                { // wait until the base image is read
                    this.awaitPendingImages();
                    // The second layer decodes into the planes sized by setDimensions; the
                    // previous layer already sits in their top-left quadrant.
                    if (!this.secondLayerRead) { // if it is a middle layer
                        this.bitReader = new BitInputStream(data);
                        this.readFrameHeader(); // read frame header
                        // remember dimensions of the current planes
                        this.copyWidth = this.frameWidth;
                        this.copyHeight = this.frameHeight;
                        this.copyStride = this.planeStride;
                        IntervalDecoder decoder = new IntervalDecoder(this.bitReader);
                        decoder.readHeader();
                        // Y, U and V are decoded one after another from the same IntervalDecoder,
                        // so their order has to match the stream; blockType 4 is used for this
                        // layer.
                        this.decodePlaneBlocks(decoder,
                                               this.planeY, this.frameWidth, this.frameHeight,
                                               this.planeStride, 4);
                        this.applyFilter(this.planeY, this.frameWidth, this.frameHeight,
                                     this.planeStride);
                        if (this.chromaMode > 0) { // if color image
                            this.decodePlaneBlocks(decoder,
                                                   this.planeU, this.frameWidth, this.frameHeight,
                                                   this.planeStride, 4);
                            this.applyFilter(this.planeU, this.frameWidth, this.frameHeight,
                                         this.planeStride);
                            this.decodePlaneBlocks(decoder,
                                                   this.planeV, this.frameWidth, this.frameHeight,
                                                   this.planeStride, 4);
                            this.applyFilter(this.planeV, this.frameWidth, this.frameHeight,
                                         this.planeStride);
                        }
                        // A preview goes out only in resampleChroma mode; half-resolution alpha is
                        // computed first because emitPixels reads it unless colorMode is 2.
                        if (this.consumer != null && this.resampleChroma
                            && !outputDisabled) {
                            this.computeDownsampledAlpha();
                            this.emitPixels();
                        }
                        this.secondLayerRead = true;
                        this.blockCount++;
                    } else if (!this.finalLayerRead) { // if it is the last layer
                        this.bitReader = new BitInputStream(data);
                        this.readFrameHeader(); // read frame header
                        // the planes are as wide as the frame
                        this.planeStride = this.frameWidth;
                        // set decoder
                        this.intervalDecoder = new IntervalDecoder(this.bitReader);
                        this.intervalDecoder.readHeader();
                        // The IntervalDecoder is stored in a field because both final-layer paths
                        // read it.
                        if (this.stripHeight == 0) { // if it is a block image
                            this.decodeFullFrame();
                        } else { // if it is a striped image
                            this.decodeStriped();
                        }
                        this.finalLayerRead = true;
                        this.blockCount++;
                    } // end of if (!this.finalLayerRead)
                } // end of if (!this.baseLayerRead)
            } // end of if ALPHA or GIF
        } catch (IOException e) {
            this.failed = true;
            if (this.consumer != null) this.consumer.imageComplete(ImageConsumer.IMAGEERROR);
            throw e;
        }
    }

    /**
     * Decodes the final layer one strip at a time into small buffers. For each strip it decodes
     * the three detail quadrants, copies the matching rows of the previous layer into the top-left
     * quadrant, runs liftShorts over the strip, hands it to emitStrip and then clears the buffers.
     */
    private final void decodeStriped() throws IOException { // read the last
        // layer progressively by strips
        short[] zeroRow = new short[this.planeStride * this.stripHeight];
        // planes holding the previous layer
        short[][] pasteFromRows = { this.planeY, this.planeU, this.planeV };
        this.outY = new short[this.planeStride * this.stripHeight];
        this.outPlanes = new short[1][];
        this.outPlanes[0] = this.outY;
        // Only chromaMode 2 gets U and V strip buffers; with any other mode emitStrip reads chroma
        // either from the previous layer's planes or as the constant offsets.
        if (this.chromaMode == 2) // if color image
        {
            this.outU = new short[this.planeStride * this.stripHeight];
            this.outV = new short[this.planeStride * this.stripHeight];
            this.outPlanes = new short[3][];
            this.outPlanes[0] = this.outY;
            this.outPlanes[1] = this.outU;
            this.outPlanes[2] = this.outV;
        }

        int p, k;
        // calculate offsets and dimensions of quadrants
        int planes = this.chromaMode == 2 ? 3 : 1;
        // Each plane has three quadrant decoders, created once and reused for every strip; all
        // their headers are read before the first strip, in plane-then-quadrant order.
        QuadtreeSubbandDecoder[][] channelDecoder = new QuadtreeSubbandDecoder[planes][3];
        // Quadrant split of one strip: frame width 101 and strip height 16 give a 51 x 8 top-left
        // quadrant and detail widths of 50, with the bottom row band 8 high.
        int firstWidth = (this.frameWidth + 1) / 2;
        int firstHeight = (this.stripHeight + 1) / 2;
        int secondWidth = this.frameWidth - firstWidth;
        int secondHeight = this.stripHeight - firstHeight;
        for (p = 0; p < planes; p++) { // for every plane
            // create decoder for top right quadrant
            channelDecoder[p][0] = new QuadtreeSubbandDecoder(this.outPlanes[p], firstWidth, 0,
                secondWidth, firstHeight, this.planeStride, this.intervalDecoder,
                this.roiChannel, 2, this.roiLevel);
            channelDecoder[p][0].setNoiseLevel(this.filterMode);
            channelDecoder[p][0].setScale(this.filterWidth, this.filterHeight);
            channelDecoder[p][0].decodeHeader();
            // create decoder for bottom left quadrant
            channelDecoder[p][1] = new QuadtreeSubbandDecoder(this.outPlanes[p], 0,
                firstHeight, firstWidth, secondHeight, this.planeStride,
                this.intervalDecoder, this.roiChannel, 2, this.roiLevel);
            channelDecoder[p][1].setNoiseLevel(this.filterMode);
            channelDecoder[p][1].setScale(this.filterWidth, this.filterHeight);
            channelDecoder[p][1].decodeHeader();
            // create decoder for bottom right quadrant
            channelDecoder[p][2] = new QuadtreeSubbandDecoder(this.outPlanes[p], firstWidth,
                firstHeight,
                secondWidth, secondHeight, this.planeStride, this.intervalDecoder,
                this.roiChannel, 2, this.roiLevel);
            channelDecoder[p][2].setNoiseLevel(this.filterMode);
            channelDecoder[p][2].setScale(this.filterWidth, this.filterHeight);
            channelDecoder[p][2].decodeHeader();
        }
        if (this.consumer != null && !outputDisabled) {
            if (this.failed) {
                this.consumer.imageComplete(ImageConsumer.IMAGEERROR);
                return;
            }
            this.consumer.setDimensions(this.frameWidth, this.frameHeight);
        }
        // number of strips in the image
        int intHeight = this.frameHeight / this.stripHeight;
        if ((this.frameHeight % this.stripHeight) != 0) {
            intHeight++;
        }
        // Half of the strip height, rounded up, counts the previous-layer rows covered by one
        // strip; this local shadows the field of the same name.
        int stripHeight = (this.stripHeight + 1) / 2; // rows of the previous layer per strip
        int boundaryTop = 0;
        int drawZonePos = 0;
        for (int stripIndex = 0; stripIndex < intHeight; stripIndex++) {
            for (p = 0; p < planes; p++) { // for every plane
                // decode all 3 quadrants of the strip
                channelDecoder[p][0].setPhase(drawZonePos);
                channelDecoder[p][0].decodeRegion(firstWidth, 0, secondWidth, stripHeight);
                channelDecoder[p][1].setPhase(drawZonePos);
                channelDecoder[p][1].decodeRegion(0, firstHeight, firstWidth,
                    stripHeight);
                channelDecoder[p][2].setPhase(drawZonePos);
                channelDecoder[p][2].decodeRegion(firstWidth, firstHeight, secondWidth,
                    stripHeight);
                for (k = 0; k < stripHeight; k++) { // for every row of
                    // the previous layer covered by the strip
                    int sourceRow = boundaryTop + k;
                    // Past the bottom of the previous layer, its last row is repeated to fill the
                    // strip.
                    if (sourceRow >= this.copyHeight) { // if it ends below
                        sourceRow = this.copyHeight - 1; // copy last row
                        // repeatedly
                    }
                    // Only firstWidth shorts are copied per row, filling the strip's top-left
                    // quadrant from the previous layer.
                    System.arraycopy(pasteFromRows[p],
                        sourceRow * this.copyStride, this.outPlanes[p],
                                     k * this.planeStride, firstWidth);
                }
                // inverse wavelet transform of the strip
                this.applyFilter(this.outPlanes[p], this.frameWidth, this.stripHeight,
                             this.planeStride);
            }
            if (this.consumer != null && !outputDisabled) {
                // boundaryTop counts previous-layer rows, so doubling it gives the strip's first
                // frame row: the fourth strip with height 16 begins at 2 * 24 = 48.
                this.emitStrip(2 * boundaryTop);
            }
            // clear the strip buffers
            for (p = 0; p < planes; p++) { // for every plane
                // Every strip buffer is reset to zero before the next strip is decoded into it.
                System.arraycopy(zeroRow, 0, this.outPlanes[p], 0,
                                 zeroRow.length);
            }
            drawZonePos += this.stripHeight;
            boundaryTop += stripHeight;
        }
        this.rowPixels = null; // garbage collection
        if (this.consumer != null && !outputDisabled) {
            this.consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
        }
    }

    /**
     * Copies the previous layer into the top-left of new planes whose stride is the frame width,
     * then decodes the detail quadrants with blockType 2 and runs liftShorts on each plane. U and
     * V are rebuilt only for chromaMode 2; otherwise they keep the previous layer's layout, and
     * emitPixels reads them at half resolution.
     */
    private final void decodeFullFrame() throws IOException { // final layer
        short[] nullRow;
        // copy the previous layer into planes of the full frame size
        nullRow = new short[this.planeStride * this.frameHeight];
        for (int row = 0; row < this.copyHeight; row++) {
            System.arraycopy(this.planeY, row * this.copyStride, nullRow,
                             row * this.planeStride, this.copyWidth);
        }
        this.planeY = nullRow;
        if (this.chromaMode == 2) { // if color image
            nullRow = new short[this.planeStride * this.frameHeight];
            for (int row = 0; row < this.copyHeight; row++) {
                System.arraycopy(this.planeU, row * this.copyStride, nullRow,
                                 row * this.planeStride, this.copyWidth);
            }
            this.planeU = nullRow;
            nullRow = new short[this.planeStride * this.frameHeight];
            for (int row = 0; row < this.copyHeight; row++) {
                System.arraycopy(this.planeV, row * this.copyStride, nullRow,
                                 row * this.planeStride, this.copyWidth);
            }
            this.planeV = nullRow;
        }
        this.decodePlaneBlocks(this.intervalDecoder,
                               this.planeY, this.frameWidth, this.frameHeight,
                               this.planeStride, 2);
        this.applyFilter(this.planeY, this.frameWidth, this.frameHeight,
                     this.planeStride);
        if (this.chromaMode == 2) { // if color image
            this.decodePlaneBlocks(this.intervalDecoder,
                                   this.planeU, this.frameWidth, this.frameHeight,
                                   this.planeStride, 2);
            this.applyFilter(this.planeU, this.frameWidth, this.frameHeight,
                         this.planeStride);
            this.decodePlaneBlocks(this.intervalDecoder,
                                   this.planeV, this.frameWidth, this.frameHeight,
                                   this.planeStride, 2);
            this.applyFilter(this.planeV, this.frameWidth, this.frameHeight,
                         this.planeStride);
        }
        if (this.consumer != null && !outputDisabled) {
            this.emitPixels();
        }
    }

    /**
     * Splits the region into quadrants with the top-left taking the rounded-up half: 7 x 5 gives 4
     * x 3 and 3 x 2. The top-left quadrant keeps the lower-resolution data already there; the
     * top-right, bottom-left and bottom-right quadrants are decoded in that order from the shared
     * IntervalDecoder.
     */
    private final void decodePlaneBlocks(IntervalDecoder intervalDecoder,
                                         short[] plane,
                                         int width, int height,
                                         int stride, int blockType) throws
        IOException {
        int firstWidth = (width + 1) / 2;
        int firstHeight = (height + 1) / 2;
        int secondWidth = width - firstWidth;
        int secondHeight = height - firstHeight;
        // decode top right, bottom left and bottom right quadrants
        QuadtreeSubbandDecoder channelDecoder = new QuadtreeSubbandDecoder(plane, firstWidth,
            0, secondWidth,
            firstHeight, stride, intervalDecoder, this.roiChannel, blockType,
            this.roiLevel);
        channelDecoder.setNoiseLevel(this.filterMode);
        channelDecoder.setScale(this.filterWidth, this.filterHeight);
        channelDecoder.decode();
        channelDecoder = new QuadtreeSubbandDecoder(plane, 0, firstHeight, firstWidth,
            secondHeight, stride, intervalDecoder, this.roiChannel, blockType,
            this.roiLevel);
        channelDecoder.setNoiseLevel(this.filterMode);
        channelDecoder.setScale(this.filterWidth, this.filterHeight);
        channelDecoder.decode();
        channelDecoder = new QuadtreeSubbandDecoder(plane, firstWidth, firstHeight,
            secondWidth, secondHeight, stride, intervalDecoder, this.roiChannel, blockType,
            this.roiLevel);
        channelDecoder.setNoiseLevel(this.filterMode);
        channelDecoder.setScale(this.filterWidth, this.filterHeight);
        channelDecoder.decode();
    }

    /**
     * Runs liftShorts over the whole width x height region starting at the plane's origin,
     * stepping rows by stride.
     */
    private final void applyFilter(short[] plane, int width,
                                    int height, int stride) {
        ArrayWavelet.liftShorts(plane, 0, 0, width, height, stride);
    }

    /**
     * Converts the full planes to ARGB and passes them to the consumer in bands of 16 rows. The
     * colour step reverses setPixels: G = Y - ((U + V) >> 2), R = U + G, B = V + G, each clamped
     * to 0..255. Example: R 200, G 100, B 50 are stored as Y 112, U 100, V -50, and convert back
     * to 200, 100, 50.
     */
    private final void emitPixels() {
        int x = 0;
        int u = this.chromaOffsetU, v = this.chromaOffsetV;
        if (this.failed) {
            this.consumer.imageComplete(ImageConsumer.IMAGEERROR);
            return;
        }
        this.consumer.setDimensions(this.frameWidth, this.frameHeight);
        int[] finalBuffer = new int[this.frameWidth * 16];
        // chroma planes have full resolution
        boolean full = (this.colorMode == 1)
                       || ((this.colorMode == 2) && this.chromaMode == 2);
        for (int currentRow = 0; currentRow < this.frameHeight; currentRow++) {
            for (int currentCol = 0; currentCol < this.frameWidth;
                    currentCol++) {
                if (this.chromaMode > 0) { // if color image (3 planes)
                    if (full) {
                        u = this.planeU[currentCol + (currentRow *
                                                      this.planeStride)];
                        v = this.planeV[currentCol + (currentRow *
                                                      this.planeStride)];
                    } else { // subsampled U-V
                        u = this.planeU[(currentCol >> 1) + ((currentRow >> 1) *
                                                             this.copyStride)];
                        v = this.planeV[(currentCol >> 1) + ((currentRow >> 1) *
                                                             this.copyStride)];
                    }
                }
                // convert YUV to RGB
                int green = this.planeY[currentCol + (currentRow * this.planeStride)];
                green -= (u + v) >> 2;
                // Green is clamped before red and blue are derived from it, so those two are built
                // on the clamped value.
                if (green < 0) {
                    green = 0;
                } else if (green > 255) {
                    green = 255;
                }
                int red = u + green;
                if (red < 0) {
                    red = 0;
                } else if (red > 255) {
                    red = 255;
                }
                int blue = v + green;
                if (blue < 0) {
                    blue = 0;
                } else if (blue > 255) {
                    blue = 255;
                }

                // Unless colorMode is 2, alpha comes from the half-resolution copy indexed by
                // frame coordinates; with colorMode 2 it comes from the full alpha image with row
                // length auxWidth.
                int alpha = 255;
                if (this.hasAlpha) {
                    if (this.colorMode != 2) {
                        alpha = this.downsampledAlpha[currentCol +
                                                      (currentRow * this.downsampledStride)];
                    } else {
                        alpha = this.alphaData[currentCol +
                                               (currentRow * this.auxWidth)];
                    }
                }

                // finalBuffer holds 16 rows; row r is stored at band row r % 16.
                finalBuffer[(currentRow % 16) * this.frameWidth + currentCol] =
                    (alpha << 24)
                    | (red << 16)
                    | (green << 8)
                    | blue;
            }
            // A full band is sent after every sixteenth row, at frame row x.
            if ((currentRow % 16) == 15) {
                this.consumer.setPixels(0, x, this.frameWidth, 16,
                                        this.rgbModel, finalBuffer,
                                        0,
                                        this.frameWidth);
                x += 16;
            }
        }
        // The remaining rows follow: a height of 100 sends 6 full bands and then 4 rows.
        if ((this.frameHeight % 16) > 0) {
            this.consumer.setPixels(0, x, this.frameWidth, this.frameHeight %
                                    16,
                                    this.rgbModel, finalBuffer, 0, this.frameWidth);
        }
        // Only a frame as wide as the header's image width is reported as STATICIMAGEDONE; a
        // narrower frame reports SINGLEFRAMEDONE.
        if (this.frameWidth == this.imageWidth) {
            this.consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
        } else {
            this.consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
        }

    }

    /*
     * Converts one decoded strip to ARGB pixels and passes them to the
     * consumer.
     */
    private final void emitStrip(int currentRow) {
        // currentRow is the frame row of the strip's first line; rowPixels is sized from the field
        // strip height, and only the visible rows are filled.
        int stripHeight = this.stripHeight;
        int u, v;
        int x;
        int y;
        u = this.chromaOffsetU;
        v = this.chromaOffsetV;
        if (this.rowPixels == null) {
            this.rowPixels = new int[this.frameWidth * stripHeight];
        }
        int[] rowPixels = this.rowPixels;
        short[] planeU = this.planeU;
        short[] planeV = this.planeV;
        // chroma planes have full resolution
        boolean full = (this.colorMode == 1)
                       || ((this.colorMode == 2) && (this.chromaMode == 2));
        int alpha = -16777216; // fully opaque image
        // do not write beyond the image
        if ((currentRow + stripHeight) >= this.frameHeight) {
            stripHeight =
                this.frameHeight - currentRow;
        }
        for (y = 0; y < stripHeight; y++) {
            for (x = 0; x < this.frameWidth; x++) {
                if (this.chromaMode > 0) { // if color image (3 planes)
                    if (full) {
                        u = this.outU[x + (y * this.planeStride)];
                        v = this.outV[x + (y * this.planeStride)];
                    } else if ((x & 1) == 0) { // subsampled U-V
                        u = planeU[(x >> 1) + (((y + currentRow) >> 1) *
                                               this.copyStride)];
                        v = planeV[(x >> 1) + (((y + currentRow) >> 1) *
                                               this.copyStride)];
                    }
                }
                // convert YUV to RGB
                int green = this.outY[x + (y * this.planeStride)] - (u + v >> 2);
                if (green < 0) {
                    green = 0;
                } else if (green > 255) {
                    green = 255;
                }
                int red = u + green;
                if (red < 0) {
                    red = 0;
                } else if (red > 255) {
                    red = 255;
                }
                int blue = v + green;
                if (blue < 0) {
                    blue = 0;
                } else if (blue > 255) {
                    blue = 255;
                }

                // Shifting the signed byte left by 24 leaves only its low 8 bits in the top byte,
                // so the sign does not need masking.
                if (this.hasAlpha) {
                    alpha = this.alphaData[x + ((y + currentRow) * this.auxWidth)] <<
                            24;
                }
                rowPixels[x + y * this.frameWidth] =
                    alpha
                    | (red << 16)
                    | (green << 8)
                    | blue;
            }
        }
        // One setPixels call sends the whole strip, with row length frameWidth.
        this.consumer.setPixels(0, currentRow, this.frameWidth,
                                stripHeight, this.rgbModel, rowPixels, 0,
                                this.frameWidth);
    }

    /**
     * The pending flag is set before production starts so that awaitPendingImages blocks until the
     * toolkit calls imageComplete on this object.
     */
    private final void loadGifImage(byte[] data) {
        Image gif = Toolkit.getDefaultToolkit().createImage(data); // load GIF
        this.gifPending = true;
        gif.getSource().startProduction(this); // image decoder
    }

    /**
     * The toolkit calls setDimensions and setPixels on this object, which allocate and fill the
     * planes, and imageComplete then releases waiting threads.
     */
    private final void loadImage(byte[] data) {
        Image baseImage = Toolkit.getDefaultToolkit().createImage(data); // load base layer
        this.imagePending = true;
        baseImage.getSource().startProduction(this);
    }

    /**
     * Does nothing: pixels are pushed only by load, and the consumer is set through the
     * constructor, setConsumer or addConsumer.
     */
    public void startProduction(ImageConsumer ic) {}


    /**
     * Only one consumer is held; adding one replaces the previous one.
     */
    public void addConsumer(ImageConsumer consumer) {
        this.consumer = consumer; // add new consumer
    }

    /**
     * Clears the consumer no matter which one is passed.
     */
    public void removeConsumer(ImageConsumer consumer) {
        this.consumer = null; // remove reference to the consumer
    }

    public boolean isConsumer(ImageConsumer consumer) {
        return (this.consumer == consumer); // check if it is the consumer
    }

    /**
     * Only records the consumer; no pixels are sent again.
     */
    public void requestTopDownLeftRightResend(ImageConsumer consumer) {
        this.consumer = consumer;
    }

    public boolean isComplete() { // is the image complete
        return this.finalLayerRead; // yes, if final layer was read
    }

    /**
     * Waits on this object's monitor, checking each flag in a loop, until imageComplete clears it.
     * An interrupt ends the wait early even though a flag may still be set.
     */
    private final synchronized void awaitPendingImages() {
        try {
            while (this.gifPending) {
                this.wait(); // awaiting GIF decoder
            }
            while (this.imagePending) {
                this.wait(); // awaiting base image decoder
            }
        } catch (InterruptedException e) {
            ;
        }
    }

    /**
     * Toolkit callback. An error clears both flags so waiters are released even if the planes are
     * incomplete. When the base image finishes, hintsComplete and SINGLEFRAMEDONE go to the
     * consumer so it can show the base preview. Any other status is ignored.
     */
    public synchronized void imageComplete(int result) {
        if (result == ImageConsumer.IMAGEERROR) { // release the waiting threads
            this.gifPending = false;
            this.imagePending = false;
            this.notifyAll();
            return;
        }

        if ((result == ImageConsumer.STATICIMAGEDONE)
            || (result == ImageConsumer.SINGLEFRAMEDONE)) {
            if (this.gifPending) { // release threads awaiting the GIF
                this.gifPending = false;
                this.notifyAll();
            }
            if (this.imagePending) { // release threads awaiting the base image
                this.imagePending = false;
                if (this.consumer != null) {
                    this.consumer.setHints(hintsComplete);
                    this.consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
                }
                this.notifyAll();
            }
        }
    }

    /**
     * Averages each 2 x 2 block of the alpha image, counting only pixels inside it: width 5 gives
     * stride 3, and the last column averages 1 or 2 pixels. The result is computed once and kept
     * even if alphaData later changes.
     */
    private final void computeDownsampledAlpha() { // resample alpha to chroma resol.
        if (!this.hasAlpha) {
            return; // no alpha to resample
        }
        if (this.downsampledAlpha != null) {
            return; // already done
        }
        // calculate new dimensions
        this.downsampledStride = (this.auxWidth + 1) / 2;
        this.downsampledHeight = (this.auxHeight + 1) / 2;
        this.downsampledAlpha = new byte[this.downsampledStride * this.downsampledHeight];
        this.downsampledLength = this.downsampledAlpha.length;
        for (int y = 0; y < this.downsampledHeight; y++) { // for every row
            for (int x = 0; x < this.downsampledStride; x++) { // for every pixel of
                // row
                int count = 1; // at least one pixel is always available
                // The & 0xff treats alpha bytes as unsigned 0..255 before they are summed.
                int sum =
                    this.alphaData[(y * 2 * this.auxWidth) + (2 * x)] & 0xff; // base position
                if ((2 * x + 1) < this.auxWidth) {
                    count++; // right neighbour
                    sum +=
                        (this.alphaData[(2 * y * this.auxWidth) + (2 * x + 1)] & 0xff);
                }
                if ((2 * y + 1) < this.auxHeight) {
                    count++; // neighbour below
                    sum +=
                        (this.alphaData[((2 * y + 1) * this.auxWidth) + (2 * x)] & 0xff);
                    if ((2 * x + 1)
                        < this.auxWidth) { // diagonal neighbour
                        count++;
                        sum +=
                            (this.alphaData[((2 * y + 1) * this.auxWidth) +
                                            (2 * x + 1)] & 0xff);
                    }
                }
                this.downsampledAlpha[(y * this.downsampledStride) + x] =
                    (byte) (sum / count); // mean of the available pixels
            }
        }
    }

    public void setProperties(Hashtable props) {}

    public void setColorModel(ColorModel model) {}


    public void setHints(int hints) {}

    /**
     * During GIF decoding this allocates the alpha image. During base decoding it allocates planes
     * twice the reported size: a 50 x 40 base gives stride 100 and 100 x 80 shorts per plane.
     */
    public void setDimensions(int w, int h) {
        if (this.gifPending) {
            // dimensions of the alpha plane
            this.auxWidth = w;
            this.auxHeight = h;
            this.alphaData =
                new byte[this.auxWidth * this.auxHeight];
        }
        if (this.imagePending) { // base image: prepare planes of twice its size
            this.pendingWidth = w;
            this.pendingHeight = h;
            this.planeStride = this.scaledWidth = w << 1;
            this.scaledHeight = h << 1;
            this.planeY = new short[this.planeStride * this.scaledHeight];
            if (this.chromaMode > 0) { // if color image will be decoded
                this.planeU = new short[this.planeStride * this.scaledHeight];
                this.planeV = new short[this.planeStride * this.scaledHeight];
            }
            // In preview mode the consumer receives the base size, matching the pixels that
            // setPixels forwards.
            if (this.resampleChroma && (this.consumer != null)) {
                this.computeDownsampledAlpha(); // scale alpha to the chroma resolution now
                this.consumer.setDimensions(w, h); // inform final consumer about dimensions
            }
        }
    }

    /**
     * For each of width pixels, stores the blue component that model gives the pixel byte as the
     * alpha value at row y, column x + col of alphaData.
     */
    public void setPixels(int x, int y, int width, int height, ColorModel model,
                          byte[] pixel, int offset, int scansize) {
        for (int col = 0; col < width; col++) {
            int blue = model.getBlue(0xff & pixel[col]);
            this.alphaData[(this.auxWidth * y) + (col + x)] =
                (byte) blue; // copy alpha data
        }
    }

    /*
     * Stores the pixels of the base image into the full-sized planes
     * as YUV signed shorts and, if requested, forwards them to the consumer.
     */
    public void setPixels(int x, int y, int width, int height, ColorModel model,
                          int[] pixel, int offset, int scansize) {
        int maxX = x + width;
        int maxY = y + height;
        int rgb, red, green, blue, pix;
        int alpha = 0xff;
        // Preview path: the caller's array is changed in place to carry alpha before it is
        // forwarded. The conversion below masks out alpha, so the YUV values are unaffected.
        if (this.resampleChroma && this.consumer != null) { // insert alpha and forward
            if (this.hasAlpha) { // if we have preloaded alpha
                for (int y2 = y; y2 < maxY; y2++) { // for every row
                    for (int x2 = x; x2 < maxX; x2++) { // for every column
                        // Alpha is sampled at doubled coordinates in the half-resolution alpha and
                        // averaged over a 2 x 2 neighbourhood when the whole neighbourhood lies
                        // inside the array; otherwise one sample is used.
                        pix = ((y2 << 1) * this.downsampledStride) + (x2 << 1);
                        if (pix < this.downsampledLength) { // prevent overrun
                            if ((pix + (this.downsampledStride) + 1)
                                    < this.downsampledLength) {
                                alpha = ((this.downsampledAlpha[pix] & 0xff)
                                         + (this.downsampledAlpha[pix + 1] & 0xff)
                                         + (this.downsampledAlpha[pix + this.downsampledStride] &
                                            0xff)
                                         + (this.downsampledAlpha[pix + this.downsampledStride + 1] &
                                            0xff)) >> 2;
                            } else {
                                alpha = this.downsampledAlpha[pix] & 0xff;
                            }
                        }
                        pixel[offset + ((y2 - y) * scansize) + (x2 - x)] =
                            (alpha << 24)
                            | (pixel[offset + ((y2 - y) * scansize) + (x2 - x)] &
                               0xffffff);
                    }
                }
            } else { // no alpha channel: make pixels opaque
                // With no alpha, every element of the array is made opaque, not only the delivered
                // region.
                for (int i = pixel.length - 1; i >= 0; i--) {
                    pixel[i] |= 0xff000000;

                }
            }
            this.consumer.setPixels(x, y, width, height, this.rgbModel,
                                    pixel, offset, scansize);
        }
        for (int y2 = y; y2 < maxY; y2++) {
            for (int x2 = x; x2 < maxX; x2++) {
                rgb = pixel[offset + ((y2 - y) * scansize) +
                            (x2 - x)]; // read pixel
                // extract RGB components
                red = rgb >> 16 & 0xff;
                green = rgb >> 8 & 0xff;
                blue = rgb & 0xff;

                // Residuals are indexed with the base width as row length and can push components
                // outside 0..255 before conversion.
                if (this.hasResidual) {
                    red += this.residuals[0][(y2 * this.pendingWidth) + x2];
                    green += this.residuals[1][(y2 * this.pendingWidth) + x2];
                    blue += this.residuals[2][(y2 * this.pendingWidth) + x2];
                }

                // Y = (R + 2G + B) / 4 truncates, U = R - G, V = B - G. Pixels land at base
                // coordinates, so when the next frame is twice the base size (100 wide from a
                // 50-wide base, giving firstWidth 50) they fill exactly the top-left quadrant.
                this.planeY[x2 + (y2 * this.planeStride)] =
                    (short) ((red + 2 * green + blue) / 4);
                if (this.chromaMode > 0) { // if color image
                    this.planeU[x2 + (y2 * this.planeStride)] =
                        (short) (red - green);
                    this.planeV[x2 + (y2 * this.planeStride)] =
                        (short) (blue - green);
                }
            }
        }
    }

}
