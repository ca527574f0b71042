package com.brivorio.master.runtime;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Matrix34;
import unnamed.RenderBatch;
import unnamed.Renderable;

/**
* Runtime state of a scene: its scripts, objects, lights, materials, transform and properties.
*/
public final class SceneRuntime implements Renderable {
	
	/**
	 * Multiply degrees by this to get radians; 90 degrees gives about 1.5708.
	 */
	public static final float DEGREES_TO_RADIANS = 0.017453292F;
	/**
	* Whether there is a position transform assigned to this scene at run time. 
	*/
	public boolean hasPosition;
	/**
	* The X component of the position of this scene
	*/
	public float posX;
	/**
	* The Y component of the position of this scene
	*/
	public float posY;
	/**
	* The Z component of the position of this scene
	*/
	public float posZ;

	/**
	* Whether there is an orientation assigned to this scene at run time.
	*/
	public boolean hasOrientation;
	/**
	* The X component of the orientation of this scene
	*/

	public float orientX;
	/**
	* The Y component of the orientation of this scene
	*/

	public float orientY;
	/**
	* The Z component of the orientation of this scene
	*/

	public float orientZ;
	/**
	* Whether there is a pivot assigned to this scene at run time.
	*/

	public boolean hasPivot;
	
	/**
	* The X component of the pivot of this scene
	*/
	public float pivotX;
	/**
	* The Y component of the pivot of this scene
	*/
	public float pivotY;
	/**
	* The Z component of the pivot of this scene
	*/
	public float pivotZ;
	
	/**
	 * Once set by setAlpha, this stays true until a NaN is passed, even if alpha later returns to
	 * 1.
	 */
	public boolean hasAlpha;
	
	public float alpha;

	private ScriptRuntime rootScript;
	private ScriptRuntime[] scripts;
	private ObjectRuntime[] objects;
	private LightRuntime[] lights;
	private MaterialRuntime[] materials;
	
	/**
	 * Built lazily by getTransformMatrix. Every position, orientation or pivot setter nulls it, so
	 * the next call rebuilds it.
	 */
	private float[] cachedTransform;

	public Object userData;
	private Dictionary properties = new Hashtable();
	private Hashtable propertyKeys = new Hashtable();
	private Vector listeners = new Vector();

	/**
	* Sets the properties of the scene runtime.  
	* @param properties The property table to use
	*/

	public void setProperties(Dictionary properties) {
		this.properties = properties;
	}

	/**
	 * Disposes scripts and resets objects and materials. It then drops all references and replaces
	 * the property, key and listener tables with fresh ones, so a table given to setProperties is
	 * no longer used. Transform fields and flags are kept.
	 */
	public final void uninit() {
		if (scripts != null) {
			for (int i = 0; i < scripts.length; ++i) scripts[i].dispose();
		}
		if (objects != null) {
			for (int i = 0; i < objects.length; ++i) objects[i].reset();
		}
		if (materials != null) {
			for (int i = 0; i < materials.length; ++i) materials[i].reset();
		}
		rootScript = null;
		scripts = null;
		objects = null;
		lights = null;
		materials = null;
		properties = new Hashtable();
		propertyKeys = new Hashtable();
		listeners = new Vector();
		userData = null;
	}

	public final void initScripts(ScriptRuntime[] scripts, ScriptRuntime rootScript) {
		this.scripts = scripts;
		this.rootScript = rootScript;
	}

	/**
	 * Rewrites each material's index to its array position, so materials must be non-null.
	 * Listeners are told only when an earlier object set is replaced, not on the first call.
	 */
	public final void initObjects(ObjectRuntime[] objects, MaterialRuntime[] materials) {
		boolean reinit = this.objects != null;
		this.objects = objects;
		this.materials = materials;
		for (int i = 0; i < materials.length; ++i) materials[i].index = i;
		if (reinit) notifyListeners(objects);
	}

