/*
 * Contract for objects the renderer hands a scene, a raster, a target row and pixel buffer plus
 * nesting, depth and translucency settings; display returns an int and undisplay takes only a
 * raster.
 */
package unnamed;

import com.brivorio.meson.FastVector;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.scene.MesonScene;

public abstract interface Displayable
{
    int display( MesonScene scene, MesonRaster raster, int targetY, int[] pixels, int nestingLevel,
     RenderBatch renderBatch, boolean transformMarkup,
     float nestingScale, MesonRaster prevRaster, float prevScale, float[] prevPalette,
     int translucencyHint, String depthPattern, double depthAdjustment, double depthScale,
     int zBufferOffset, double depthShift, double depthZoom, FastVector abstractShapes );

    void undisplay( MesonRaster raster );
}
