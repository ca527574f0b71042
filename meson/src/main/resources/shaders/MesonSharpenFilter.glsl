// The PDF viewer's sharpen pass (PdfViewer through PostProcessPass): the frame copied into tex is
// drawn again, each pixel ten times its weight less its four neighbours, over six.
#extension GL_ARB_texture_rectangle : enable
#define CENTRAL_WEIGHT 10.0
#define DIVISOR 6.0
uniform sampler2DRect tex;

void main()
{
    vec2 p = gl_FragCoord.xy;
    vec3 c = CENTRAL_WEIGHT*texture2DRect( tex, p ).rgb
        - texture2DRect( tex, p + vec2(1.0, 0.0) ).rgb - texture2DRect( tex, p - vec2(1.0, 0.0) ).rgb
        - texture2DRect( tex, p + vec2(0.0, 1.0) ).rgb - texture2DRect( tex, p - vec2(0.0, 1.0) ).rgb;
    gl_FragColor = vec4( clamp(c/DIVISOR, 0.0, 1.0), 1.0 );
}
