// The floor under a 3D scene in MesonGLApplet's shadow texture mode (a fast shadow over an untextured
// floor): the floor colour color (0, as on any untextured floor, which so shows nothing) under the
// shadow, black of alpha shadowAttenuation (1 - the scene's .shaderShadowAlpha) where the shadow map
// (MesonGLApplet.renderShadowMap, while isFloorShadow) puts the floor behind a caster, faded in by
// floorFade and attenuated by floorAttenuation, as shaders/MesonFragmentFloor.glsl does.
#define VERTEX_SHADER PASSTHROUGH
uniform vec4 color;
uniform float floorFade;
uniform float floorAttenuation;
uniform sampler2DShadow shadowMap;
uniform float shadowAttenuation;
uniform int isFloorShadow;

void main()
{
	float shadow = 0.0;
	if (isFloorShadow != 0 && gl_TexCoord[5].q > 0.0)
		shadow = shadowAttenuation * (1.0 - shadow2DProj(shadowMap, gl_TexCoord[5]).r);
	gl_FragColor = (color * (1.0 - shadow) + vec4(0.0, 0.0, 0.0, shadow)) * floorFade * floorAttenuation;
}
