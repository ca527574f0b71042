// The GL renderer's fragment shader (Meson.shaderFilename), after the fixed-function vertex stage:
// a textured draw is its texel times color (the premultiplied colour the renderer sets), an
// untextured one keeps its vertex colour, already premultiplied.
uniform sampler2D tex;
uniform int useTexture;
uniform vec4 color;

void main()
{
	gl_FragColor = useTexture != 0 ? texture2D(tex, gl_TexCoord[0].st) * color : gl_Color;
}
