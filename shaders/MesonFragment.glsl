// The GL renderer's material shader (Meson.shaderFilename).
// Sprites and unlit faces: what the fixed-function pipeline draws, the vertex colour (already
// premultiplied), times the texel when useTexture is set.
// Lit faces of a scene (useLighting): MesonGLApplet sets up no GL lights but hands the lights over as
// uniforms, and each pixel is lit the way its fixed-function branch lights a vertex, with the normal
// from ShaderProgram's built-in vertex stage: the material's ambient (at most 1) and diffuse factors
// scaled by 0.1, the lights' intensities by 10, the ambient lights' sum at most 1; where ambient plus
// the brightest diffuse light would pass 1 the diffuse factor is lowered to fit, the brightest being
// the strongest light or the most any of MesonGLApplet.NORMALS gets from all the lights together. The
// result times the colour (premultiplied) and the texel, then the specular highlight added (level
// materialSpecular scaled by 0.1, exponent materialSpecularScale), as separate specular colour does.
// With shadowEnabled the direct light (diffuse and highlight) of a lit pixel that the shadow map
// (MesonGLApplet.renderShadowMap) puts behind a caster is lowered by shadowAttenuation (1 - the
// scene's .shaderShadowAlpha). In the floor reflection pass (isFloorReflection) the mirrored pixel is
// weakened by the reflection colour's alpha floorReflectionColorA and faded out from
// floorReflectionLowY to floorReflectionHighY, the scene height it mirrors.
// With DEPTH_PEELING (DepthPeeler's layers) only the fragments at the depth of the layer just peeled
// (gammaDepthMap) are drawn.
#define VERTEX_SHADER PASSTHROUGH
#define FRAGMENT_SHADER_FLOOR MesonFragmentFloor
uniform sampler2D tex;
uniform int useTexture;
uniform int useLighting;
uniform int useSpecular;
uniform vec4 color;
uniform float materialAmbient;
uniform float materialDiffuse;
uniform float materialSpecular;
uniform float materialSpecularScale;
uniform float ambient;
uniform int lightCount;
uniform vec3 lightDir[8];
uniform float lightIntensity[8];
uniform sampler2DShadow shadowMap;
uniform int shadowEnabled;
uniform float shadowAttenuation;
uniform int isFloorReflection;
uniform float floorReflectionColorA;
uniform float floorReflectionLowY;
uniform float floorReflectionHighY;
varying vec3 normal;
varying float height;
#ifdef DEPTH_PEELING
uniform sampler2D gammaDepthMap;
uniform float DEPTH_EPS;
#endif

// the lights' diffuse sum on a face turned to s (world axes, as MesonGLApplet.NORMALS)
float lambertSum(vec3 s)
{
	vec3 eye = normalize((gl_ModelViewMatrix * vec4(s, 0.0)).xyz);
	float sum = 0.0;
	for (int i = 0; i < lightCount; i++)
		sum += 10.0 * lightIntensity[i] * max(dot(eye, lightDir[i]), 0.0);
	return sum;
}

// what is left of the pixel in the floor reflection pass, else 1
float reflectionFade()
{
	if (isFloorReflection == 0)
		return 1.0;
	return floorReflectionColorA * clamp((floorReflectionHighY - height) / max(floorReflectionHighY - floorReflectionLowY, 0.0001), 0.0, 1.0);
}

void main()
{
#ifdef DEPTH_PEELING
	float layer = texture2D(gammaDepthMap, gl_FragCoord.xy / vec2(VIEWPORT_WIDTH, VIEWPORT_HEIGHT)).r;
	if (layer == 0.0 || abs(gl_FragCoord.z - layer) > DEPTH_EPS)
		discard;
#endif
	vec4 texel = useTexture != 0 ? texture2D(tex, gl_TexCoord[0].st) : vec4(1.0);
	if (useLighting == 0)
	{
		gl_FragColor = texel * gl_Color * reflectionFade();
		return;
	}
	float ambientLevel = min(materialAmbient, 1.0) * 0.1 * min(ambient, 1.0) * 10.0;
	float diffuse = materialDiffuse * 0.1;
	float brightest = 0.0;
	for (int i = 0; i < lightCount; i++)
		brightest = max(brightest, 10.0 * lightIntensity[i]);
	for (int k = 0; k < 3; k++)
		for (float sign = -1.0; sign < 2.0; sign += 2.0)
			brightest = max(brightest, lambertSum(sign * vec3(k == 0, k == 1, k == 2)));
	for (float x = -1.0; x < 2.0; x += 2.0)
		for (float y = -1.0; y < 2.0; y += 2.0)
			for (float z = -1.0; z < 2.0; z += 2.0)
				brightest = max(brightest, lambertSum(vec3(x, y, z) * 0.57735027));
	if (diffuse * brightest + ambientLevel > 1.0)
		diffuse = (1.0 - ambientLevel) / brightest;
	vec3 n = normalize(normal);
	float light = ambientLevel;
	float highlight = 0.0;
	for (int i = 0; i < lightCount; i++)
	{
		float facing = dot(n, lightDir[i]);
		if (facing > 0.0)
		{
			light += diffuse * 10.0 * lightIntensity[i] * facing;
			if (useSpecular != 0)
				highlight += 10.0 * lightIntensity[i] * pow(max(dot(n, normalize(lightDir[i] + vec3(0.0, 0.0, 1.0))), 0.0), materialSpecularScale);
		}
	}
	// the direct light that the shadow keeps
	float lit = 1.0;
	if (shadowEnabled != 0 && gl_TexCoord[5].q > 0.0)
		lit -= shadowAttenuation * (1.0 - shadow2DProj(shadowMap, gl_TexCoord[5]).r);
	light = ambientLevel + (light - ambientLevel) * lit;
	gl_FragColor = vec4(color.rgb * light, color.a) * texel;
	gl_FragColor.rgb += highlight * lit * materialSpecular * 0.1 * color.a;
	gl_FragColor *= reflectionFade();
}
