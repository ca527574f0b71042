/*
 * Holds one node of a scene graph: its transform, alpha, material and visibility flags, links to
 * parent and children, and mesh arrays. A mesh is either attached directly, named by a binary mesh
 * file, or built from face data by the six-argument initMesh. That builder can generate smoothed
 * vertex normals and merges identical corners into a shared vertex list with a Hashtable. The
 * local matrix is cached; the setters that change position, pivot, orientation or scale clear the
 * cache. World matrices are built by recursing from the root down through transform, and copyTo
 * clones a subtree that shares mesh arrays with the source.
 */
package com.brivorio.master.runtime;

import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.RenderBatch;
import unnamed.Matrix34;
import unnamed.IntMapper;

public class ObjectRuntime {
	
	/**
	 * Values for billboard; transform only checks for BILLBOARD_ON, so any other value behaves
	 * like BILLBOARD_OFF.
	 */
	public static final int BILLBOARD_OFF = 0;
	public static final int BILLBOARD_ON = 1;

	// identity
	public String name;
	public int index = -1;

	// properties (dynamic)
	public float posX, posY, posZ;
	public float pivotX, pivotY, pivotZ;
	public float rotX, rotY, rotZ;
	public float dudvU, dudvV;
	public int billboard = BILLBOARD_OFF;
	public boolean castShadow = true;
	public float scale = 1.0f;
	/**
	 * NaN means unset; any other value overrides the object's own and inherited alpha in getAlpha.
	 */
	public float fixedAlpha = Float.NaN;
	public float alpha;
	public IntMapper material;
	public boolean visible = true;
	public boolean pickable;
	// translucent faces write depth (Scene.setObjectWriteZAlpha); drawn over the others
	public boolean depthWriting, overlay;

	// graph info
	public ObjectRuntime parent;
	public ObjectRuntime[] children;
	/**
	 * Null means stale; it is cleared by init and the transform setters but not by direct writes
	 * to the public pos, rot, pivot or scale fields.
	 */
	private float[] cachedMatrix;

	// buffer
	private float[] matrixBuffer = new float[12];

	// mesh data
	public float[] vertices;
	public float[] normals;
	public float[][] uvs;
	public int[] indices;
	public String meshFile;
	
	// copy counter, used for naming copies
	private int copyCount = 0;

	/**
	 * Sets identity, parent and transform and clears the matrix cache; children, mesh and flags
	 * are left as they were.
	 */
	public void init(String name, ObjectRuntime parent,
					 float posX, float posY, float posZ, 
					 float rotX, float rotY, float rotZ,
					 float pivotX, float pivotY, float pivotZ,
					 float alpha) {
		this.name = name;
		this.parent = parent;
		this.posX = posX;
		this.posY = posY;
		this.posZ = posZ;
		this.rotX = rotX;
		this.rotY = rotY;
		this.rotZ = rotZ;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.pivotZ = pivotZ;
		this.alpha = alpha;
		this.cachedMatrix = null;
	}
	
	public void init2(float dudvU, float dudvV) {
		this.dudvU = dudvU;
		this.dudvV = dudvV;
	}
	
	public void setBillboard(int billboard) {
		this.billboard = billboard;
	}

	public void setCastShadow(boolean castShadow) {
		this.castShadow = castShadow;
	}

	/**
	 * Drops every reference field so the arrays and linked objects are no longer held; name,
	 * transform, alpha and flags keep their values.
	 */
	public final void reset() {
		material = null;
		parent = null;
		children = null;
		vertices = null;
		normals = null;
		uvs = null;
		indices = null;
		meshFile = null;
	}

	public void initMesh(float[] vertices,
						 float[] normals,
						 float[][] uvs,
						 int[] indices) {
		this.vertices = vertices;
		this.normals = normals;
		this.uvs = uvs;
		this.indices = indices;
	}
	
	public void initMeshBinary(String meshFile) {
		this.meshFile = meshFile;
	}
	
