/*
 * Builds and draws a full-screen texture that blends a clear color toward a light color by a
 * Gaussian brightness spot, quantized in steps and error-diffused so the steps dither instead of
 * banding. The setters compare new values with stored ones and raise dirty. render compares dirty,
 * the viewport size, the clear color and swapRB with the last build, calls rebuildTexture only
 * when one differs, and then draws the texture on a quad in a pixel-space orthographic projection.
 * With useShaders false, as set here, the texture keeps the constructor's size and is stretched
 * across whatever viewport render receives.
 */
package unnamed;

import java.nio.IntBuffer;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;

public class DitheredLightMap
{

    /**
     * When false, no shader is compiled, and render never follows viewport size changes, so the
     * texture stays at the constructor size.
     */
    private static boolean useShaders = false;
    public static boolean enabled = true;

    private float ditherDepth = 3.0f;

    /**
     * Until setOrigin is called, render recenters the origin on the texture every frame; once set
     * it stays set.
     */
    private boolean originSet = false;
    private float originX;
    private float originY;

    private float amplitude;
    private float radiusX;
    private float radiusY;
    private float colorR;
    private float colorG;
    private float colorB;

    /**
     * One-element array because glGenTextures and glDeleteTextures pass ids through an array; 0
     * means no texture yet, which forces the first build.
     */
    private int[] textureIds = new int[1];

    /**
     * Texture size in pixels; render changes it only in shader mode, so otherwise it keeps the
     * constructor values.
     */
    private int width, height;
    private boolean sizeChanged;

    /**
     * Clear color and channel order of the last build, compared in render so a change to any of
     * them rebuilds the texture.
     */
    private float lastClearR, lastClearG, lastClearB;
    private boolean lastSwapRB;

    private ShaderProgram shader;

    private boolean dirty;

    /**
     * Samples the texture by screen position, dividing gl_FragCoord by the viewport size supplied
     * through the VIEWPORT_WIDTH and VIEWPORT_HEIGHT defines, so the quad's texture coordinates
     * are not read.
     */
    public String shaderSource =
            "    #extension GL_ARB_texture_rectangle : enable                               \n" +
                    "    #define VERTEX_SHADER NONE                                                 \n" +
                    "    uniform sampler2D ditheredTexture;                                     \n" +
                    "    void main ()                                                               \n" +
                    "    {                                                                          \n" +
                    "        vec2 scrCoord = vec2( gl_FragCoord.x/VIEWPORT_WIDTH,gl_FragCoord.y/VIEWPORT_HEIGHT);\n" +
                    "        gl_FragColor = texture2D(ditheredTexture,scrCoord);                \n" +
                    "    }                                                                          \n";


    public DitheredLightMap(final GLAutoDrawable glContext, final int widthUsed, final int heightUsed)
    {
        if (useShaders)
        {
            this.shader = new ShaderProgram(glContext);

            this.shader.setSource(this.shaderSource);
            // The width goes in as a float literal, e.g. 640 becomes "#define VIEWPORT_WIDTH
            // 640.0", so the GLSL division stays floating point.
            this.shader.addDefine("#define VIEWPORT_WIDTH " + (float) widthUsed);
            this.shader.addDefine("#define VIEWPORT_HEIGHT " + (float) heightUsed);
            this.shader.compile();
            this.shader.unbind();
        }

        this.width = widthUsed;
        this.height = heightUsed;
    }

    public int getTextureId()
    {
        return this.textureIds[0];
    }


    /**
     * Like the other setters, this ORs a change test into dirty, so a later call with unchanged
     * values never cancels a pending rebuild; only rebuildTexture resets the flag.
     */
    public void setOrigin(float x, float y)
    {
        this.dirty |= (this.originX != x || this.originY != y);
        this.originX = x;
        this.originY = y;
        this.originSet = true;
    }

    public void setAmplitudeAndRadius(float amplitude, float radx, float rady)
    {
        this.dirty |= (this.amplitude != amplitude || this.radiusX != radx || this.radiusY != rady);
        this.amplitude = amplitude;
        this.radiusX = radx;
        this.radiusY = rady;
    }

    public void setColor(float r, float g, float b)
    {
        this.dirty |= (this.colorR != r || this.colorG != g || this.colorB != b);
        this.colorR = r;
        this.colorG = g;
        this.colorB = b;
    }

    /**
     * Step size in 0–255 brightness units; larger steps give fewer levels and coarser dithering.
     */
    public void setQuantStep(float q)
    {
        this.dirty |= (this.quantStep != q);
        this.quantStep = q;
    }

