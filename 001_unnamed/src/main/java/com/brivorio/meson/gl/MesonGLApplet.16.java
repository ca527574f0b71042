package com.brivorio.meson.gl;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.StringPair;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.scene.MesonScene;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Vector;
import javax.media.opengl.GL2;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;

import unnamed.Displayable;
import unnamed.FrameBufferObject;
import unnamed.GLRenderContext;
import unnamed.GraphicMemoryTracker;
import unnamed.JpegEncoder;
import unnamed.LightSetup;
import unnamed.PresentationSettings;
import unnamed.ProjectorView;
import unnamed.RenderBatch;
import unnamed.SampleTexture;
import unnamed.SceneListener;
import unnamed.SceneRenderable;
import unnamed.ShaderProgram;
import unnamed.TransitionTarget;

public class MesonGLApplet extends MesonApplet implements SceneListener,
        GLEventListener, RasterGLHook, Displayable, TransitionTarget {
    private static String rendererInfo = null;
    private static boolean rendererChecked = false;
    public static boolean SHADOW_ON_MT = false;
    private static FrameBufferObject screenFbo;
    private static boolean fboChecked = false;
    private static int maxTextureSize;
    private static float sceneNear;
    private static float sceneFar;
    private Vector pendingTextures = new Vector<>();
    private Vector releasedTextures = new Vector<>();
    private static boolean shadowsInitialized = false;
    private static boolean stencilAvailable = false;
    private static boolean firstFrame = true;
    private static int frameCounter;
    private static boolean contextLost = false;
    private int[] queryResult = new int[1];
    private static boolean vsyncEnabled = false;
    private static float fadeStep = 0.2F;
    private float offsetX;
    private float offsetY;
    private float offsetZ;
    private boolean dragging;
    private static boolean antialiasEnabled = true;
    private static boolean mipmapsEnabled = true;
    public static boolean USE_LEPTON_SHADER = false;
    private static ProjectorView projectorView;
    private boolean resizePending = false;
    public boolean USE_MULTISAMPLED_FBO = false;
    private static boolean glslSupported = false;
    private GLCapabilities capabilities;
    private StringPair rendererPair;
    private StringPair vendorPair;
    private StringPair versionPair;
    private StringPair extensionsPair;
    private boolean infoShown = false;
    private double elapsedSeconds = 0.0;
    public static int BACK_BUFFER = 1029;
    private static int drawBuffer;
    private int[] frameSteps = {100, 10, 5, 1};
    private int frameStepIndex;
    private static boolean textureCompression = true;
    private int paintCount = 0;
    private MesonGLWhiteboard whiteboard;
    private PresentationSettings presentationSettings;
    private int viewportWidth;
    private int viewportHeight;
    private int idleFrames = 10;
    public static boolean SEPARATE_FLOOR_SHADER = true;
    private LightSetup lightSetup;
    private boolean shadowsDirty;
    private int shadowFrame;
    public static boolean USE_VBO = true;
    public int[] vboIds;
    public boolean reflectionPass = false;
    public float reflectionPlaneY;
    public boolean shadowEnabled = false;
    public float shadowDensity = 0.05F;
    public float shadowScale = 1.0F;
    public boolean useShaders = false;
    public boolean drawOverlay = false;
    private GLRenderContext renderContext;
    private double lightAzimuth;
    private double lightElevation;
    private int lastError;
    public int triangleCount;
    public int secondaryTriangleCount;
    private static float[][] lookupTables = new float[10][256];
    public ShaderProgram glslShader;
    private ShaderProgram floorShader;
    private boolean floorShaderFailed;
    private ShaderProgram depthShader;
    private float[] lightMatrix;
    private long lastFrameTime;

    class BenchState {
        public MesonScene scene;
        public MesonRaster raster;
        public RenderBatch batch;
        public SceneRenderable renderable;
        public float viewScale;
        public float fieldOfView;
        public float[] projection;
        public int vertexCount;
        public float[] vertices;
        public int faceCount;
        public int[] faces;
        public int[] faceOrder;
        public int objectCount;
        public int materialCount;
        public ObjectRuntime[] objects = new ObjectRuntime[1024];
        public MaterialRuntime[] materials = new MaterialRuntime[1024];
        public int vertexStride;
        public FloatBuffer vertexBuffer;
        public int[] indices;
        public int indexCount;
        public float emission;
        public boolean textured;
        public float diffuseRed;
        public float diffuseGreen;
        public float diffuseBlue;
        public float diffuseAlpha;
        public float[] colorBuffer = new float[4];
        public int layerCount;
        public float ambientScale = 0.0F;
        public float diffuseScale = 0.0F;
        private boolean lit = false;
        private boolean specular = false;
        private boolean emissive = false;

        /**
         * Sets up GL or shader state for one object and material. It returns false when the object
         * should not be drawn: it is nearly transparent, or its texture could not be bound. A null
         * shader falls back to glslShader.
         */
        public boolean publicRenderObj(GL2 gl, ObjectRuntime object, MaterialRuntime material,
                                       boolean translucent, ShaderProgram shader) {
            float scale = 1.0F;
            float alpha = 1.0F;
            if (shader == null) {
                shader = MesonGLApplet.this.glslShader;
            }

            if (translucent) {
                float objectAlpha = object.getAlpha();
                alpha = objectAlpha * material.opacity;
                // Alpha below about 1/255 cannot change an 8-bit pixel, so the object is skipped
                // and false is returned. An object alpha of 0.5 with opacity 0.005 gives 0.0025
                // and is skipped.
                if (alpha < 0.004F) {
                    return false;
                }

                float layerAlpha = objectAlpha;
                // With more than one layer, outside the reflection pass, alpha is passed through
                // perLayerAlpha for the layer count.
                if (layerCount > 1 && !MesonGLApplet.this.reflectionPass) {
                    alpha = MesonGLApplet.perLayerAlpha(alpha, layerCount);
                    MesonGLApplet.perLayerAlpha(layerAlpha, layerCount);
                }
            }

            MesonRaster texture = (MesonRaster) material.texture;
            if (texture == null) {
                setTextureEnabled(gl, false);
                textured = false;
            } else {
                if (bindTexture(gl, texture, material.textureRepeatX, material.textureRepeatY,
                        material.colorFilter) == null) {
                    return false;
                }

                textured = true;
            }

            // Shading mode 0 is unlit: the flat color is premultiplied by alpha, and with a
            // texture the color is a gray of alpha modulating it.
            if (material.shadingMode == 0) {
                setLighting(gl, false, false);
                lit = false;
                emissive = false;
                specular = false;
                setColorMaterial(gl, false, false);
                boolean shadersOn = MesonGLApplet.this.useShaders;
                if (shadersOn) {
                    shader.enable();
                }

                if (texture == null) {
                    int color = material.colorFilter == null ? material.color
                            : material.filterColor(0xff000000 | material.color);
                    // Shift binds tighter than &, so each channel is taken from its byte. 0x336699
                    // gives red 51 / 255 = 0.2.
                    float red = (0xff & color >> 16) / 255.0F;
                    float green = (0xff & color >> 8) / 255.0F;
                    float blue = (0xff & color) / 255.0F;
                    if (shadersOn) {
                        shader.setColor(red * alpha, green * alpha,
                                blue * alpha, alpha);
                    } else {
                        gl.glColor4f(red * alpha, green * alpha,
                                blue * alpha, alpha);
                    }
                } else if (shadersOn) {
                    shader.setColor(alpha, alpha, alpha, alpha);
                } else {
                    gl.glColor4f(alpha, alpha, alpha, alpha);
                }

                if (shadersOn) {
                    shader.setFeatures(textured, lit, specular, emissive, material.colorFilter != null);
                    if (MesonGLApplet.USE_LEPTON_SHADER) {
                        shader.setMaterial(gl, material, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
                    }
                } else if (MesonGLApplet.this.useShaders) {
                    shader.disable();
                }
            } else {
                if (MesonGLApplet.this.useShaders) {
                    shader.enable();
                }

                setLighting(gl, true, false);
                lit = true;
                specular = material.specular != 0.0F && material.glossiness != 0.0F;
                // Emission is scaled by a tenth, so 5 becomes 0.5. Any nonzero result turns on the
                // emissive feature.
                emission = material.emission * 0.1F;
                emissive = emission != 0.0F;
                if (MesonGLApplet.this.useShaders && shader.isEnabled()) {
                    shader.setFeatures(textured, lit,
                            material.specular != 0.0F, emissive,
                            material.colorFilter != null);
                } else {
                    setColorMaterial(gl, emissive, false);
                }

                endBatch(gl);
                float ambientLevel = material.ambient;
                if (ambientLevel > 1.0F) {
                    ambientLevel = 1.0F;
                }

                float ambient = ambientLevel * 0.1F;
                float diffuse = material.diffuse * 0.1F;
                // keep ambient plus diffuse light from saturating
                if (diffuse * diffuseScale + ambient * ambientScale > 1.0F) {
                    float ambientTotal = ambient * ambientScale;
                    if (ambientTotal > 1.0F) {
                        ambient = 1.0F / ambientScale;
                        ambientTotal = 1.0F;
                    }

                    diffuse = (1.0F - ambientTotal) / diffuseScale;
                }

                boolean shaderLighting = MesonGLApplet.this.useShaders && shader.isEnabled();

                if (texture == null) {
                    int color = material.colorFilter == null ? material.color
                            : material.filterColor(0xff000000 | material.color);
                    float red = (0xff & color >> 16) / 255.0F;
                    float green = (0xff & color >> 8) / 255.0F;
                    float blue = (0xff & color) / 255.0F;
                    if (!shaderLighting) {
                        this.colorBuffer[0] = ambient * red * alpha;
                        this.colorBuffer[1] = ambient * green * alpha;
                        this.colorBuffer[2] = ambient * blue * alpha;
                        this.colorBuffer[3] = alpha;
                        // Fixed-function path: the ambient color for both faces
                        // (GL_FRONT_AND_BACK, GL_AMBIENT), premultiplied by alpha.
                        gl.glMaterialfv(1032, 4608, this.colorBuffer, 0);
                    }

                    // diffuseRed, diffuseGreen, diffuseBlue and diffuseAlpha keep the
                    // unpremultiplied diffuse color and alpha. colorBuffer carries the
                    // premultiplied color.
                    this.diffuseRed = diffuse * red;
                    this.diffuseGreen = diffuse * green;
                    this.diffuseBlue = diffuse * blue;
                    this.diffuseAlpha = alpha;
                    this.colorBuffer[0] = this.diffuseRed * alpha;
                    this.colorBuffer[1] = this.diffuseGreen * alpha;
                    this.colorBuffer[2] = this.diffuseBlue * alpha;
                    this.colorBuffer[3] = alpha;
                    if (shaderLighting) {
                        shader.setMaterial(gl, material, material.ambient, material.diffuse,
                                material.specular, material.glossiness, material.emission,
                                MesonGLApplet.getMaterialScale(material.glossiness));
                        shader.setColor(alpha * red,
                                alpha * green, alpha * blue, alpha);
                    } else {
                        gl.glMaterialfv(1032, 4609, this.colorBuffer, 0);
                    }
                } else {
                    if (!shaderLighting) {
                        this.colorBuffer[0] = this.colorBuffer[1] = this.colorBuffer[2] = ambient * alpha;
                        this.colorBuffer[3] = alpha;
                        gl.glMaterialfv(1032, 4608, this.colorBuffer, 0);
                    }

                    this.colorBuffer[0] = this.colorBuffer[1] = this.colorBuffer[2] = diffuse * alpha;
                    this.diffuseBlue = diffuse;
                    this.diffuseGreen = diffuse;
                    this.diffuseRed = diffuse;
                    this.colorBuffer[3] = alpha;
                    this.diffuseAlpha = alpha;
                    if (shaderLighting) {
                        shader.setMaterial(gl, material, material.ambient, material.diffuse,
                                material.specular, material.glossiness, material.emission,
                                MesonGLApplet.getMaterialScale(material.glossiness));
                        shader.setColor(alpha, alpha, alpha, alpha);
                    } else {
                        gl.glMaterialfv(1032, 4609, this.colorBuffer, 0);
                    }
                }

                if (!shaderLighting) {
                    this.colorBuffer[0] = this.colorBuffer[1] = this.colorBuffer[2] =
                            MesonGLApplet.getSpecularLevel(material) * alpha;
                    this.colorBuffer[3] = 1.0F;
                    gl.glMaterialfv(1032, 4610, this.colorBuffer, 0);
                    // Shininess is set only when the specular level shows above about 1/255.
                    if (this.colorBuffer[0] > 0.004F) {
                        gl.glMaterialf(1032, 5633,
                                MesonGLApplet.logScaleTo128(material.glossiness));
                    }
                }
            }

            // Two-sided materials turn back-face culling off.
            setCulling(gl, !material.twoSided, false);
            return true;
        }

        private final void addQuad(int face, boolean secondary) {
            // in the reflection pass, skip triangles whose vertices all lie above the reflection plane
            if (MesonGLApplet.this.reflectionPass
                    && vertices[(faces[face] / vertexStride << 3) + 1] > MesonGLApplet.this.reflectionPlaneY
                    && vertices[(faces[face + 2] / vertexStride << 3) + 1] > MesonGLApplet.this.reflectionPlaneY
                    && vertices[(faces[face + 1] / vertexStride << 3) + 1] > MesonGLApplet.this.reflectionPlaneY) {
                return;
            }

            // Indices are emitted in order 0, 2, 1, which reverses the stored winding. The
            // two-sided branch in drawTriangles adds the 0, 1, 2 order on top of it.
            indices[indexCount++] = faces[face] / vertexStride;
            indices[indexCount++] = faces[face + 2] / vertexStride;
            indices[indexCount++] = faces[face + 1] / vertexStride;
            if (secondary) {
                MesonGLApplet.this.secondaryTriangleCount++;
            } else {
                MesonGLApplet.this.triangleCount++;
            }
        }

        /**
         * Renders shadow casters from the light into a depth texture on unit 5. It then loads the
         * texture matrix that projects scene points into that map, and restores the camera view
         * for x, y and dimension.
         */
        public final void renderShadowMap(GL2 gl, float x, float y,
                                          Dimension dimension) {
            int width = MesonGLApplet.this.getWidth();
            int height = MesonGLApplet.this.getHeight();
            // The shadow map lives on texture unit 5, matching the shadowMap uniform set to 5
            // below.
            gl.glActiveTexture(33989);
            gl.glEnable(3553);
            // The depth texture is as large as the window, so it is reused only while the size is
            // unchanged. The two ids are generated once, and a resize just rebinds id 0 at the new
            // size.
            if (MesonGLApplet.getShadowTextureIds(MesonGLApplet.this) != null
                    && MesonGLApplet.getShadowTextureWidth(MesonGLApplet.this) == width
                    && MesonGLApplet.getShadowTextureHeight(MesonGLApplet.this) == height) {
                gl.glBindTexture(3553, MesonGLApplet.getShadowTextureIds(MesonGLApplet.this)[0]);
            } else {
                if (MesonGLApplet.getShadowTextureIds(MesonGLApplet.this) == null) {
                    MesonGLApplet.setShadowTextureIds(MesonGLApplet.this, new int[2]);
                    gl.glGenTextures(2, MesonGLApplet.getShadowTextureIds(MesonGLApplet.this), 0);
                    if (MesonGLApplet.getShadowTexture(MesonGLApplet.this) == null) {
                        MesonGLApplet.setShadowTexture(MesonGLApplet.this,
                                new SampleTexture(gl, MesonGLApplet.getShadowTextureIds(MesonGLApplet.this)));
                        MesonGLApplet.getShadowTexture(MesonGLApplet.this).generate();
                        // Reselects unit 5 and 2D texturing after SampleTexture generation, so the
                        // bind below targets the shadow unit.
                        gl.glActiveTexture(33989);
                        gl.glEnable(3553);
                    }
                }

                MesonGLApplet.setShadowTextureWidth(MesonGLApplet.this, width);
                MesonGLApplet.setShadowTextureHeight(MesonGLApplet.this, height);
                gl.glBindTexture(3553, MesonGLApplet.getShadowTextureIds(MesonGLApplet.this)[0]);
            }

            gl.glTexParameteri(3553, 10241, 9728);
            gl.glTexParameteri(3553, 10240, 9728);
            gl.glTexParameteri(3553, 10242, 10496);
            gl.glTexParameteri(3553, 10243, 10496);
            gl.glTexEnvi(8960, 8704, 8448);
            // Depth-compare mode: sampling returns the result of a GL_LEQUAL test against the
            // stored depth, delivered as luminance.
            gl.glTexParameteri(3553, 34892, 34894);
            gl.glTexParameteri(3553, 34893, 515);
            gl.glTexParameteri(3553, 34891, 6409);
            gl.glTexParameterfv(3553, 4100, new float[]{1.0F,
                    1.0F, 1.0F, 1.0F}, 0);
            gl.glTexParameteri(3553, 10242, 33071);
            gl.glTexParameteri(3553, 10243, 33071);
            gl.glTexParameteri(3553, 32882, 33071);
            gl.glEnable(3168);
            gl.glEnable(3169);
            gl.glEnable(3170);
            gl.glEnable(3171);
            double azimuth = MesonGLApplet.getLightAzimuth(MesonGLApplet.this);
            double elevation = MesonGLApplet.getLightElevation(MesonGLApplet.this);
            // Converts the light angles in degrees to a direction. Azimuth 90 and elevation 30
            // give (1, -0.5, 0), with length about 1.118, which normalizes to about (0.894,
            // -0.447, 0).
            float dirX = (float) Math.sin(3.141592653589793 * azimuth / 180.0);
            float dirY = -(float) Math.sin(3.141592653589793 * elevation / 180.0);
            float dirZ = (float) Math.cos(3.141592653589793 * azimuth / 180.0);
            float length = (float) Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
            MesonGLApplet.this.glslShader.setLight(MesonGLApplet.getLightMatrix(MesonGLApplet.this), 7,
                    dirX / length, dirY / length, dirZ / length,
                    1.0F, false);
            // The shader is switched off for the depth-only pass and turned back on afterwards
            // only if it was enabled here.
            boolean shaderWasEnabled = false;
            if (MesonGLApplet.this.glslShader != null
                    && MesonGLApplet.this.useShaders) {
                shaderWasEnabled = MesonGLApplet.this.glslShader.isEnabled();
                MesonGLApplet.this.glslShader.disable();
            }

            gl.glMatrixMode(5888);
            gl.glPushMatrix();
            scene.computeMatrix((float) azimuth, (float) elevation, -1.5F,
                    MesonGLApplet.getPosition(MesonGLApplet.this),
                    MesonGLApplet.getShadowAlpha(MesonGLApplet.this) <= 0.0F);
            MesonGLApplet.this.setViewportRotated(gl, 0, 0, width, height,
                    MesonGLApplet.getPosition(MesonGLApplet.this),
                    fieldOfView, 0.0);
            // Only depth is written while the shadow casters are drawn.
            gl.glColorMask(false, false, false, false);
            // The FBO path culls back faces and the copy path culls front faces, so each path
            // writes depth from different sides of the casters.
            if (MesonApplet.fboSupported && MesonGLApplet.SHADOW_ON_MT) {
                gl.glEnable(2884);
                gl.glCullFace(1029);
            } else {
                gl.glEnable(2884);
                gl.glCullFace(1028);
            }

            gl.glDisable(2960);
            if (MesonApplet.fboSupported && MesonGLApplet.SHADOW_ON_MT) {
                if (MesonGLApplet.getShadowFbo() == null) {
                    MesonGLApplet.setShadowFbo(new FrameBufferObject(gl, 0,
                            MesonGLApplet.getShadowTextureWidth(MesonGLApplet.this),
                            MesonGLApplet.getShadowTextureHeight(MesonGLApplet.this), false));
                    MesonGLApplet.getShadowFbo().out(true, true);
                }

                MesonGLApplet.getShadowFbo().renderToTexture(0, true);
            }

            drawTriangles(gl, 0, 0, faceCount, false);
            if (MesonApplet.fboSupported && MesonGLApplet.SHADOW_ON_MT) {
                MesonGLApplet.getShadowFbo().reset();
                if (MesonGLApplet.this.USE_MULTISAMPLED_FBO && MesonGLApplet.hasMultisampleFbo()) {
                    MesonGLApplet.getMultisampleFbo(MesonGLApplet.this).resolve(gl);
                }
            }

            gl.glDisable(2884);
            gl.glCullFace(1029);
            gl.glMatrixMode(5889);
            float[] projectionMatrix = new float[16];
            gl.glGetFloatv(2983, projectionMatrix, 0);
            gl.glActiveTexture(33989);
            gl.glEnable(3553);
            gl.glMatrixMode(5890);
            gl.glLoadIdentity();
            // Bias matrix: the 0.5 translate and scale map clip coordinates in [-1, 1] to texture
            // coordinates in [0, 1]. After projection, a small z offset is applied ahead of the
            // light matrix, scaled by shadowScale.
            gl.glTranslatef(0.5F, 0.5F, 0.5F);
            gl.glScalef(0.5F, 0.5F, 0.5F);
            gl.glMultMatrixf(projectionMatrix, 0);
            gl.glTranslatef(0.0F, 0.0F, 0.001F);
            gl.glScalef(MesonGLApplet.this.shadowScale,
                    MesonGLApplet.this.shadowScale,
                    MesonGLApplet.this.shadowScale);
            gl.glMultMatrixf(MesonGLApplet.getLightMatrix(MesonGLApplet.this), 0);
            // Without an FBO, the depth just drawn into the back buffer is copied into the bound
            // texture at window size and tracked at 4 bytes per texel.
            gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);
            gl.glActiveTexture(33989);
            gl.glEnable(3553);
            if (MesonApplet.fboSupported && MesonGLApplet.SHADOW_ON_MT) {
                gl.glBindTexture(3553, MesonGLApplet.getShadowFbo().getDepthTextureId());
            } else {
                gl.glCopyTexImage2D(3553, 0, 6402, 0, 0,
                        MesonGLApplet.getShadowTextureWidth(MesonGLApplet.this),
                        MesonGLApplet.getShadowTextureHeight(MesonGLApplet.this), 0);
                GraphicMemoryTracker.tracker.trackTexture(gl, 0,
                        MesonGLApplet.getShadowTextureWidth(MesonGLApplet.this),
                        MesonGLApplet.getShadowTextureHeight(MesonGLApplet.this), 4, getClass());
            }

            gl.glColorMask(true, true, true, true);
            // The copy path shared the main depth buffer, so it is cleared before the visible
            // pass. The FBO path drew elsewhere and skips this.
            if (!MesonApplet.fboSupported || !MesonGLApplet.SHADOW_ON_MT) {
                gl.glClear(256);
            }

            // Uniforms are reset only when the shader was active before. Units 5 and 6 must match
            // the shadow and jitter textures.
            if (shaderWasEnabled) {
                MesonGLApplet.this.glslShader.enable();
                MesonGLApplet.this.glslShader.setUniformInt("shadowMap", 5);
                MesonGLApplet.this.glslShader.setUniformInt("jitterMap", 6);
                MesonGLApplet.this.glslShader.setUniformFloat("shadowAttenuation",
                        1.0F - MesonGLApplet.this.shadowDensity);
                MesonGLApplet.this.glslShader.setUniformInt("shadowEnabled",
                        MesonGLApplet.this.shadowEnabled ? 1 : 0);
                if (MesonGLApplet.SEPARATE_FLOOR_SHADER) {
                    MesonGLApplet.getFloorShader(MesonGLApplet.this).setUniformInt("shadowMap", 5);
                    MesonGLApplet.getFloorShader(MesonGLApplet.this).setUniformInt("jitterMap", 6);
                    MesonGLApplet.getFloorShader(MesonGLApplet.this).setUniformFloat("shadowAttenuation",
                            1.0F - MesonGLApplet.this.shadowDensity);
                }
            }

            // Returns to texture unit 0 and restores the camera modelview and viewport, undoing
            // the push above.
            gl.glActiveTexture(33984);
            gl.glMatrixMode(5888);
            gl.glPopMatrix();
            MesonGLApplet.this.setViewportFrustum(gl, (int) x, (int) y,
                    dimension.width, dimension.height, this.projection, fieldOfView);
        }

        /**
         * pixels must hold width times height ARGB ints in row order. The file goes to the working
         * directory as TEXTURE_<index>.JPG. Failures are printed and not rethrown.
         */
        public void saveTextureJpg(GL2 gl, int width, int height,
                                   int[] pixels, int index) {
            BufferedImage image = new BufferedImage(width, height, 2);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            byte[] bytes = JpegEncoder.encodeScaled(image, 95, 1092, 1.0F);
            try {
                FileOutputStream stream = new FileOutputStream("TEXTURE_" + index + ".JPG");
                stream.write(bytes);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

        /**
         * Draws geometry for the shadow depth pass with blending, texturing and lighting off and
         * flat white color. It uses the renderable when present, otherwise cached or newly built
         * indices for faces start to end.
         */
        public final void drawTriangles(GL2 gl, int unusedStart, int start,
                                        int end, boolean includeFlagged) {
            gl.glDisable(3008);
            gl.glDisable(3042);
            gl.glDisable(3553);
            gl.glShadeModel(7424);
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            gl.glDisable(2896);
            // -1 means no held-back face has been seen. Only the index-building path below sets
            // it.
            MesonGLApplet.setFirstShadowIndex(MesonGLApplet.this, -1);
            int count = 0;
            MesonScene currentScene = scene;
            if (MesonScene.useRenderables && renderable != null) {
                if (MesonGLApplet.USE_VBO) {
                    // Unbinds any array buffer so that client-side vertex pointers set by the
                    // renderable are read as memory, not as offsets into a VBO.
                    gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
                }

                renderable.renderPass(gl, true, false, false, 1.0F, true, MesonGLApplet.this.glslShader,
                        MesonGLApplet.this.useShaders && MesonGLApplet.this.glslShader.isEnabled());
            } else if (MesonGLApplet.getShadowIndices(MesonGLApplet.this) != null
                    && MesonGLApplet.getShadowFaceCount(MesonGLApplet.this) == end - start) {
                if (MesonGLApplet.USE_VBO) {
                    gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, MesonGLApplet.this.vboIds[1]);
                    gl.glDrawElements(GL2.GL_TRIANGLES,
                            MesonGLApplet.getShadowIndices(MesonGLApplet.this).length,
                            GL2.GL_UNSIGNED_INT, 0L);
                    gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);
                } else {
                    gl.glDrawElements(GL2.GL_TRIANGLES,
                            MesonGLApplet.getShadowIndices(MesonGLApplet.this).length,
                            GL2.GL_UNSIGNED_INT,
                            IntBuffer.wrap(MesonGLApplet.getShadowIndices(MesonGLApplet.this), 0,
                                    MesonGLApplet.getShadowIndices(MesonGLApplet.this).length));
                }
            } else if (indices != null) {
                beginBatch(gl, false);

                for (int face = start; face < end; face++) {
                    int faceIndex = faceOrder[face];
                    // faces[faceIndex + 3] packs flags: bits from 14 up hold the material index,
                    // 65535 marks a face with no material, and bit value 2 flags faces held back
                    // from the shadow pass unless includeFlagged is set. For a held-back face only
                    // the first position is recorded, in firstShadowIndex.
                    int flags = faces[faceIndex + 3];
                    int materialIndex = flags >>> 14;
                    if (materialIndex != 65535) {
                        MaterialRuntime material = materials[materialIndex].resolve();
                        if (!includeFlagged && (flags & 2) == 2) {
                            if (MesonGLApplet.getFirstShadowIndex(MesonGLApplet.this) == -1) {
                                MesonGLApplet.setFirstShadowIndex(MesonGLApplet.this, face);
                            }
                        } else {
                            addQuad(faceIndex, false);
                            // two-sided materials also cast from the reversed triangle
                            if (material.twoSided) {
                                // The indices array needs room for up to six entries per face,
                                // because two-sided faces add this second, forward-wound triangle.
                                indices[indexCount++] = faces[faceIndex] / vertexStride;
                                indices[indexCount++] = faces[faceIndex + 1] / vertexStride;
                                indices[indexCount++] = faces[faceIndex + 2] / vertexStride;
                            }
                        }
                    }
                }

                endBatch(gl);
                // The cache gets an exact-size copy, since indices is a larger scratch array.
                MesonGLApplet.setShadowIndices(MesonGLApplet.this, new int[indexCount]);
                System.arraycopy(indices, 0, MesonGLApplet.getShadowIndices(MesonGLApplet.this), 0,
                        indexCount);
                MesonGLApplet.setShadowFaceCount(MesonGLApplet.this, end - start);
                if (MesonGLApplet.USE_VBO) {
                    gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, MesonGLApplet.this.vboIds[1]);
                    // Size in bytes is four per int index, so 300 indices upload 1200 bytes. The
                    // data is uploaded once as GL_STATIC_DRAW into vboIds[1], which the cached
                    // draw above reads at offset 0.
                    gl.glBufferData(GL2.GL_ELEMENT_ARRAY_BUFFER, indexCount << 2,
                            IntBuffer.wrap(MesonGLApplet.getShadowIndices(MesonGLApplet.this)), 35044);
                    GraphicMemoryTracker.tracker.trackBuffer(gl, MesonGLApplet.this.vboIds[1],
                            indexCount << 2, getClass());
                    gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);
                }
            }

            gl.glEnable(3042);
            gl.glEnable(3553);
            gl.glShadeModel(7425);
            gl.glEnable(2896);
        }

        /**
         * Draws in an opaque gray whose level comes from sampleShadow.
         */
        public final void shadeColor(GL2 gl, double r, double g, double b) {
            double shade = sampleShadow(r, g, b);
            gl.glColor4d(shade, shade, shade, 1.0);
        }
    }
}
