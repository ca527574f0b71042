/*
 * Collects triangles between begin and draw, projects their vertices with the matrix captured in
 * begin, drops those failing the winding test, and orders the rest by depth. begin resets the
 * batch and must come before addTriangle; sort and then draw follow. Each triangle owns four ints
 * in indices and vertexOffsets, found through indexOffsets, so quickSort moves only that array and
 * depths. draw walks the order backwards, switching object and material through the batch state
 * when either changes and issuing one glDrawElements per run.
 */
package unnamed;

import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.scene.MesonScene;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL2;

public class MeshBatcher
{
private boolean                     cullBackfaces   = true;
private final int                   capacity        = 128;
private int[]                       indexOffsets    = new int[capacity];
private int[]                       vertexOffsets   = new int[4 * capacity];
private int[]                       indices         = new int[4 * capacity];
private double[]                    depths          = new double[capacity];
private ObjectRuntime[]             objects         = new ObjectRuntime[capacity];
private MaterialRuntime[]           materials       = new MaterialRuntime[capacity];
private boolean[]                   flags           = new boolean[capacity];
private int                         count;

private int                         components      = 3;
private int                         vertexCount;
/**
 * Three floats per projected vertex (x, y, negated depth), three vertices per triangle.
 */
private float[]                     screenCoords    = new float[capacity * 3 * components];
private MesonScene                  scene;
private Blackboard                  blackboard;
private FloatBuffer                 vertexBuffer;
private AlphaSortTask               sorter;
private MesonGLApplet               applet;
private ShaderProgram             renderState;
private int                         viewWidth, viewHeight;
private GL2                  gl;
private float[]                     modelView       = new float[16];
private float[]                     projection      = new float[16];
private IntBuffer                   indexBuffer;
private int                         minAxisShift    =  3;
private int                         maxAxisShift    =  5;

/**
 * With three components these index a triangle's projected floats: 0 and 1 are x0 and y0, 3 and 4
 * are x1 and y1, 6 and 7 are x2 and y2.
 */
private final int ORIGIN = 0, STEP = 1, SIZE = 3, STRIDE = 4, OFFSET = 6, LIMIT = 7;

private float                       depth0, depth1, depth2;


public MeshBatcher(MesonGLApplet applet, MesonScene scene, Blackboard blackboard)
{
this.applet = applet;
this.scene = scene;
this.blackboard = blackboard;
sorter = new AlphaSortTask(0, 1);
}


public void begin(GL2 gl, FloatBuffer vertices, ShaderProgram state, int width, int height)
{
this.gl = gl;
viewWidth = width;
viewHeight = height;
count = 0;
vertexCount = 0;
vertexBuffer = vertices;
renderState = state;
// Every addTriangle until the next begin projects with this captured matrix.
modelView = SceneRenderable.captureCombinedMatrix(gl);
}

public void addTriangle(int indexA, int indexB, int indexC, ObjectRuntime object, MaterialRuntime material)
{
if (count >= indexOffsets.length)
	{
	// Doubles each array when full; indices and vertexOffsets keep four ints per triangle,
	// screenCoords nine floats.
	int[] newOffsets = new int[count << 1];
	System.arraycopy(indexOffsets, 0, newOffsets, 0, indexOffsets.length);
	indexOffsets = newOffsets;
	int[] newVertexOffsets = new int[count << 1 << 2];
	System.arraycopy(vertexOffsets, 0, newVertexOffsets, 0, vertexOffsets.length);
	vertexOffsets = newVertexOffsets;
	int[] newIndices = new int[count << 1 << 2];
	System.arraycopy(indices, 0, newIndices, 0, indices.length);
	indices = newIndices;
	double[] newDepths = new double[count << 1];
	System.arraycopy(depths, 0, newDepths, 0, depths.length);
	depths = newDepths;
	float[] newScreen = new float[(count << 1) * 3 * components];
	System.arraycopy(screenCoords, 0, newScreen, 0, screenCoords.length);
	screenCoords = newScreen;
	ObjectRuntime[] newObjects = new ObjectRuntime[count << 1];
	System.arraycopy(objects, 0, newObjects, 0, objects.length);
	objects = newObjects;
	MaterialRuntime[] newMaterials = new MaterialRuntime[count << 1];
	System.arraycopy(materials, 0, newMaterials, 0, materials.length);
	materials = newMaterials;
	}

int cull = cullBackfaces && !material.twoSided ? 1 : 0;
// The slot base is count times 4: three vertex indices go to indices, and three screenCoords
// offsets plus a flag word go to vertexOffsets.
int base = count << 2;
indexOffsets[count] = base;

// copy the vertex indices
indices[base + 0] = indexA;
indices[base + 1] = indexB;
indices[base + 2] = indexC;

// transform the vertices so we can calculate depths
transformVertex(modelView, indexA, vertexCount * components);
vertexOffsets[base + ORIGIN] = vertexCount * components;
depth0 = screenCoords[vertexCount * components + 2];
vertexCount++;
transformVertex(modelView, indexB, vertexCount * components);
vertexOffsets[base + 1] = vertexCount * components;
depth1 = screenCoords[vertexCount * components + 2];
vertexCount++;
transformVertex(modelView, indexC, vertexCount * components);
vertexOffsets[base + 2] = vertexCount * components;
depth2 = screenCoords[vertexCount * components + 2];
vertexCount++;

// record which vertices have the smallest and the largest depth; the smallest is the triangle's depth
int flagBits = 2;

// Vertex 0 sets no bits, and ties go to vertex 1 before vertex 2. Example: depths 5, 2, 9 give
// flagBits 2 + (1 << 3) + (2 << 5) = 74 and a triangle depth of 2.
if (depth1 <= depth0 && depth1 <= depth2)
	{
	flagBits |= 1 << minAxisShift;
	depths[count] = depth1;
	}
else if (depth2 <= depth0 && depth2 <= depth1)
	{
	flagBits |= 2 << minAxisShift;
	depths[count] = depth2;
	}
else
	depths[count] = depth0;

if (depth1 >= depth0 && depth1 >= depth2) flagBits |= 1 << maxAxisShift;
else if (depth2 >= depth0 && depth2 >= depth1) flagBits |= 2 << maxAxisShift;

vertexOffsets[base + 3] = flagBits;
objects[count] = object;
materials[count] = material;


// keep the triangle only if its projected winding faces the viewer
if (cull != 0)
	{
	// The test is the 2D cross product (x1 - x0)(y2 - y0) - (y1 - y0)(x2 - x0). A rejected
	// triangle gives back its three vertex slots and leaves count unchanged, so the next triangle
	// overwrites its slot.
	int tri = (vertexCount - 3) * components;
	if ((screenCoords[tri + 0 + SIZE] - screenCoords[tri + 0 + ORIGIN])
			* (screenCoords[tri + 0 + LIMIT] - screenCoords[tri + 1 + ORIGIN])
			-
			(screenCoords[tri + 0 + STRIDE] - screenCoords[tri + 1 + ORIGIN])
			* (screenCoords[tri + 0 + OFFSET] - screenCoords[tri + 0 + ORIGIN]) <= 0.0f)
		count++;
	else vertexCount -= 3;
	}
else count++;
}


/**
 * Reads x, y, z from the first three floats of an eight-float vertex record, applies the matrix in
 * OpenGL column-major order, divides by w, and stores x, y and negated z at out.
 */
private final void transformVertex(float[] matrix, int vertex, int out)
{
float x = vertexBuffer.get(8 * vertex);
float y = vertexBuffer.get(8 * vertex + 1);
float z = vertexBuffer.get(8 * vertex + 2);
float w = matrix[3] * x + matrix[7] * y + matrix[11] * z + matrix[15];

screenCoords[out] = (matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12]) / w;
screenCoords[out + 1] = (matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13]) / w;
screenCoords[out + 2] = -(matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14]) / w;
}


