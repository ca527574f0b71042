/*
 * Holds one texture coordinate as quantized integers and the float u and v derived from them.
 */
package unnamed;

public class UvCoord {
    public float uCoord;
    public float vCoord;
    public int quantizedU;
    public int quantizedV;
    public UvCoord(){
        }
    public UvCoord (int u, int v){
        this.quantizedU = u;
        this.quantizedV = v;
    }
}
