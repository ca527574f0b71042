/*
 * Turns an ObjectRuntime and its children into a tree of renderables that copy the mesh data, cut
 * the faces into runs of one material (TriangleGroup), and split those runs into an opaque and an
 * alpha index array. The constructor builds the groups and, when sorting is enabled, registers
 * them with the scene. collectVertices2 transforms the vertices into an interleaved array, fills a
 * shared vertex buffer and rebases the index arrays, while fillIndexBuffer writes the indices into
 * a shared element buffer and records each object's offset. renderOpaque, renderAlpha and
 * renderGroup all end in drawGroup, which culls, sets material and face-culling state and issues
 * the draw. Static fields hold the culling-state flag, the element-array switch and one
 * batched-draw run shared by all instances.
 */
package unnamed;

import com.brivorio.master.runtime.EHLoftRuntime;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.raster.MesonRaster;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Vector;

import javax.media.opengl.GL2;

/**
 * Each instance mirrors one ObjectRuntime; child instances are built recursively and share the
 * same scene and material array.
 */
public class ObjectRenderable {

	/**
	 * A run of consecutive faces with one material index. After the constructor, firstTriangle and
	 * lastTriangle are element positions in the opaque or alpha index array, not face numbers,
	 * while triangleCount stays a triangle count: a 2-triangle group placed first gets
	 * firstTriangle 0, lastTriangle 5, triangleCount 2.
	 */
	class TriangleGroup
		implements Comparable {
		public int firstTriangle, lastTriangle, materialIndex, triangleCount;
		/**
		 * cullBackFaces holds the material's twoSided value, and drawGroup disables GL face
		 * culling when it is true. visible is set by discardReflectionGroups2 and checked in
		 * reflection passes; occluded comes from an occlusion query and is cleared by
		 * clearGroupFlags.
		 */
		public boolean alpha, occluded,visible=true, cullBackFaces;
		public int[] vboIds;
		public MaterialRuntime material;
		public ObjectRuntime objectRuntime;
		public ObjectRenderable owner;
		/**
		 * The bounds come from expandBounds over renderVertices. depth holds the object alpha read
		 * in computeSortKey, and maxDepth the largest projected z from computeDepth.
		 */
		public float minX, maxX, minY, maxY, minZ, maxZ, depth, maxDepth;
		public long sortKey;
		/**
		 * Counts of box corners outside each clip edge: 0 for x above 1, 1 for x below -1, 2 for y
		 * above 1, 3 for y below -1.
		 */
		public int[] clipCounters = new int[4];

		/**
		 * Packs the draw state into one long so that ascending order groups equal textures, then
		 * object alpha, then material values. Below the texture index sit 50 bits: 6+6 for alpha
		 * and opacity, 2 shading, 1 normal map, 5 times 6 for the lighting terms, 2 blend and 3
		 * flags. So the texture index ends up shifted left by 50.
		 */
		public final void computeSortKey () {
			sortKey = 0;
			if (material.textureName!=null) {
				int textureIndex = getScene(ObjectRenderable.this).getTextureIndex(material.textureName);
				sortKey |= textureIndex;
			}
			depth = objectRuntime.getAlpha();
			// Alpha is quantised to 6 bits: 0.5 gives 32. Values are masked, so 1.0 gives 64 &
			// 0x3f = 0.
			sortKey = (sortKey << 6) | ((int)(depth*64) & 0x3f);
			// sort by material transparency after sorting by alpha fade if any
			sortKey = (sortKey << 6) | ((int)(material.opacity*64) & 0x3f);
			sortKey = (sortKey << 2) | (material.shadingMode & 0x3);
			sortKey = (sortKey << 1) | (material.normalMap==null ? 0 : 1);
			// The lighting terms are scaled by 16 and masked to 6 bits, so 0.5 gives 8 and only
			// values below 4 get distinct codes.
			sortKey = (sortKey << 6) | ((int)(material.ambient*16) & 0x3f);
			sortKey = (sortKey << 6) | ((int)(material.diffuse*16) & 0x3f);
			sortKey = (sortKey << 6) | ((int)(material.specular*16) & 0x3f);
			sortKey = (sortKey << 6) | ((int)(material.glossiness*16) & 0x3f);
			sortKey = (sortKey << 6) | ((int)(material.reflectivity*16) & 0x3f);
			sortKey = (sortKey << 2) | (material.blendMode & 0x3);
			// The three flags are stored inverted, so true contributes 0.
			sortKey = (sortKey << 1) | (material.twoSided ? 0 : 1);
			sortKey = (sortKey << 1) | (material.depthTest ? 0 : 1);
			sortKey = (sortKey << 1) | (material.depthWrite ? 0 : 1);
		}

		/**
		 * Decides whether two groups share enough material state to be drawn as one. Animated or
		 * normal-mapped materials never merge. Textured materials merge only with the same texture
		 * name, and untextured ones only when their color compares equal with !=. The remaining
		 * checks depend on the shader switch.
		 */
		public final boolean canMerge(TriangleGroup mesonglmeshrenderbatch1) {
			MaterialRuntime materialruntime = this.material;
			MaterialRuntime materialruntime1 = mesonglmeshrenderbatch1.material;
			if (materialruntime.animation != null || materialruntime1.animation != null) {
				return false;
			}
			if (materialruntime.shadingMode != materialruntime1.shadingMode) {
				return false;
			}

			// Both groups must be textured or both untextured before names or colors are compared.
			if(materialruntime.textureName == null && materialruntime1.textureName != null) {
				return false;
			} else if(materialruntime.textureName != null && materialruntime1.textureName == null) {
				return false;
			} else if(materialruntime.textureName == null && materialruntime1.textureName == null && materialruntime.color != materialruntime1.color) {
				return false;
			} else if(materialruntime.textureName != null && materialruntime1.textureName != null && !materialruntime.textureName.equals(materialruntime1.textureName)) {
				return false;
			} else if(materialruntime.normalMap != null || materialruntime1.normalMap != null) {
				return false;
			}
			// With the shader switch on, only shader presence, shader identity and, for shaderless
			// pairs, color are compared; the lighting scalars and blend mode are ignored.
			if(MesonGLApplet.USE_LEPTON_SHADER) {
				if(materialruntime.shader == null && materialruntime1.shader != null) {
					return false;
				} else if(materialruntime.shader != null && materialruntime1.shader == null) {
					return false;
				} else if(materialruntime.shader == null && materialruntime1.shader == null && materialruntime.color != materialruntime1.color) {
					return false;
				} else if(materialruntime.shader != null && materialruntime1.shader != null && materialruntime.shader != materialruntime1.shader) {
					return false;
				}
			} else {
				// Without the shader switch, each lighting scalar must agree within the tolerance
				// of differs, and blend mode must match exactly.
				if(differs(materialruntime.ambient, materialruntime1.ambient)) {
					return false;
				}
				if(differs(materialruntime.diffuse, materialruntime1.diffuse)) {
					return false;
				}
				if(differs(materialruntime.specular, materialruntime1.specular)) {
					return false;
				}
				if(differs(materialruntime.glossiness, materialruntime1.glossiness)) {
					return false;
				}
				if(differs(materialruntime.reflectivity, materialruntime1.reflectivity)) {
					return false;
				}
				if(differs(materialruntime.opacity, materialruntime1.opacity)) {
					return false;
				}
				if(materialruntime.blendMode != materialruntime1.blendMode) {
					return false;
				}
			}
			// Face culling and depth flags must match on both paths.
			if(materialruntime.twoSided != materialruntime1.twoSided) {
				return false;
			} else if(materialruntime.depthTest != materialruntime1.depthTest) {
				return false;
			} else if(materialruntime.depthWrite != materialruntime1.depthWrite) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * A tolerance of 0.01 on either side: 0.500 and 0.505 count as equal, 0.50 and 0.52 do
		 * not.
		 */
		private final boolean differs(float a, float b) {
			return Math.abs(a - b) > 0.01F;
		}

		/**
		 * In front-to-back mode the arguments are swapped, so a larger maxDepth sorts first and
		 * sortKey is ignored. Otherwise the order is ascending sortKey. The cast throws if obj is
		 * not a TriangleGroup.
		 */
		public int compareTo(Object obj) {
			if(MesonGLApplet.FRONT_TO_BACK) {
				return Float.compare(((TriangleGroup) obj).maxDepth, maxDepth);
			}
			if(this.sortKey < ((TriangleGroup) obj).sortKey) {
				return -1;
			} else if(this.sortKey > ((TriangleGroup) obj).sortKey) {
				return 1;
			} else {
				return 0;
			}
		}

		/**
		 * Starting min at the largest float and max at its negative lets the first expandBounds
		 * call set both ends.
		 */
		private final void resetBounds () {
			minX = minY = minZ = Float.MAX_VALUE;
			maxX = maxY = maxZ = -Float.MAX_VALUE;
		}

		/**
		 * Reads the position of vertex i from the owner's renderVertices at stride 8, so
		 * collectVertices2 must have filled that array first. i is a local vertex number, not a
		 * rebased one.
		 */
		public final void expandBounds(int i) {
			float x = ObjectRenderable.getVertices(ObjectRenderable.this)[8*i];
			float y = ObjectRenderable.getVertices(ObjectRenderable.this)[8*i+1];
			float z = ObjectRenderable.getVertices(ObjectRenderable.this)[8*i+2];
			if (x < minX) {
				minX = x;
				}
			if (x > maxX) {
				maxX = x;
				}
			if (y < minY) {
				minY = y;
				}
			if (y > maxY) {
				maxY = y;
				}
			if (z < minZ) {
				minZ = z;
				}
			if (z > maxZ) {
				maxZ = z;
				}
		}

		/**
		 * m is read as a 4x4 matrix with the translation in m[12..14] and the w row in m[3], m[7],
		 * m[11], m[15]. The point counts as inside when its projected x and y lie within [-1, 1];
		 * z is not tested. An outside point bumps the counter for each edge it is past.
		 */
		private final boolean isInsideClip(float wx, float wy, float wz, float m[]) {
			float w = wx*m[3] + wy*m[7] + wz*m[11] + m[15];
			float cx = (m[0]*wx + m[4]*wy + m[8]*wz + m[12])/w;
			float cy = (m[1]*wx + m[5]*wy + m[9]*wz + m[13])/w;
			if (cx<=1.0 && cx>= -1.0 && cy<=1.0 && cy>= -1.0) {
				return true;
				}
			if (cx > 1.0 ) {
				clipCounters[0] += 1;
				}
			else if( cx < -1 ) {
				clipCounters[1] += 1;
				}
			if (cy > 1.0 ) {
				clipCounters[2] += 1;
				}
			else if( cy < -1 ) {
				clipCounters[3] += 1;
				}

			return false;
		}

		/**
		 * Tests the eight corners of the group box. Any corner inside makes the group visible.
		 * Otherwise it is offscreen only when all eight corners are past the same edge, so a box
		 * spanning the view with every corner outside still returns false and gets drawn.
		 */
		public final boolean isOffscreen(float m[]) {
			clipCounters[0] = 0;
			clipCounters[1] = 0;
			clipCounters[2] = 0;
			clipCounters[3] = 0;
			if (isInsideClip(minX,minY,minZ, m)) return false;

			if (isInsideClip(minX,minY,maxZ, m)) return false;

			if (isInsideClip(minX,maxY,minZ, m)) return false;

			if (isInsideClip(minX,maxY,maxZ, m)) return false;

			if (isInsideClip(maxX,minY,minZ, m)) return false;

			if (isInsideClip(maxX,minY,maxZ, m)) return false;

			if (isInsideClip(maxX,maxY,minZ, m)) return false;

			if (isInsideClip(maxX,maxY,maxZ, m)) return false;

			System.out.println("clipCounters: "+clipCounters[0]+" "+clipCounters[1]+" "+clipCounters[2]+" "+clipCounters[3] );
			if ( clipCounters[0] == 8 ) {
				return true;
				}
			else if ( clipCounters[1] == 8 ) {
				return true;
				}
			else if ( clipCounters[2] == 8 ) {
				return true;
				}
			else if ( clipCounters[3] == 8 ) {
				return true;
				}
			else return false;
		}

		/**
		 * Keeps the largest projected z among the eight box corners; compareTo uses it for
		 * front-to-back order.
		 */
		public final void computeDepth(float m[]) {
			maxDepth = -Float.MAX_VALUE;
			accumulateDepth(minX,minY,minZ, m);
			accumulateDepth(minX,minY,maxZ, m);
			accumulateDepth(minX,maxY,minZ, m);
			accumulateDepth(minX,maxY,maxZ, m);
			accumulateDepth(maxX,minY,minZ, m);
			accumulateDepth(maxX,minY,maxZ, m);
			accumulateDepth(maxX,maxY,minZ, m);
			accumulateDepth(maxX,maxY,maxZ, m);
		}

		public final void accumulateDepth(float wx, float wy, float wz, float m[]) {
			float w = wx*m[3] + wy*m[7] + wz*m[11] + m[15];
			float cz = (m[2]*wx + m[6]*wy + m[10]*wz + m[14])/w;
			if (cz > maxDepth) {
				maxDepth = cz;
				}
		}

	}

	/**
	 * parent and the children array form the renderable tree that every recursive method walks
	 * depth first.
	 */
	private SceneRenderable scene;
	private ObjectRenderable parent;
	private ObjectRuntime objectRuntime;
	private ObjectRenderable[] children;
	private MesonGLApplet applet;
	/**
	 * projector and gl are stored by renderTriangles and renderGroup. collectVertices2 rebuilds a
	 * loft only after projector has been set this way.
	 */
	private MesonGLApplet.BatchState projector;
	private MaterialRuntime materials[];
	private GL2 gl;
	private boolean vboUploaded = false;
	private float minX, maxX, minY, maxY, minZ, maxZ;
	private boolean hasReflective = false;
	private boolean isLoft;
	private float uOffset = 0;
	private float vOffset = 0;
	/**
	 * Copies of the runtime's mesh. uvs may later be replaced by copies shifted by the runtime's
	 * dudv offsets.
	 */
	private float positions[], normals[], uvs[][];
	private int alphaTriangleCount, opaqueTriangleCount;
	/**
	 * Index arrays in swapped winding. collectVertices2 rebases them by the object's first vertex
	 * in the shared buffer, so they hold global vertex numbers.
	 */
	private int[] opaqueIndices, alphaIndices;
	/**
	 * Unrebased copies with local vertex numbers, used wherever renderVertices of this object is
	 * indexed.
	 */
	private int[] opaqueIndexData, alphaIndexData;
	/**
	 * TriangleGroup entries in face order.
	 */
	private Vector groups = new Vector();
	private int vertexCount;
	/**
	 * Eight floats per vertex: transformed position, transformed normal, then u and v. The
	 * position z and normal z are stored negated.
	 */
	private float[] renderVertices;
	private int[] queryResult = new int[1];
	/* OpenGL rendering state optimization */
	private boolean lastCullFlag;
	/**
	 * Shared by all instances and reset at the start of each render call, so the first drawn group
	 * always sets GL face culling; after that it changes only when cullBackFaces differs from this
	 * instance's lastCullFlag.
	 */
	public static boolean stateApplied;

	/**
	 * Triangle offsets of this object's indices in the shared element buffer, set by
	 * fillIndexBuffer.
	 */
	private int opaqueOffset;
	private int alphaOffset;
	public static boolean useElementArray = true;

	/**
	 * A run of consecutive opaque triangles in the shared element buffer, shared by all instances.
	 * batchStart of -1 means no run is open.
	 */
	private static int batchStart = -1;
	private static int batchCount = 0;

	/**
	 * Copies the mesh, groups faces into material runs, reorders their indices into opaque and
	 * alpha arrays, and then builds child renderables that share the same material array.
	 */
	public ObjectRenderable(MesonGLApplet mesonGLApplet, SceneRenderable scene, ObjectRenderable objectRenderable, ObjectRuntime objectRuntime1, MaterialRuntime materialRuntimes[]) {
		this.applet = mesonGLApplet;
		this.scene = scene;

		this.materials = materialRuntimes;
		int nopaque = 0;
		int nalpha = 0;
		parent = objectRenderable;
		objectRuntime = objectRuntime1;
		if (SceneRenderable.debugEnabled) {
			System.out.println("MesonGLObjectRenderable created "+objectRuntime1.name);
			}
		// A loft runtime is attached to the scene's material runtime before its geometry is
		// copied.
		isLoft = objectRuntime1 instanceof EHLoftRuntime;
		if (isLoft) {
			((EHLoftRuntime)objectRuntime1).attach(scene.MaterialScene.getRuntime());
		}
		if (objectRuntime1.vertices != null) {
			positions = new float[objectRuntime1.vertices.length];
			System.arraycopy(objectRuntime1.vertices, 0, positions, 0, objectRuntime1.vertices.length);
			}
		if (objectRuntime1.normals != null) {
			normals = new float[objectRuntime1.normals.length];
			System.arraycopy(objectRuntime1.normals, 0, normals, 0, objectRuntime1.normals.length);
			}
		if (objectRuntime1.uvs != null) {
			uvs = new float[objectRuntime1.uvs.length][];
			for (int i1 = 0; i1 < objectRuntime1.uvs.length; i1++) {
				uvs[i1] = new float[objectRuntime1.uvs[i1].length];
				System.arraycopy(objectRuntime1.uvs[i1], 0, uvs[i1], 0, objectRuntime1.uvs[i1].length);
			}
		}
		if(objectRuntime1.indices != null) {
			// Each face takes four ints: three vertex indices, then a material index into
			// materialRuntimes.
			int n_faces = objectRuntime1.indices.length / 4;
			if (SceneRenderable.debugEnabled) {
				System.out.println("MesonGLObjectRenderable ntri="+n_faces);
			}
			int prevMaterial = -1;
			TriangleGroup prevGroup = null;
			for(int l1 = 0; l1 < n_faces; l1++) {
				int m = objectRuntime1.indices[l1*4+3];
				// A new group starts whenever the material index changes, so non-adjacent runs of
				// one material stay separate: materials 0,0,1,0 give three groups covering faces
				// 0-1, 2 and 3.
				if(m != prevMaterial) {
					TriangleGroup group = new TriangleGroup();
					groups.add(group);
					group.firstTriangle = l1;
					group.materialIndex = m;
					MaterialRuntime mr = materialRuntimes[m];
					group.material = mr;
					// A group goes to the alpha list if the material blends, if its opacity is not
					// exactly 1, or if its texture reports per-pixel alpha.
					group.alpha = mr.blendMode != 0 || mr.opacity != 1.0F || mr.texture != null && ((MesonRaster)mr.texture).hasPixelAlpha();
					group.cullBackFaces = mr.twoSided;
					group.owner = this;

					// With sorting enabled, every group is also added to the scene's renderables
					// list with its key computed now from the current object alpha.
					if(SceneRenderable.sortingEnabled) {
						group.objectRuntime = objectRuntime;
						group.computeSortKey();
						scene.renderables.add(group);
					}
					// Closing the previous run here fixes its end and count, and adds its
					// triangles to the alpha total used to size the arrays below.
					if(prevGroup != null) {
						prevGroup.lastTriangle = l1 - 1;
						prevGroup.triangleCount = l1 - prevGroup.firstTriangle;
						if(prevGroup.alpha) {
							nalpha += prevGroup.triangleCount;
						}
					}
					prevGroup = group;
					prevMaterial = m;
				}
			}
			if(prevGroup != null) {
				prevGroup.lastTriangle = n_faces - 1;
				prevGroup.triangleCount = n_faces - prevGroup.firstTriangle;
				if(prevGroup.alpha) {
					nalpha += prevGroup.triangleCount;
				}
			}
			if (SceneRenderable.debugEnabled) {
				for (int i1 = 0; i1 < groups.size(); i1 ++) {
					TriangleGroup group = (TriangleGroup)(groups.elementAt(i1));
					System.out.println("mat "+
					group.materialIndex+
					" count="+
					group.triangleCount+
					" ( "+
					group.firstTriangle+" "+group.lastTriangle+
					" )"+
					" hasAlpha="+
					group.alpha+
					" chrome="+(group.material.reflectivity>0));
				}
			}
			// An array is allocated only when it gets at least one triangle, so either may stay
			// null.
			if(n_faces - nalpha > 0) {
				opaqueIndices = new int[3 * (n_faces - nalpha)];
			}
			if(nalpha > 0) {
				alphaIndices = new int[3 * nalpha];
			}
			if (SceneRenderable.debugEnabled) {
				System.out.println("ntri "+n_faces+" alphaCount="+nalpha);
			}
			/* Sort the triangles into opaque/alpha lists */
			for (int i1 = 0; i1 < groups.size(); i1 ++) {
				TriangleGroup faceGroup = (TriangleGroup)(groups.elementAt(i1));
				if(faceGroup.alpha) {
					int oldIndex = faceGroup.firstTriangle;
					faceGroup.firstTriangle = alphaTriangleCount;
					for(int l1 = oldIndex; l1 <= faceGroup.lastTriangle; l1++) {
						// The second and third indices are swapped, reversing the winding relative
						// to the runtime's faces.
						alphaIndices[alphaTriangleCount] = objectRuntime1.indices[l1 * 4];
						alphaIndices[alphaTriangleCount + 1] = objectRuntime1.indices[l1 * 4 + 2];
						alphaIndices[alphaTriangleCount + 2] = objectRuntime1.indices[l1 * 4 + 1];
						alphaTriangleCount += 3;
					}
					faceGroup.lastTriangle = alphaTriangleCount - 1;
				} else {
					int oldIndex = faceGroup.firstTriangle;
					faceGroup.firstTriangle = opaqueTriangleCount;
					for(int l1 = oldIndex; l1 <= faceGroup.lastTriangle; l1++) {
						opaqueIndices[opaqueTriangleCount] = objectRuntime1.indices[l1 * 4];
						opaqueIndices[opaqueTriangleCount + 1] = objectRuntime1.indices[l1 * 4 + 2];
						opaqueIndices[opaqueTriangleCount + 2] = objectRuntime1.indices[l1 * 4 + 1];
						opaqueTriangleCount += 3;
					}
					faceGroup.lastTriangle = opaqueTriangleCount - 1;
				}
			}
			// These copies keep local vertex numbers after collectVertices2 rebases the working
			// arrays.
			if(opaqueIndices != null) {
				opaqueIndexData = new int[opaqueIndices.length];
				System.arraycopy(opaqueIndices, 0, opaqueIndexData, 0, opaqueIndices.length);
			}
			if(alphaIndices != null) {
				alphaIndexData = new int[alphaIndices.length];
				System.arraycopy(alphaIndices, 0, alphaIndexData, 0, alphaIndices.length);
			}

			/* triangle count (not element count) */
			opaqueTriangleCount = opaqueTriangleCount / 3;
			// The counters advanced by 3 per triangle above, so dividing by 3 turns them into
			// triangle counts.
			alphaTriangleCount = alphaTriangleCount / 3;
			if (SceneRenderable.debugEnabled) {
				System.out.println("ntriOpaque="+opaqueTriangleCount+" ntriAlpha="+ alphaTriangleCount);
			}
			// Only this object's groups are checked here; hasReflective() adds the children.
			for(int i1=0;i1<groups.size();i1++) {
				if(((TriangleGroup)groups.elementAt(i1)).material.reflectivity>0) {
					hasReflective=true;
					break;
				}
			}
		}
		if(objectRuntime1.children != null && objectRuntime1.children.length > 0) {
			children = new ObjectRenderable[objectRuntime1.children.length];
			for(int i1 = 0; i1 < objectRuntime1.children.length; i1++) {
				children[i1] = new ObjectRenderable(mesonGLApplet, scene, this, objectRuntime1.children[i1], materialRuntimes);
			}
		}
	}

	/**
	 * Sums this object's alpha triangles with those of every descendant; countOpaque does the same
	 * for opaque triangles.
	 */
	public int countAlpha() {
		int i1 = alphaTriangleCount;
		if(children != null) {
			for(int j1 = 0; j1 < children.length; j1++) {
				i1 += children[j1].countAlpha();
			}
		}
		return i1;
	}

	public int countOpaque() {
		int i1 = opaqueTriangleCount;
		if(children != null) {
			for(int j1 = 0; j1 < children.length; j1++) {
				i1 += children[j1].countOpaque();
			}
		}
		return i1;
	}

	/**
	 * True when any group in this subtree has positive reflectivity.
	 */
	public boolean hasReflective() {
		if(hasReflective) {
			return true;
		}
		if(children != null) {
			for(int i1 = 0; i1 < children.length; i1++) {
				if(children[i1].hasReflective()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when any group in this subtree has a normal-mapped material.
	 */
	public boolean hasNormalMap() {
		for (int i1 = 0; i1 < groups.size(); i1 ++) {
			TriangleGroup group=(TriangleGroup)groups.elementAt(i1);
			if (group.material.normalMap != null) {
				return true;
			}
		}
		if(children != null) {
			for(int i1 = 0; i1 < children.length; i1++) {
				if(children[i1].hasNormalMap()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Clears the occlusion results of the whole subtree so every group is drawn again on its next
	 * pass.
	 */
	public void clearGroupFlags() {
		for (int i1 = 0; i1 < groups.size(); i1 ++) {
			((TriangleGroup)groups.elementAt(i1)).occluded = false;
		}
		if(children != null) {
			for(int i1 = 0; i1 < children.length; i1++) {
				children[i1].clearGroupFlags();
			}
		}
	}

    /**
     * Runs at most once per object, and only while useElementArray is on. It creates one element
     * buffer per non-empty group and uploads that group's slice of the current opaque or alpha
     * indices.
     */
    private final void uploadBuffers(GL2 gl) {
		if(useElementArray && !vboUploaded) {
			for (int i1 = 0; i1 < groups.size(); i1 ++) {
				TriangleGroup faceGroup = (TriangleGroup)(groups.elementAt(i1));
				if(faceGroup.triangleCount > 0 && faceGroup.vboIds == null) {
					faceGroup.vboIds = new int[1];
					faceGroup.vboIds[0] = scene.genBuffer();
					int[] indices = faceGroup.alpha ? alphaIndices : opaqueIndices;
					gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, faceGroup.vboIds[0]);
					// The slice starts at firstTriangle and holds triangleCount*3 ints. Its byte
					// size is (triangleCount*3)<<2: 10 triangles take 120 bytes.
					gl.glBufferData(GL2.GL_ELEMENT_ARRAY_BUFFER, faceGroup.triangleCount * 3 << 2, IntBuffer.wrap(indices, faceGroup.firstTriangle, faceGroup.triangleCount * 3), GL2.GL_STATIC_DRAW);
					GraphicMemoryTracker.instance.trackBuffer(gl, faceGroup.vboIds[0], faceGroup.triangleCount * 3 << 2, getClass());
				}
			}
			vboUploaded = true;
		}
	}

	/**
	 * Draws this object's opaque groups and recurses into the children whatever this object
	 * decided.
	 */
	public void renderOpaque(MesonGLApplet.BatchState projector, GL2 gl, boolean flag, float targetAlpha, boolean allowShadowCasters) {
		stateApplied = false;
		if (!MesonGLApplet.USE_COMMON_ELEMENT_ARRAY) {
			uploadBuffers(gl);
		}
		float effectiveAlpha = objectRuntime.getAlpha();
		/* default: render this global objectRuntime */
		boolean render = (effectiveAlpha == targetAlpha);
		/* otherwise visible shadow casters are rendered too when allowed */
		if (!render) {
			// With shadow casters allowed, an object whose alpha is not 0 and that casts shadows
			// is drawn even if its alpha differs from the target.
			render = allowShadowCasters && (effectiveAlpha!=0.0f && objectRuntime.castShadow);
		}
		if (render) {
			if(opaqueTriangleCount > 0) {
				if(SceneRenderable.debugEnabled) {
					System.out.println("renderOpaqueTriangles: " + objectRuntime.name + " effective alpha=" + objectRuntime.getAlpha());
				}
				if(SceneRenderable.debugEnabled) {
					System.out.println("renderOpaqueTriangles: ntriOpaque="+opaqueTriangleCount);
				}
				renderTriangles(projector, gl, opaqueTriangleCount, false, flag);
			}
		}
		if (children != null) {
			if (children.length>0) {
				for (int i1 = 0; i1 < children.length; i1++) {
					children[i1].renderOpaque(projector,gl,flag,targetAlpha,allowShadowCasters);
				}
			}
		}
	}

	/**
	 * Draws alpha groups of the whole subtree. targetAlpha is only passed on to the children and
	 * filters nothing here.
	 */
	public void renderAlpha(MesonGLApplet.BatchState projector, GL2 gl, boolean flag, float targetAlpha) {
		stateApplied=false;
		if(!MesonGLApplet.USE_COMMON_ELEMENT_ARRAY) {
			uploadBuffers(gl);
		}
		if(alphaTriangleCount > 0) {
			if(SceneRenderable.debugEnabled) {
				System.out.println("renderAlphaTriangles: ntriAlpha="+alphaTriangleCount);
			}
			renderTriangles(projector, gl, alphaTriangleCount, true, flag);
		}
		if (children!=null) {
			if (children.length>0) {
				for (int i1 = 0; i1 < children.length; i1++) {
					children[i1].renderAlpha(projector, gl, flag, targetAlpha);
				}
			}
		}
	}

	/**
	 * Stores projector and gl for drawGroup, then passes every group to it; drawGroup keeps only
	 * groups whose alpha flag matches. nTriangles is only printed.
	 */
	public void renderTriangles(MesonGLApplet.BatchState projector, GL2 gl, int nTriangles, boolean alpha, boolean flag) {
		stateApplied = false;
		this.projector = projector;
		this.gl = gl;
		System.out.println("renderTriangles of "+objectRuntime.name+" alpha="+alpha+
			"  "+nTriangles+
			" triangles of "+
			objectRuntime.name+
			" USE_ELEMENT_ARRAY="+useElementArray);
		float effectiveAlpha = objectRuntime.getAlpha();
		for (int i1 = 0; i1 < groups.size(); i1 ++) {
			drawGroup((TriangleGroup)(groups.elementAt(i1)), alpha, flag, effectiveAlpha);
		}
	}

	/**
	 * Draws one group, for example from the scene's sorted renderables list. Buffers are uploaded
	 * first because this path can run without renderOpaque or renderAlpha.
	 */
	public void renderGroup(MesonGLApplet.BatchState projector, GL2 gl, TriangleGroup faceGroup, boolean alpha, boolean flag, float effectiveAlpha) {
		this.projector = projector;
		this.gl = gl;
		if(!MesonGLApplet.USE_COMMON_ELEMENT_ARRAY) {
			uploadBuffers(gl);
		}
		drawGroup(faceGroup, alpha, flag, effectiveAlpha);
	}

	/**
	 * Skips the group if it is hidden by the opaque-only switch, occluded (unless see-through is
	 * on), fully transparent, outside the reflection band during a reflection pass, in the other
	 * pass, or fully past one clip edge. The rest is drawn through one of three index sources.
	 */
	public void drawGroup(ObjectRenderable.TriangleGroup faceGroup, boolean alpha, boolean flag, float effectiveAlpha) {
		if(alpha && faceGroup.alpha && MesonGLApplet.RENDER_OPAQUE_ONLY) {
			return;
		}
		int[] indices = alpha ? alphaIndices : opaqueIndices;

		if(faceGroup.occluded && !MesonApplet.seeThrough) { return; }
		if(faceGroup.material.opacity == 0.0F) { return; }

		if(applet.inReflectionPass) {
			if(!faceGroup.visible) { return; }
		}

		// Prevents the opaque pass from drawing alpha groups and the other way round.
		if(faceGroup.alpha != alpha) {
			return;
		}
		boolean renderGroup = true;
		if (MesonGLApplet.OM_CULLING) {
			// Uses the scene's combined matrix as it stands; this path does not recapture it.
			if( faceGroup.isOffscreen(scene.combinedMatrix)) { return; }
		}

		/* the projector sets up the material state only when the state changes */
		if (flag) {
			// Material state goes through the projector only when flag is set, and its return
			// value can veto the draw. Blending is requested for alpha groups and for objects
			// faded below 1.
			renderGroup = projector.drawObject(gl, objectRuntime, materials[faceGroup.materialIndex].resolve(), faceGroup.alpha || (effectiveAlpha < 1.0f), scene.viewState);
		}
		if(renderGroup) {
			// The light counter advances once per drawn group.
			applet.activeLightIndex++;
			if(!stateApplied || faceGroup.cullBackFaces != lastCullFlag) {
				if (faceGroup.cullBackFaces) {
					gl.glDisable(GL2.GL_CULL_FACE);
				}
				else {
					gl.glEnable(GL2.GL_CULL_FACE);
				}
				lastCullFlag = faceGroup.cullBackFaces;
				stateApplied = true;
			}

			/* debug */
			if (SceneRenderable.debugEnabled) {
				System.out.println( "   render "+ objectRuntime.name+
						" "+faceGroup.triangleCount+
						" triangles"+
						" mat="+faceGroup.materialIndex +
						" mat.id="+ materials[faceGroup.materialIndex].resolve().name +
						" change state="+flag+" effectiveAlpha="+effectiveAlpha);
			}
				// Client-array path: draws straight from a slice of the Java index array.
				// Reflective groups enable the color array around the draw so the shades written
				// by updateChromeBrightness are used.
				if (!useElementArray && !MesonGLApplet.USE_COMMON_ELEMENT_ARRAY) {
					if (alpha) {
						if(scene.useClientArrays && faceGroup.material.reflectivity>0) {
							gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
						}
						gl.glDrawElements(4, faceGroup.triangleCount * 3, 5125, IntBuffer.wrap(alphaIndices, faceGroup.firstTriangle, faceGroup.triangleCount * 3));
						if(scene.useClientArrays && faceGroup.material.reflectivity>0) {
							gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
						}
					} else {
						if(scene.useClientArrays && faceGroup.material.reflectivity>0) {
							gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
						}
						gl.glDrawElements(4, faceGroup.triangleCount * 3, 5125, IntBuffer.wrap(opaqueIndices, faceGroup.firstTriangle, faceGroup.triangleCount * 3));
						if(scene.useClientArrays && faceGroup.material.reflectivity>0) {
							gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
						}
					}
				} else {
					if (SceneRenderable.debugEnabled) {
							System.out.println("   Try to render from vbo " + faceGroup.vboIds[0]);
					}
					// The occlusion query wraps only the element-array draws; the client-array
					// path never updates occluded.
					if (scene.occlusionQueries) {
						gl.glBeginQuery(GL2.GL_SAMPLES_PASSED,scene.queryIds[0]);
					}
					int vboOffset = 0;
					if (MesonGLApplet.USE_COMMON_ELEMENT_ARRAY) {
						// vboOffset is the owner's triangle offset in the shared buffer and
						// firstTriangle an element position, so the byte offset is
						// 4*(vboOffset*3+firstTriangle): offset 100 and firstTriangle 30 give
						// element 330, byte 1320.
						vboOffset = (faceGroup.alpha) ? faceGroup.owner.alphaOffset : faceGroup.owner.opaqueOffset;
						if (SceneRenderable.debugEnabled) {
							System.out.println("glDrawElements offset="+(vboOffset*3+faceGroup.firstTriangle) + " length="+faceGroup.triangleCount*3);
						}
						gl.glDrawElements(4, faceGroup.triangleCount*3, 5125, 4 * (vboOffset*3 + faceGroup.firstTriangle));
					}
					else {
						// Per-group buffer path: needs vboIds from uploadBuffers and draws that
						// buffer from its start.
						gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, faceGroup.vboIds[0]);
						gl.glDrawElements(4, faceGroup.triangleCount*3, 5125, 0);
					}
					if (scene.occlusionQueries) {
						gl.glEndQuery(GL2.GL_SAMPLES_PASSED);
						// Reading GL_QUERY_RESULT waits for the query to finish. Zero samples mark
						// the group occluded, so later passes skip it until clearGroupFlags.
						gl.glGetQueryObjectiv(scene.queryIds[0],GL2.GL_QUERY_RESULT,queryResult,0);
						faceGroup.occluded = queryResult[0] ==0;
					}
				}
				// Triangle counters are kept per pass for statistics.
				if (alpha) {
					applet.alphaPolyCount += faceGroup.triangleCount;
				}
				else {
					applet.polyCount += faceGroup.triangleCount;
				}
		} /* (renderGroup) */
	}

	/*
	 * Passes every alpha triangle of the group to the visitor.
	 */
	public void forEachTriangle(GL2 gl, TriangleGroup faceGroup, MeshBatcher visitor) {
		// Applies the same skips as drawGroup's alpha path, plus a skip when depth (the object
		// alpha read in computeSortKey) is 0.
		if(MesonGLApplet.RENDER_OPAQUE_ONLY)
			return;
		if(!faceGroup.alpha)
			return;
		if(faceGroup.material.opacity == 0.0F)
			return;
		if(applet.inReflectionPass && !faceGroup.visible)
			return;
		if(faceGroup.depth==0) return;
		if (MesonGLApplet.OM_CULLING) {
			// Unlike drawGroup, this recaptures the combined matrix from GL before the offscreen
			// test.
			scene.captureCombinedMatrix(gl);
			if( faceGroup.isOffscreen(scene.combinedMatrix)) { return; }
		}
		MaterialRuntime materialRuntime = materials[faceGroup.materialIndex].resolve();
		int end = faceGroup.firstTriangle + faceGroup.triangleCount * 3;
		// firstTriangle is an element position, so the loop steps by 3 elements for triangleCount
		// triangles.
		for(int k1 = faceGroup.firstTriangle; k1 < end; k1 += 3) {
			int v0 = alphaIndices[k1];
			int v1 = alphaIndices[k1 + 1];
			int v2 = alphaIndices[k1 + 2];
			// Passing v0, v2, v1 swaps back the winding reversed in the constructor. The numbers
			// are taken from alphaIndices, so they are rebased once collectVertices2 has run.
			visitor.addTriangle(v0, v2, v1, objectRuntime, materialRuntime);
		}
	}


	/* for chrome groups, this sets the vertex color to the sampled shadow value */
	public void updateChromeBrightness(MesonGLApplet.BatchState projector1) {
		// Only groups with positive reflectivity are shaded; the whole subtree is visited.
		for(int k1 = 0; k1 < groups.size(); k1++) {
			TriangleGroup faceGroup = (TriangleGroup)groups.elementAt(k1);
			if(!(faceGroup.material.reflectivity > 0.0F)) {
				continue;
			}
			if(faceGroup.alpha) {
				writeChromeShade(projector1, faceGroup, alphaIndexData, alphaIndices);
			} else {
				writeChromeShade(projector1, faceGroup, opaqueIndexData, opaqueIndices);
			}
		}

		if (children != null && children.length > 0) {
			for (int i = 0; i < children.length; i++) {
				children[i].updateChromeBrightness(projector1);
			}
		}
	}

	/**
	 * aindex holds local numbers used to read the normal from renderVertices, and aindex1 holds
	 * the matching rebased numbers used to write the scene's shared color array.
	 */
	private final void writeChromeShade(MesonGLApplet.BatchState projector1, TriangleGroup faceGroup, int aindex[], int aindex1[]) {
		for(int l1 = faceGroup.firstTriangle; l1 <= faceGroup.lastTriangle; l1++) {
			int vertex = aindex[l1];
			// The transformed normal at offsets 3-5 is sampled, and the result is written as equal
			// red, green and blue, so a brightness of 0.4 gives the color (0.4, 0.4, 0.4).
			float brightness = (float)projector1.sampleShadow(renderVertices[8 * vertex + 3], renderVertices[8 * vertex + 4], renderVertices[8 * vertex + 5]);
			int pos = aindex1[l1];
			scene.vertexColors[3 * pos] = brightness;
			scene.vertexColors[3 * pos + 1] = brightness;
			scene.vertexColors[3 * pos + 2] = brightness;
		}
	}

	/**
	 * Counts positions in triples across the subtree. These are the vertex counts that
	 * collectVertices2 uses to advance its offset.
	 */
	public int countVertices() {
		int i1 = 0;
		if(positions != null) {
			i1 = positions.length / 3;
		}
		if(children != null && children.length > 0) {
			for(int j1 = 0; j1 < children.length; j1++) {
				i1 += children[j1].countVertices();
			}
		}
		return i1;
	}

	/* records the object alpha into the scene's list of depth keys */
	public void recordAlpha() {
		// Appends every alpha other than exactly 0 or 1 from the subtree, without removing
		// duplicates. depthKeys needs room for one entry per such object.
		float alpha = objectRuntime.getAlpha();
		/* exclude 1 and 0 alphas */
		if( alpha != 0 && alpha != 1 ) {
			scene.depthKeys[scene.depthKeyCount++] = alpha;
		}
		if (children != null) {
			for (int i = 0; i < children.length;i++) {
				children[i].recordAlpha();
			}
	    }
	}

	/**
	 * Sets the run start to 0 rather than -1, so until a hidden object closes the run, it is drawn
	 * from the start of the shared buffer.
	 */
	public static void resetBatch() {
		ObjectRenderable.batchStart=0;
		ObjectRenderable.batchCount=0;
	}

	/**
	 * Walks the tree in the same depth-first order fillIndexBuffer used, so visible objects next
	 * to each other cover contiguous triangles. An object with alpha 0 draws the open run and
	 * closes it. Objects with no opaque triangles leave the run untouched.
	 */
	public void drawBatched(GL2 gl) {
		if (opaqueTriangleCount > 0) {
			if (objectRuntime.getAlpha()>0.0f) {
				if (batchStart == -1) {
					batchStart = opaqueOffset;
					batchCount = 0;
				}
				batchCount += opaqueTriangleCount;
			}
			else {
				if (batchCount > 0) {
					// The offset goes from triangles to elements to bytes: a start of 50 triangles
					// is byte 600.
					gl.glDrawElements(GL2.GL_TRIANGLES, 3*batchCount, GL2.GL_UNSIGNED_INT, 3 * batchStart * 4);
				}
				batchStart=-1;
				batchCount=0;
			}
		}
		if (children != null) {
			if (children.length>0) {
				for (int i1 = 0; i1 < children.length; i1++) {
					children[i1].drawBatched(gl);
				}
			}
		}
	}

	/**
	 * Draws the run still open after the traversal; the counters are not reset here.
	 */
	public static void flushBatch(GL2 gl) {
		if (batchCount > 0) {
			gl.glDrawElements(GL2.GL_TRIANGLES, 3*batchCount, GL2.GL_UNSIGNED_INT, 3 * batchStart * 4);
		}
	}

	/**
	 * Writes this subtree's opaque or alpha indices into the shared buffer depth first, records
	 * where each object starts, and returns the next triangle offset. The offset counts triangles,
	 * while put writes three ints per triangle.
	 */
	public int fillIndexBuffer(IntBuffer intbuffer, int i, boolean flag) {
		// if flag is true alpha, if false opaque
		if(flag) {
			alphaOffset = i;
			if(alphaIndices != null) {
				intbuffer.put(alphaIndices);
				i += alphaTriangleCount;
			}
		} else {
			opaqueOffset = i;
			if(opaqueIndices != null) {
				intbuffer.put(opaqueIndices);
				i += opaqueTriangleCount;
			}
		}
		if(children != null && children.length > 0) {
			for(int j1 = 0; j1 < children.length; j1++) {
				i = children[j1].fillIndexBuffer(intbuffer, i, flag);
			}
		}
		return i;
	}

    /**
     * Always rebases the index arrays, since collectVertices2 runs with flag true.
     */
    public int fillVertexBuffer(FloatBuffer floatbuffer, int i)
    {
    	return collectVertices2(floatbuffer, i, true);
    }

	/**
	 * Appends this subtree's interleaved vertices to the buffer and returns the next vertex
	 * offset. i counts vertices; objects without positions add nothing and do not advance it.
	 */
	public int collectVertices2(FloatBuffer floatbuffer, int i, boolean flag) {
		if(positions != null) {
			float m1[] = objectRuntime.getWorldMatrix();
			// m2 is the scene transform applied after the object's world matrix; its rows are read
			// as m2[0..3], m2[4..7] and m2[8..11].
			float m2[] = Matrix34.multiply(scene.sceneRuntime.getTransformMatrix(), m1);
			// renderVertices is sized once from the first vertex count and reused afterwards.
			if(renderVertices == null) {
				vertexCount = positions.length / 3;
				renderVertices = new float[vertexCount << 3];
			}
			// A fresh list guards isDirty against visiting an object twice.
			boolean dirty = isDirty(objectRuntime, new Vector());
			if(SceneRenderable.debugEnabled) {
				System.out.println("collectVertices() objectRuntime.id="+objectRuntime.name+" dirty="+dirty+" indexOffset="+i);
			}
			// Without flag or a dirty state, the last transformed vertices and bounds are reused
			// and only copied into the buffer again.
			if(flag || dirty) {
				minX = minY = minZ = Float.MAX_VALUE;
				maxX = maxY = maxZ = -Float.MAX_VALUE;
				// A loft is rebuilt from its path and its own world matrix, and the new positions
				// and normals are copied in, reusing the arrays when the length is unchanged.
				if((objectRuntime instanceof EHLoftRuntime) && projector != null && ((EHLoftRuntime)objectRuntime).path != null) { /* LOFT */
					float m[] = ((EHLoftRuntime)objectRuntime).path.getWorldMatrix();
					float m3[] = objectRuntime.getWorldMatrix();
					((EHLoftRuntime)objectRuntime).rebuild(m, m3);
					if(positions == null || positions.length != objectRuntime.vertices.length) {
						positions = new float[objectRuntime.vertices.length];
					}
					System.arraycopy(objectRuntime.vertices, 0, positions, 0, objectRuntime.vertices.length);
					if(objectRuntime.normals != null) {
						if(normals == null || normals.length != objectRuntime.normals.length) {
							normals = new float[objectRuntime.normals.length];
						}
						System.arraycopy(objectRuntime.normals, 0, normals, 0, objectRuntime.normals.length);
					}
				}
				int j1 = 0;
				// Offset UVs are rebuilt from the runtime's original coordinates only when the
				// offsets change, so shifts do not add up over calls.
				if((objectRuntime.dudvU != uOffset || objectRuntime.dudvV != vOffset)) {
					uOffset = objectRuntime.dudvU;
					vOffset = objectRuntime.dudvV;
					if(objectRuntime.uvs != null) {
						if(uvs == null || uvs.length != objectRuntime.uvs.length)
							uvs = new float[objectRuntime.uvs.length][];
						for(int i1 = 0; i1 < objectRuntime.uvs.length; i1++) {
							uvs[i1] = new float[objectRuntime.uvs[i1].length];
							for(int k1 = 0; k1 < objectRuntime.uvs[i1].length; k1 += 2) {
								uvs[i1][k1] = objectRuntime.uvs[i1][k1] + uOffset;
								uvs[i1][k1 + 1] = objectRuntime.uvs[i1][k1 + 1] + vOffset;
							}
						}
					}
				}
				// A boundsRadius of 0 leaves normals as plain rotated normals; otherwise they are
				// bent using the last camera position.
				float f = scene.boundsRadius;
				float vx = scene.lastCameraX;
				float vy = scene.lastCameraY;
				float vz = scene.lastCameraZ;
				for(int i2 = 0; i2 < vertexCount; i2++) {
					float wx = positions[3 * i2];
					float wy = positions[3 * i2 + 1];
					float wz = positions[3 * i2 + 2];
					renderVertices[8 * i2] = wx * m2[0] + wy * m2[1] + wz * m2[2] + m2[3];
					float r_v_x = renderVertices[8 * i2];
					renderVertices[8 * i2 + 1] = wx * m2[4] + wy * m2[5] + wz * m2[6] + m2[7];
					float r_v_y = renderVertices[8 * i2 + 1];
					// The stored z is negated, while r_v_z keeps the unnegated value for the
					// bounds and the camera offset.
					renderVertices[8 * i2 + 2] = -(wx * m2[8] + wy * m2[9] + wz * m2[10] + m2[11]);
					float r_v_z = -renderVertices[8 * i2 + 2];
					if(r_v_x < minX) {
						minX = r_v_x;
					}
					if(r_v_x > maxX) {
						maxX = r_v_x;
					}
					if(r_v_y < minY) {
						minY = r_v_y;
					}
					if(r_v_y > maxY) {
						maxY = r_v_y;
					}
					if(r_v_z < minZ) {
						minZ = r_v_z;
					}
					if(r_v_z > maxZ) {
						maxZ = r_v_z;
					}
					if(normals != null) {
						// The normals get only the rotation part of m2.
						float tx = normals[3 * i2];
						float ty = normals[3 * i2 + 1];
						float tz = normals[3 * i2 + 2];
						float r_t_x = tx * m2[0] + ty * m2[1] + tz * m2[2];
						float r_t_y = tx * m2[4] + ty * m2[5] + tz * m2[6];
						float r_t_z = tx * m2[8] + ty * m2[9] + tz * m2[10];

						if(f != 0.0F) {
							/* bend the normal by the camera-to-vertex offset, then rescale it */
							float dx = r_v_x - vx;
							float dy = r_v_y - vy;
							float dz = r_v_z - vz;

							float rs = dx * dx + dy * dy + dz * dz;

							float fx = dx < 0 ? -dx : dx;
							float fy = dy < 0 ? -dy : dy;
							float fz = dz < 0 ? -dz : dz;
							float fs = fx + fy + fz;
							fs *= 0.618034F;
							// Example with f 1 and the vertex 2 units along z from the camera: rs
							// 4, fs 1.236068, r 2.472136/5.527864 = 0.447214, so the offset
							// becomes (0, 0, 0.894427).
							float r = f * (fs + fs) / (rs + fs * fs);
							dx *= r;
							dy *= r;
							dz *= r;
							dx += r_t_x;
							dy += r_t_y;
							dz += r_t_z;
							float ts = (dx * dx + dy * dy) + dz * dz;
							// Continuing with normal (0,1,0): the bent vector (0,1,0.894427) has
							// ts 1.8, tnt 1.5, mid 1.35 and scale 0.745342, giving about (0,
							// 0.745, 0.667), close to unit length.
							float tnt = 0.75F * (1.0F + (f));
							float mid = (tnt * tnt + ts) / (tnt + tnt);
							float scale = (mid + mid) / (mid * mid + ts);
							r_t_x = dx * scale;
							r_t_y = dy * scale;
							r_t_z = dz * scale;
						}
						renderVertices[8 * i2 + 3] = r_t_x;
						renderVertices[8 * i2 + 4] = r_t_y;
						renderVertices[8 * i2 + 5] = -r_t_z;
					}
					if(uvs != null) {
						// Only the first UV channel is used, and v is flipped as 1 - v.
						renderVertices[8 * i2 + 6] = uvs[0][2 * i2];
						renderVertices[8 * i2 + 7] = 1 - uvs[0][2 * i2 + 1];
						if(j1 != 0) {
							System.out.println("MesonObjectRenderable " + objectRuntime.name + " u=" + renderVertices[8 * i2 + 6] + " v=" + renderVertices[8 * i2 + 7]);
						}
					}
				}
				// Group boxes are rebuilt only when offscreen culling or front-to-back ordering
				// will read them.
				if(MesonGLApplet.OM_CULLING || MesonGLApplet.FRONT_TO_BACK) {
					computeGroupBounds();
				}
			}
			// Only objects with alpha above 0 widen the scene bounds, so fully faded objects do
			// not stretch them.
			if(objectRuntime.getAlpha() > 0.0F) {
				if(minX < scene.minX) {
					scene.minX = minX;
				}
				if(maxX > scene.maxX) {
					scene.maxX = maxX;
				}
				if(minY < scene.minY) {
					scene.minY = minY;
				}
				if(maxY > scene.maxY) {
					scene.maxY = maxY;
				}
				if(minZ < scene.minZ) {
					scene.minZ = minZ;
				}
				if(maxZ > scene.maxZ) {
					scene.maxZ = maxZ;
				}
			}
			floatbuffer.put(renderVertices, 0, vertexCount << 3);
			// Adds the object's first vertex number to every index so the arrays address the
			// shared buffer; the IndexData copies keep local numbers.
			if(flag) {
				if(opaqueIndices != null) {
					for(int j1 = 0; j1 < opaqueIndices.length; j1++) {
						opaqueIndices[j1] += i;
					}
				}
				if(alphaIndices != null) {
					for(int l1 = 0; l1 < alphaIndices.length; l1++) {
						alphaIndices[l1] += i;
					}
				}
			}
			i += vertexCount;
		}
		if(children != null && children.length > 0) {
			for(int k1 = 0; k1 < children.length; k1++) {
				i = children[k1].collectVertices2(floatbuffer, i, flag);
			}
		}
		return i;
	}

	public void discardReflectionGroups2() {
		// Example: minY 0, maxY 10 and floorReflectionFadeEnd 0.3 give topY 3. A group stays visible
		// for the reflection pass if any of its vertices lies below topY.
		float topY = scene.minY + applet.floorReflectionFadeEnd * (scene.maxY - scene.minY);
		if (SceneRenderable.debugEnabled) {
			System.out.println("discardReflectionGroups() minY="+scene.minY+" maxY="+scene.maxY+" floorReflectionMaxAbsoluteY="+topY);
		}
		for (int i = 0; i < groups.size(); i++) {
			TriangleGroup faceGroup = (TriangleGroup)groups.elementAt(i);
			// Local numbers are needed because renderVertices holds only this object's vertices.
			// The scene bounds and renderVertices must already come from collectVertices2.
			int[] indices = faceGroup.alpha ? alphaIndexData : opaqueIndexData;
			faceGroup.visible = false;
			int m = faceGroup.firstTriangle;
			int n = faceGroup.lastTriangle;
			for (int v = m; v <= n; v++) {
				int j = indices[v];
				if( renderVertices[8*j + 1] < topY) {
					faceGroup.visible = true;
					break;
				}
			}
		}
		if (children != null && children.length>0) {
			for (int i = 0; i < children.length; i++) {
				children[i].discardReflectionGroups2();
			}
		}
	}

	/**
	 * True when this object, or any ancestor or loft path reached from it, is named in the scene's
	 * invalidated states. Objects already in collected stop the search, which also ends cycles.
	 */
	private final boolean isDirty(ObjectRuntime obj_runt, Vector collected ) {
		if (obj_runt == null) {
			return false;
		}
		if (collected.contains(obj_runt) ) {
			return false;
		}
		if (scene.invalidatedStates.contains(obj_runt.name)) {
			return true;
		}
		collected.add(obj_runt);
		if (obj_runt instanceof EHLoftRuntime) {
			if (isDirty (((EHLoftRuntime)obj_runt).path, collected)) {
				return true;
			}
		}
		if (isDirty(obj_runt.parent, collected )) {
			return true;
		}
		return false;
	}


	/* recalculate the bounds of the triangle groups */
	private final void computeGroupBounds() {
		int len = 0;
		int nopaque = 0;
		int nalpha = 0;
		// Each group's box is rebuilt from the local-number copies, because expandBounds reads
		// renderVertices by local vertex number.
		for (int i1 = 0; i1 < groups.size(); i1++) {
			TriangleGroup faceGroup = (TriangleGroup)groups.elementAt(i1);
			faceGroup.resetBounds();
			if(faceGroup.alpha) {
				len = faceGroup.firstTriangle;
				for(int col = len; col < len + faceGroup.triangleCount * 3; col += 3) {
					int v0 = alphaIndexData[col];
					int v1 = alphaIndexData[col + 1];
					int v2 = alphaIndexData[col + 2];
					faceGroup.expandBounds(v0);
					faceGroup.expandBounds(v1);
					faceGroup.expandBounds(v2);
				}
				nalpha += faceGroup.triangleCount;
			} else {
				len = faceGroup.firstTriangle;
				for(int col = len; col < len + faceGroup.triangleCount * 3; col += 3) {
					int v0 = opaqueIndexData[col];
					int v1 = opaqueIndexData[col + 1];
					int v2 = opaqueIndexData[col + 2];
					faceGroup.expandBounds(v0);
					faceGroup.expandBounds(v1);
					faceGroup.expandBounds(v2);
				}
				nopaque += faceGroup.triangleCount;
			}
		}
	}

	/**
	 * Static accessors through which TriangleGroup reaches its owner's scene and transformed
	 * vertices.
	 */
	public static SceneRenderable getScene(ObjectRenderable obj_render) {
		return obj_render.scene;
	}

	public static float[] getVertices(ObjectRenderable obj_render) {
		return obj_render.renderVertices;
	}
}
