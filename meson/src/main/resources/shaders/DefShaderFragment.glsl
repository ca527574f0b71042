// SceneRenderable's depth pre-pass: colour writes are off, so the fragment only lays down depth
#define VERTEX_SHADER NONE
void main()
{
	gl_FragColor = vec4(1.0);
}