	/**
	 * Each face occupies stride ints in faceIndexPositions; faceMaterial lists how many
	 * consecutive faces use each material. The output is four ints per face in indices (three
	 * vertex indices, then the material index), plus deduplicated vertices, optional normals and
	 * uvs.
	 */
	public void initMesh(float[] positions, float[] uv0s,
						 int[] faceIndexPositions,
						 int[] faceMaterial,
						 int uvCount, boolean vertexNormalsGenerate) {
		// if generating vertex normals
		float[] faceIndexNormals = null;
		// face count is the sum of the per-material face counts
		int faceCount = 0;
		// Example: faceMaterial {2, 0, 3} gives faceCount 5.
		for (int f = 0; f < faceMaterial.length; f++) {
			faceCount += faceMaterial[f];
		}
		// face layout: 3 positions, 3 uv indices per uv set, smoothing group
		int stride = 3 + 3 * uvCount + 1;
		// The stride is fixed before this, so with no uv data the face records are still stepped
		// over with their uv slots; they are just not read.
		if (uv0s == null) {
			uvCount = 0;
		}
		if (vertexNormalsGenerate) {
			// alloc
			faceIndexNormals = new float[faceCount * 3 * 3];
			// Per-vertex list of touching faces: slot 0 holds the count and slots 1..count the
			// face numbers; the row grows by 3 when full.
			int[][] vertexFaces = new int[positions.length / 3][
					3 + faceCount / 
						(positions.length / 3)];
			// count connected faces
			int m = faceCount;
			for (int i = 0, j = 0; i < m; i++) {
				// vertex -> faces
				for (int k = 0; k < 3; k++) {
					int p = faceIndexPositions[j + k];
					int[] vf = vertexFaces[p];
					// add face
					if (++vf[0] == vf.length) {
						// expand array
						int[] b = vertexFaces[p] = new int[vf.length + 3];
						System.arraycopy(vf, 0, b, 0, vf.length);
						vf = b;
					}
					// vf[0] was already incremented, so it is the slot for the new face.
					vf[vf[0]] = i;
				}
				// step to next face
				j += stride;
			}
			// pre-alloc
			float[] angles = new float[3];
			int[] facesIndices = new int[3];
			// generate per triangle-index
			for (int i = 0, j = 0; i < m; i++) {
				// [face -> vertices]
				facesIndices[0] = faceIndexPositions[j + 0];
				// Corner order is kept as given, so the normal direction follows the winding of
				// the three positions.
				facesIndices[1] = faceIndexPositions[j + 1];
				facesIndices[2] = faceIndexPositions[j + 2];
				// get material smoothing-group
				int faceGroup = faceIndexPositions[j + stride - 1];
				// triangle verts
				float x0 = positions[3 * facesIndices[0] + 0];
				float y0 = positions[3 * facesIndices[0] + 1];
				float z0 = positions[3 * facesIndices[0] + 2];
				float x1 = positions[3 * facesIndices[1] + 0];
				float y1 = positions[3 * facesIndices[1] + 1];
				float z1 = positions[3 * facesIndices[1] + 2];
				float x2 = positions[3 * facesIndices[2] + 0];
				float y2 = positions[3 * facesIndices[2] + 1];
				float z2 = positions[3 * facesIndices[2] + 2];
				// normal
				float u0 = (y1 - y0) * (z2 - z0) - (y2 - y0) * (z1 - z0);
				float u1 = (z1 - z0) * (x2 - x0) - (z2 - z0) * (x1 - x0);
				float u2 = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
				// normalize
				double d = Math.sqrt(u0 * u0 + u1 * u1 + u2 * u2);
				// A degenerate triangle has zero length; it falls back to the normal (0, 0, 1).
				if (d == 0) {
					u2 = 1;
					d = 1;
				}
				d = 1.0f / d;
				u0 *= d;
				u1 *= d;
				u2 *= d;
				
				// triangle edges
				float a0a1x = x1 - x0;
				float a0a1y = y1 - y0;
				float a0a1z = z1 - z0;
				double a0a1d = Math.sqrt(a0a1x * a0a1x + a0a1y * a0a1y + a0a1z * a0a1z);
				float a0a2x = x2 - x0;
				float a0a2y = y2 - y0;
				float a0a2z = z2 - z0;
				double a0a2d = Math.sqrt(a0a2x * a0a2x + a0a2y * a0a2y + a0a2z * a0a2z);
				float a1a2x = x2 - x1;
				float a1a2y = y2 - y1;
				float a1a2z = z2 - z1;
				double a1a2d = Math.sqrt(a1a2x * a1a2x + a1a2y * a1a2y + a1a2z * a1a2z);
				// reversed first edge
				float a0 = -a0a1x, a0_ = -a0a1y, a0__ = -a0a1z;
				// angle at a0
				double dot = (a0a1x * a0a2x + a0a1y * a0a2y + a0a1z * a0a2z) / a0a1d / a0a2d;
				// NaN fails both comparisons and passes through the clamp; it is replaced by zero
				// further down.
				dot = dot > 1 ? 1 : dot < -1 ? -1 : dot;// NaN
				angles[0] = (float) (Math.acos(dot) / Math.PI);
				// angle at a1
				dot = (a1a2x * a0 + a1a2y * a0_ + a1a2z * a0__) / a1a2d / a0a1d;
				dot = dot > 1 ? 1 : dot < -1 ? -1 : dot;// NaN
				angles[1] = (float) (Math.acos(dot) / Math.PI);
				// angle at a2
				angles[2] = 1 - angles[0] - angles[1];
				
				// Angles are divided by pi, so the three sum to 1; an equilateral triangle gives
				// 1/3 at each corner, and the third is derived rather than computed.
				if (Float.isNaN(angles[0])) {
					angles[0] = 0;
				}
				if (Float.isNaN(angles[1])) {
					angles[1] = 0;
				}
				if (Float.isNaN(angles[2])) {
					angles[2] = 0;
				}
				// foreach iterfering with vertex
				for (int p = 0; p < 3; p++) {
					// Each corner adds its angle-weighted face normal to every matching corner of
					// the faces it smooths with.
					int vertex = facesIndices[p];
					int[] vertexFaceIndices = vertexFaces[vertex];
					// angle weighted face normal
					float div = angles[p];
					float u0_ = u0 * div;
					float u1_ = u1 * div;
					float u2_ = u2 * div;
					// merge smoothing groups connected at this vertex
					int fsc = faceGroup;
					// The low 24 bits are smoothing-group bits and the high 8 bits must match. Any
					// face sharing a group bit adds its groups to fsc, and the scan restarts (f =
					// 0) when fsc grows, so groups linked through other faces at this vertex are
					// joined.
					for (int f = 1; f <= vertexFaceIndices[0]; f++) {
						int fa = vertexFaceIndices[f];
						int otherGroup = faceIndexPositions[stride * fa + stride - 1];
						// Faces with no group bits in common with fsc are not merged here.
						if ((otherGroup & fsc & 0x00ffffff) != 0) {
							if ((faceGroup & 0xff000000) == (otherGroup & 0xff000000)) {
								int s = fsc | otherGroup & 0x00ffffff;
								if (s != fsc) {
									fsc = s;
									f = 0;
								}
							}
						}
					}
					// for each same smoothing-group
					for (int f = 1; f <= vertexFaceIndices[0]; f++) {
						// The face itself always receives its own weighted normal, even when its
						// group bits are zero.
						int fa = vertexFaceIndices[f];
						int otherGroup = faceIndexPositions[stride * fa + stride - 1];
						// do work
						if (i == fa || 
								((fsc & otherGroup & 0x00ffffff) != 0 &&
								(faceGroup & 0xff000000) == (otherGroup & 0xff000000)))
						for (int l = 0; l < 3; l++) {
							// face's vertices
							if (faceIndexPositions[stride * fa + l] == vertex) {
								// add (weighed) normal
								int ks = 9 * fa + 3 * l;
								// faceIndexNormals keeps one normal per face corner, at 9 floats
								// per face and 3 per corner.
								float u0_2 = faceIndexNormals[ks + 0];
								float u1_2 = faceIndexNormals[ks + 1];
								float u2_2 = faceIndexNormals[ks + 2];
								faceIndexNormals[ks + 0] = u0_2 + u0_;
								faceIndexNormals[ks + 1] = u1_2 + u1_;
								faceIndexNormals[ks + 2] = u2_2 + u2_;
							}
						}
					}
				}
				// step to next face
				j += stride;
			}
			// normalize face_index_normals
			int length = faceIndexNormals.length;
			// Each corner's accumulated normal is scaled to unit length; a zero sum becomes (0, 0,
			// 1).
			for (int i = 0; i < length; i += 3) {
				float nx = faceIndexNormals[i + 0];
				float ny = faceIndexNormals[i + 1];
				float nz = faceIndexNormals[i + 2];
				// normalize
				double d = Math.sqrt(nx * nx + ny * ny + nz * nz);
				if (d == 0) {
					nz = 1;
					d = 1;
				}
				d = 1.0f / d;
				nx *= d;
				ny *= d;
				nz *= d;
				faceIndexNormals[i + 0] = nx;
				faceIndexNormals[i + 1] = ny;
				faceIndexNormals[i + 2] = nz;
			}
		}
		// allocate indices
		if (this.indices == null || this.indices.length != faceCount << 2) {
			// The array is reused when its length already matches four ints per face.
			this.indices = new int[faceCount << 2];
		}
		// vertices to index
		Hashtable vertices = new Hashtable(positions.length << 2);
		// per index, associated
		int i = 0;
		// i is the write position in indices and index the number of distinct vertices so far.
		int index = 0;
		// This probe vertex is filled for each corner; it is replaced only after it was stored,
		// since the table then keeps it as a key.
		Vertex vertex = new Vertex(uvCount);
		// get vertices uvs
		float[] vertexUvBuffer = new float[uvCount << 1];
		// for each face
		int materialIndex = -1;
		int materialLength = 0;
		int m = faceCount;
		// j walks faces, j1 steps through face records by stride, and j2 steps through corner
		// normals by 3.
		for (int j = 0, j1 = 0, j2 = 0; j < m; j++) {
			// for each material
			while (materialLength <= 0) {
				// Skips materials with a count of zero; with {2, 0, 3}, faces 0–1 get material 0
				// and faces 2–4 get material 2.
				materialLength = faceMaterial[++materialIndex];
			}
			materialLength--;
			// foreach index
			for (int k = 0; k < 3; k++) {
				// vertex index
				int vi = faceIndexPositions[j1 + 0 + k];
				float vx = positions[3 * vi + 0];
				float vy = positions[3 * vi + 1];
				float vz = positions[3 * vi + 2];
				// vertex normal
				float vnx = 0, vny = 0, vnz = 0;
				if (vertexNormalsGenerate) {
					vnx = faceIndexNormals[j2 + 0];
					vny = faceIndexNormals[j2 + 1];
					vnz = faceIndexNormals[j2 + 2];
				}
				// uvs
				for (int u = 0; u < uvCount; u++) {
					int uv = faceIndexPositions[j1 + 3 + 3 * u + k];
					vertexUvBuffer[(u << 1) + 0] = uv0s[2 * uv + 0];
					vertexUvBuffer[(u << 1) + 1] = uv0s[2 * uv + 1];
				}
				// remember
				vertex.set(vx, vy, vz, vnx, vny, vnz, vertexUvBuffer);
				// exists?
				Vertex v = (Vertex) vertices.get(vertex);
				// Corners equal within 0.00001 in position, normal and every uv share one vertex
				// index.
				if (v == null) {
					// new vertex
					vertex.index = index++;
					v = vertex;
					// add
					vertices.put(vertex, vertex);
					// next
					vertex = new Vertex(uvCount);
				}
				// indices
				this.indices[i + k] = v.index;
				// ---
				j2 += 3;
			}
			// index of material goes to indices
			this.indices[i + 3] = materialIndex;
			// next triangle
			j1 += stride;
			// Four ints per face: three vertex indices and the material index.
			i += 4;
		}
		// notice: this.indices allocated earlier

		if (this.vertices == null || this.vertices.length != index * 3) {
			// Output arrays are reused when their sizes match the vertex count and reallocated
			// otherwise.
			this.vertices = new float[index * 3];
		}

		if (!vertexNormalsGenerate) {
			this.normals = null;
		} else {
			if (this.normals == null || this.normals.length != index * 3) {
				this.normals = new float[index * 3];
			}
		}

		// new- or same-length?
		if (uvCount == 0) {
			this.uvs = null;
		} else if (this.uvs == null ||
				this.uvs.length != uvCount ||
				this.uvs.length > 0 && this.uvs[0].length != index << 1) {
			// One array per uv set, with two floats per vertex.
			this.uvs = new float[uvCount][index << 1];
		}
		// fill
		for (Enumeration e = vertices.keys(); e.hasMoreElements();) {
			// Table order does not matter, because each vertex is written at the slot given by its
			// own index.
			Vertex v = (Vertex) e.nextElement();
			int k = v.index * 3;
			int l = v.index << 1;

			this.vertices[k + 0] = v.data[0];
			this.vertices[k + 1] = v.data[1];
			this.vertices[k + 2] = v.data[2];
			if (vertexNormalsGenerate) {
				this.normals[k + 0] = v.data[3];
				this.normals[k + 1] = v.data[4];
				this.normals[k + 2] = v.data[5];
			}
			for (int u = 0; u < uvCount; u++) {
				this.uvs[u][l + 0] = v.data[6 + u * 2 + 0];
				this.uvs[u][l + 1] = v.data[6 + u * 2 + 1];
			}
		}
	}