public void sort()
{
// Orders the slots by non-increasing depth with quickSort, runs the AlphaSortTask over the same
// arrays, then applies quickSort again; with fewer than two triangles nothing happens.
if (count > 1)
	{
	quickSort(0, count - 1);
	sorter.configure(0, count, indexOffsets, vertexOffsets, screenCoords, blackboard, components, depths,
			3, 3);
	sorter.run();
	quickSort(0, count - 1);
	}
}

public void draw(GL2 gl, MesonGLApplet.BatchState batch)
{
if (count == 0) return;

// With no element buffer bound, glDrawElements reads indices from the client IntBuffer passed to
// it.
if (MesonGLApplet.USE_COMMON_ELEMENT_ARRAY) gl.glBindBuffer(gl.GL_ELEMENT_ARRAY_BUFFER, 0);

ObjectRuntime object = null;
MaterialRuntime material = null;

// Grows to twice the needed size when too small, so later frames with a few more triangles reuse
// it.
if (indexBuffer == null) indexBuffer = IntBuffer.allocate(3 * count);
else if (indexBuffer.capacity() < 3 * count) indexBuffer = IntBuffer.allocate((3 * count) << 1);

indexBuffer.clear();

// traverse the sorted list in reverse order
for (int i = count - 1; i >= 0; i--)
	{
	int offset = indexOffsets[i];
	// group is the triangle's slot at insertion, since sorting moved only indexOffsets; base 20 is
	// slot 5 in objects and materials.
	int group = offset >> 2;

	if (objects[group] != object || materials[group] != material)
		{
		// Draw the run gathered under the previous object and material before switching state.
		if (indexBuffer.position() > 0)
			{
			int position = indexBuffer.position();
			indexBuffer.rewind();
			gl.glDrawElements(gl.GL_TRIANGLES, position, gl.GL_UNSIGNED_INT, indexBuffer);
			indexBuffer.clear();
			}

		object = objects[group];
		material = materials[group];
		batch.drawObject(gl, object, material, true, renderState);
		}

	// emit the triangle with reversed winding
	indexBuffer.put(indices[offset]);
	indexBuffer.put(indices[offset + 2]);
	indexBuffer.put(indices[offset + 1]);

	applet.alphaPolyCount++;
	}

if (indexBuffer.position() > 0)
	{
	int position = indexBuffer.position();
	indexBuffer.rewind();
	gl.glDrawElements(gl.GL_TRIANGLES, position, gl.GL_UNSIGNED_INT, indexBuffer);
	indexBuffer.clear();
	}
}


