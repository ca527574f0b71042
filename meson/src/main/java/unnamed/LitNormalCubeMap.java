/*
 * Precomputes a 64×64 RGBA cube map where each texel stands for a surface normal direction and
 * holds its lighting: red for ambient plus diffuse, green for a specular spot, blue for a rim
 * term, alpha 255. Lights are static and shared, so setLights must run before a lit map is built,
 * and a new light array releases and empties the cache. getOrCreate keeps one map per rounded
 * parameter set and shades its faces on the CPU. upload sends them to GL once and drops the
 * arrays, while bindFace and release keep the static boundTexture in step with texture unit 8.
 */
package unnamed;

import com.brivorio.master.runtime.LightRuntime;
import com.brivorio.meson.gl.MesonGLApplet;

import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.media.opengl.GL2;

public class LitNormalCubeMap
{
    /**
     * Maps the string key built in getOrCreate to a finished map; shared by all instances and
     * emptied by releaseAll.
     */
    private static Hashtable cache = new Hashtable();
    /**
     * Face edge length; the index math in buildFaces shifts by 6, which equals multiplying by 64,
     * so it depends on this value.
     */
    private final int size = 64;
    /**
     * The rim term grows once the reflection·light dot exceeds this value, since rimAmount reduces
     * to rDotL - 0.6.
     */
    private final float rimThreshold = 0.6f;

    /**
     * -1 marks that no GL texture exists yet; upload generates one on first use.
     */
    private int[] textureIds = new int[1];
    private boolean uploaded;
    // RGBA texels of the six cube faces
    private byte posXFace[], negXFace[], posYFace[], negYFace[], posZFace[], negZFace[];
    /**
     * Scratch vectors overwritten by every shadeTexel call rather than allocated per texel;
     * viewDir stays (0, 0, -1), so reflections are taken for a viewer looking down -Z.
     */
    private float normal[] = new float[3];
    private float reflection[] = new float[3];
    private float viewDir[] = new float[]{0, 0, -1};
    private float toLight[] = new float[3];
    private boolean dirty = false;

    // Cached parameters used to build the cube map
    private boolean lit;
    private float ambient, diffuse, specular;

    /**
     * lightDirs holds six floats per light, the first three being the direction the light travels;
     * shadeTexel negates them to point toward the light.
     */
    private static LightRuntime lights[];
    private static float lightDirs[];
    /**
     * Intensity of the last non-directional light seen by setLights; with none, it keeps its
     * previous value, 0 at start.
     */
    private static float ambientLight;

    // Create a cube map shaded with the current lights
    public LitNormalCubeMap(boolean lit, float ambient, float diffuse, float specThresh,
                            float specMax, float specular)
    {
        this.lit = lit;
        this.ambient = ambient;
        this.diffuse = diffuse;
        this.specular = specular;

        // shadeTexel reads lights.length when lit is true, so setLights must have been called
        // before a lit map is constructed.
        this.buildFaces(specThresh, specMax, specular);
    }

    public static int cacheSize()
    {
        return cache.size();
    }

    /**
     * Compares array references only, so lights changed inside the same array are not picked up
     * and nothing is rebuilt; gl is used only to delete textures.
     */
    public static void setLights(GL2 gl, LightRuntime[] lightsL, float[] lightDirsL)
    {

        if (lights == lightsL) return;

        lights = lightsL;
        lightDirs = lightDirsL;

        // Find global ambient light
        for (int i = 0; i < lights.length; i++)
        {
            if (!lights[i].directional)
            {
                ambientLight = lights[i].intensity;
            }
        }

        // Cached maps were shaded with the old lights, so all are dropped and the next getOrCreate
        // builds fresh ones.
        releaseAll(gl);
    }

    /**
     * Deletes each cached map's GL texture, then clears the table.
     */
    public static void releaseAll(GL2 gl)
    {
        Enumeration list = cache.elements();
        while (list.hasMoreElements())
        {
            LitNormalCubeMap nmap = (LitNormalCubeMap) list.nextElement();
            nmap.release(gl);
        }
        cache.clear();
    }


    // Create or retrieve existing normal map in hash
    public static LitNormalCubeMap getOrCreate(boolean lit, float ambient, float diffuse,
                                               float specThresh, float specMax, float specular)
    {
        // Each parameter is multiplied by 100 and truncated, e.g. ambient 0.253 and 0.259 both
        // give 25 and so share one map. lit enters the key only through "unlit".
        String concat = "";

        concat += ((int) (ambient * 100) + " ");
        concat += ((int) (diffuse * 100) + " ");
        concat += ((int) (specThresh * 100) + " ");
        concat += ((int) (specMax * 100) + " ");
        concat += ((int) (specular * 100) + "");

        // All unlit maps share one entry
        if (!lit) concat = "unlit";

        LitNormalCubeMap map = (LitNormalCubeMap) cache.get(concat);
        if (map == null)
        {
            map = new LitNormalCubeMap(lit, ambient, diffuse, specThresh, specMax, specular);
            cache.put(concat, map);
        }
        return map;
    }

