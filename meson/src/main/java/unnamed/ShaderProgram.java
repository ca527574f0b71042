package unnamed;

import com.brivorio.master.runtime.MaterialRuntime;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;

/**
 * A GLSL program of one fragment shader; vertices go through the fixed-function pipeline
 * (the sources say "#define VERTEX_SHADER NONE"), or, where the source says
 * "#define VERTEX_SHADER PASSTHROUGH", through the built-in vertex stage PASSTHROUGH_VERTEX, which
 * hands the fragment stage the eye-space normal to light with. The source comes from setSource (text) or
 * load (a file, else a resource of that name); the lines added with addDefine go before it when
 * compile builds the program. Uniforms set while the program is not bound are kept and sent on
 * the next bind.
 *
 * The scene's material shader (MesonGLApplet's glslShader) also takes the material and light
 * state as uniforms: color (vec4), useTexture, useLighting, useSpecular, useEmission,
 * useColorFilter (int 0/1), materialAmbient, materialDiffuse, materialSpecular,
 * materialShininess, materialEmission, materialSpecularScale, ambient (float), lightCount,
 * shadowLightCount (int), lightDir[i] (vec3, eye space), lightIntensity[i], and the
 * samplers tex (unit 0), envMap (3), bgTex (4), shadowMap (5), jitterMap (6).
 */
public class ShaderProgram
{
    private static ShaderProgram current;

    private GLAutoDrawable drawable;
    private String source;
    private String shaderFile;
    private String envmapFile;
    private Vector<String> defines = new Vector<String>();
    private int program;
    private boolean loaded;
    private Map<String, Integer> locations = new HashMap<String, Integer>();
    private Map<String, Object> pending = new HashMap<String, Object>();
    private int[] envmapTexture;
    private float ambient;
    private int features = -1;
    private float[] color = new float[4];

    /**
     * The vertex stage of a source that says "#define VERTEX_SHADER PASSTHROUGH": what the
     * fixed-function stage hands on for an unlit vertex (the position by ftransform, so depths match
     * the fixed-function passes, the colour and the texture coordinates of unit 0), and the
     * eye-space normal, which the fixed-function stage keeps to itself; the scene's vertices are
     * world points, which texture matrix 5 (MesonGLApplet.renderShadowMap) projects into the
     * shadow map, and height is their y, for the floor reflection's fade.
     */
    private static final String PASSTHROUGH_VERTEX = "varying vec3 normal;\n"
            + "varying float height;\n"
            + "void main()\n{\n"
            + "\tgl_Position = ftransform();\n"
            + "\tgl_FrontColor = gl_Color;\n"
            + "\tgl_TexCoord[0] = gl_TextureMatrix[0] * gl_MultiTexCoord0;\n"
            + "\tgl_TexCoord[5] = gl_TextureMatrix[5] * gl_Vertex;\n"
            + "\tnormal = gl_NormalMatrix * gl_Normal;\n"
            + "\theight = gl_Vertex.y;\n"
            + "}\n";

    public ShaderProgram(GLAutoDrawable drawable)
    {
        this.drawable = drawable;
    }

    private GL2 gl()
    {
        return drawable.getGL().getGL2();
    }

    /** The program currently bound, or null. */
    public static ShaderProgram current()
    {
        return current;
    }

    /** True when the context runs GLSL programs. */
    public boolean isSupported()
    {
        return drawable.getContext().hasGLSL();
    }

    /** True on hardware of the G80 class or later (GLSL 1.30 level: float targets, integer ops). */
    public boolean isG80()
    {
        GL2 gl = gl();
        return gl.getContext().getGLVersionNumber().getMajor() >= 3 || gl.isExtensionAvailable("GL_EXT_gpu_shader4");
    }

    /** The fragment shader's source text. */
    public void setSource(String text)
    {
        this.source = text;
    }

