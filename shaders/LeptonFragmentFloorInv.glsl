// The floor under a 3D scene in MesonGLApplet's shadow texture mode on second-generation hardware
// (the LeptonShader, with SHADOW_ON_MT): as shaders/MesonFragmentFloorInv.glsl, the floor colour
// color (0 on the untextured floor of that mode), faded in by floorFade and attenuated by
// floorAttenuation; no shadow map is read.
uniform vec4 color;
uniform float floorFade;
uniform float floorAttenuation;

void main()
{
	gl_FragColor = color * floorFade * floorAttenuation;
}
