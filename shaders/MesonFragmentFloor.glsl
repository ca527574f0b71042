// The floor under a 3D scene (MesonGLApplet.drawFloor2; the material shader names it by
// FRAGMENT_SHADER_FLOOR), drawn without depth where the stencil leaves the background free. color is
// (1, 1, 1, 1) over a floor texture, whose coordinates already repeat it, and 0 on an untextured
// floor, which so shows nothing; the texel is brought to the floor colour's brightness by
// textureBrightnessCoef, faded in by floorFade (how far the floor turns to the camera) and
// attenuated by floorAttenuation (1 - the scene's .shaderFloorAlpha).
uniform sampler2D tex;
uniform vec4 color;
uniform float textureBrightnessCoef;
uniform float floorFade;
uniform float floorAttenuation;

void main()
{
	vec4 texel = texture2D(tex, gl_TexCoord[0].st);
	gl_FragColor = color * vec4(texel.rgb * textureBrightnessCoef, texel.a) * floorFade * floorAttenuation;
}
