// The PDF viewer's page shader (PdfViewer, PageTile.drawTexture): each fragment of the target
// rectangle averages the page texels that its footprint covers, each weighted by the area covered.
#extension GL_ARB_texture_rectangle : enable
uniform sampler2DRect tex;
uniform float TARGET_X0;
uniform float TARGET_Y0;
uniform float TARGET_WIDTH;
uniform float TARGET_HEIGHT;
uniform float PAGE_WIDTH;
uniform float PAGE_HEIGHT;
uniform float SOURCE_OFFSET_X;
uniform float SOURCE_OFFSET_Y;
uniform float SCALE_X;
uniform float SCALE_Y;
// 1 mirrors left to right; 2 takes the page's first row as its top (rows as the picture holds them); 3 both
uniform int flip;

vec3 texAreaAveraging( vec2 sourceCoordX, vec2 sourceCoordY )
{
    float y = sourceCoordY.x;
    float sumWeights = 0.0;
    vec3 sumWeightedColors = vec3(0.0, 0.0, 0.0);
    do
    {
        float h = max( min( sourceCoordY.y - y, float(int(y)) + 1.0 - y ), 0.001 );
        float x = sourceCoordX.x;
        do
        {
            float w = max( min( sourceCoordX.y - x, float(int(x)) + 1.0 - x ), 0.001 );
            sumWeights += w*h;
            sumWeightedColors += texture2DRect( tex, vec2(x, y) ).rgb*w*h;
            x += w;
        } while ( x < sourceCoordX.y );
        y += h;
    } while ( y < sourceCoordY.y );
    return sumWeightedColors/sumWeights;
}

void main()
{
    float x = gl_FragCoord.x - TARGET_X0;
    float y = gl_FragCoord.y - TARGET_Y0;
    if ( x < 0.0 || y < 0.0 || x > TARGET_WIDTH || y > TARGET_HEIGHT ) discard;
    if ( flip == 1 || flip == 3 ) x = TARGET_WIDTH - x;
    if ( flip >= 2 ) y = TARGET_HEIGHT - y;
    vec2 sourceCoordX = clamp( vec2(x - 0.5, x + 0.5)*SCALE_X + SOURCE_OFFSET_X, 0.0, PAGE_WIDTH );
    vec2 sourceCoordY = clamp( vec2(y - 0.5, y + 0.5)*SCALE_Y + SOURCE_OFFSET_Y, 0.0, PAGE_HEIGHT );
    gl_FragColor = vec4( texAreaAveraging(sourceCoordX, sourceCoordY), 1.0 );
}
