// The GL renderer's fragment shader (Meson.shaderFilename), after the fixed-function vertex stage:
// what the fixed-function pipeline draws, the vertex colour (already premultiplied), times the texel
// when useTexture is set.
uniform sampler2D tex;
uniform int useTexture;

void main()
{
	gl_FragColor = useTexture != 0 ? texture2D(tex, gl_TexCoord[0].st) * gl_Color : gl_Color;
}