    // Create a cube map with blank faces
    public LitNormalCubeMap()
    {
        // allocate sets red to 255 in each texel and leaves green, blue and alpha 0; lit and the
        // shading factors keep their defaults.
        this.allocate();
    }

    /**
     * Divides by (1 - threshold)², the largest value (rDotL - threshold)² reaches with rDotL ≤ 1,
     * so a head-on reflection of an intensity-1 light maps to maxRange. E.g. threshold 0.6 and
     * maxRange 1 give 6.25, and 0.16 × 6.25 = 1.
     */
    private final float computeScale(float threshold, float maxRange)
    {
        return (1 / ((1.0f - threshold) * (1.0f - threshold))) * maxRange;
    }

    /**
     * Multiplier for the rim sum in shadeTexel; with specular 1 the largest rim amount, (1 - 0.6)²
     * = 0.16, becomes about 1.
     */
    private final float scaleRadius(float scale)
    {
        return 6.250001f * scale;
    }


    /**
     * Byte -1 written to each texel's first component reads as 255 when GL treats the data as
     * unsigned.
     */
    private final void allocate()
    {
        int numBytes = size * size * 4;
        this.posXFace = new byte[numBytes];
        this.negXFace = new byte[numBytes];
        this.posYFace = new byte[numBytes];
        this.negYFace = new byte[numBytes];
        this.posZFace = new byte[numBytes];
        this.negZFace = new byte[numBytes];

        for (int i = 0; i < numBytes; i += 4)
        {
            this.posXFace[i] = (byte) -1;
            this.negXFace[i] = (byte) -1;
            this.posYFace[i] = (byte) -1;
            this.negYFace[i] = (byte) -1;
            this.posZFace[i] = (byte) -1;
            this.negZFace[i] = (byte) -1;
        }

        this.textureIds[0] = -1;
        this.uploaded = false;

    }


    /**
     * Shades every texel of the six cube faces.
     */
    private final void buildFaces(float specThresh, float specMax, float specular)
    {
        // For each face one input component is fixed at +1 or -1 and the other two sweep from -1
        // to 1 across columns and rows (x / 63). The texel index (63 - y) × 64 + x stores rows in
        // reverse order; e.g. on +X, x = 0 and y = 0 give input (1, -1, 1) stored at texel 4032.
        float conversionScale = this.computeScale(specThresh, specMax);
        float radius = this.scaleRadius(specular);
        int numBytes = size * size * 4;
        this.posXFace = new byte[numBytes];
        this.negXFace = new byte[numBytes];
        this.posYFace = new byte[numBytes];
        this.negYFace = new byte[numBytes];
        this.posZFace = new byte[numBytes];
        this.negZFace = new byte[numBytes];
        // Rebuilding resets id and upload state so upload generates a texture and sends these new
        // faces.
        this.textureIds[0] = -1;
        this.uploaded = false;

        float input[] = new float[3];

        // The fixed component is set once per face; each loop rewrites only the other two.
        input[0] = 1.0f;
        int y, x;
        float maxIndex = size - 1;
        for (y = 0; y < size; y++)
        {
            for (x = 0; x < size; x++)
            {
                float yFlipped = 1.0f - y / maxIndex, xPercent = x / maxIndex;
                input[2] = 1.0f - 2.0f * xPercent;
                input[1] = 1.0f - 2.0f * yFlipped;
                shadeTexel(this.posXFace, (((size - y - 1) << 6) + x), input, specThresh,
                        conversionScale, radius);
            }
        }

        input[0] = -1.0f;
        for (y = 0; y < size; y++)
        {
            for (x = 0; x < size; x++)
            {
                float yFlipped = 1.0f - y / maxIndex, xPercent = x / maxIndex;
                input[2] = xPercent * 2.0f - 1.0f;
                input[1] = 1.0f - 2.0f * yFlipped;
                shadeTexel(this.negXFace, (((size - y - 1) << 6) + x), input, specThresh,
                        conversionScale, radius);
            }
        }

        input[1] = 1.0f;
        for (y = 0; y < size; y++)
        {
            for (x = 0; x < size; x++)
            {
                float yFlipped = 1.0f - y / maxIndex, xPercent = x / maxIndex;
                input[0] = xPercent * 2.0f - 1.0f;
                input[2] = yFlipped * 2.0f - 1.0f;
                shadeTexel(this.posYFace, (((size - y - 1) << 6) + x), input, specThresh,
                        conversionScale, radius);
            }
        }

        input[1] = -1.0f;
        for (y = 0; y < size; y++)
        {
            for (x = 0; x < size; x++)
            {
                float yFlipped = 1.0f - y / maxIndex, xPercent = x / maxIndex;
                input[0] = xPercent * 2.0f - 1.0f;
                input[2] = 1.0f - yFlipped * 2.0f;
                shadeTexel(this.negYFace, (((size - y - 1) << 6) + x), input, specThresh,
                        conversionScale, radius);
            }

        }

        input[2] = 1.0f;
        for (y = 0; y < size; y++)
        {
            for (x = 0; x < size; x++)
            {
                float yFlipped = 1.0f - y / maxIndex, xPercent = x / maxIndex;
                input[0] = xPercent * 2.0f - 1.0f;
                input[1] = 1.0f - 2.0f * yFlipped;
                shadeTexel(this.posZFace, (((size - y - 1) << 6) + x), input, specThresh,
                        conversionScale, radius);
            }
        }

        input[2] = -1.0f;
        for (y = 0; y < size; y++)
        {
            for (x = 0; x < size; x++)
            {
                float yFlipped = 1.0f - y / maxIndex, xPercent = x / maxIndex;

                input[0] = 1.0f - xPercent * 2.0f;
                input[1] = 1.0f - 2.0f * yFlipped;
                shadeTexel(this.negZFace, (((size - y - 1) << 6) + x), input, specThresh,
                        conversionScale, radius);
            }
        }
    }

