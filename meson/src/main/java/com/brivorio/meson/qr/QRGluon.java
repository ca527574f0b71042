/*
 * Draws a QR code into a raster for a script. `init` registers the single function name
 * `QR.updateQRImage` and loads the `qr.txt` script resource. When that function runs, `builtIn`
 * reads the script locals `qr` (the text) and `raster` (the target). `renderQR` then encodes the
 * text with medium error correction and paints each dark module as a solid black square, centred
 * in the raster's canvas.
 */
package com.brivorio.meson.qr;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGluon;

import java.awt.Dimension;
import java.io.IOException;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

/**
 * Gluon plugin which renders QR Codes.
 */
public final class QRGluon implements Gluon {

    /**
     * The handler is registered before `qr.txt` is loaded, and a read failure is rethrown as a
     * `MesonException`, so `init` fails when the resource cannot be read.
     */
    public void init(Blackboard blackboard) throws MesonException {
        blackboard.registerFunctionHandlers(new String[] {
            "QR.updateQRImage",
        }, this);
        try {
            blackboard.load("QR Gluon", getClass().getResourceAsStream("qr.txt"));
        } catch (IOException e) {
            throw new MesonException("Unable to load qr.txt");
        }
    }

    public void reinit(Blackboard blackboard) {
    }

    public void restoring(Blackboard blackboard) {
    }

    public void destroy(Blackboard blackboard) {
    }

    public Object builtIn(Blackboard blackboard, String functionName) throws Exception {
        // The script gets an empty string back in every case, so the call yields no value and
        // matters only for its drawing.
        if (functionName == "QR.updateQRImage") {
            renderQR(blackboard,
                (String) blackboard.getLocal("qr", String.class),
                (MesonRaster) blackboard.getLocal("raster", MesonRaster.class));
            return "";
        }
        return "";
    }

    private final void renderQR(Blackboard blackboard, String data, MesonRaster raster) {
        // Get the current size and contents of the raster
        Dimension size = new Dimension();
        raster.getSize(size);
        // A raster with zero width or height is left alone, and no canvas is set up for it.
        if (size.width == 0 || size.height == 0) {return;};

        // Generate the QR code
        QRCode result;
        try {
            // If encoding fails, the stack trace is printed and the method returns before the
            // canvas is touched.
            result = Encoder.encode(data, ErrorCorrectionLevel.M, null);
        } catch (Exception eek) {
            eek.printStackTrace();
            return;
        }

        // Get the canvas
        int[] pixels = raster.setupCanvas(size.width, size.height,  true);
        ByteMatrix qr = result.getMatrix();

        // Render into the canvas
        int qrWidth = qr.getWidth();
        int qrHeight = qr.getHeight();
        // Each module becomes a square `pixelSize` pixels wide, sized so the matrix plus four
        // spare modules fits both ways. For example, a 21x21 matrix in a 200x150 raster gives
        // min(200/25, 150/25) = 6, with `xStart` = (200-126)/2 = 37 and `yStart` = (150-126)/2 =
        // 12.
        int pixelSize = RasterGluon.fastMin(size.width / (4+qrWidth), size.height / (4+qrHeight));
        // Zero means one side of the raster is shorter than the matrix width plus four.
        if (pixelSize == 0) {
            System.err.println("Cannot generate QRImage: min size is "+(4+qrWidth));
            return;
        }
        int xStart = (size.width - pixelSize * qrWidth) / 2;
        int yStart = (size.height - pixelSize * qrHeight) / 2;
        int yOffset = yStart;
        for (int y = 0; y < qrHeight; y++) {
            int xOffset = xStart;
            for (int x = 0; x < qrWidth; x++) {
                // Only modules equal to 1 are painted, and all other canvas pixels keep what
                // `setupCanvas` left.
                if (qr.get(x, y) == 1) {
                    // Canvas pixels are stored row by row, so the block's top-left index is row
                    // times width plus column.
                    int pixelOffset = yOffset * size.width + xOffset;
                    for (int py = 0; py < pixelSize; py++) {
                        for (int px = 0; px < pixelSize; px++) {
                            pixels[pixelOffset + px] = 0xFF000000;
                        }
                        // Steps one full raster row down, to the next line of the same square.
                        pixelOffset += size.width;
                    }
                }
                xOffset += pixelSize;
            }
            yOffset += pixelSize;
        }

    }

}