	/**
	 * Copies into obj the first object that findByName finds across the top-level objects; the copy
	 * of a top-level object is a top-level object. A match must exist; otherwise objr stays null and
	 * copyTo throws NullPointerException.
	 */
	public final void attachObject(String name, ObjectRuntime obj)
	{
		int i = 0;
		ObjectRuntime objr = null;
		for (i = 0; i < objects.length; ++i) {
			ObjectRuntime obr = objects[i].findByName(name);
			if (obr != null) {
				objr = obr;
				break;
			}
		}
		objr.copyTo(obj, null);
		if (obj.parent == null) addObject(obj);
		else notifyListeners(objects);
	}

	/**
	 * Grows the array by one and returns the new object's index. It goes through initObjects, so
	 * material indices are renumbered and listeners notified.
	 */
	public final int addObject(ObjectRuntime obj) {
		ObjectRuntime[] newObjs = new ObjectRuntime[objects.length + 1];
		System.arraycopy(objects, 0, newObjs, 0, objects.length);
		newObjs[newObjs.length - 1] = obj;
		initObjects(newObjs, materials);
		return objects.length - 1;
	}
	
	
	public final int addMaterial(MaterialRuntime material) {
		MaterialRuntime[] newMaterials = new MaterialRuntime[materials.length + 1];
		System.arraycopy(materials, 0, newMaterials, 0, materials.length);
		newMaterials[newMaterials.length - 1] = material;
		initObjects(objects, newMaterials);
		return materials.length - 1;
	}


	public final void initLights(LightRuntime[] lights) {
		this.lights = lights;
	}

	/**
	 * A NaN x clears the flag and keeps the old values. A non-zero vector sets the flag, and it
	 * then stays set even for (0,0,0); a zero vector alone never sets it. The cached transform is
	 * dropped in every case.
	 */
	public final void setPosition(float x, float y, float z) {
		if (Float.isNaN(x)) hasPosition = false; else {
			hasPosition = hasPosition || x != 0 || y != 0 || z != 0;
			posX = x;
			posY = y;
			posZ = z;
		}
		cachedTransform = null;
	}
	

	
	public final void setOrientation(float x, float y, float z) {
		if (Float.isNaN(x)) hasOrientation = false; else {
			hasOrientation = hasOrientation || x != 0 || y != 0 || z != 0;
			orientX = x;
			orientY = y;
			orientZ = z;
		}
		cachedTransform = null;
	}
	
	public final void setPivot(float x, float y, float z) {
		if (Float.isNaN(x)) hasPivot = false; else {
			hasPivot = hasPivot || x != 0 || y != 0 || z != 0;
			pivotX = x;
			pivotY = y;
			pivotZ = z;
		}
		cachedTransform = null;
	}
	
	public final void setAlpha(float a)
	{
		// Same rule as setPosition: NaN clears the flag, and any value other than 1 sets it for
		// good. The transform cache is not involved.
		if (Float.isNaN(a)) hasAlpha = false; else 
		{
			hasAlpha = hasAlpha || a!= 1;		
			alpha = a;
		}
	}

	public final ScriptRuntime getRootScript() {
		return rootScript;
	}

	public final ScriptRuntime[] getScripts() {
		return scripts;
	}
	
	public final ObjectRuntime[] getObjects() {
		return objects;
	}

	public final MaterialRuntime[] getMaterials() {
		return materials;
	}

	public LightRuntime[] getLights() {
		return lights;
	}

	/**
	* Assigns the value to the properties.
	* @param key The key of the new value to assign 
	* @param value - The property value that has be assigned to the scene runtime
	*/
	public void setProperty(String key, Object value) {
		// Removing leaves the key in propertyKeys, so a later resetProperties of the root script
		// writes "" under it again.
		if (value == null) properties.remove(key);
		else {
			properties.put(key, value);
			propertyKeys.put(key, key);
		}
	}
	/**
	* returns value assigned to given key 
	* @param key The key of the value that should be returned 
	* @return the value, or an empty string if none is set
	*/

	public String getProperty(String key) {
		// A sequence stores its time as a Double; every value is read as text.
		Object val = properties.get(key);
		return val == null ? "" : val.toString(); //empty string as default
	}


	public void setCurrentToInit()
	{
		if (rootScript != null)
		{
			rootScript.jumpCurrent(rootScript.getDuration());
		} 
	}