/**
 * Puts larger depths left of the middle pivot, swapping indexOffsets together with depths, and
 * recurses on each side that can still be split.
 */
private final void quickSort(int lo, int hi)
{
// Scans while depths do not increase; a range such as 9, 7, 7, 2 reaches hi + 1 and returns at
// once.
double scan = depths[lo];
int test = lo + 1;
for (; test <= hi; test++)
	{
	double depth = depths[test];
	if (scan >= depth) scan = depth;
	else break;
	}

// if we got all the way to the end, it's already sorted
if (test == hi + 1) return;

// partition around the middle pivot
int from = lo;
int to = hi;
int pivot = (from + to) >> 1;
double pivotDepth = depths[pivot];

// start swapping in pairs of indices
int withinLeft = lo - 1;
int withinRight = to + 1;

while (withinLeft+1 < withinRight)
	{
	// iterate the left
	double left = depths[from];
	for (; from < withinRight && left > pivotDepth; from++, left = depths[from])
		{
		withinLeft = from;
		}

	// iterate the right
	double right = depths[to];
	for (; withinLeft <= to && right < pivotDepth; to--, right = depths[to])
		{
		withinRight = to;
		}

	// if the scans met, mark the left boundary and scan again
	if (from == to)
		{
		withinLeft = from;
		continue;
		}

	// swap the out-of-place pair
	if (from < to && left <= right)
		{
		// swap both depths and indices
		double td = depths[from];
		depths[from] = depths[to];
		depths[to] = td;
		int ti = indexOffsets[from];
		indexOffsets[from] = indexOffsets[to];
		indexOffsets[to] = ti;
		withinRight = to;
		withinLeft = from;
		from++;
		to--;
		}
	}


// recursively sort both partitions if they can be split
if (lo < withinLeft) quickSort(lo, withinLeft);
if (withinRight < hi) quickSort(withinRight, hi);
}
}
