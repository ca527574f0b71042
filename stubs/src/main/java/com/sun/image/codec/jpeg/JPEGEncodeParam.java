// Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam (gone from the JDK): quality and
// per-component subsampling factors, read by JPEGImageEncoder.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam
{
	float quality = 0.75f;
	int[] horizontalSubsampling;
	int[] verticalSubsampling;

	JPEGEncodeParam(int components)
	{
		horizontalSubsampling = new int[components];
		verticalSubsampling = new int[components];
		java.util.Arrays.fill(horizontalSubsampling, 1);
		java.util.Arrays.fill(verticalSubsampling, 1);
	}

	/** @param factor 1 keeps the component at full resolution, 2 halves it */
	public void setHorizontalSubsampling(int component, int factor)
	{
		horizontalSubsampling[component] = factor;
	}

	public void setVerticalSubsampling(int component, int factor)
	{
		verticalSubsampling[component] = factor;
	}

	/** @param forceBaseline ignored: javax.imageio writes baseline tables */
	public void setQuality(float quality, boolean forceBaseline)
	{
		this.quality = quality;
	}
}