	public void initChildren(ObjectRuntime[] children) {
		this.children = children;
	}

	/**
	 * Clones this subtree into object. Values and the material reference are copied, while the
	 * mesh arrays are shared by reference, so a change to one copy's arrays is seen by both. The
	 * name gets "___" and a counter kept on the source, so the first copy of "box" is named
	 * "box___1".
	 */
	public void copyTo(ObjectRuntime object, ObjectRuntime newParent) {
		// new parent is parent
		if (newParent == null) {
			// Without an explicit parent the copy becomes a sibling of the source.
			newParent = parent;
		}
		// props
		object.name = name + "___" + ++copyCount;
		object.posX = posX;
		object.posY = posY;
		object.posZ = posZ;
		object.pivotX = pivotX;
		object.pivotY = pivotY;
		object.pivotZ = pivotZ;
		object.rotX = rotX;
		object.rotY = rotY;
		object.rotZ = rotZ;
		object.dudvU = dudvU;
		object.dudvV = dudvV;
		object.billboard = billboard;
		object.castShadow = castShadow;
		object.scale = scale;
		object.fixedAlpha = fixedAlpha;
		object.depthWriting = depthWriting;
		object.overlay = overlay;
		object.alpha = alpha;
		object.material = material;
		object.visible = visible;
		object.pickable = pickable;
		// references
		object.vertices = vertices;
		object.normals = normals;
		object.uvs = uvs;
		object.indices = indices;
		object.meshFile = meshFile;
		// graph related
		object.parent = newParent;
		object.children = new ObjectRuntime[0];
		// add to parent; a copy of a top-level object has none
		if (newParent != null) {
			// newParent.children must be non-null here; the copy is appended after the existing
			// children.
			ObjectRuntime[] a = new ObjectRuntime[newParent.children.length + 1];
			System.arraycopy(newParent.children, 0, a, 0, newParent.children.length);
			a[a.length - 1] = object;
			newParent.children = a;
		}
		// children
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				// Each child is copied with the new object as parent, so its copy is appended to
				// object.children.
				children[i].copyTo(new ObjectRuntime(), object);
			}
		}
	}

	/**
	 * Depth-first search, checking this node before its children, so the first match in that order
	 * is returned.
	 */
	public ObjectRuntime findByName(String name) {
		if (this.name.equals(name)) {
			return this;
		} else {
			if (children != null)
				for (int i = 0; i < children.length; i++) {
					// recursion
					ObjectRuntime object = children[i].findByName(name);
					if (object != null) {
						return object;
					}
				}
		}
		return null;
	}

	public void setPosition(float x, float y, float z) {
		posX = x;
		posY = y;
		posZ = z;
		cachedMatrix = null;
	}
	
	public void setPivot(float x, float y, float z) {
		pivotX = x;
		pivotY = y;
		pivotZ = z;
		cachedMatrix = null;
	}
	
	public void setDUDV(float x, float y) {
		dudvU = x;
		dudvV = y;
	}

	public void setOrientation(float rx, float ry, float rz) {
		rotX = rx;
		rotY = ry;
		rotZ = rz;
		cachedMatrix = null;
	}

	/**
	 * Once alpha is NaN it stays NaN, because calls to setAlpha then leave it unchanged.
	 */
	public void setAlpha(float a) {
		// a NaN alpha is inherited from the parent and stays so
		if (Float.isNaN(alpha)) {
			return;
		}
		alpha = a;
	}

	public void setScale(float s) {
		// The cache is cleared only when the value changes.
		if (s != scale) {
			scale = s;
			cachedMatrix = null;
		}
	}

	/**
	 * Precedence: fixedAlpha, then the parent's alpha when this alpha is NaN, else this alpha; a
	 * root with NaN alpha returns NaN.
	 */
	public float getAlpha() {
		// fixed alpha
		if (!Float.isNaN(fixedAlpha)) {
			return fixedAlpha;
		}
		if (parent != null) {
			if (Float.isNaN(alpha)) {
				return parent.getAlpha();
			}
		}
		return alpha;
	}

	// has name? search in root
	public boolean hasName(String n) {
		// Climbs through parents while alpha is NaN and compares the name of the first node that
		// stops the climb.
		if (parent != null) {
			if (Float.isNaN(alpha)) {
				return parent.hasName(n);
			}
		}
		return name.equals(n);
	}

	// get root
	public ObjectRuntime getRoot() {
		// Same climb as hasName: the first ancestor with a non-NaN alpha, or the topmost node, is
		// returned.
		if (parent != null) {
			if (Float.isNaN(alpha)) {
				return parent.getRoot();
			}
		}
		return this;
	}

	// use world to do calculations
	public void expandBounds(float[] world, float[] bounds, boolean recurse, boolean clipAlpha) {
		// bounds[0:2] = min x/y/z, bounds[3:5] = max x/y/z
		world = Matrix34.multiply(world, getLocalMatrix());
		// handle this mesh
		if (vertices != null) {
			// With clipAlpha, an object whose alpha is at most 0.0001 adds no points, but its
			// children are still visited.
			if (!clipAlpha || getAlpha() > 0.0001f) {
				float[] p = new float[3];
				for (int i = 0; i < vertices.length; i += 3) {
					// point inititally in local space
					Matrix34.transformPointAlloc(vertices[i + 0],
							vertices[i + 1], vertices[i + 2], world, p);
					// expand bounds
					for (int j = 0; j < 3; j++) {
						// bounds is only widened, so the caller must seed it, for example with
						// large positive minima and large negative maxima.
						if (p[j] < bounds[j + 0])
							bounds[j + 0] = p[j];
						if (p[j] > bounds[j + 3])
							bounds[j + 3] = p[j];
					}
				}
			}
		}
		// recurse?
		if (recurse) {
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					// Children receive this object's world matrix, so their local matrices are
					// applied on top of it.
					children[i].expandBounds(world, bounds, true, clipAlpha);
				}
			}
		}
	}
	
	public void update(RenderBatch renderBatch) {}
	
	// transform world
	public float[] getWorldMatrix() {
		// parent transform
		if (parent == null) {
			// For a root the returned array is the cached local matrix itself, so callers must not
			// modify it.
			return getLocalMatrix();
		}
		// step entire graph
		return transform(parent.getWorldMatrix(), null);
	}

	// get local matrix
	public float[] getLocalMatrix() {
		// The matrix is built in matrixBuffer and reused, so later rebuilds overwrite the array
		// returned earlier.
		if (cachedMatrix == null) {
			cachedMatrix = matrixBuffer = Matrix34.composeFlags(true, posX, posY, posZ, true, rotX, rotY, rotZ, true, pivotX, pivotY, pivotZ, matrixBuffer);
			// The 3×4 layout keeps translation in slots 3, 7 and 11, so only the 3×3 rotation part
			// is scaled, and the position is not.
			if (scale != 1.0f) {
				// multiply
				cachedMatrix[0] *= scale;
				cachedMatrix[1] *= scale;
				cachedMatrix[2] *= scale;
				cachedMatrix[4] *= scale;
				cachedMatrix[5] *= scale;
				cachedMatrix[6] *= scale;
				cachedMatrix[8] *= scale;
				cachedMatrix[9] *= scale;
				cachedMatrix[10] *= scale;
			}
		}
		return cachedMatrix;
	}
	
	public final float[] transform(final float[] world, float[] result) {
		// billboard?
		if (billboard == BILLBOARD_ON) {
			// A billboard takes its position from the world matrix and keeps its own rotation and
			// scale, so the parent's rotation is discarded.
			float[] local = getLocalMatrix();
			// only the position is transformed, rotation and scale stay local
			if (result == null) {
				result = new float[12];
			}
			// offset from origin
			Matrix34.transformPoint(local[3], local[7], local[11], world, result, 0);
			// transformPoint wrote the world-space origin into slots 0–2; it is moved into the
			// translation slots before those slots are overwritten.
			result[3] = result[0];
			result[7] = result[1];
			result[11] = result[2];
			// inherit scale and rotation
			result[0] = local[0];
			result[1] = local[1];
			result[2] = local[2];
			result[4] = local[4];
			result[5] = local[5];
			result[6] = local[6];
			result[8] = local[8];
			result[9] = local[9];
			result[10] = local[10];
		} else {
			// Normal objects combine parent world and local matrix as world × local.
			result = Matrix34.multiplyInto(world, getLocalMatrix(), result);
		}
		return result;
	}

	/**
	 * Hashtable key for one mesh corner; data holds position, normal, then two floats per uv set.
	 */
	static class Vertex {

		public int uvCount;
		public float[] data;
		public int index;
		private int hash;

		public Vertex(int uvCount) {
			this.uvCount = uvCount;
			// Six floats for position and normal plus two per uv set; uvCount 2 gives 10.
			this.data = new float[6 + (uvCount << 1)];
		}

		public Vertex set(float x, float y, float z, float nx, float ny,
				float nz, float[] uv) {
			data[0] = x;
			data[1] = y;
			data[2] = z;
			data[3] = nx;
			data[4] = ny;
			data[5] = nz;
			for (int i = 0, j = 0; i < uvCount; i++, j += 2) {
				data[6 + j + 0] = uv[j + 0];
				data[6 + j + 1] = uv[j + 1];
			}
			// tough hash
			hash = 0;
			// Each component is scaled by 1/0.00001 and truncated, and odd and even slots are
			// mixed in as the value and its complement.
			for (int i = 0; i < data.length; i++) {
				int p = (int) (data[i] / 0.00001f);
				if ((i & 1) != 0) {
					hash ^= p;
				} else {
					hash ^= ~p;
				}
			}
			return this;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			float[] d2 = ((Vertex) obj).data;
			// Equality allows a difference of up to 0.00001 per component; obj is cast to Vertex,
			// and data of equal length is expected.
			for (int i = 0; i < data.length; i++) {
				float diff = data[i] - d2[i];
				if (diff < -0.00001f || diff > 0.00001f) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int hashCode() {
			// The value is computed in set, so a key must not be changed while it is stored in a
			// table.
			return hash;
		}
	}
}
