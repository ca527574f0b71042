// The floor under a 3D scene in MesonGLApplet's shadow texture mode (a fast shadow over an untextured
// floor): the floor colour color (0, as on any untextured floor, which so shows nothing),
// faded in by floorFade and attenuated by floorAttenuation, as shaders/MesonFragmentFloor.glsl does.
// The shadow itself would come from the shadow map, which MesonGLApplet renders only for a material
// shader that reads shadowMap; shaders/MesonFragment.glsl does not.
uniform vec4 color;
uniform float floorFade;
uniform float floorAttenuation;

void main()
{
	gl_FragColor = color * floorFade * floorAttenuation;
}