    /** Reads the fragment shader's source from a file, or from a resource of that name. */
    public void load(String path)
    {
        this.shaderFile = path;
        this.source = null;
        try
        {
            File file = new File(path);
            // a folder (such as the one an empty name gives) is no shader
            InputStream in = file.isFile() ? new FileInputStream(file) : path.length() == 0 || file.isDirectory() ? null
                    : ShaderProgram.class.getResourceAsStream("/" + path.replace(File.separatorChar, '/'));
            if (in == null)
                throw new IOException("not found");
            try
            {
                this.source = new String(in.readAllBytes(), "UTF-8");
            } finally
            {
                in.close();
            }
        } catch (IOException e)
        {
            System.err.println("Cannot read GLSL shader " + path + ": " + e.getMessage());
        }
    }

    public String getShaderFile()
    {
        return shaderFile;
    }

    /** The image the shader reads as envMap (unit 3) once compiled. */
    public void setEnvmapFile(String path)
    {
        this.envmapFile = path;
    }

    public String getEnvmapFile()
    {
        return envmapFile;
    }

    /** What the program was made from, for messages. */
    public String getDescription()
    {
        return shaderFile != null ? shaderFile : "embedded shader";
    }

    /** Adds a line (such as "#define NAME value") before the source. */
    public void addDefine(String line)
    {
        defines.addElement(line);
    }

    /**
     * Sets these "#define NAME value" lines, replacing the defines of the same names, and
     * rebuilds the program if it was built.
     */
    public void updateDefines(String[] lines)
    {
        for (int i = 0; i < lines.length; i++)
        {
            String name = defineName(lines[i]);
            for (int j = defines.size() - 1; j >= 0; j--)
                if (name != null && name.equals(defineName(defines.elementAt(j))))
                    defines.removeElementAt(j);
            defines.addElement(lines[i]);
        }
        if (program != 0)
        {
            boolean bound = current == this;
            compile();
            if (bound)
                bind();
        }
    }

    private static String defineName(String line)
    {
        String[] words = line.trim().split("\\s+");
        return words.length > 1 && words[0].equals("#define") ? words[1] : null;
    }

