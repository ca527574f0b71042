package com.brivorio.meson.gl;

import com.brivorio.compress.video.KVCJarReader;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.raster.RasterGluon;
import java.awt.Dimension;
import java.io.IOException;
import java.util.Vector;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLEventListener;

import unnamed.DitheredLightMap;
import unnamed.FrameBufferObject;
import unnamed.Displayable;
import unnamed.OcclusionProbe;
import unnamed.PresentationSettings;
import unnamed.RenderServer;
import unnamed.RenderServerHolder;
import unnamed.ShaderProgram;
import unnamed.GpuTimer;
import unnamed.TransitionTarget;

public class MesonGLApplet extends MesonApplet implements PresentationSettings, GLEventListener, RasterGLHook, Displayable, TransitionTarget {
    private static String cachedRendererName = null;
    public static boolean USE_SHADER_2D = false;
    private static boolean initialized = false;
    private static FrameBufferObject renderState;
    private static boolean freezeMode = false;
    private static int frameCounter = 0;
    private static float memoryScale = 0.0F;
    private static float currentPassTime = 0.0F;
    private static float lightBlend;
    private Vector pendingRasters = new Vector();
    private Vector deferredEvents = new Vector();
    private static boolean clipEnabled = false;
    private static boolean deferredMode = false;
    private static boolean autoRefresh = true;
    private static int frameIndex = 0;
    private static boolean batchOpen = false;
    private static boolean debugMode = false;
    private static float ambientLevel = 0.2F;
    private boolean dragging = false;
    private static boolean debugTimingEnabled = true;
    private static boolean debugKeyPressed = false;
    public static boolean TEST_NO_2D = false;
    /**
     * isMac is declared before IS_OTHER_OS, so it is already set when that initializer runs.
     */
    public static boolean isMac = System.getProperty("os.name").startsWith("Mac");
    public static boolean IS_OTHER_OS = !MesonGLApplet.isMac && !MesonGLApplet.isWindows;
    private boolean shaderDirty;
    private double lastGpuTime = 0.0D;
    private MesonGLWhiteboard whiteboard;
    private GLContext glContext;
    private boolean contextReady;
    private RenderServerHolder inputBlocker;
    private static RenderServer fboManager;
    public static boolean USE_BG_TEXTURE = true;
    private MesonGLWhiteboard whiteboard2;
    public static boolean USE_VBO = true;
    public int[] bufferIds;
    public boolean vboValid = false;
    public boolean debugGL = false;
    public boolean traceGL = false;
    public boolean reflectionsEnabled = false;
    public boolean floorReflectionKept = false;
    public boolean inReflectionPass = false;
    public boolean clearedStencil;
    public int cameraMode;
    public int drawCount;
    public float floorReflectionFadeStart = 0.5F;
    public float exposure = 1.0F;
    public float cullDepth;
    public boolean frameDirty = false;
    /**
     * RGBA. The first three entries are overwritten from a solid background in SpriteDraw.draw.
     */
    public float[] floorColor = new float[]{0.0F, 0.0F, 0.0F, 0.2F};
    public float[] bgOverlay = new float[]{0.0F, 0.0F, 0.0F, 0.2F};
    public String glVendor;
    public boolean isNvidia;
    public boolean isAti;
    public boolean hardwareMipmaps;
    public String glRenderer;
    public String glVersion;
    public boolean needsRebuild = false;
    public boolean hiddenLayers = false;
    public boolean fastShadowRequested = false;
    public boolean floorTextured = false;
    public String floorTexturePath;
    public int floorRepeat = 2;
    public float shaderShadowAlpha = 0.05F;
    public float floorAttenuationValue = 0.2F;
    public float floorTextureBrightness = 0.0F;
    public float floorFadeDistance = 30.0F;
    private int[] scratchBuffer;
    private int cachedTexId = -1;
    private int cachedPixelsId = -1;
    private float lastFloorAlpha = -1.0F;
    private float floorShiftX;
    private float floorShiftY;
    private float floorShiftZ;
    private float floorPhase;
    private float floorPitch = 30.0F;
    private float floorHeight = -25.0F;
    private float[] cameraParams = new float[15];
    private int listCount;
    private int[] listIds;
    private int listIndex = -1;
    public boolean generateMipmaps = false;
    public boolean debugTiming = false;
    private GpuTimer cameraHelper;
    private double storedValue;
    public int lightStep;
    /**
     * Ten tables of 256 entries, one per byte value.
     */
    private static float[][] gammaTable = new float[10][256];
    public GLAutoDrawable saveDrawable;
    public FastVector betaPasses = new FastVector(8, 8);
    public static final float[][] NORMALS;
    public ShaderProgram glslShader;
    private ShaderProgram colorScheme;
    private boolean shaderFlag;
    private ShaderProgram blurShader;
    private float[] floatBuffer;
    private long frameStartTime;
    private boolean keysLocked;
    private final int pixelFormatA = 36935;
    private final int pixelFormatB = 36936;
    public static int renderedTextureCount;
    public static int totalRenderedTexturePixels;

    /**
     * One queued 2D draw: a raster or a video, with position, rotation, scale, alpha and an
     * optional clip rectangle.
     */
    private class SpriteDraw {
        public MesonRaster raster;
        public float x;
        public float y;
        public float rotation;
        public float scale;
        public float texScale;
        public float alpha;
        public MesonRaster otherRaster;
        public boolean ninePatch;
        public int[] clipRect;
        public boolean cacheFlag;
        public KVCJarReader video;
        public boolean playVideo;
        public boolean updateVideo;
        public boolean smoothing;

