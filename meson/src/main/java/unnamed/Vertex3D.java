package unnamed;

/**
 * Quantized mesh vertex plus the float x, y, z derived from it.
 */
public class Vertex3D {
    public float xCoord;
    public float yCoord;
    public float zCoord;
    public int quantizedX;
    public int quantizedY;
    public int quantizedZ;
    public Vertex3D(){
        }
    public Vertex3D (int x, int y, int z){
        this.quantizedX = x;
        this.quantizedY = y;
        this.quantizedZ = z;
    }
}