    /**
     * Returns false and draws nothing when each light channel is within 0.05 of the clear channel,
     * e.g. light (0.5, 0.5, 0.5) over clear (0.52, 0.48, 0.5). Otherwise it rebuilds if needed,
     * draws and returns true. It leaves blending enabled and depth test and depth writes disabled,
     * whatever they were before.
     */
    public boolean render(GL2 gl, int width, int height, float clearR, float clearG, float clearB,
                          boolean swapRB)
    {
        // Nothing to draw when the light color is close to the clear color
        if (Math.abs(this.colorR - clearR) < 0.05f &&
                Math.abs(this.colorG - clearG) < 0.05f &&
                Math.abs(this.colorB - clearB) < 0.05f)
            return false;

        this.sizeChanged = false;
        if (!this.originSet)
        {
            // Integer division happens before the float conversion, so a width of 641 gives origin
            // 320.
            this.originX = ((useShaders ? width : this.width) / 2);
            this.originY = ((useShaders ? height : this.height) / 2);
        }

        // Only the shader path follows viewport changes: it rewrites the defines and sets
        // sizeChanged so rebuildTexture deletes the old texture and generates a new one.
        if (useShaders && (width != this.width || height != this.height))
        {
            String defines[] = { "#define VIEWPORT_WIDTH " + (float) width,
                    "#define VIEWPORT_HEIGHT " + (float) height };
            this.shader.updateDefines(defines);
            this.width = width;
            this.height = height;
            this.sizeChanged = true;
        }

        // The first call always builds, since textureIds[0] starts at 0.
        if (this.dirty || this.sizeChanged || this.textureIds[0] == 0 || clearR != this.lastClearR
                || clearG != this.lastClearG || clearB != this.lastClearB || swapRB != this.lastSwapRB)
        {
            rebuildTexture(gl, this.textureIds, clearR, clearG, clearB, swapRB, this.sizeChanged);
            this.lastClearR = clearR;
            this.lastClearG = clearG;
            this.lastClearB = clearB;
            this.lastSwapRB = swapRB;
        }

        // Set up an orthographic projection in pixel coordinates.
        gl.glShadeModel(GL2.GL_FLAT);

        gl.glColorMask(true, true, true, true);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        // Both matrices are pushed here and popped at the end so the caller's projection and
        // modelview survive the draw.
        gl.glPushMatrix();
        gl.glLoadIdentity();

        // One unit per pixel with the origin at bottom left, so drawQuad(0, 0, width, height)
        // covers the viewport exactly.
        gl.glOrtho(0f, width, 0f, height, -1.0f, 1.0f);

        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glDisable(GL2.GL_DEPTH_TEST);
        gl.glDepthMask(false);

        // With blending off the texture replaces the framebuffer contents; blending is re-enabled
        // at the end regardless of its earlier state.
        gl.glDisable(GL2.GL_BLEND);
        gl.glDisable(GL2.GL_STENCIL_TEST);

        if (useShaders) this.shader.bind();
        gl.glActiveTexture(GL2.GL_TEXTURE0);
        gl.glEnable(GL2.GL_TEXTURE_2D);
        gl.glBindTexture(GL2.GL_TEXTURE_2D, this.textureIds[0]);
        // Nearest filtering keeps each dithered pixel's quantized value instead of averaging it
        // with neighbours.
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
        gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
        if (useShaders) this.shader.setUniform("ditheredTexture", 0);
        drawQuad(gl, 0, 0, width, height, 0);
        gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
        if (useShaders)
            this.shader.unbind();

        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPopMatrix();

        gl.glEnable(GL2.GL_BLEND);
        return true;
    }

    /**
     * In shader mode texture coordinates are pixel counts, otherwise 0 to 1 so the whole texture
     * spans the quad; z is negated, so z = 1 places the quad at depth -1.
     */
    public void drawQuad(GL2 gl, int x, int y, int width, int height, float z)
    {
        if (useShaders)
        {
            gl.glBegin(GL2.GL_QUADS);
            gl.glTexCoord2i(0, 0);
            gl.glVertex4f(x, y, -z, 1f);

            gl.glTexCoord2i(width, 0);
            gl.glVertex4f(x + width, y, -z, 1f);

            gl.glTexCoord2i(width, height);
            gl.glVertex4f(x + width, y + height, -z, 1f);

            gl.glTexCoord2i(0, height);
            gl.glVertex4f(x, y + height, -z, 1f);
            gl.glEnd();
        } else
        {
            gl.glBegin(GL2.GL_QUADS);
            gl.glTexCoord2i(0, 0);
            gl.glVertex4f(x, y, -z, 1f);

            gl.glTexCoord2i(1, 0);
            gl.glVertex4f(x + width, y, -z, 1f);

            gl.glTexCoord2i(1, 1);
            gl.glVertex4f(x + width, y + height, -z, 1f);

            gl.glTexCoord2i(0, 1);
            gl.glVertex4f(x, y + height, -z, 1f);
            gl.glEnd();
        }
    }


    /**
     * The default 2.5 gives about 102 levels across 0–255.
     */
    private float quantStep = 2.5f;

    // Error diffusion weights
    private final float weightRight = (7.f / 16.f);
    /**
     * The three weights sum to 16/16, so each pixel's entire error goes to its right, down-right
     * and down neighbours, and none goes down-left.
     */
    private final float weightDownRight = (3.f / 16.f);
    private final float weightDown = (6.f / 16.f);

    /**
     * Set by rebuildTexture from the radii before any falloff call in the same build.
     */
    private float falloffX, falloffY;