    /**
     * Sums the lighting for the direction in input and writes four bytes at texel index; ambient
     * is ambientLight × ambient in every case before unlit overrides it.
     */
    private final void shadeTexel(byte[] bytes, int index, float[] input, float specThresh,
                                  float conversionScale, float radius)
    {

        // input always has one component at ±1, so its length is never zero here.
        this.normalize(this.normal, input);
        float blinnScale = 0.0f;

        // r = v - 2(n·v)n; e.g. for n = (0, 0, 1), n·v = -1, so r = (0, 0, 1).
        this.reflect(this.reflection, this.viewDir, this.normal);

        float lightAmountScalar = ambientLight * this.ambient;
        float spotAmountScalar = 0.0f;
        float backAmountScalar = 0.0f;

        if (this.lit)
        {

            // Only directional lights add diffuse, spot and rim; other lights contribute only
            // through ambientLight.
            for (int ii = 0; ii < lights.length; ii++)
            {
                LightRuntime light = lights[ii];
                if (light.directional)
                {
                    this.toLight[0] = -lightDirs[(ii * 6)];
                    this.toLight[1] = -lightDirs[(ii * 6) + 1];
                    this.toLight[2] = -lightDirs[(ii * 6) + 2];
                    // A zero direction stays zero after normalize, so that light adds nothing.
                    this.normalize(this.toLight, this.toLight);

                    // diffuse term
                    float NDotL = this.dot(this.normal, this.toLight);
                    if (NDotL > 0.0f)
                    {
                        lightAmountScalar += this.diffuse * light.intensity * NDotL;

                    }

                    // specular spot above the threshold
                    float newSpotAmountScalar = 0.0f;
                    float rDotL = this.dot(this.reflection, this.toLight);
                    // When rDotL > 0, newSpotAmountScalar becomes rDotL - specThresh even if
                    // negative; only a positive value adds, squared and weighted by intensity.
                    if (rDotL > 0.0f) newSpotAmountScalar = rDotL - specThresh;
                    if (newSpotAmountScalar > 0.0f) spotAmountScalar += newSpotAmountScalar * newSpotAmountScalar * light.intensity;

                    // rim term
                    if ((rDotL > 0.0) && (this.specular > 0.0f))
                    {
                        // Here newSpotAmountScalar equals rDotL - specThresh, so rimAmount reduces
                        // to rDotL - 0.6; e.g. rDotL 0.8 adds 0.04 × intensity.
                        float rimAmount = newSpotAmountScalar + (specThresh - this.rimThreshold);
                        if (rimAmount > 0.0f) backAmountScalar += rimAmount * rimAmount * light.intensity;
                    }
                }
            }


            // Each amount is capped at 1 before packing; the spot and rim sums are first scaled by
            // conversionScale and radius.
            lightAmountScalar = (lightAmountScalar > 1.0f) ? 1.0f : lightAmountScalar;
            spotAmountScalar = spotAmountScalar * conversionScale;
            spotAmountScalar = (spotAmountScalar > 1.0f) ? 1.0f : spotAmountScalar;
            backAmountScalar = backAmountScalar * radius;
            backAmountScalar = (backAmountScalar > 1.0f) ? 1.0f : (backAmountScalar < 0.0f) ? 0.0f : backAmountScalar;
        } else
        {
            // Unlit maps hold full light and no spot or rim in every texel, which is why all unlit
            // requests share the "unlit" cache entry.
            lightAmountScalar = 1.0f;
            spotAmountScalar = 0.0f;
            backAmountScalar = 0.0f;
        }


        // Pack light, spot and rim amounts into RGBA
        lightAmountScalar = (float) Math.floor(lightAmountScalar * 255.0f);
        spotAmountScalar = (float) Math.floor(spotAmountScalar * 255.0f);
        backAmountScalar = (float) Math.floor(backAmountScalar * 255.0f);

        byte alpha = (byte) (255);
        byte nx, ny, nz;
        // Values up to 255 cast to signed bytes, e.g. 255 becomes -1, which GL reads back as 255
        // with GL_UNSIGNED_BYTE.
        nx = ((byte) lightAmountScalar);
        ny = ((byte) spotAmountScalar);
        nz = ((byte) backAmountScalar);

        bytes[2 + (4 * index)] = nz;
        bytes[1 + (4 * index)] = ny;
        bytes[0 + (4 * index)] = nx;
        bytes[3 + (4 * index)] = alpha;

        return;
    }

