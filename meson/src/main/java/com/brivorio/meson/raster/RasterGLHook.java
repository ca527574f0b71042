package com.brivorio.meson.raster;

/**
 * Where a raster hands its sprites when the display is drawn with OpenGL instead of into the
 * software display raster. The GL applet sets itself as a display raster's glHook.
 */
public interface RasterGLHook {
    /**
     * Queues one sprite of raster for this frame, at x, y of the display, its texture scaled down by
     * texScale, with alpha 0-255; otherRaster == raster (solid) clears the frame to its colour.
     */
    void display(MesonRaster raster, float x, float y, float rotation, float scale, float texScale,
                 int alpha, MesonRaster otherRaster, boolean ninePatch, int[] clipRect);

    /**
     * The raster's pixels are gone or changed, so its texture is dropped.
     */
    void release(MesonRaster raster);
}
