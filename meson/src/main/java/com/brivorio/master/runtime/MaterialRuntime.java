package com.brivorio.master.runtime;

import unnamed.IntMapper;

/**
 * A material of a scene, filled by the script engine like the other runtime objects. Both
 * renderers read it: the software rasteriser of MesonScene and the GL path (ObjectRenderable,
 * MesonGLApplet). Factors are 0..1 unless noted.
 */
public class MaterialRuntime implements IntMapper {

	// identity
	public String name;
	public int index = -1;

	// per-frame bookkeeping of SceneRuntime.registerMaterial
	public int renderStamp, renderIndex;

	// extra layers drawn over the base material (may be null)
	public MaterialRuntime[] layers;
	public int layerCount;

	// shading: 0 unlit, 1 lit with per-pixel renormalised normals, other values lit
	public int shadingMode = 1;
	// 0 normal, 2 additive, other values multiply
	public int blendMode;
	public boolean twoSided;
	public boolean depthTest = true, depthWrite = true;
	public float opacity = 1.0f;
	public float ambient, diffuse = 1.0f, specular, glossiness, emission, sheen, reflectivity;
	// range of the specular level and its smoothness, read by MesonGLApplet.getMaterialScale
	public float minLevel, maxLevel, smoothness;
	// RGB colour of an untextured material
	public int color = 0xffffff;

	// texture: 0 mapping means untextured; texture holds the loaded MesonRaster
	public int mapping;
	public String textureName;
	public Object texture;
	public boolean textureRepeatX = true, textureRepeatY = true;
	public Object normalMap, animation, shader;
	// ARGB to ARGB colour mapping applied to the material's colours and texels (may be null): the
	// material itself once it has a palette
	public IntMapper colorFilter;

	private int[] palette;

	/** The material a face with this material draws with. */
	public MaterialRuntime resolve() {
		return this;
	}

	public int filterColor(int argb) {
		return colorFilter == null ? argb : colorFilter.mapIndex(argb);
	}

	public int[] getPalette() {
		return palette;
	}

	/** 256 RGB entries, set by a sequence; the material's colours are then mapped through them. */
	public void setPalette(int[] palette) {
		this.palette = palette;
		colorFilter = palette == null ? null : this;
	}

	/**
	 * A premultiplied colour through the palette, channel by channel: red r becomes the red of
	 * entry r, and so on; alpha stays.
	 */
	public int mapIndex(int argb) {
		int alpha = argb >>> 24;
		if (alpha == 0)
			return argb;
		int mapped = argb & 0xff000000;
		for (int shift = 0; shift < 24; shift += 8) {
			int level = Math.min(255, (argb >> shift & 0xff) * 255 / alpha);
			mapped |= (palette[level] >> shift & 0xff) * alpha / 255 << shift;
		}
		return mapped;
	}

	/** Names a new texture; the renderer loads the raster again. */
	public void setTexture(String name) {
		textureName = name;
		texture = null;
	}

	/** Drops what was loaded or counted for rendering. */
	public void reset() {
		texture = null;
		renderStamp = renderIndex = 0;
	}
}