    /**
     * Gives 1 at the origin; one radius away along an axis, with falloffX = 1.5 / radiusX², it
     * gives exp(-1.5) ≈ 0.22.
     */
    private final float falloff(int x, int y)
    {
        float delx = x - this.originX, dely = y - this.originY;
        return (float) Math.exp(-(delx * delx * falloffX) - (dely * dely * falloffY));
    }

    /**
     * Computes every pixel row by row from row 0, which glTexImage2D places at the texture's
     * bottom, then uploads the packed array to id[0]. widthChanged carries render's sizeChanged.
     */
    private final void rebuildTexture(GL2 gl, int id[], float clearR, float clearG, float clearB,
                                      boolean swapRB, boolean widthChanged)
    {
        // Release the old texture when the size changed
        if (widthChanged && id[0] != 0)
        {
            gl.glDeleteTextures(1, id, 0);
            GraphicMemoryTracker.instance.untrackTexture(id[0]);
        }
        int iwidth = this.width;
        int iheight = this.height;
        // Accumulated diffusion error per pixel
        float[] error = new float[iwidth * iheight];


        // Build array for texture image
        int[] bytes = new int[iwidth * iheight];

        float qs = this.quantStep;
        float iqs = 1.0f / this.quantStep;

        // Gaussian falloff factors
        this.falloffX = 1.0f / ((this.radiusX * this.radiusX) / 1.5f);
        // For example radiusX 100 gives falloffX = 1.5 / 10000 = 0.00015.
        this.falloffY = 1.0f / ((this.radiusY * this.radiusY) / 1.5f);


        // The last row and column are skipped so the diffused error stays in bounds
        for (int y = 0; y < (iheight - 1); y++)
        {
            for (int x = 0; x < (iwidth - 1); x++)
            {
                // brightness of the light at this pixel
                float brite = (this.amplitude * falloff(x, y)) * 255.0f;
                // Add error accumulated from previous pixels
                float val = brite + error[(y * iwidth) + x];

                // Rounds val / qs to the nearest integer: the cast truncates toward zero and the
                // fraction test moves it up or down. With qs 2.5 and val 6.4, 2.56 truncates to 2
                // and rounds to 3, so quantized is 7.5 and the error is -1.1; with val -1.4, -0.56
                // truncates to 0 and drops to -1.
                int valueinc = (int) (val * iqs);
                if (((val * iqs) - valueinc) >= 0.5f)
                    valueinc += 1;
                else if ((valueinc - (val * iqs)) > 0.5f)
                    valueinc -= 1;

                float quantized = valueinc * qs;

                float quantizedError = (val) - quantized;

                // Propagate quantized error through subset of pixel neighborhood
                int i = (y * iwidth) + x;
                // This cell's error has already been used, so overwriting it is harmless; only
                // cells to the right and below are read later.
                error[i] = quantized;
                error[i + 1] += (this.weightRight * quantizedError);
                error[i + iwidth + 1] += (this.weightDownRight * quantizedError);
                error[i + iwidth] += (this.weightDown * quantizedError);

                // Diffused error can push quantized outside 0–255, hence the clamp.
                int vali = (int) quantized;

                // clamp to 8 bit
                if (vali < 0) vali = 0;
                if (vali > 255) vali = 255;

                // merge with clear color
                float brightness = vali / 255.f;
                float nBrightness = 1.f - brightness;

                brite = clearR * nBrightness + brightness * this.colorR;
                int r = (int) (brite * 255.0f);
                if (r < 0)
                    r = 0;
                else if (r > 255)
                    r = 255;
                brite = clearG * nBrightness + brightness * this.colorG;
                int g = (int) (brite * 255.0f);
                if (g < 0)
                    g = 0;
                else if (g > 255)
                    g = 255;
                brite = clearB * nBrightness + brightness * this.colorB;
                int b = (int) (brite * 255.0f);
                if (b < 0)
                    b = 0;
                else if (b > 255)
                    b = 255;

                // Alpha is always 255; swapRB exchanges the red and blue positions in the packed
                // int, and the upload format below changes with it.
                if (swapRB)
                {
                    bytes[(y * iwidth) + x] = (255 << 24) | (b << 16) | (g << 8) | (r);
                } else
                {
                    bytes[(y * iwidth) + x] = (255 << 24) | (r << 16) | (g << 8) | b;
                }
            }
        }

        // After a size change the old id was deleted above, so a new one is generated; otherwise
        // the existing texture is overwritten in place.
        if (widthChanged || id[0] == 0)
            gl.glGenTextures(1, id, 0);
        gl.glActiveTexture(GL2.GL_TEXTURE0);
        gl.glEnable(GL2.GL_TEXTURE_2D);
        gl.glBindTexture(GL2.GL_TEXTURE_2D, id[0]);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
        gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);


        int textureFormat = swapRB ? GL2.GL_RGBA : GL2.GL_BGRA;
        gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, iwidth, iheight, 0, textureFormat, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(bytes));

        gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
        GraphicMemoryTracker.instance.trackTexture2D(gl, 0, iwidth, iheight, 4, this.getClass());
        // Clearing dirty makes render skip rebuilding until a setter, the clear color, swapRB or
        // the size changes.
        this.dirty = false;


    }


}