    /**
     * The value of "#define key value" in the defines or the source, else def.
     */
    public String getProperty(String key, String def)
    {
        String text = allSource();
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++)
        {
            String[] words = lines[i].trim().split("\\s+", 3);
            if (words.length == 3 && words[0].equals("#define") && words[1].equals(key))
                return words[2].trim();
        }
        return def;
    }

    private String allSource()
    {
        StringBuffer text = new StringBuffer();
        String body = source == null ? "" : source;
        // a #version line has to stay the first one
        if (body.trim().startsWith("#version"))
        {
            int end = body.indexOf('\n', body.indexOf("#version"));
            text.append(end < 0 ? body : body.substring(0, end)).append('\n');
            body = end < 0 ? "" : body.substring(end + 1);
        }
        for (int i = 0; i < defines.size(); i++)
            text.append(defines.elementAt(i)).append('\n');
        return text.append(body).toString();
    }

    /**
     * Compiles and links the program from the defines and the source; false (with the GL log on
     * standard error) when there is no source or it does not build.
     */
    public boolean compile()
    {
        GL2 gl = gl();
        dispose();
        if (source == null)
            return false;
        int shader = compileShader(gl, GL2.GL_FRAGMENT_SHADER, allSource());
        if (shader == 0)
            return false;
        int vertex = getProperty("VERTEX_SHADER", "NONE").equals("PASSTHROUGH")
                ? compileShader(gl, GL2.GL_VERTEX_SHADER, PASSTHROUGH_VERTEX) : -1;
        if (vertex == 0)
        {
            gl.glDeleteShader(shader);
            return false;
        }
        program = gl.glCreateProgram();
        gl.glAttachShader(program, shader);
        if (vertex > 0)
            gl.glAttachShader(program, vertex);
        gl.glLinkProgram(program);
        gl.glDeleteShader(shader);
        if (vertex > 0)
            gl.glDeleteShader(vertex);
        int[] status = new int[1];
        gl.glGetProgramiv(program, GL2.GL_LINK_STATUS, status, 0);
        if (status[0] == 0)
        {
            System.err.println("GLSL shader " + getDescription() + " does not link:\n" + shaderLog(gl, program, false));
            dispose();
            return false;
        }
        loaded = true;
        return true;
    }

    /** A compiled shader of this type, else 0 (with the GL log on standard error). */
    private int compileShader(GL2 gl, int type, String text)
    {
        int shader = gl.glCreateShader(type);
        gl.glShaderSource(shader, 1, new String[]{text}, null, 0);
        gl.glCompileShader(shader);
        int[] status = new int[1];
        gl.glGetShaderiv(shader, GL2.GL_COMPILE_STATUS, status, 0);
        if (status[0] != 0)
            return shader;
        System.err.println("GLSL shader " + getDescription() + " does not compile:\n" + shaderLog(gl, shader, true));
        gl.glDeleteShader(shader);
        return 0;
    }

    private static String shaderLog(GL2 gl, int id, boolean shader)
    {
        int[] length = new int[1];
        if (shader)
            gl.glGetShaderiv(id, GL2.GL_INFO_LOG_LENGTH, length, 0);
        else
            gl.glGetProgramiv(id, GL2.GL_INFO_LOG_LENGTH, length, 0);
        byte[] log = new byte[Math.max(1, length[0])];
        if (shader)
            gl.glGetShaderInfoLog(id, log.length, length, 0, log, 0);
        else
            gl.glGetProgramInfoLog(id, log.length, length, 0, log, 0);
        return new String(log, 0, length[0]);
    }

    /** True once compile has built the program. */
    public boolean isLoaded()
    {
        return loaded;
    }

    /** Makes this the program that draws, and sends the uniforms set meanwhile. */
    public void bind()
    {
        if (!loaded)
            return;
        GL2 gl = gl();
        gl.glUseProgram(program);
        current = this;
        for (Map.Entry<String, Object> e : pending.entrySet())
            send(gl, e.getKey(), e.getValue());
        pending.clear();
    }

    /** Back to the fixed-function pipeline. */
    public void unbind()
    {
        if (current != this)
            return;
        gl().glUseProgram(0);
        current = null;
    }

    /** True while this program is bound. */
    public boolean isActive()
    {
        return current == this;
    }

    /** Deletes the program; compile builds it again. */
    public void dispose()
    {
        unbind();
        if (program != 0)
            gl().glDeleteProgram(program);
        program = 0;
        loaded = false;
        locations.clear();
        resetState();
    }

    public void setUniform(String name, int value)
    {
        put(name, new int[]{value});
    }

    public void setUniform(String name, float value)
    {
        put(name, new float[]{value});
    }

    private void put(String name, Object value)
    {
        if (current == this)
            send(gl(), name, value);
        else
            pending.put(name, value);
    }

    /** The uniform's location in the program (-1 when it has none), looked up once. */
    private int location(GL2 gl, String name)
    {
        Integer location = locations.get(name);
        if (location == null)
        {
            location = gl.glGetUniformLocation(program, name);
            locations.put(name, location);
        }
        return location;
    }

    private void send(GL2 gl, String name, Object value)
    {
        int at = location(gl, name);
        if (at < 0)
            return;
        if (value instanceof int[])
            gl.glUniform1i(at, ((int[]) value)[0]);
        else
        {
            float[] v = (float[]) value;
            if (v.length == 1)
                gl.glUniform1f(at, v[0]);
            else if (v.length == 3)
                gl.glUniform3f(at, v[0], v[1], v[2]);
            else
                gl.glUniform4f(at, v[0], v[1], v[2], v[3]);
        }
    }

    private boolean hasUniform(String name)
    {
        return loaded && location(gl(), name) >= 0;
    }

    /** True when the shader reads a shadow map. */
    public boolean supportsShadows()
    {
        return hasUniform("shadowMap");
    }

    /** True when the shader samples the bound texture itself. */
    public boolean handlesTextures()
    {
        return hasUniform("tex");
    }

    /**
     * Binds the program and gives its samplers their units; the environment map is read on the
     * first call.
     */
    public void update()
    {
        bind();
        GL2 gl = gl();
        if (envmapFile != null && envmapTexture == null && hasUniform("envMap"))
            envmapTexture = loadTexture(gl, envmapFile);
        if (envmapTexture != null)
        {
            gl.glActiveTexture(GL2.GL_TEXTURE3);
            gl.glBindTexture(GL2.GL_TEXTURE_2D, envmapTexture[0]);
            gl.glActiveTexture(GL2.GL_TEXTURE0);
        }
        setUniform("tex", 0);
        setUniform("envMap", 3);
        setUniform("bgTex", 4);
        setUniform("shadowMap", 5);
        setUniform("jitterMap", 6);
    }

    private int[] loadTexture(GL2 gl, String path)
    {
        BufferedImage image;
        try
        {
            image = ImageIO.read(new File(path));
        } catch (IOException e)
        {
            image = null;
        }
        if (image == null)
        {
            System.err.println("Cannot read environment map " + path);
            return null;
        }
        int w = image.getWidth(), h = image.getHeight();
        ByteBuffer texels = ByteBuffer.allocateDirect(w * h * 4);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
            {
                int argb = image.getRGB(x, y);
                texels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        texels.flip();
        int[] id = new int[1];
        gl.glGenTextures(1, id, 0);
        gl.glActiveTexture(GL2.GL_TEXTURE3);
        gl.glBindTexture(GL2.GL_TEXTURE_2D, id[0]);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
        gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, w, h, 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, texels);
        gl.glActiveTexture(GL2.GL_TEXTURE0);
        return id;
    }

    /** Forgets the feature flags and color last sent, so the next ones are sent again. */
    public void resetState()
    {
        features = -1;
        color[3] = Float.NaN;
    }

    /** Which material features the shader applies to what follows. */
    public void setFeatures(boolean textured, boolean lit, boolean specular, boolean emissive, boolean colorFilter)
    {
        int f = (textured ? 1 : 0) | (lit ? 2 : 0) | (specular ? 4 : 0) | (emissive ? 8 : 0) | (colorFilter ? 16 : 0);
        if (f == features && current == this)
            return;
        features = f;
        setUniform("useTexture", f & 1);
        setUniform("useLighting", (f >> 1) & 1);
        setUniform("useSpecular", (f >> 2) & 1);
        setUniform("useEmission", (f >> 3) & 1);
        setUniform("useColorFilter", (f >> 4) & 1);
    }

    /** The color (premultiplied) that the shader's result is multiplied by. */
    public void setColor(float red, float green, float blue, float alpha)
    {
        if (current == this && color[0] == red && color[1] == green && color[2] == blue && color[3] == alpha)
            return;
        color = new float[]{red, green, blue, alpha};
        put("color", color.clone());
    }

    /** The lighting factors of the material drawn next. */
    public void setMaterial(GL2 gl, MaterialRuntime material, float ambient, float diffuse, float specular,
                            float shininess, float emission, float specularScale)
    {
        setUniform("materialAmbient", ambient);
        setUniform("materialDiffuse", diffuse);
        setUniform("materialSpecular", specular);
        setUniform("materialShininess", shininess);
        setUniform("materialEmission", emission);
        setUniform("materialSpecularScale", specularScale);
    }

    /**
     * Directional light number index: the world direction (x, y, z) is turned into eye space by
     * the upper 3x3 of the column-major modelview matrix.
     */
    public void setLight(float[] modelView, int index, float x, float y, float z, float intensity)
    {
        float ex = modelView[0] * x + modelView[4] * y + modelView[8] * z;
        float ey = modelView[1] * x + modelView[5] * y + modelView[9] * z;
        float ez = modelView[2] * x + modelView[6] * y + modelView[10] * z;
        float length = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
        if (length > 0)
        {
            ex /= length;
            ey /= length;
            ez /= length;
        }
        put("lightDir[" + index + "]", new float[]{ex, ey, ez});
        setUniform("lightIntensity[" + index + "]", intensity);
    }

    /** Number of shadow-casting lights of the frame; starts the frame's ambient sum at 0. */
    public void setLightCount(int count)
    {
        ambient = 0;
        setUniform("ambient", 0f);
        setUniform("shadowLightCount", count);
    }

    /** Number of directional lights given with setLight. */
    public void setActiveLightCount(int count)
    {
        setUniform("lightCount", count);
    }

    /** Adds a non-directional light's intensity to the ambient level. */
    public void addAmbient(float intensity)
    {
        ambient += intensity;
        setUniform("ambient", ambient);
    }
}
