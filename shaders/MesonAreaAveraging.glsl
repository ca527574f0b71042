// The screen cast's down-scale (RenderServer): tex (unit 0) is the back buffer, copied into a
// rectangle texture (texel units, y up). A pixel at gl_FragCoord, counted from the top when flip is 1
// (the rows glReadPixels hands the encoder then run top-down), lies in the target rectangle at
// TARGET_X0, TARGET_Y0 of TARGET_WIDTH by TARGET_HEIGHT in a page PAGE_HEIGHT high; it covers
// SCALE_X by SCALE_Y texels from SOURCE_OFFSET_X, SOURCE_OFFSET_Y, and takes their average.
// Outside the target rectangle it is black.
#extension GL_ARB_texture_rectangle : enable
uniform sampler2DRect tex;
uniform float TARGET_X0, TARGET_Y0, TARGET_WIDTH, TARGET_HEIGHT, PAGE_HEIGHT;
uniform float SOURCE_OFFSET_X, SOURCE_OFFSET_Y, SCALE_X, SCALE_Y;
uniform int flip;

void main()
{
	vec2 p = gl_FragCoord.xy;
	if (flip == 1) p.y = PAGE_HEIGHT - p.y;
	p -= vec2(TARGET_X0, TARGET_Y0);
	if (p.x < 0.0 || p.y < 0.0 || p.x > TARGET_WIDTH || p.y > TARGET_HEIGHT)
	{
		gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
		return;
	}
	vec2 scale = vec2(SCALE_X, SCALE_Y);
	vec2 box = vec2(SOURCE_OFFSET_X, SOURCE_OFFSET_Y) + (p - 0.5) * scale;
	// up to 8 by 8 samples, one a texel where the box is smaller
	vec2 n = clamp(ceil(scale), 1.0, 8.0);
	vec2 step = scale / n;
	vec4 sum = vec4(0.0);
	for (int y = 0; y < 8; y++)
	{
		if (float(y) >= n.y) break;
		for (int x = 0; x < 8; x++)
		{
			if (float(x) >= n.x) break;
			sum += texture2DRect(tex, box + (vec2(x, y) + 0.5) * step);
		}
	}
	gl_FragColor = sum / (n.x * n.y);
}
