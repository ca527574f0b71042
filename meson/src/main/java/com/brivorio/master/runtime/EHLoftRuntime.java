package com.brivorio.master.runtime;

import unnamed.Matrix34;

/**
 * An object whose mesh is carried along by another object of the scene, its path: the mesh is
 * given in the path's frame, and rebuild puts it into the loft's own frame wherever the two
 * objects are. Filled by the script engine like the other runtime objects.
 */
public class EHLoftRuntime extends ObjectRuntime {

	// name of the path object, looked up by attach
	public String pathName;
	public ObjectRuntime path;

	// the mesh as given, in the path's frame
	private float[] profile, profileNormals;

	/** Finds the path object among the scene's objects. */
	public void attach(SceneRuntime scene) {
		ObjectRuntime[] objects = scene == null || pathName == null ? null : scene.getObjects();
		for (int i = 0; objects != null && i < objects.length && path == null; i++)
			path = objects[i].findByName(pathName);
	}

	/**
	 * Refills vertices and normals from the mesh in the path's frame, for the world matrices of
	 * the path and of this object.
	 */
	public void rebuild(float[] pathWorldMatrix, float[] objectWorldMatrix) {
		if (vertices == null)
			return;
		if (profile == null) {
			profile = vertices.clone();
			profileNormals = normals == null ? null : normals.clone();
		}
		float[] toObject = Matrix34.multiply(Matrix34.invert(objectWorldMatrix, null), pathWorldMatrix);
		for (int i = 0; i + 2 < profile.length; i += 3)
			Matrix34.transformPoint(profile[i], profile[i + 1], profile[i + 2], toObject, vertices, i);
		for (int i = 0; profileNormals != null && i + 2 < profileNormals.length; i += 3)
			Matrix34.transformVector(profileNormals[i], profileNormals[i + 1], profileNormals[i + 2], toObject, normals, i);
	}
}
