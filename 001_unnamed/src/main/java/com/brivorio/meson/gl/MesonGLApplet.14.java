package com.brivorio.meson.gl;

import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.StringPair;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.scene.MesonScene;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Vector;
import javax.media.opengl.GL2;
import javax.media.opengl.GLEventListener;

import unnamed.DitheredLightMap;
import unnamed.FrameBufferObject;
import unnamed.GlowEffect;
import unnamed.GpuTimer;
import unnamed.GraphicMemoryTracker;
import unnamed.ImageLoadWaiter;
import unnamed.PresentationSettings;
import unnamed.RenderBatch;
import unnamed.SceneRenderable;
import unnamed.ShaderProgram;
import unnamed.TransitionRenderer;
import unnamed.TransitionTarget;
import unnamed.Displayable;

/** OpenGL rendering applet for Meson scenes. */
public class MesonGLApplet extends MesonApplet
        implements PresentationSettings, GLEventListener, RasterGLHook, Displayable, TransitionTarget {

    private static String cachedRendererName = null;
    private static boolean initialized = false;
    private static FrameBufferObject renderState;
    private static boolean freezeMode = false;
    private static int frameCounter;
    private static float memoryScale = 0.0f;
    private static float currentPassTime;
    private Vector pendingRasters = new Vector<>();
    private Vector deferredEvents = new Vector<>();
    private static boolean flagClip = false;
    private static int frameIndex;
    private int[] idBuffer = new int[1];
    private float cameraX;
    private float cameraY;
    private float cameraZ;
    public static boolean USE_LEPTON_SHADER = false;
    private StringPair floorInvShaderPair;
    private StringPair fragmentShaderPair;
    private StringPair alphaShaderPair;
    private StringPair blurShaderPair;
    private MesonGLWhiteboard whiteboard;
    private int[] floorTileSteps = {100, 10, 5, 1};
    private int lodIndex = 0;
    private GlowEffect glowEffect;
    public static boolean USE_BG_TEXTURE = true;
    private int backBufferTexture;
    private int bgTextureId;
    private int bgHeight;
    public static boolean REFLECTION_BLUR = true;
    public static boolean REFLECTION_BLUR_ONLY = false;
    private static boolean lowResBlitEnabled = false;
    private static boolean lowResBlitSupported = true;
    private float floorSize = 2.5f;
    private DitheredLightMap ditheredLightMap;
    private TransitionRenderer transitionRenderer;
    private boolean floorOptionFlag;
    private float[] colorTable = {0.3f, 1.0f, 1.0f, 1.0f, 0.5f, 0.5f, 0.3f, 0.3f};
    public boolean inReflectionPass = false;
    public boolean renderOptionFlag;
    public int floor2BoundX;
    public int floor2CenterZ;
    /**
     * floorReflectionFadeStart and exposure are fractions of the floor-to-top height, used for the
     * reflection's low and high Y.
     */
    public float floorReflectionFadeStart = 0.5f;
    public float exposure = 1.0f;
    public float cullDepth;
    public boolean frameDirty = false;
    /**
     * RGBA. The alpha is the reflection alpha whenever the overlay alpha is zero.
     */
    public float[] floorColor = {0.0f, 0.0f, 0.0f, 0.2f};
    public float[] bgOverlay = {0.0f, 0.0f, 0.0f, 0.2f};
    public boolean fastShadowRequested = false;
    public boolean floorTextured = false;
    public String floorTexturePath;
    public int floorRepeat = 2;
    public float floorAttenuationValue = 0.2f;
    public float floorTextureBrightness;
    public float floorFadeDistance = 30.0f;
    public float floorNormalY = 1.0f;
    public boolean debugTiming = false;
    private GpuTimer cameraHelper;
    private double lastTime;
    private double elapsedTime;
    private static float[][] gammaTable = new float[10][256];
    public static final float[][] PRESET_TABLES;
    public ShaderProgram glslShader;
    private ShaderProgram secondaryShader;
    private boolean secondaryShaderEnabled;

    /**
     * Per-batch render state. Its methods read and write the enclosing applet's fields and shader
     * directly.
     */
    class BatchState {
        public MesonScene scene;
        public MesonRaster raster;
        public RenderBatch frameData;
        public SceneRenderable drawable;
        public float alpha;
        public MesonRaster shadowRaster;
        public float cachedScale;
        public int vertexCount;
        public float[] vertexData;
        public int lightCount;
        public int bufferCapacity;
        /**
         * Fixed capacity of 1024 object slots.
         */
        public ObjectRuntime[] objects = new ObjectRuntime[1024];
        public FloatBuffer texBuffer;
        public int[] indexBuffer;
        public int frameId;
        public float diffuseScale = 0.0f;
        private int boundTextureId = -1;
        private boolean hasNormals = false;
        private boolean dirty = false;

        private final void drawReflectionPass(GL2 gl) {
            // Returns before any GL state is changed when there is no view controller.
            if (getViewController(MesonGLApplet.this) == null) {
                return;
            }

            // The shader is off while the blur draws. It is re-enabled afterwards only if it was
            // enabled before.
            boolean wasShader = false;
            if (glslShader != null) {
                wasShader = glslShader.isEnabled();
                glslShader.disable();
            }
            gl.glEnable(GL2.GL_STENCIL_TEST);
            if (REFLECTION_BLUR_ONLY) {
                // Ref 3 with mask 0x03 passes only where both low stencil bits are set. The other
                // branch needs only the low bit.
                gl.glStencilFunc(GL2.GL_EQUAL, 3, 0x03);
            } else {
                gl.glStencilFunc(GL2.GL_EQUAL, 1, 0x01);
            }
            gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
            getViewController(MesonGLApplet.this).renderBlur(gl, MesonGLApplet.this.getWidth(),
                    MesonGLApplet.this.getHeight());
            gl.glDisable(GL2.GL_STENCIL_TEST);

            if (wasShader) {
                glslShader.enable();
            }
        }

        private final void updateCameraState() {
            if (getFloorStep(MesonGLApplet.this) == 0.0f) {
                // Camera distance = 10 * viewDistance * tan(fov / 2), with degrees converted to
                // radians. Example: viewDistance 5 and fov 60 give 10 * 5 * tan(30°) ≈ 28.87.
                setCameraDistance(MesonGLApplet.this,
                        10.0f * scene.viewDistance * (float) Math.tan(0.017453292519943295 * (scene.fieldOfView / 2.0)));
                if (MesonApplet.compactMode) {
                    setFovScale(MesonGLApplet.this, 1.4);
                }
                setCameraTargetX(MesonGLApplet.this, (scene.maxX + scene.minX) / 2.0f);
                // The target's Y is taken from the negated middle of the scene's Z extent.
                setCameraTargetY(MesonGLApplet.this, -(scene.maxZ + scene.minZ) / 2.0f);
                setCameraTargetZ(MesonGLApplet.this, MesonScene.globalMinY);
            } else if (getFloorStep(MesonGLApplet.this) == -1.0f) {
                setCameraDistance(MesonGLApplet.this, 0.0f);
            }
            setFloorHeight(MesonGLApplet.this, getLodIndex(MesonGLApplet.this));

            // The floor never sits above the lowest point of the scene.
            if (MesonScene.globalMinY < getFloorHeight(MesonGLApplet.this)) {
                setFloorHeight(MesonGLApplet.this, MesonScene.globalMinY);
            }
        }

        private final boolean drawFloorReflection(GL2 gl) {
            float nuReflectionAlpha = 1.0f;
            // In compact mode the reflection fades with field of view. Example: min 20, max 80,
            // fov 50 gives norm 0.5 and alpha (0.5 - 0.33) / 0.33 ≈ 0.52. Below 0.33 nothing is
            // drawn, and from 0.66 upward alpha stays 1. A zero or negative range disables the
            // fade.
            if (MesonApplet.compactMode && isBlurActive()) {
                float opyRange = scene.maxFieldOfView - scene.minFieldOfView;
                if (opyRange > 0.0f) {
                    float opyNorm = (scene.fieldOfView - scene.minFieldOfView) / opyRange;
                    if (opyNorm < 0.33f) {
                        // This early return skips the isFloorReflection reset at the end of the
                        // method and reports that no reflection was drawn.
                        return false;
                    }
                    if (opyNorm < 0.66f) {
                        nuReflectionAlpha = (opyNorm - 0.33f) / 0.33f;
                    }
                }
            }

            // Shadows are switched off in the shader for the reflection pass. Nothing in this
            // method switches them back on.
            if (isShadowEnabled(MesonGLApplet.this)) {
                glslShader.setUniform("shadowEnabled", 0);
            }

            if (scene.floorReflection > 0.0f) {
                gl.glEnable(GL2.GL_STENCIL_TEST);
                // && binds tighter than ||, so this reads (REFLECTION_BLUR &&
                // REFLECTION_BLUR_ONLY) || fastShadowRequested. Ref 3 with mask 0x01 only tests
                // the low bit. GL_REPLACE writes 3, limited by the stencil write mask, where the
                // depth test passes.
                if (REFLECTION_BLUR && REFLECTION_BLUR_ONLY || fastShadowRequested) {
                    gl.glStencilFunc(GL2.GL_EQUAL, 3, 0x01);
                    gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
                } else {
                    gl.glStencilFunc(GL2.GL_EQUAL, 1, 0x01);
                    gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
                }

                float flipY = getFloorHeight(MesonGLApplet.this);
                float flipTopZ = MesonScene.globalMaxY;
                inReflectionPass = true;

                // This projection push is matched by the pop after the modelview pop. Both checks
                // call usesLowResBlit(), which must give the same answer at both points or the
                // matrix stack goes out of balance.
                if (usesLowResBlit()) {
                    gl.glMatrixMode(GL2.GL_PROJECTION);
                    gl.glPushMatrix();
                }
                // Mirror the scene about the floor plane.
                gl.glMatrixMode(GL2.GL_MODELVIEW);
                gl.glPushMatrix();
                // Reflects about the plane y = flipY - 0.001 / floorNormalY: translate, scale Y by
                // -1, translate back gives y' = 2 * (flipY - 0.001 / floorNormalY) - y. With flipY
                // 0 and floorNormalY 1, a point at y 2 lands at -2.002. floorNormalY must be
                // nonzero.
                gl.glTranslatef(0.0f, flipY - 0.001f / floorNormalY, 0.0f);
                gl.glScalef(1.0f, -1.0f, 1.0f);
                gl.glTranslatef(0.0f, -flipY + 0.001f / floorNormalY, 0.0f);
                // The mirror flips triangle winding, so front faces are culled during this pass.
                // Back-face culling is restored after the pop below.
                gl.glCullFace(GL2.GL_FRONT);

                glslShader.use();
                glslShader.setUniform("isFloorReflection", 1);

                if (USE_BG_TEXTURE) {
                    glslShader.setUniform("bgTex", 4);
                    glslShader.setUniform("useBGTex", 1);
                    gl.glActiveTexture(GL2.GL_TEXTURE0 + 4);
                    gl.glEnable(GL2.GL_TEXTURE_2D);
                    gl.glBindTexture(GL2.GL_TEXTURE_2D, getBgTextureId(MesonGLApplet.this));
                    gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
                    gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
                    gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
                    gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
                    gl.glActiveTexture(GL2.GL_TEXTURE0);
                    gl.glEnable(GL2.GL_TEXTURE_2D);
                } else {
                    glslShader.setUniform("useBGTex", 0);
                }

                float opyDistance = floorFadeDistance;
                // Reflection strength over fade distance, capped at 1. Example: floorReflection 15
                // with floorFadeDistance 30 gives 0.5.
                float localAlpha = (float) Math.min(scene.floorReflection / opyDistance, 1.0);

                // A positive overlay alpha replaces the floor alpha and mixes the overlay colour
                // into the reflection colour.
                if (bgOverlay[3] > 0.0f) {
                    float ba = bgOverlay[3];
                    glslShader.setUniform("floorReflectionColorR",
                            blendReflectionColor(MesonGLApplet.this, floorColor[0], bgOverlay[0], ba * localAlpha));
                    glslShader.setUniform("floorReflectionColorG",
                            blendReflectionColor(MesonGLApplet.this, floorColor[1], bgOverlay[1], ba * localAlpha));
                    glslShader.setUniform("floorReflectionColorB",
                            blendReflectionColor(MesonGLApplet.this, floorColor[2], bgOverlay[2], ba * localAlpha));
                    glslShader.setUniform("floorReflectionColorA", ba * localAlpha * nuReflectionAlpha);
                } else {
                    glslShader.setUniform("floorReflectionColorR", floorColor[0]);
                    glslShader.setUniform("floorReflectionColorG", floorColor[1]);
                    glslShader.setUniform("floorReflectionColorB", floorColor[2]);
                    glslShader.setUniform("floorReflectionColorA", floorColor[3] * localAlpha * nuReflectionAlpha);
                }

                glslShader.setUniform("bgrReflectionColorR", floorColor[0]);
                glslShader.setUniform("bgrReflectionColorG", floorColor[1]);
                glslShader.setUniform("bgrReflectionColorB", floorColor[2]);

                glslShader.setUniform("floorReflectionFade", localAlpha);

                // The fade band is given as fractions of the floor-to-top span. Example: floor 0,
                // globalMaxY 10, floorReflectionFadeStart 0.5 gives a low Y of 5. An exposure of 1
                // below gives a high Y of 10.
                float grid = flipY + floorReflectionFadeStart * (flipTopZ - flipY);
                glslShader.setUniform("floorReflectionLowY", grid);

                float sculpt = flipY + exposure * (flipTopZ - flipY);
                glslShader.setUniform("floorReflectionHighY", sculpt);

                if (USE_LEPTON_SHADER) {
                    glslShader.setUniform("floorReflectionRangeY", sculpt - grid);
                    gl.glDisable(GL2.GL_BLEND);
                }

                // Both matrices are saved around setupViewport and then restored. Any matrix
                // changes it makes are discarded, while non-matrix state such as the viewport
                // stays.
                if (usesLowResBlit()) {
                    gl.glMatrixMode(GL2.GL_PROJECTION);
                    gl.glPushMatrix();
                    gl.glMatrixMode(GL2.GL_MODELVIEW);
                    gl.glPushMatrix();
                    setupViewport(gl, getViewportValue());
                    gl.glMatrixMode(GL2.GL_PROJECTION);
                    gl.glPopMatrix();
                    gl.glMatrixMode(GL2.GL_MODELVIEW);
                    gl.glPopMatrix();

                    getBackBufferFbo(MesonGLApplet.this).bind(gl);
                    gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);
                    // The reflection is rendered into the back-buffer FBO with the stencil test
                    // off. The test is switched back on before the low-res result is drawn, so the
                    // composite is still clipped by the stencil.
                    gl.glDisable(GL2.GL_STENCIL_TEST);
                    renderScene(gl, 0, 0, lightCount, true, true, true, false);
                    getBackBufferFbo(MesonGLApplet.this).blitTo(gl, getLowResFbo(MesonGLApplet.this).framebuffer);
                    int textureId = getLowResFbo(MesonGLApplet.this).getTextureId(0);
                    System.out.println("msfbo_lores.blit fboTexID=" + textureId);

                    getBlitFbo(MesonGLApplet.this).bind(gl);
                    setupViewport(gl);
                    // Fixed-function state for the low-res draw: shader off, blend off, white
                    // colour. Blend and the shader are switched back on afterwards for the
                    // remaining floor passes.
                    glslShader.disable();
                    gl.glDisable(GL2.GL_BLEND);
                    gl.glEnable(GL2.GL_STENCIL_TEST);
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    drawLowResPass(MesonGLApplet.this, gl, textureId);
                    gl.glEnable(GL2.GL_BLEND);
                    glslShader.enable();
                } else {
                    renderScene(gl, 0, 0, lightCount, true, true, true, false);
                }

                inReflectionPass = false;

                gl.glCullFace(GL2.GL_BACK);
                gl.glMatrixMode(GL2.GL_MODELVIEW);
                gl.glPopMatrix();
                if (usesLowResBlit()) {
                    gl.glMatrixMode(GL2.GL_PROJECTION);
                    gl.glPopMatrix();
                }

                gl.glDisable(GL2.GL_STENCIL_TEST);
                // Texture units were rebound during the pass, so the cached binding is invalidated
                // to force the next draw to rebind.
                boundTextureId = -1;
            }

            glslShader.setUniform("isFloorReflection", 0);
            // Returns true exactly when a reflection pass ran.
            return scene.floorReflection > 0.0f;
        }

        public final void drawFloor(GL2 gl) {
            glslShader.setUniform("isFloor", 1);

            if (floorTextured) {

                // The texture is created once, on the first textured draw. Later calls take the
                // rebind branch.
                if (getFloorTextureIds(MesonGLApplet.this) == null) {
                    setFloorTextureIds(MesonGLApplet.this, new int[1]);
                    gl.glGenTextures(1, getFloorTextureIds(MesonGLApplet.this), 0);

                    Image image = Toolkit.getDefaultToolkit().createImage(floorTexturePath);
                    // Waits up to 3000 ms. getWidth/getHeight return -1 while the size is still
                    // unknown, and that is treated as not found.
                    ImageLoadWaiter.prepareAndWait(image, 3000L);
                    if (image != null) {
                        setFloorTexWidth(MesonGLApplet.this, image.getWidth(null));
                        setFloorTexHeight(MesonGLApplet.this, image.getHeight(null));
                    }

                    if (image == null || getFloorTexWidth(MesonGLApplet.this) == -1
                            || getFloorTexHeight(MesonGLApplet.this) == -1) {
                        System.err.println("Floor Texture " + floorTexturePath + " not found");
                        // Clearing floorTextured makes later frames skip texturing instead of
                        // retrying the load.
                        floorTextured = false;
                        return;
                    }

                    int[] iarray = new int[getFloorTexWidth(MesonGLApplet.this) * getFloorTexHeight(MesonGLApplet.this)];
                    PixelGrabber grabber = new PixelGrabber(image, 0, 0, getFloorTexWidth(MesonGLApplet.this),
                            getFloorTexHeight(MesonGLApplet.this), iarray, 0, getFloorTexWidth(MesonGLApplet.this));
                    try {
                        grabber.grabPixels();
                    } catch (InterruptedException e) {
                    }
                    // Average luminance of the texture, compared with the floor colour's.
                    double brgnVal = 0.0;
                    for (int i = 0; i < iarray.length; i++) {
                        int col = iarray[i];
                        // Weighted luminance (R + 2G + B) / 4, using integer division before
                        // scaling to 0..1. Example: white gives (255 + 510 + 255) / 4 = 255, which
                        // is 1.0.
                        brgnVal += (((col >> 16 & 0xff) + 2 * (col >> 8 & 0xff) + (col & 0xff)) / 4) / 255.0;
                    }
                    brgnVal = brgnVal / iarray.length;
                    double configuredbrgnVal = (floorColor[0] + 2.0f * floorColor[1] + floorColor[2]) / 4.0f;
                    // Ratio of configured floor luminance to texture luminance. Example: floor
                    // colour 0.5 grey over a texture averaging 0.25 gives 2.0.
                    floorTextureBrightness = (float) (configuredbrgnVal / brgnVal);

                    gl.glActiveTexture(GL2.GL_TEXTURE0);
                    gl.glEnable(GL2.GL_TEXTURE_2D);
                    gl.glBindTexture(GL2.GL_TEXTURE_2D, getFloorTextureIds(MesonGLApplet.this)[0]);
                    // PixelGrabber yields packed ARGB ints. They pass through fixEndian before
                    // being uploaded as GL_BGRA bytes.
                    gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA8, getFloorTexWidth(MesonGLApplet.this),
                            getFloorTexHeight(MesonGLApplet.this), 0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE,
                            IntBuffer.wrap(fixEndian(iarray, true)));
                    // Records 4 bytes per texel.
                    GraphicMemoryTracker.instance.trackTexture2D(gl, 0, getFloorTexWidth(MesonGLApplet.this),
                            getFloorTexHeight(MesonGLApplet.this), 4, getClass());
                } else {
                    gl.glActiveTexture(GL2.GL_TEXTURE0);
                    gl.glEnable(GL2.GL_TEXTURE_2D);
                    gl.glBindTexture(GL2.GL_TEXTURE_2D, getFloorTextureIds(MesonGLApplet.this)[0]);
                }
                // Wrap and filter are reapplied on every draw. GL_REPEAT lets repeatFactor tile
                // the texture across the floor.
                gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_REPEAT);
                gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_REPEAT);
                gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
                gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);

                glslShader.setTextureFlags(true,
                        false,
                        false,
                        false,
                        false);
                glslShader.setBlendColor(1.0f,
                        1.0f,
                        1.0f,
                        1.0f);
            } else {
                glslShader.setTextureFlags(false,
                        false,
                        false,
                        false,
                        false);
                glslShader.setBlendColor(0.0f,
                        0.0f,
                        0.0f,
                        0.0f);
            }

            // The whiteboard overrides whichever blend colour was chosen above.
            if (hasWhiteboard(MesonGLApplet.this)) {
                glslShader.setBlendColor(0.5f,
                        0.5f,
                        0.5f,
                        0.5f);
            }

            gl.glEnable(GL2.GL_STENCIL_TEST);
            if (REFLECTION_BLUR && REFLECTION_BLUR_ONLY) {
                // GL_LEQUAL passes where 1 <= (stencil & 3), that is, where either of the two low
                // bits is set.
                gl.glStencilFunc(GL2.GL_LEQUAL, 0x01, 0x03);
            } else {
                gl.glStencilFunc(GL2.GL_EQUAL, 1, 0x01);
            }
            gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);

            // The floor is drawn without depth test or depth writes.
            gl.glDepthMask(false);
            gl.glDisable(GL2.GL_DEPTH_TEST);

            float opyDistance = floorFadeDistance;
            float floorFade = (float) Math.min(scene.floorReflection / opyDistance, 1.0);
            glslShader.setUniform("floorFade", floorFade);

            glslShader.setUniform("isFloorShadow", fastShadowRequested ? 1 : 0);

            gl.glNormal3f(0.0f, floorNormalY, 0.0f);

            // The floor is a 10 x 10 tile grid. Example: a floor step of 100 gives tiles 10 units
            // wide and a texture step of 0.1.
            int tileAlterations = 10;
            float sizeAlterations = getFloorStep(MesonGLApplet.this) / tileAlterations;
            float cubatureUnit = 1.0f / tileAlterations;
            float repeatY = floorRepeat;

            glslShader.setUniform("repeatFactor",
                    repeatY);
            glslShader.setUniform("textureBrightnessCoef",
                    floorTextured ? floorTextureBrightness : 1.0f);
            glslShader.setUniform("floorAttenuation",
                    1.0f - floorAttenuationValue);

            float y = getFloorHeight(MesonGLApplet.this);

            // A floor step of zero or less draws no geometry, but the uniform and GL state changes
            // around it still happen.
            if (getFloorStep(MesonGLApplet.this) > 0.0f) {
                // A grid of tiles, each drawn as two triangles.
                gl.glBegin(GL2.GL_TRIANGLES);

                float cX = getFloorCenterX(MesonGLApplet.this);
                float cZ = getFloorCenterZ(MesonGLApplet.this);

                // Indices run from 1 to 10. Tile (count, count2) spans x from cX - step/2 + count2
                // * size to one size further, and z likewise with count. Example: step 100, cX 0,
                // count2 1 gives x from -40 to -30. Texture u runs from repeat * count2 * unit to
                // repeat * (count2 + 1) * unit, so repeat 2 gives 0.2 to 0.4.
                for (int count = 1; count <= tileAlterations; count++) {
                    for (int count2 = 1; count2 <= tileAlterations; count2++) {

                        // Each tile is drawn as two triangles, (x0, z1)(x1, z1)(x0, z0) and (x0,
                        // z0)(x1, z1)(x1, z0). Both triangles keep the same winding.
                        gl.glTexCoord2f(repeatY * (0.5f * cubatureUnit
                                        + count2 * cubatureUnit
                                        - 0.5f * cubatureUnit),
                                repeatY * (0.5f * cubatureUnit
                                        + count * cubatureUnit
                                        + 0.5f * cubatureUnit));
                        gl.glVertex4f(cX - (getFloorStep(MesonGLApplet.this) / 2) + (sizeAlterations) / 2 + count2 * sizeAlterations - (sizeAlterations) / 2,
                                y,
                                cZ - (getFloorStep(MesonGLApplet.this) / 2) + (sizeAlterations) / 2 + count * sizeAlterations + (sizeAlterations) / 2,
                                1);

                        gl.glTexCoord2f(repeatY * (0.5f * cubatureUnit
                                        + count2 * cubatureUnit
                                        + 0.5f * cubatureUnit),
                                repeatY * (0.5f * cubatureUnit
                                        + count * cubatureUnit
                                        + 0.5f * cubatureUnit));
                        gl.glVertex4f(cX - (getFloorStep(MesonGLApplet.this) / 2) + (sizeAlterations) / 2 + count2 * sizeAlterations + (sizeAlterations) / 2,
                                y,
                                cZ - (getFloorStep(MesonGLApplet.this) / 2) + (sizeAlterations) / 2 + count * sizeAlterations + (sizeAlterations) / 2,
                                1);

                        gl.glTexCoord2f(repeatY * (0.5f * cubatureUnit
                                        + count2 * cubatureUnit
                                        - 0.5f * cubatureUnit),
                                repeatY * (0.5f * cubatureUnit
                                        + count * cubatureUnit
                                        - 0.5f * cubatureUnit));
                        gl.glVertex4f(cX - (getFloorStep(MesonGLApplet.this) / 2) + (sizeAlterations) / 2 + count2 * sizeAlterations - (sizeAlterations) / 2,
                                y,
                                cZ - (getFloorStep(MesonGLApplet.this) / 2) + (sizeAlterations) / 2 + count * sizeAlterations - (sizeAlterations) / 2,
                                1);

                        gl.glTexCoord2f(repeatY * (0.5f * cubatureUnit
                                        + count2 * cubatureUnit
                                        - 0.5f * cubatureUnit),
                                repeatY * (0.5f * cubatureUnit
                                        + count * cubatureUnit
                                        - 0.5f * cubatureUnit));
                        gl.glVertex4f(cX - (getFloorStep(MesonGLApplet.this) / 2) + (sizeAlterations) / 2 + count2 * sizeAlterations - (sizeAlterations) / 2,
                                y,
                                cZ - (getFloorStep(MesonGLApplet.this) / 2) + (sizeAlterations) / 2 + count * sizeAlterations - (sizeAlterations) / 2,
                                1);

                        gl.glTexCoord2f(repeatY * (0.5f * cubatureUnit
                                        + count2 * cubatureUnit
                                        + 0.5f * cubatureUnit),
                                repeatY * (0.5f * cubatureUnit
                                        + count * cubatureUnit
                                        + 0.5f * cubatureUnit));
                        gl.glVertex4f(cX - (getFloorStep(MesonGLApplet.this) / 2) + (sizeAlterations) / 2 + count2 * sizeAlterations + (sizeAlterations) / 2,
                                y,
                                cZ - (getFloorStep(MesonGLApplet.this) / 2) + (sizeAlterations) / 2 + count * sizeAlterations + (sizeAlterations) / 2,
                                1);

                        gl.glTexCoord2f(repeatY * (0.5f * cubatureUnit
                                        + count2 * cubatureUnit
                                        + 0.5f * cubatureUnit),
                                repeatY * (0.5f * cubatureUnit
                                        + count * cubatureUnit
                                        - 0.5f * cubatureUnit));
                        gl.glVertex4f(cX - (getFloorStep(MesonGLApplet.this) / 2) + (sizeAlterations) / 2 + count2 * sizeAlterations + (sizeAlterations) / 2,
                                y,
                                cZ - (getFloorStep(MesonGLApplet.this) / 2) + (sizeAlterations) / 2 + count * sizeAlterations - (sizeAlterations) / 2,
                                1);

                    }
                }
                gl.glEnd();
            }
            gl.glDisable(GL2.GL_STENCIL_TEST);

            // Restore depth testing for subsequent scene objects
            gl.glEnable(GL2.GL_DEPTH_TEST);
            gl.glDepthMask(true);
            // The floor flags are cleared so that later draws with this shader are not treated as
            // floor.
            glslShader.setUniform("isFloorShadow", 0);
            glslShader.setUniform("isFloor", 0);
            if (floorTextured) {
                gl.glActiveTexture(GL2.GL_TEXTURE0);
                gl.glDisable(GL2.GL_TEXTURE_2D);
            }
            boundTextureId = -1;
            // Texturing is left enabled for the objects drawn next.
            setTextureEnabled(gl, true);

        }
    }
}