    private final void normalize(float[] out, float in[])
    {
        float magSq = in[0] * in[0] + in[1] * in[1] + in[2] * in[2];
        float magnitude = (float) Math.sqrt(magSq);
        // A zero vector leaves out unchanged.
        if (magnitude != 0.0)
        {

            out[0] = in[0] / magnitude;
            out[1] = in[1] / magnitude;
            out[2] = in[2] / magnitude;
        }
    }

    private final void reflect(float[] out, float in[], float normal[])
    {
        float d = 2.0f * this.dot(normal, in);
        out[0] = in[0] - d * normal[0];
        out[1] = in[1] - d * normal[1];
        out[2] = in[2] - d * normal[2];
    }

    private final float dot(float[] in1, float[] in2)
    {
        return in1[0] * in2[0] + in1[1] * in2[1] + in1[2] * in2[2];
    }


    public static int boundTexture = -1;

    /**
     * The argument is a texture id bound to GL_TEXTURE_CUBE_MAP. When it matches boundTexture the
     * GL calls are skipped; otherwise unit 8 is selected, the texture bound there and a batch
     * counted through MesonGLApplet.
     */
    public void bindFace(GL2 gl, int cubeMapFaceTarget, ShaderProgram shader)
    {
        if (cubeMapFaceTarget == boundTexture) return;
        gl.glActiveTexture(GL2.GL_TEXTURE0 + 8);
        gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, cubeMapFaceTarget);
        boundTexture = cubeMapFaceTarget;
        MesonGLApplet.updateActualBatchCount();
    }

    /**
     * Generates the texture on the first call and binds it; the first upload sends all six faces
     * and nulls the arrays, so later calls only bind.
     */
    public void upload(GL2 gl, ShaderProgram shader)
    {

        if (this.textureIds[0] == -1) gl.glGenTextures(1, this.textureIds, 0);
        this.bindFace(gl, this.textureIds[0], shader);
        if (!this.uploaded)
        {

            gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, GL2.GL_RGBA, size, size, 0,
                    GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(this.posXFace));
            gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 0, GL2.GL_RGBA, size, size, 0,
                    GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(this.negXFace));
            gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 0, GL2.GL_RGBA, size, size, 0,
                    GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(this.posYFace));

            gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 0, GL2.GL_RGBA, size, size, 0,
                    GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(this.negYFace));
            gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 0, GL2.GL_RGBA, size, size, 0,
                    GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(this.posZFace));
            gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 0, GL2.GL_RGBA, size, size, 0,
                    GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(this.negZFace));

            // uploaded is set right after, so the nulled arrays are never passed to glTexImage2D.
            this.negZFace = null;
            this.posZFace = null;
            this.negYFace = null;
            this.posYFace = null;
            this.negXFace = null;
            this.posXFace = null;
            this.uploaded = true;

            // These parameters apply to the cube map just bound: linear filtering within faces and
            // clamping at edges.
            gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
            gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
            gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
            gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);

        }
    }

    /**
     * Deletes the GL texture if one was generated and clears boundTexture when it named this
     * texture, so a later bindFace with a reused id is not skipped.
     */
    public void release(GL2 gl)
    {
        if (this.textureIds[0] != -1) gl.glDeleteTextures(1, this.textureIds, 0);
        if (boundTexture == this.textureIds[0]) boundTexture = -1;
    }


}
