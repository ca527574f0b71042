// The frame of a streamed KVC movie (KVCJarReader.uploadFrame). yuvTex (unit 0) holds the frame's
// first channel, then at half resolution its two others, side by side for each pair of columns;
// alphaTex (unit 1) its alpha when hasAlpha is 1. Texture coordinates are pixels of the frame,
// width by height. The channels are the decoder's reversible colour transform:
// Y = (R + 2G + B) / 4, U = (B - G) / 2 + 128, V = (R - G) / 2 + 128.
#extension GL_ARB_texture_rectangle : enable
uniform sampler2DRect yuvTex;
uniform sampler2DRect alphaTex;
uniform float width;
uniform float height;
uniform int hasAlpha;

void main()
{
	vec2 p = min(floor(gl_TexCoord[0].st), vec2(width, height) - 1.0);
	vec2 c = vec2(floor(p.x * 0.5) * 2.0, height + floor(p.y * 0.5)) + 0.5;
	float y = texture2DRect(yuvTex, p + 0.5).r;
	float u = (texture2DRect(yuvTex, c).r - 128.0 / 255.0) * 2.0;
	float v = (texture2DRect(yuvTex, c + vec2(1.0, 0.0)).r - 128.0 / 255.0) * 2.0;
	float g = y - (u + v) * 0.25;
	float a = hasAlpha == 1 ? texture2DRect(alphaTex, p + 0.5).r : 1.0;
	gl_FragColor = vec4(clamp(vec3(v + g, g, u + g), 0.0, 1.0), a) * gl_Color;
}
