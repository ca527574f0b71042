/*
 * Plain data holder for one render batch: vertex and index buffers with spare capacity, copies of
 * the material, object and light arrays, and per-object matrix and per-light float slots. All
 * fields are public; register passes the batch to its scene, and computeHash folds the visible
 * objects into a single int.
 */
package unnamed;

import com.brivorio.master.runtime.LightRuntime;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;

public class RenderBatch
{
    public int vertexCount;
    public int faceCount;
    public boolean ready;

    public int stride;
    public int flags;

    public float[] vertexData;
    public int[] indexData;
    public MaterialRuntime[] materials;

    public ObjectRuntime[] objects;
    public float[][] objectMatrices;
    public LightRuntime[] lights;
    public float[] lightData;
    public boolean[] visible;
    public boolean dirty;
    public float viewLeft;
    public float viewTop;
    public float viewRight;
    public float viewBottom;
    public boolean needsUpdate;
    public SceneRuntime scene;

    public ObjectRuntime[] objectPool = new ObjectRuntime[1024];
    public MaterialRuntime[] materialPool = new MaterialRuntime[1024];

    public RenderBatch(
        SceneRuntime scene, int vertexCount, int vertexCapacity, int faceCount, int indexCapacity,
        int stride, MaterialRuntime[] materials, ObjectRuntime[] objects, LightRuntime[] lights)
    {
        this.scene = scene;
        this.vertexCount = vertexCount;
        this.faceCount = faceCount;
        this.stride = stride;
        // Room for current plus spare vertices at stride floats each: 100 vertices with 20 spare
        // at stride 8 give 960 floats.
        this.vertexData = new float[(vertexCount + vertexCapacity) * stride];
        // Four ints per face: 10 faces plus 5 spare give 60 ints.
        this.indexData = new int[((faceCount + indexCapacity) << 2)];
        // The arrays are cloned, so later changes to the caller's arrays do not reach the batch; a
        // null becomes an empty array.
        this.materials = materials == null ? new MaterialRuntime[0] : materials.clone();
        this.objects = objects == null ? new ObjectRuntime[0] : objects.clone();
        int v = this.objects.length;
        // One 12-float slot per object.
        this.objectMatrices = new float[v][12];
        this.lights = lights == null ? new LightRuntime[0] : lights.clone();
        int n = this.lights.length;
        // Six floats per light.
        this.lightData = new float[n * 6];
        this.ready = true;
    }

    public void register()
    {
        // Hands the batch to its scene for rendering; scene must be non-null.
        scene.render(this);
    }

    public int computeHash()
    {
        if (visible == null)
            return 0;

        int h = 0;
        for (int i = 0; i < visible.length; i++)
        {
            if (visible[i])
            {
                // Rotating h left by one bit before each XOR makes order matter, so objects A then
                // B hash differently from B then A; a null visible array gives 0, and visible must
                // not be longer than objects.
                h = h << 1 | h >>> 31;
                h ^= this.objects[i].hashCode();
            }
        }
        return h;
    }
        public static final int ELEMENT_COUNT = 14;
}
