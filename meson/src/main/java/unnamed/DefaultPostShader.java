/*
 * Provides a shader program whose fragment stage samples the uniform tex at the interpolated
 * texture coordinate and multiplies the result by the vertex color.
 */
package unnamed;

import javax.media.opengl.GLAutoDrawable;

public class DefaultPostShader extends ShaderProgram {

	/**
	 * The source has only a fragment main, and it reads gl_TexCoord[0] and gl_Color.
	 */
	private static String defaultSource = 
		"    #define VERTEX_SHADER NONE                                                 \n" +
	    "    uniform sampler2D tex;                                                     \n" +
	    "    void main ()                                                               \n" +
	    "    {                                                                          \n" +
	    "           gl_FragColor = texture2D(tex,gl_TexCoord[0].st)*gl_Color;           \n" +
	    "    }                                                                          \n";

	/**
	 * setSource runs after the superclass constructor, so the program is built before its source
	 * is assigned.
	 */
	public DefaultPostShader(GLAutoDrawable d) {
		super(d);
		setSource(defaultSource);
	}

}