        /**
         * Draws this sprite into the current GL context. Returns true only when a registered batch
         * drew the raster; every other path, including skipped sprites, returns false.
         */
        public final boolean draw(GL2 gl) {
            MesonGLApplet.USE_VBO = true;
            // While an instance filter is active, only rasters whose inst is in the visible list
            // are drawn, and a null list hides them all. inst must be non-null for the equals
            // call.
            if (MesonGLApplet.isInstFilterActive(MesonGLApplet.this)
                    || MesonGLApplet.getRootReader(MesonGLApplet.this) != null && MesonGLApplet.getRootReader(MesonGLApplet.this).unbindTexture()) {
                if (MesonGLApplet.getVisibleInsts() == null) {
                    return false;
                }

                String inst = raster.getInst();
                boolean visible = false;
                for (int i = 0; i < MesonGLApplet.getVisibleInsts().size(); i++) {
                    if (inst.equals(MesonGLApplet.getVisibleInsts().get(i))) {
                        visible = true;
                        break;
                    }
                }
                if (!visible) {
                    return false;
                }
            }
            MesonGLApplet.getTimer(MesonGLApplet.this).getTimeMicros();
            // This is the solid background fill. It clears the frame to the raster color and
            // returns before the try, so the finally block does not apply and this path restores
            // its own scissor state.
            if (raster == otherRaster && raster.isSolidColor()) {
                int color = raster.getSolidColor();
                // Only the red, green and blue of floorColor follow the background; its alpha
                // entry is left as it is.
                if (MesonGLApplet.isPresenting(MesonGLApplet.this) || MesonGLApplet.this.fastShadowRequested) {
                    floorColor[0] = ((color >> 16) & 0xFF) / 255.0F;
                    floorColor[1] = ((color >> 8) & 0xFF) / 255.0F;
                    floorColor[2] = (color & 0xFF) / 255.0F;
                }
                boolean lightingApplied = false;
                if (MesonApplet.hardwareAccel && MesonGLApplet.isRecording() && MesonGLApplet.isLightingOn(MesonGLApplet.this)) {
                    boolean shaderWasActive = glslShader.isActive();
                    if (glslShader != null && glslShader.isActive()) {
                        glslShader.enable();
                    }
                    // The light map is created once, with the size at that moment; later sizes are
                    // passed to render.
                    if (MesonGLApplet.getLightMap(MesonGLApplet.this) == null) {
                        MesonGLApplet.setLightMap(MesonGLApplet.this, new DitheredLightMap(saveDrawable, getWidth(), getHeight()));
                    }
                    // Color table entries as used here: 0 is the amplitude, and 6 and 7 are radii
                    // as multiples of the raster height. 4 and 5 are origin offsets as multiples
                    // of the raster size, and 1 to 3 are the light color.
                    MesonGLApplet.getLightMap(MesonGLApplet.this).setAmplitudeAndRadius(MesonGLApplet.getColorTable(MesonGLApplet.this)[0], raster.getHeight() * MesonGLApplet.getColorTable(MesonGLApplet.this)[6], raster.getHeight() * MesonGLApplet.getColorTable(MesonGLApplet.this)[7]);
                    MesonGLApplet.getLightMap(MesonGLApplet.this).setOrigin(x + raster.getWidth() * MesonGLApplet.getColorTable(MesonGLApplet.this)[4], y + raster.getHeight() * MesonGLApplet.getColorTable(MesonGLApplet.this)[5]);
                    MesonGLApplet.getLightMap(MesonGLApplet.this).setColor(MesonGLApplet.getColorTable(MesonGLApplet.this)[1], MesonGLApplet.getColorTable(MesonGLApplet.this)[2], MesonGLApplet.getColorTable(MesonGLApplet.this)[3]);
                    MesonGLApplet.getLightMap(MesonGLApplet.this).setQuantStep(MesonGLApplet.getLineWidth(MesonGLApplet.this));
                    lightingApplied = MesonGLApplet.getLightMap(MesonGLApplet.this).render(gl, getWidth(), getHeight(), ((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, false);
                    if (lightingApplied) {
                        USE_BG_TEXTURE = true;
                        MesonGLApplet.setBackgroundTextureId(MesonGLApplet.this, MesonGLApplet.getLightMap(MesonGLApplet.this).getTextureId());
                    } else {
                        USE_BG_TEXTURE = false;
                    }
                    if (shaderWasActive) {
                        glslShader.disable();
                    }
                }
                // The background flag is cleared whether or not lighting was applied.
                MesonGLApplet.setBackgroundFlag(MesonGLApplet.this, false);
                if (!lightingApplied) {
                    // USE_BG_TEXTURE is static, so this value carries over to every instance and
                    // to later frames.
                    if (MesonApplet.hardwareAccel && !MesonGLApplet.isRecording()) {
                        USE_BG_TEXTURE = false;
                    }
                    gl.glClearColor(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, 1.0F);
                    // 16384 is the color buffer bit.
                    gl.glClear(16384);
                    // This is skipped for pure white, whatever the alpha byte, and also when
                    // glslShader is null.
                    if (glslShader != null && (color & 0xFFFFFF) != 0xFFFFFF) {
                        // A 1 by 1 scissor at the origin limits the white clear to a single pixel.
                        // The previous box and enable state are put back right after.
                        int[] scissorBox = new int[4];
                        boolean scissorEnabled = gl.glIsEnabled(3089);
                        if (!scissorEnabled) {
                            gl.glEnable(3089);
                        }
                        gl.glGetIntegerv(3088, scissorBox, 0);
                        gl.glScissor(0, 0, 1, 1);
                        gl.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
                        gl.glClear(16384);
                        gl.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
                        if (!scissorEnabled) {
                            gl.glDisable(3089);
                        }
                        if (!isMac || MesonGLApplet.this.hardwareMipmaps) {
                            gl.glDisable(3553);
                            glslShader.setTextureFlags(false, false, false, false, false);
                            glslShader.setColorScale(1.0F, 1.0F, 1.0F, 1.0F);
                            gl.glShadeModel(7424);
                            gl.glColor4f(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, 1.0F);
                            // This draws a single point in the background color, only when one of
                            // the exact rotation comparisons holds. Otherwise the begin and end
                            // pair is empty.
                            gl.glBegin(0);
                            if (MesonGLApplet.getRotationX(MesonGLApplet.this) == 90.0D) {
                                gl.glVertex3f(0.0F, 0.0F, 0.0F);
                            } else if (MesonGLApplet.getRotationY(MesonGLApplet.this) == 0.0D) {
                                gl.glVertex3f(1.0F, getSize().height, 0.0F);
                            } else if (MesonGLApplet.getRotationZ(MesonGLApplet.this) == -90.0D) {
                                gl.glVertex3f(getSize().height, getSize().width, 0.0F);
                            }
                            gl.glEnd();
                        }
                    }
                }
                return false;
            }

            int[] scissorBox = null;
            boolean scissorEnabled = false;

            try {
                // A batch registered for this raster draws it in place of the code below. The
                // scissor state is captured first so the finally block can undo whatever the batch
                // changes. This is the only path that returns true.
                for (int i = 0; i < MesonGLApplet.this.betaPasses.size(); i++) {
                    BatchState batch = (BatchState) MesonGLApplet.this.betaPasses.get(i);
                    if (batch.raster == raster) {
                        scissorEnabled = gl.glIsEnabled(3089);
                        scissorBox = new int[4];
                        gl.glGetIntegerv(3088, scissorBox, 0);
                        batch.renderFrame(gl, x, y, alpha);
                        return true;
                    }
                }

                // This is checked after the batch search, so batched rasters still draw when the
                // test flag is set.
                if (MesonGLApplet.TEST_NO_2D) {
                    return false;
                }

                if (clipRect != null) {
                    scissorEnabled = gl.glIsEnabled(3089);
                    scissorBox = new int[4];
                    gl.glGetIntegerv(3088, scissorBox, 0);
                    Dimension appletSize = MesonGLApplet.this.getSize();
                    int left;
                    int right;
                    int top;
                    int bottom;
                    // There are three orientations. With skewX 0 the clip is used as given. With a
                    // negative skewY the column range is mirrored against the width and the rows
                    // come from clipRect[0] and [1]. Otherwise the rows are mirrored against the
                    // height.
                    if (MesonGLApplet.getSkewX(MesonGLApplet.this) == 0.0D) {
                        left = clipRect[0];
                        right = clipRect[1];
                        top = clipRect[3];
                        bottom = clipRect[2];
                    } else if (MesonGLApplet.getSkewY(MesonGLApplet.this) < 0.0D) {
                        left = appletSize.width - clipRect[3];
                        right = appletSize.width - clipRect[2];
                        top = clipRect[1];
                        bottom = clipRect[0];
                    } else {
                        left = clipRect[2];
                        right = clipRect[3];
                        top = appletSize.height - clipRect[0];
                        bottom = appletSize.height - clipRect[1];
                    }

                    // In flipped mode the edges are remapped with the flip offsets and scales
                    // before the row conversion below.
                    if (MesonGLApplet.isFlipped(MesonGLApplet.this)) {
                        top = (int) (MesonGLApplet.getFlipX0(MesonGLApplet.this) + top * MesonGLApplet.getFlipScaleX(MesonGLApplet.this));
                        bottom = (int) (MesonGLApplet.getFlipY0(MesonGLApplet.this) + bottom * MesonGLApplet.getFlipScaleY(MesonGLApplet.this));
                        left = (int) (MesonGLApplet.getOffsetX0(MesonGLApplet.this) + left * MesonGLApplet.getScaleX0(MesonGLApplet.this));
                        right = (int) (MesonGLApplet.getOffsetY0(MesonGLApplet.this) + right * MesonGLApplet.getScaleY0(MesonGLApplet.this));
                    }

                    // Clip rows are converted to OpenGL's bottom-left origin: with a height of
                    // 600, a row of 100 becomes 500.
                    top = appletSize.height - top;
                    bottom = appletSize.height - bottom;
                    if (scissorEnabled) {
                        // The clip is intersected with the scissor box already set, so a sprite
                        // clip cannot widen an outer clip. Clip left 10 and right 150 against a
                        // box at 0 with width 100 gives x 10 and w 90. These x and y shadow the
                        // sprite fields only inside this block.
                        int x = RasterGluon.fastMax(left, scissorBox[0]);
                        int y = RasterGluon.fastMax(top, scissorBox[1]);
                        int w = RasterGluon.fastMin(right, scissorBox[0] + scissorBox[2]) - x;
                        int h = RasterGluon.fastMin(bottom, scissorBox[1] + scissorBox[3]) - y;
                        // glScissor rejects a negative width or height. An empty intersection is
                        // therefore clamped to 0, which clips everything.
                        if (w < 0) {
                            w = 0;
                        }

                        if (h < 0) {
                            h = 0;
                        }

                        gl.glEnable(3089);
                        gl.glScissor(x, y, w, h);
                    } else {
                        int x = left;
                        int y = top;
                        int w = right - left;
                        int h = bottom - top;
                        if (w < 0) {
                            w = 0;
                        }

                        if (h < 0) {
                            h = 0;
                        }

                        gl.glEnable(3089);
                        gl.glScissor(x, y, w, h);
                    }
                }

                boolean smoothMode = smoothing;
                float scaleX = 0.0F;
                float scaleY = 0.0F;
                float w;
                float h;
                if (video != null) {
                    try {
                        // A decode failure is only printed, and the sprite is still drawn with the
                        // frame the reader already holds.
                        video.decodeRequested();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (updateVideo) {
                        video.setupTexture(false);
                    }
                    if (playVideo) {
                        video.uploadFrame(MesonGLApplet.this, gl, raster.getInst());
                        // Counted once per uploaded video frame, as width times height.
                        MesonGLApplet.renderedTextureCount++;
                        MesonGLApplet.totalRenderedTexturePixels += video.getWidth() * video.getHeight();
                    }
                }

                boolean solidColor = raster.isSolidColor();
                if (solidColor) {
                    if (MesonGLApplet.USE_SHADER_2D) {
                        MesonGLApplet.this.bindDefaultTexture(gl);
                    } else {
                        gl.glDisable(3553);
                    }

                    int color = raster.getSolidColor();
                    // The unsigned shift keeps the top byte in 0..255; a signed shift would make
                    // any alpha of 0x80 or more negative. The colors below are premultiplied by
                    // this alpha: sprite alpha 128 and color 0xFF00FF00 give alpha 0.502 and green
                    // 0.502.
                    float alpha = this.alpha / 255.0F * (color >>> 24) / 255.0F;
                    gl.glColor4f(((color >> 16) & 0xFF) * alpha / 255.0F, ((color >> 8) & 0xFF) * alpha / 255.0F, (color & 0xFF) * alpha / 255.0F, alpha);
                    Dimension size = new Dimension();
                    raster.getSize(size);
                    // From here on h holds the width and w the height. All quad, nine-slice and
                    // pixel-count math uses them that way, so swapping them changes the drawn
                    // orientation.
                    h = size.width;
                    w = size.height;
                    if (MesonGLApplet.this.generateMipmaps && MesonGLApplet.this.glslShader.isActive()) {
                        MesonGLApplet.this.glslShader.setTextureFlags(false, false, false, false, false);
                        MesonGLApplet.this.glslShader.setColorScale(alpha, alpha, alpha, alpha);
                    }
                } else if (video != null) {
                    h = video.getWidth();
                    w = video.getHeight();
                    scaleX = video.getAspectWidth();
                    scaleY = video.getAspectHeight();
                } else {
                    RasterTexture texture;
                    try {
                        // Pixels stay protected only while the load state is checked and the
                        // texture is bound. The finally block releases them even on the early
                        // return.
                        raster.protectPixels(true);
                        if (!raster.isLoaded() || raster.isZeroSize()) {
                            return false;
                        }

                        texture = MesonGLApplet.this.bindRasterTexture(gl, raster, cacheFlag, false, null, 0, false);
                    } finally {
                        raster.protectPixels(false);
                    }

                    if (texture == null) {
                        return false;
                    }

                    if (texture.downscaled) {
                        scaleY = 1.0F;
                        scaleX = 1.0F;
                    } else {
                        // The texture may be larger than the raster, so only the raster's share is
                        // sampled. A raster 100 pixels wide in a 128 texel texture gives scaleX
                        // 0.78125. A downscaled texture is sampled whole.
                        scaleX = texture.rasterSize.width / (float) texture.texWidth;
                        scaleY = texture.rasterSize.height / (float) texture.texHeight;
                    }
                    h = texture.rasterSize.width;
                    w = texture.rasterSize.height;
                }

                if (!solidColor) {
                    // Clamp to edge (33071) is set on both axes, so filtering at the border does
                    // not wrap to the opposite edge or pick up padding. 10241 is the minifying
                    // filter, 9729 is linear and 9728 is nearest.
                    gl.glTexParameterf(3553, 10242, 33071.0F);
                    gl.glTexParameterf(3553, 10243, 33071.0F);
                    if (MesonGLApplet.isLinearFilter(MesonGLApplet.this)) {
                        gl.glTexParameterf(3553, 10241, 9729.0F);
                    } else {
                        gl.glTexParameterf(3553, 10241, 9728.0F);
                    }

                    // Modulate mode multiplies each texel by the current color. The grey color set
                    // below therefore scales the texture by the sprite alpha.
                    gl.glTexEnvf(8960, 8704, 8448.0F);
                    gl.glEnable(3553);
                    float alpha = this.alpha / 255.0F;
                    gl.glColor4f(alpha, alpha, alpha, alpha);
                    if (MesonGLApplet.this.generateMipmaps && MesonGLApplet.this.glslShader.isActive()) {
                        MesonGLApplet.this.glslShader.setTextureFlags(true, false, false, false, false);
                        MesonGLApplet.this.glslShader.setColorScale(alpha, alpha, alpha, alpha);
                    }
                }

                gl.glShadeModel(7424);
                String inst = raster.getInst();
                FastVector nineSlice = (FastVector) MesonGLApplet.getGlobalBoard(MesonGLApplet.this).getGlobal(MesonGLApplet.getPairs(MesonGLApplet.this).newStringPair(inst, ".9patch"), FastVector.class);
                // Nine-slice drawing needs exactly four entries: the left, right, top and bottom
                // edge expressions evaluated below.
                boolean ninePatchEnabled = nineSlice.size() == 4;
                float origH = h;
                float origW = w;
                if (ninePatchEnabled) {
                    // Clearing the field sends this and every later call through the sliced path
                    // in the else branch, not the single quad below. The field is never set back
                    // to true here.
                    this.ninePatch = false;
                    // The target size comes from the width and height globals, while origH and
                    // origW keep the texture size for the slice coordinates.
                    h = (float) ((Double) MesonGLApplet.getWidthBoard(MesonGLApplet.this).getGlobal(MesonGLApplet.getWidthPairs(MesonGLApplet.this).newStringPair(inst, ".width"), Double.class)).doubleValue();
                    w = (float) ((Double) MesonGLApplet.getHeightBoard(MesonGLApplet.this).getGlobal(MesonGLApplet.getHeightPairs(MesonGLApplet.this).newStringPair(inst, ".height"), Double.class)).doubleValue();
                }

                if (ninePatch) {
                    if (!solidColor) {
                        // Smooth mode sets both filters to linear. Otherwise only magnification
                        // becomes nearest, and minification keeps the filter chosen above.
                        if (smoothMode) {
                            gl.glTexParameterf(3553, 10240, 9729.0F);
                            gl.glTexParameterf(3553, 10241, 9729.0F);
                        } else {
                            gl.glTexParameterf(3553, 10240, 9728.0F);
                        }
                    }

                    // The stencil is used only when the sprite is smaller than the viewport.
                    // Function always (519) with op zero on all three outcomes writes 0 into the
                    // stencil under every drawn fragment.
                    if (clearedStencil && MesonGLApplet.toScreenCoord(false, h) < MesonGLApplet.this.getWidth() && MesonGLApplet.toScreenCoord(false, w) < MesonGLApplet.this.getHeight()) {
                        gl.glEnable(2960);
                        gl.glStencilFunc(519, 0, 1);
                        gl.glStencilOp(0, 0, 0);
                    }

                    if (MesonGLApplet.getDebugBoard() != null && MesonGLApplet.isLightingOn(MesonGLApplet.this) && MesonGLApplet.getDebugBoard().isTracing()) {
                        int screenW = MesonGLApplet.this.getWidth();
                        int screenH = MesonGLApplet.this.getHeight();
                        OcclusionProbe.addRect(x / screenW, y / screenH, (x + h) / screenW, (y + w) / screenH);
                    }

                    gl.glBegin(7);
                    gl.glTexCoord2f(0.0F, 0.0F);
                    gl.glVertex3f(MesonGLApplet.toScreenCoord(smoothMode, x), MesonGLApplet.toScreenCoord(smoothMode, y), 0.0F);
                    gl.glTexCoord2f(0.0F, scaleY);
                    gl.glVertex3f(MesonGLApplet.toScreenCoord(smoothMode, x), MesonGLApplet.toScreenCoord(smoothMode, y + w), 0.0F);
                    gl.glTexCoord2f(scaleX, scaleY);
                    gl.glVertex3f(MesonGLApplet.toScreenCoord(smoothMode, x + h), MesonGLApplet.toScreenCoord(smoothMode, y + w), 0.0F);
                    gl.glTexCoord2f(scaleX, 0.0F);
                    gl.glVertex3f(MesonGLApplet.toScreenCoord(smoothMode, x + h), MesonGLApplet.toScreenCoord(smoothMode, y), 0.0F);
                    gl.glEnd();
                    // These counters are statistics only: one texture and the untransformed width
                    // times height.
                    MesonGLApplet.renderedTextureCount++;
                    MesonGLApplet.totalRenderedTexturePixels = (int) (MesonGLApplet.totalRenderedTexturePixels + h * w);
                    MesonGLApplet.countPixels(h * w);
                } else {
                    if (!solidColor) {
                        // Nine-slice sprites always filter linearly; other sprites do so only when
                        // the bilinear global matches "true".
                        boolean bilinear = ninePatchEnabled || "true" == MesonGLApplet.getBilinearBoard(MesonGLApplet.this).getGlobal(MesonGLApplet.getBilinearPairs(MesonGLApplet.this).newStringPair(inst, ".bilinear"), String.class);
                        gl.glTexParameterf(3553, 10240, bilinear ? 9729.0F : 9728.0F);
                        gl.glTexParameterf(3553, 10241, bilinear ? 9729.0F : 9728.0F);
                    }

                    // This is the sprite's 2D matrix, divided by texScale. A texScale of 2 turns 1
                    // into 0.5 and draws the texture at half size. texScale must be nonzero.
                    float w00 = (float) ((Double) MesonGLApplet.getW00Board(MesonGLApplet.this).getGlobal(MesonGLApplet.getW00Pairs(MesonGLApplet.this).newStringPair(inst, ".w00"), Double.class)).doubleValue() / texScale;
                    float w01 = (float) ((Double) MesonGLApplet.getW01Board(MesonGLApplet.this).getGlobal(MesonGLApplet.getW01Pairs(MesonGLApplet.this).newStringPair(inst, ".w01"), Double.class)).doubleValue() / texScale;
                    float w10 = (float) ((Double) MesonGLApplet.getW10Board(MesonGLApplet.this).getGlobal(MesonGLApplet.getW10Pairs(MesonGLApplet.this).newStringPair(inst, ".w10"), Double.class)).doubleValue() / texScale;
                    float w11 = (float) ((Double) MesonGLApplet.getW11Board(MesonGLApplet.this).getGlobal(MesonGLApplet.getW11Pairs(MesonGLApplet.this).newStringPair(inst, ".w11"), Double.class)).doubleValue() / texScale;
                    float tx = x;
                    float ty = y;
                    if (rotation != 0.0F) {
                        // This converts degrees to radians, and the uniform scale is folded into
                        // the sine and cosine.
                        double radians = rotation * 0.017453292519943295;
                        float cosR = scale * (float) Math.cos(radians);
                        float sinR = scale * (float) Math.sin(radians);
                        float anchorX = (float) ((Double) MesonGLApplet.getAnchorXBoard(MesonGLApplet.this).getGlobal(MesonGLApplet.getAnchorXPairs(MesonGLApplet.this).newStringPair(inst, ".anchorX"), Double.class)).doubleValue();
                        float anchorY = (float) ((Double) MesonGLApplet.getAnchorYBoard(MesonGLApplet.this).getGlobal(MesonGLApplet.getAnchorYPairs(MesonGLApplet.this).newStringPair(inst, ".anchorY"), Double.class)).doubleValue();
                        // rotation about the anchor, composed with the sprite's own matrix
                        float m00 = cosR;
                        float m01 = -sinR;
                        float m02 = -anchorX * m00 - anchorY * m01;
                        float m10 = sinR;
                        float m11 = cosR;
                        float m12 = -anchorX * m10 - anchorY * m11;
                        float old00 = w00;
                        float old01 = w01;
                        float oldX = tx;
                        float old10 = w10;
                        float old11 = w11;
                        float oldY = ty;
                        w00 = old00 * m00 + old01 * m10;
                        w01 = old00 * m01 + old01 * m11;
                        tx = old00 * m02 + old01 * m12 + oldX + anchorX * old00 + anchorY * old01;
                        w10 = old10 * m00 + old11 * m10;
                        w11 = old10 * m01 + old11 * m11;
                        ty = old10 * m02 + old11 * m12 + oldY + anchorX * old01 + anchorY * old11;
                    } else if (scale != 1.0F) {
                        float anchorX = (float) ((Double) MesonGLApplet.getAnchorXBoard2(MesonGLApplet.this).getGlobal(MesonGLApplet.getAnchorXPairs2(MesonGLApplet.this).newStringPair(inst, ".anchorX"), Double.class)).doubleValue();
                        float anchorY = (float) ((Double) MesonGLApplet.getAnchorYBoard2(MesonGLApplet.this).getGlobal(MesonGLApplet.getAnchorYPairs2(MesonGLApplet.this).newStringPair(inst, ".anchorY"), Double.class)).doubleValue();
                        // scaling about the anchor, composed with the sprite's own matrix
                        float offsetX = -anchorX * scale;
                        float offsetY = -anchorY * scale;
                        float old00 = w00;
                        float old01 = w01;
                        float oldX = tx;
                        float old10 = w10;
                        float old11 = w11;
                        float oldY = ty;
                        w00 = old00 * scale;
                        w01 = old01 * scale;
                        tx = old00 * offsetX + old01 * offsetY + oldX + anchorX * old00 + anchorY * old01;
                        w10 = old10 * scale;
                        w11 = old11 * scale;
                        ty = old10 * offsetX + old11 * offsetY + oldY + anchorX * old01 + anchorY * old11;
                    }

                    // This is the same stencil rule as the plain quad, measured on the diagonal
                    // extent of the transformed quad.
                    if ((isPresenting(MesonGLApplet.this) || fastShadowRequested) && clearedStencil && MesonGLApplet.toScreenCoord(false, tx + w00 * h + w01 * w) - MesonGLApplet.toScreenCoord(false, tx) < MesonGLApplet.this.getWidth() && MesonGLApplet.toScreenCoord(false, ty + w10 * h + w11 * w) - MesonGLApplet.toScreenCoord(false, ty) < MesonGLApplet.this.getHeight()) {
                        gl.glEnable(2960);
                        gl.glStencilFunc(519, 0, 1);
                        gl.glStencilOp(0, 0, 0);
                    }

                    if (ninePatchEnabled) {
                        float left = 0.0F;
                        float right = 0.0F;
                        float top = 0.0F;
                        float bottom = 0.0F;

                        try {
                            // Each edge moves half a texel inward, so linear filtering at a slice
                            // seam does not sample the neighbouring slice. If an evaluation
                            // throws, the edges not yet assigned stay 0 and drawing goes on.
                            left = (float) ((Double) MesonGLApplet.getEvaluator0(MesonGLApplet.this).evaluate(nineSlice.get(0), Double.class)).doubleValue() + 0.5F;
                            right = (float) ((Double) MesonGLApplet.getEvaluator1(MesonGLApplet.this).evaluate(nineSlice.get(1), Double.class)).doubleValue() - 0.5F;
                            top = (float) ((Double) MesonGLApplet.getEvaluator2(MesonGLApplet.this).evaluate(nineSlice.get(2), Double.class)).doubleValue() + 0.5F;
                            bottom = (float) ((Double) MesonGLApplet.getEvaluator3(MesonGLApplet.this).evaluate(nineSlice.get(3), Double.class)).doubleValue() - 0.5F;
                        } catch (MesonException e) {
                        }

                        // These are the border fractions of the target size. Take a texture 64
                        // texels wide, left 8.5, right 55.5 and a target width of 200. Then
                        // leftFrac is 0.0425 and rightFrac is (200 - 8.5) / 200 = 0.9575, so the
                        // corners keep their texel size and only the middle stretches.
                        float leftFrac = left / h;
                        float rightFrac = (h - (origH - right)) / h;
                        float topFrac = top / w;
                        float bottomFrac = (w - (origW - bottom)) / w;
                        // These clamps keep the fractions in order when the target is smaller than
                        // the two borders together, so the slices never overlap in reverse.
                        if (leftFrac > 1.0F) {
                            leftFrac = 1.0F;
                        }

                        if (rightFrac < leftFrac) {
                            rightFrac = leftFrac;
                        }

                        if (topFrac > 1.0F) {
                            topFrac = 1.0F;
                        }

                        if (bottomFrac < topFrac) {
                            bottomFrac = topFrac;
                        }

                        // Screen corners of the whole sprite
                        float x00 = MesonGLApplet.toScreenCoord(smoothMode, tx);
                        float y00 = MesonGLApplet.toScreenCoord(smoothMode, ty);
                        float x01 = MesonGLApplet.toScreenCoord(smoothMode, tx + w01 * w);
                        float y01 = MesonGLApplet.toScreenCoord(smoothMode, ty + w11 * w);
                        float x11 = MesonGLApplet.toScreenCoord(smoothMode, tx + w00 * h + w01 * w);
                        float y11 = MesonGLApplet.toScreenCoord(smoothMode, ty + w10 * h + w11 * w);
                        float x10 = MesonGLApplet.toScreenCoord(smoothMode, tx + w00 * h);
                        float y10 = MesonGLApplet.toScreenCoord(smoothMode, ty + w10 * h);
                        float topStepX = (x01 - x00) * topFrac;
                        float topStepY = (y01 - y00) * topFrac;
                        float leftStepX = (x10 - x00) * leftFrac;
                        float leftStepY = (y10 - y00) * leftFrac;
                        float bottomStepX = (x01 - x00) * bottomFrac;
                        float bottomStepY = (y01 - y00) * bottomFrac;
                        float rightStepX = (x10 - x00) * rightFrac;
                        float rightStepY = (y10 - y00) * rightFrac;
                        // Grid points: first letter is the column (0, l, r, 1), second the row (0, t, b, 1)
                        float x0t = x00 + topStepX;
                        float y0t = y00 + topStepY;
                        float xlt = x0t + leftStepX;
                        float ylt = y0t + leftStepY;
                        float xl0 = x00 + leftStepX;
                        float yl0 = y00 + leftStepY;
                        float x0b = x00 + bottomStepX;
                        float y0b = y00 + bottomStepY;
                        float xl1 = x01 + leftStepX;
                        float yl1 = y01 + leftStepY;
                        float xlb = x0b + leftStepX;
                        float ylb = y0b + leftStepY;
                        float xr0 = x00 + rightStepX;
                        float yr0 = y00 + rightStepY;
                        float xrt = xr0 + topStepX;
                        float yrt = yr0 + topStepY;
                        float x1t = x10 + topStepX;
                        float y1t = y10 + topStepY;
                        float xrb = x0b + rightStepX;
                        float yrb = y0b + rightStepY;
                        float xr1 = x01 + rightStepX;
                        float yr1 = y01 + rightStepY;
                        float x1b = x10 + bottomStepX;
                        float y1b = y10 + bottomStepY;
                        // Texture coordinates come from the original texture size and span 0..1.
                        // They do not use the scaleX and scaleY of the plain quad. For left 8.5 on
                        // a 64 texel texture, uLeft is 0.1328.
                        float uLeft = left / origH;
                        float uRight = right / origH;
                        float vTop = top / origW;
                        float vBottom = bottom / origW;
                        // Nine quads, by column from left to right and, within each column, from
                        // top to bottom. All use the same corner order as the plain quad.
                        gl.glBegin(7);
                        gl.glTexCoord2f(0.0F, 0.0F);
                        gl.glVertex3f(x00, y00, 0.0F);
                        gl.glTexCoord2f(0.0F, vTop);
                        gl.glVertex3f(x0t, y0t, 0.0F);
                        gl.glTexCoord2f(uLeft, vTop);
                        gl.glVertex3f(xlt, ylt, 0.0F);
                        gl.glTexCoord2f(uLeft, 0.0F);
                        gl.glVertex3f(xl0, yl0, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(0.0F, vTop);
                        gl.glVertex3f(x0t, y0t, 0.0F);
                        gl.glTexCoord2f(0.0F, vBottom);
                        gl.glVertex3f(x0b, y0b, 0.0F);
                        gl.glTexCoord2f(uLeft, vBottom);
                        gl.glVertex3f(xlb, ylb, 0.0F);
                        gl.glTexCoord2f(uLeft, vTop);
                        gl.glVertex3f(xlt, ylt, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(0.0F, vBottom);
                        gl.glVertex3f(x0b, y0b, 0.0F);
                        gl.glTexCoord2f(0.0F, 1.0F);
                        gl.glVertex3f(x01, y01, 0.0F);
                        gl.glTexCoord2f(uLeft, 1.0F);
                        gl.glVertex3f(xl1, yl1, 0.0F);
                        gl.glTexCoord2f(uLeft, vBottom);
                        gl.glVertex3f(xlb, ylb, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(uLeft, 0.0F);
                        gl.glVertex3f(xl0, yl0, 0.0F);
                        gl.glTexCoord2f(uLeft, vTop);
                        gl.glVertex3f(xlt, ylt, 0.0F);
                        gl.glTexCoord2f(uRight, vTop);
                        gl.glVertex3f(xrt, yrt, 0.0F);
                        gl.glTexCoord2f(uRight, 0.0F);
                        gl.glVertex3f(xr0, yr0, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(uLeft, vTop);
                        gl.glVertex3f(xlt, ylt, 0.0F);
                        gl.glTexCoord2f(uLeft, vBottom);
                        gl.glVertex3f(xlb, ylb, 0.0F);
                        gl.glTexCoord2f(uRight, vBottom);
                        gl.glVertex3f(xrb, yrb, 0.0F);
                        gl.glTexCoord2f(uRight, vTop);
                        gl.glVertex3f(xrt, yrt, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(uLeft, vBottom);
                        gl.glVertex3f(xlb, ylb, 0.0F);
                        gl.glTexCoord2f(uLeft, 1.0F);
                        gl.glVertex3f(xl1, yl1, 0.0F);
                        gl.glTexCoord2f(uRight, 1.0F);
                        gl.glVertex3f(xr1, yr1, 0.0F);
                        gl.glTexCoord2f(uRight, vBottom);
                        gl.glVertex3f(xrb, yrb, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(uRight, 0.0F);
                        gl.glVertex3f(xr0, yr0, 0.0F);
                        gl.glTexCoord2f(uRight, vTop);
                        gl.glVertex3f(xrt, yrt, 0.0F);
                        gl.glTexCoord2f(1.0F, vTop);
                        gl.glVertex3f(x1t, y1t, 0.0F);
                        gl.glTexCoord2f(1.0F, 0.0F);
                        gl.glVertex3f(x10, y10, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(uRight, vTop);
                        gl.glVertex3f(xrt, yrt, 0.0F);
                        gl.glTexCoord2f(uRight, vBottom);
                        gl.glVertex3f(xrb, yrb, 0.0F);
                        gl.glTexCoord2f(1.0F, vBottom);
                        gl.glVertex3f(x1b, y1b, 0.0F);
                        gl.glTexCoord2f(1.0F, vTop);
                        gl.glVertex3f(x1t, y1t, 0.0F);
                        gl.glEnd();
                        gl.glBegin(7);
                        gl.glTexCoord2f(uRight, vBottom);
                        gl.glVertex3f(xrb, yrb, 0.0F);
                        gl.glTexCoord2f(uRight, 1.0F);
                        gl.glVertex3f(xr1, yr1, 0.0F);
                        gl.glTexCoord2f(1.0F, 1.0F);
                        gl.glVertex3f(x11, y11, 0.0F);
                        gl.glTexCoord2f(1.0F, vBottom);
                        gl.glVertex3f(x1b, y1b, 0.0F);
                        gl.glEnd();
                        MesonGLApplet.renderedTextureCount++;
                        MesonGLApplet.totalRenderedTexturePixels = (int) (MesonGLApplet.totalRenderedTexturePixels + h * w);
                        MesonGLApplet.countPixels(h * w);
                    } else {
                        gl.glBegin(7);
                        gl.glTexCoord2f(0.0F, 0.0F);
                        gl.glVertex3f(MesonGLApplet.toScreenCoord(smoothMode, tx), MesonGLApplet.toScreenCoord(smoothMode, ty), 0.0F);
                        gl.glTexCoord2f(0.0F, scaleY);
                        gl.glVertex3f(MesonGLApplet.toScreenCoord(smoothMode, tx + w01 * w), MesonGLApplet.toScreenCoord(smoothMode, ty + w11 * w), 0.0F);
                        gl.glTexCoord2f(scaleX, scaleY);
                        gl.glVertex3f(MesonGLApplet.toScreenCoord(smoothMode, tx + w00 * h + w01 * w), MesonGLApplet.toScreenCoord(smoothMode, ty + w10 * h + w11 * w), 0.0F);
                        gl.glTexCoord2f(scaleX, 0.0F);
                        gl.glVertex3f(MesonGLApplet.toScreenCoord(smoothMode, tx + w00 * h), MesonGLApplet.toScreenCoord(smoothMode, ty + w10 * h), 0.0F);
                        gl.glEnd();
                        MesonGLApplet.renderedTextureCount++;
                        MesonGLApplet.totalRenderedTexturePixels = (int) (MesonGLApplet.totalRenderedTexturePixels + h * w00 * w * w11);
                        MesonGLApplet.countPixels(h * w00 * w * w11);
                    }
                }

                // The stencil is turned off only when presenting or when a fast shadow was
                // requested. The plain quad branch enables it without that condition.
                if (isPresenting(MesonGLApplet.this) || fastShadowRequested) {
                    gl.glDisable(2960);
                }

                // The video texture is unbound after the quad only when it was set up in this
                // call.
                if (updateVideo) {
                    video.unbindTexture();
                }

                if (playVideo && video == null) {
                    System.err.println("VIDEO_SHADER && kvcJarReader==null at " + raster.getInst());
                }

                if (playVideo) {
                    video.finishFrame(MesonGLApplet.this);
                }

                return false;
            } finally {
                // The finally block runs on every exit from the try, including the early returns.
                // It puts back the scissor box captured before a batch draw or clipping, then sets
                // the scissor test to the captured state. When nothing was captured,
                // scissorEnabled is still false, so the scissor test is left disabled.
                if (scissorBox != null) {
                    gl.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
                }

                if (scissorEnabled) {
                    gl.glEnable(3089);
                } else {
                    gl.glDisable(3089);
                }

            }
        }
    }

}