	/**
	 * Only the root script resets properties. Every key ever set gets "" rather than being
	 * removed, and getProperty returns that the same as a missing key.
	 */
	public final void resetProperties(ScriptRuntime script) {
		if (script == rootScript) {
			Enumeration keys = propertyKeys.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				properties.put(key, "");
			}
		}
	}

	public String getInitID() {
		if (rootScript != null) return rootScript.runtimeId;
		return null;
	}


	public float [] getBounds() 
	{
		return computeBounds(false);
	}


	/**
	** computes the bounds of the scene as {minX, minY, minZ, maxX, maxY, maxZ}
	** @param applyPrecondition passed on to the bounds computation of each object
	**/
	public float [] computeBounds(boolean applyPrecondition)
	{
		// Mins start at +infinity and maxes at -infinity so the first point sets both. With no
		// objects the result keeps min > max.
		float [] bounds= {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, 
			Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};

		if (objects == null) {
			return bounds;
		};
	
		float[] transform = getTransformMatrix();
		for (int i = 0; i < objects.length; ++i)
		{
 			objects[i].expandBounds(transform, bounds, true, applyPrecondition);
		}
		return bounds;
	}


	public float [] getTransformMatrix()
	{
		if (cachedTransform==null)
		{
			cachedTransform =  Matrix34.composeFlags(hasPosition,posX,posY,posZ,hasOrientation,orientX,orientY,orientZ,hasPivot,pivotX,pivotY,pivotZ);
		}
		return cachedTransform;
	}

	private int nextMaterialIndex;

	/**
	 * renderStamp records the object last seen with this material. Faces of one object that share
	 * a material reuse one slot, while each new object gets a new one. renderScene sets all stamps
	 * to -1 first, so no object index matches a stale stamp.
	 */
	private final int registerMaterial(int objectIndex, MaterialRuntime material, RenderBatch batch) {
		if (material.renderStamp == objectIndex) {
			return material.renderIndex;
		}
		material.renderStamp = objectIndex;
		int index = nextMaterialIndex++;
		material.renderIndex = index;
		if (index >= batch.objectPool.length) {
			int oldSize = batch.objectPool.length;
			// Both pools grow together so a slot index is valid in each: 0 grows to (0 + 1024) * 5
			// / 4 = 1280, and 1280 to 2880.
			int newSize = oldSize + 8 * 128;
			newSize = newSize * 5 / 4;
			ObjectRuntime[] newObjects = new ObjectRuntime[newSize];
			System.arraycopy(batch.objectPool, 0, newObjects, 0, oldSize);
			batch.objectPool = newObjects;
			MaterialRuntime[] newMaterials = new MaterialRuntime[newSize];
			System.arraycopy(batch.materialPool, 0, newMaterials, 0, oldSize);
			batch.materialPool = newMaterials;
		}
		batch.objectPool[index] = batch.objects[objectIndex];
		batch.materialPool[index] = material;
		return index;
	}

	public void render(RenderBatch batch) {
		renderScene(batch, false);
	}

	public void renderScene(RenderBatch batch, boolean mapOnly) {
	
		int v = 0, t = 0, f = 0, stride = batch.stride;
		float[] vertices = batch.vertexData;
		int[] indices = batch.indexData;
		float width = batch.viewLeft;
		float viewX = batch.viewTop;
		float viewY = batch.viewRight;
		float viewZ = batch.viewBottom;
		boolean normalize = batch.needsUpdate;
		float[] mtx = getTransformMatrix();

		nextMaterialIndex = 0;
		for (int i = 0; i < materials.length; ++i) materials[i].renderStamp = -1;

		if (batch.objects != null) {
			for (int i = 0; i < batch.objects.length; ++i)
			{
				ObjectRuntime object = batch.objects[i];
				float[] ma = batch.objectMatrices[i];
				ObjectRuntime parent = object.parent;
				if (parent == null) {
					object.transform(mtx, ma);
				} 
				else {
					// A child uses its parent's matrix from this same pass, so parents must come
					// before children in batch.objects; createRenderState orders them that way.
					object.transform(batch.objectMatrices[parent.index], ma);
				}
			}
			// mapOnly stops after the matrices; vertex and face counts and light data keep their
			// old values.
			if (mapOnly) return;

			// first pass handles objects with castShadow set, second pass the others
			for (int shadow = 0; shadow < 2; ++shadow) {

				// Vertex count written by the shadow-casting pass, which is where the other
				// objects' vertices start.
				if (shadow == 1) batch.flags = v / stride;

				for (int i = 0; i < batch.objects.length; ++i) {
				
					ObjectRuntime object = batch.objects[i];
					if (object.castShadow == (shadow == 0))
					{
						float[] ma = batch.objectMatrices[i];

						// An object is written only when batch.visible is null or its entry is
						// false, and when its alpha is non-zero unless batch.dirty is set.
						if ((batch.visible == null || !batch.visible[i]) && (batch.dirty || object.getAlpha() != 0))
						{
							object.update(batch);
							float[] objVertices = object.vertices;
							float dudvU = object.dudvU;
							float dudvV = object.dudvV;

							if (objVertices != null) {
								float[] objNormals = object.normals;
								float[][] objUVs = object.uvs;
								int[] objFaces = object.indices;
								int j = 0, uvj = 0;

								// Each vertex takes stride floats: position at 0..2, normal at
								// 3..5, then two per UV layer from 6. Source vertices advance 3
								// floats and UVs 2.
								for (int n = objVertices.length; j < n; j += 3, uvj += 2, v += stride) {

									float x = vertices[v+0] = objVertices[j + 0] * ma[0] + objVertices[j + 1] * ma[1] + objVertices[j + 2] * ma[2] + ma[3];
									float y = vertices[v+1] = objVertices[j + 0] * ma[4] + objVertices[j + 1] * ma[5] + objVertices[j + 2] * ma[6] + ma[7];
									float z = vertices[v+2] = objVertices[j + 0] * ma[8] + objVertices[j + 1] * ma[9] + objVertices[j + 2] * ma[10] + ma[11];

									if (objNormals != null) {

										float x2 = objNormals[j + 0];
										float y2 = objNormals[j + 1];
										float z2 = objNormals[j + 2];

										if (x2 != 0 || y2 != 0 || z2 != 0) {

											float x3 = x2 * ma[0] + y2 * ma[1] + z2 * ma[2];
											float y3 = x2 * ma[4] + y2 * ma[5] + z2 * ma[6];
											float z3 = x2 * ma[8] + y2 * ma[9] + z2 * ma[10];

											// With a non-zero width the normal is bent along the
											// vector from (viewX, viewY, viewZ) to the vertex, and
											// rescaled when needsUpdate is set.
											if (width != 0) {
												x = vertices[v + 0] - viewX;
												y = vertices[v + 1] - viewY;
												z = vertices[v + 2] - viewZ;
												float a = x * x + y * y + z * z;
												float b = 0.61803398875f * ((x < 0 ? -x : x) + (y < 0 ? -y : y) + (z < 0 ? -z : z));
												float r = width * (b + b) / (b * b + a);
												x3 += x * r;
												y3 += y * r;
												z3 += z * r;
												if (normalize) {
													a = x3 * x3 + y3 * y3 + z3 * z3;
													b = 0.75f * (1 + width);
													b = (b * b + a) / (b + b);
													r = (b + b) / (b * b + a);
													x3 *= r;
													y3 *= r;
													z3 *= r;
												}
											}

											vertices[v + 3] = x3;
											vertices[v + 4] = y3;
											vertices[v + 5] = z3;

										} 
										else {
											// A zero source normal stays zero rather than being
											// transformed.
											vertices[v + 5] = vertices[v + 4] = vertices[v + 3] = 0;
										}
									}
									if (objUVs != null) {
										for (int m = 0, u = v + 6; m < objUVs.length; ++m, u += 2) {
											float[] uv = objUVs[m];
											// A null layer leaves that UV slot as it was from
											// earlier frames.
											if (uv != null) {
												x = uv[uvj + 0] + dudvU;
												y = uv[uvj + 1] + dudvV;
												vertices[u + 0] = x;
												vertices[u + 1] = y;
											}
										}
									}
								}
								for (int k = 0, n = objFaces.length; k < n; k += 4, f += 4) 
								{
									// Face entries are offsets into vertexData, premultiplied by
									// stride; t is the first vertex of this object. With stride
									// 10, t 4 and face vertex 2 the entry is 60.
									indices[f + 0] = stride * (t + objFaces[k + 0]);
									indices[f + 1] = stride * (t + objFaces[k + 1]);
									indices[f + 2] = stride * (t + objFaces[k + 2]);
									// The material slot is stored shifted left 14 bits; the low 11
									// bits of the value already in this entry are kept.
									indices[f + 3] = registerMaterial(i, materials[objFaces[k + 3]], batch) << 14 | (indices[f + 3] & 2047);
								}
								t += objVertices.length / 3;
							}
						}
					}
				}
			}
		}
		batch.vertexCount = v / stride;

		int count = f >> 2;
		if (batch.faceCount != count) {
			batch.faceCount = count;
			// Set only when the face count changes.
			batch.ready = true;
		} 

		// Six floats per light. Only the first three are written: the direction rotated by the
		// scene matrix, without translation. Disabled lights keep their old data.
		if (batch.lights != null) for (int i = 0, l = 0; i < batch.lights.length; ++i, l += 6) {
			LightRuntime light = batch.lights[i];
			if (light.enabled) {
				float x = light.dirX;
				float y = light.dirY;
				float z = light.dirZ;
				batch.lightData[l + 0] = x * mtx[0] + y * mtx[1] + z * mtx[2];
				batch.lightData[l + 1] = x * mtx[4] + y * mtx[5] + z * mtx[6];
				batch.lightData[l + 2] = x * mtx[8] + y * mtx[9] + z * mtx[10];
			}
		}
	}

	/**
	 * Flattens the object tree breadth first and sets each object's index to its position, so
	 * every parent precedes its children.
	 */
	public RenderBatch createRenderState(int maxExtraCoords, boolean mapOnly, int shadowVertices, int shadowFaces) {
		int v = 0, f = 0;
		Vector objectVector = new Vector();
		if (objects != null) {
			int next = 0;
			for (ObjectRuntime[] array = objects; array != null; ) {
				for (int i = 0; i < array.length; ++i) objectVector.addElement(array[i]);
				array = null;
				while (next < objectVector.size()) {
					ObjectRuntime object = (ObjectRuntime) (objectVector.elementAt(next++));
					object.index = next - 1;
					array = object.children;
					if (array != null) break;
				}
			}
		}
		ObjectRuntime[] objects = new ObjectRuntime[objectVector.size()];
		objectVector.copyInto(objects);
		for (int i = 0, n = objects.length; i < n; ++i) {
			ObjectRuntime object = objects[i];
			if (object != null && object.vertices != null) {
				// Objects with vertices must also have indices, four ints per face.
				v += object.vertices.length / 3;
				f += object.indices.length / 4;
			}
		}
		// At least one UV layer when mapOnly. Stride is 6 + 2 per layer + maxExtraCoords; for
		// example, 2 layers and no extras give 10.
		int mat2 = mapOnly ? 1 : 0;
		for (int m = 0; m < materials.length; ++m) if (materials[m].layerCount > mat2) mat2 = materials[m].layerCount;
		
		return new RenderBatch(this, v, shadowVertices, f, shadowFaces, 6 + mat2 * 2 + maxExtraCoords, materials, objects, lights);
	}
	

	public void addListener(Renderable listener){
		// Removing first keeps each listener once and moves a re-added one to the end.
		listeners.removeElement(listener);
		listeners.addElement(listener);
	}
	
	public void removeListener(Renderable listener){
		listeners.removeElement(listener);
	}

	public void notifyListeners(Object state){
		for (Enumeration e = listeners.elements(); e.hasMoreElements();){
			((Renderable)e.nextElement()).notifyListeners(state);
		}
	}
}
