package com.brivorio.meson.spline;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.StringPair;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGluon;

import java.awt.Dimension;

/**
 * Draws an image in a spline's outline.
 */
public class MesonSplineImage
{
	/** The canvas name that this image is attached to. */
	public String name;
	/** The name of the spline renderer associated with {@link #name}. */
	public String rendererName;
	/** The interpolated radius at each spline sample. */
	public double [] widths;
	/** The spline to draw the image upon. (shorthand) */
	public MesonSpline spline;
	/** The contents of this image. (shorthand) */
	public MesonRaster raster;
	/** The number of extra pixels to allocate on each side of the
	 * canvas, to account for line widths and arrows.
 	 */
	public int padding;
	/** The sample coordinates for the X component of all segments. */
	public double [] splineXs;
	/** The sample coordinates for the Y component of all segments. */
	public double [] splineYs;
	/** The spline parameters at each sample, used as texture V coordinates. (shorthand) */
	public double [] splineOffsets;
	public int margin;
	public double splineStart;
	public double splineEnd;
	public double arrowStart;
	public double arrowEnd;
	public double arrowStartLength;
	public double arrowEndLength;
	/** The spline's minimum X extent. */
	public double minX;
	/** The spline's minimum Y extent. */
	public double minY;
	/** The spline's maximum X extent. */
	public double maxX;
	/** The spline's maximum Y extent. */
	public double maxY;
	/** The offset between spline coordinates and raster coordinates. */
	public double offsetX;
	/** The offset between spline coordinates and raster coordinates. */
	public double offsetY;
	/** The width of the canvas for this spline. */
	public int canvasWidth;
	/** The height of the canvas for this spline. */
	public int canvasHeight;
	/** True to sample the texture with bilinear filtering. */
	public boolean bilinear;
	/** True if we need to recompute the offset and width (re-layout). */
	public boolean dirty;

	private StringPair anchorXPair;
	private StringPair anchorYPair;
	private StringPair rasterPair;
	private StringPair splinePair;
	private StringPair splineRadiusPair;
	private StringPair splineRendererPair;
	private StringPair splineMarginPair;
	private StringPair splineStartPair;
	private StringPair splineEndPair;
	private StringPair splineArrowStartPair;
	private StringPair splineArrowEndPair;
	private StringPair splineArrowStartLengthPair;
	private StringPair splineArrowEndLengthPair;
	private StringPair siDirtyPair;
	private StringPair texturePair;
	private StringPair bilinearPair;
	private StringPair repeatUPair;
	private StringPair repeatVPair;
	private StringPair anchorUPair;
	private StringPair anchorVPair;

	// Scratch arrays for filling quads, allocated on first use.
	public float [] vertexU;
	public float [] vertexV;
	public int [] vertexOrder;
	public float [] scaledU;
	public float [] scaledV;
	public float [] texel;
	public Dimension rasterSize;
	
	public MesonSplineImage (Blackboard blackboard, String name)
	{
		this.name = name;
		this.dirty = true;
		anchorXPair = blackboard.newStringPair (name, ".anchorX");
		anchorYPair = blackboard.newStringPair (name, ".anchorY");
		rasterPair = blackboard.newStringPair (name, ".javaRaster");
		splinePair = blackboard.newStringPair (name, ".spline");
		splineRadiusPair = blackboard.newStringPair (name, ".splineRadius");
		splineRendererPair = blackboard.newStringPair (name, ".splineRenderer");
		splineMarginPair = blackboard.newStringPair (name, ".splineMargin");
		splineStartPair = blackboard.newStringPair (name, ".splineStart");
		splineEndPair = blackboard.newStringPair (name, ".splineEnd");
		splineArrowStartPair = blackboard.newStringPair (name, ".splineArrowStart");
		splineArrowEndPair = blackboard.newStringPair (name, ".splineArrowEnd");
		splineArrowStartLengthPair = blackboard.newStringPair (name, ".splineArrowStartLength");
		splineArrowEndLengthPair = blackboard.newStringPair (name, ".splineArrowEndLength");
		siDirtyPair = blackboard.newStringPair (name, ".siDirty");
	}

	/**
	 * Rebuilds the canvas only when this object or the .siDirty global says it is dirty. It
	 * returns early without touching the canvas when there is no spline, no spline object or no
	 * raster.
	 */
	public void updateImage (	Blackboard blackboard)
	throws MesonException
	{
		if (!dirty)
		{
			// While clean, this object still picks up a layout request through the .siDirty
			// global, which is cleared again below.
			dirty = blackboard.getGlobal (siDirtyPair, String.class) == "true";
			if (!dirty)
				return;
		}
		
		// Load in the spline and related information. Some parameters
		// depend on the currently-installed spline renderer, so a field
		// has been provided so we only have to re-read those globals when
		// it changes.
		if (!loadSpline (blackboard))
			return;

		// Set up the canvas at the size the spline needs, and publish
		// the anchor offsets.
		offsetX = RasterGluon.fastFloor (minX) - margin - padding;
		offsetY = RasterGluon.fastFloor (minY) - margin - padding;
		canvasWidth = 1 + RasterGluon.fastCeil (maxX) - (int) offsetX + margin + padding;
		canvasHeight = 1 + RasterGluon.fastCeil (maxY) - (int) offsetY + margin + padding;
		// The pixel array is indexed as row * canvasWidth + column by the fill code.
		int [] pixels = raster.setupCanvas (canvasWidth, canvasHeight);
		// The anchors are the negated offsets, so in the example above anchorX is 2.
		blackboard.setGlobal (anchorXPair, new Double (-offsetX));
		blackboard.setGlobal (anchorYPair, new Double (-offsetY));
		blackboard.setGlobal (siDirtyPair, "false");
		dirty = false;

		// Now that we've laid down the pixels, we can fill in the image.
		if (splineEnd > splineStart)
			drawSegments (blackboard, pixels);
	}

	/* Draws the image on the spline outline. */
	private final void drawSegments (				Blackboard blackboard,
													int [] pixels)
	{
		// Get the renderer's texture image and its texture coordinate
		// settings, if there is one.
		MesonRaster raster = null;
		// This local raster is the renderer's texture and shadows the canvas raster field. It is
		// what fillQuad samples.
		String textureName = (String) blackboard.getGlobal (texturePair, String.class);
		if (textureName != "")
			raster = (MesonRaster) blackboard.getGlobal (textureName + ".javaRaster", MesonRaster.class);
		double repeatU = 1.0;
		double repeatV = 1.0;
		double anchorU = 0.0;
		double anchorV = 0.0;
		if (raster != null)
		{
			repeatU = ((Double) blackboard.getGlobal (repeatUPair, Double.class)).doubleValue ();
			repeatV = ((Double) blackboard.getGlobal (repeatVPair, Double.class)).doubleValue ();
			anchorU = ((Double) blackboard.getGlobal (anchorUPair, Double.class)).doubleValue ();
			anchorV = ((Double) blackboard.getGlobal (anchorVPair, Double.class)).doubleValue ();
			// Wrapping is turned on only along an axis whose repeat count is above 1.
			raster.setWrap (repeatU > 1., repeatV > 1.);
			bilinear = "true" == blackboard.getGlobal (bilinearPair, String.class);
		}

		// Find the range of samples covered by the start and end
		// parameters.
		int start = 0;
		int end = splineXs.length - 1;
		if (splineStart > 0.)
			start = spline.segmentIndexAt (splineStart);
		if (splineEnd < 1.)
			end = RasterGluon.fastCeil (spline.segmentIndexAt (splineEnd));
		
		// Texture U coordinates of the left and right edges.
		double leftBorder = anchorU + .5 - .5 * repeatU;
		double rightBorder = anchorU + .5 + .5 * repeatU;
		double prevX = splineXs [start];
		double prevY = splineYs [start];
		double prevLeftX = 0.;
		double prevLeftY = 0.;
		double prevRightX = 0.;
		double prevRightY = 0.;
		double bottomV = 0.;

		// The first point is the spline's value at the start parameter.
		double bottomX = spline.firstValueAt (splineStart);
		double bottomY = spline.secondValueAt (splineStart);
		// An end that carries an arrow is rounded to whole coordinates.
		if (arrowStart > 0.)
		{
			bottomX = RasterGluon.fastRound (bottomX);
			bottomY = RasterGluon.fastRound (bottomY);
		}

		// Make sure at least one segment is processed when the start
		// and end samples coincide.
		if (start == end)
			--start;

		// Process each segment.
		for (int i = start; i <= end; ++i)
		{
			// The current point is the previous sample, or the spline's
			// value at the end parameter on the last pass.
			double topX = bottomX;
			double topY = bottomY;
			double radius = widths [i >= 0 ? i : 0];
			if (i == end)
			{
				topX = spline.firstValueAt (splineEnd);
				topY = spline.secondValueAt (splineEnd);
				if (arrowEnd > 0.)
				{
					topX = RasterGluon.fastRound (topX);
					topY = RasterGluon.fastRound (topY);
				}
			}
			// The last sample has no successor, so the direction falls back to that last sample.
			if (i < splineXs.length - 1)
			{
				bottomX = splineXs [i + 1];
				bottomY = splineYs [i + 1];
			}
			else
			{
				bottomX = splineXs [splineXs.length - 1];
				bottomY = splineYs [splineXs.length - 1];
			}

			// Scale the direction towards the next sample to the radius,
			// and offset the current point perpendicular to it on
			// either side.
			double rightX = bottomX - prevX;
			double rightY = bottomY - prevY;
			double rightLength = radius / Math.sqrt (rightX * rightX + rightY * rightY);
			rightX *= rightLength;
			rightY *= rightLength;
			double leftEdgeX = topX - rightY - offsetX;
			double leftEdgeY = topY + rightX - offsetY;
			double rightEdgeX = topX + rightY - offsetX;
			double rightEdgeY = topY - rightX - offsetY;
			// anchorV plus repeatV times the spline parameter of this sample
			double topV = anchorV + repeatV * splineOffsets [i >= 0 ? i : 0];

			// Fill the quad between the previous and the current edge
			// points.
			if (i > start)
			{
				fillQuad (	prevLeftX, prevLeftY, leftBorder, bottomV,
							leftEdgeX, leftEdgeY, leftBorder, topV,
							rightEdgeX, rightEdgeY, rightBorder, topV,
							prevRightX, prevRightY, rightBorder, bottomV,
							pixels, raster);
			}

			// If there's an arrow on the segment's start, fill in the
			// arrow.
			if (arrowStart > 0. && i == start + 1)
			{
				double px = rightX / radius;
				double py = rightY / radius;
				double bottomPointX = prevX - px * arrowStartLength - offsetX;
				double bottomPointY = prevY - py * arrowStartLength - offsetY;
				double leftPointX = prevX + px - py * arrowStart - offsetX;
				double leftPointY = prevY + py + px * arrowStart - offsetY;
				double topPointX = prevX + 2. * px - offsetX;
				double topPointY = prevY + 2. * py - offsetY;
				double rightPointX = prevX + px + py * arrowStart - offsetX;
				double rightPointY = prevY + py - px * arrowStart - offsetY;
				fillQuad (	bottomPointX, bottomPointY, (leftBorder + rightBorder) * .5,
									bottomV,
							leftPointX, leftPointY, leftBorder, bottomV,
							topPointX, topPointY, (leftBorder + rightBorder) * .5, bottomV,
							rightPointX, rightPointY, rightBorder, bottomV,
							pixels, raster);
			}

			// Do the same for an arrow on the segment's end.
			if (arrowEnd > 0. && i == end)
			{
				double px = rightX / radius;
				double py = rightY / radius;
				double bottomPointX = topX + px * arrowEndLength - offsetX;
				double bottomPointY = topY + py * arrowEndLength - offsetY;
				double leftPointX = topX - px + py * arrowEnd - offsetX;
				double leftPointY = topY - py - px * arrowEnd - offsetY;
				double topPointX = topX - 2. * px - offsetX;
				double topPointY = topY - 2. * py - offsetY;
				double rightPointX = topX - px - py * arrowEnd - offsetX;
				double rightPointY = topY - py + px * arrowEnd - offsetY;
				fillQuad (	bottomPointX, bottomPointY, (leftBorder + rightBorder) * .5,
									topV,
							leftPointX, leftPointY, leftBorder, topV,
							topPointX, topPointY, (leftBorder + rightBorder) * .5, topV,
							rightPointX, rightPointY, rightBorder, topV,
							pixels, raster);
			}

			// Re-prime for the next pass.
			prevX = topX;
			prevY = topY;
			prevLeftX = leftEdgeX;
			prevLeftY = leftEdgeY;
			prevRightX = rightEdgeX;
			prevRightY = rightEdgeY;
			bottomV = topV;
		}
	}

	/** Loads in the spline and related information.
	 */
	private final boolean loadSpline (		Blackboard blackboard)
	throws MesonException
	{
		// Get the spline itself. If there is none, 
		// then we don't have anything to draw.
		String splineName = (String) blackboard.getGlobal (splinePair, String.class);
		if (splineName == "")
			return false;
		spline = (MesonSpline) blackboard.getGlobal (splineName + ".javaSpline", MesonSpline.class);
		if (spline == null)
			return false;

		// Get the raster data. Without that, we can't do anything!
		raster = (MesonRaster) blackboard.getGlobal (rasterPair, MesonRaster.class);
		if (raster == null)
			return false;

		// Get the sample coordinates and parameters.
		splineXs = spline.firstSamples ();
		splineYs = spline.secondSamples ();
		splineOffsets = spline.sampleParameters ();

		// Compute the area we need to fill.
		minX = minY = 1.e99;
		maxX = maxY = -minX;
		for (int i = 0; i < splineXs.length; ++i)
		{
			double value = splineXs [i];
			if (value < minX)
				minX = value;
			if (value > maxX)
				maxX = value;
		}
		for (int i = 0; i < splineYs.length; ++i)
		{
			double value = splineYs [i];
			if (value < minY)
				minY = value;
			if (value > maxY)
				maxY = value;
		}

		// Re-create the renderer's keys only when the renderer changes.
		String renderer = (String) blackboard.getGlobal (splineRendererPair, String.class);
		// The renderer-specific keys are rebuilt only when the renderer name changes.
		if (renderer != rendererName)
		{
			rendererName = renderer;
			texturePair = blackboard.newStringPair (renderer, ".texture");
			bilinearPair = blackboard.newStringPair (renderer, ".bilinear");
			repeatUPair = blackboard.newStringPair (renderer, ".repeatU");
			repeatVPair = blackboard.newStringPair (renderer, ".repeatV");
			anchorUPair = blackboard.newStringPair (renderer, ".anchorU");
			anchorVPair = blackboard.newStringPair (renderer, ".anchorV");
		}

		// Get the start and end parameters.
		splineStart = ((Double) blackboard.getGlobal (splineStartPair, Double.class)).doubleValue ();
		splineEnd = ((Double) blackboard.getGlobal (splineEndPair, Double.class)).doubleValue ();

		// Read in the widths.
		padding = 0;
		FastVector radiusVector = (FastVector) blackboard.getGlobal (splineRadiusPair, FastVector.class);
		double [] radii;
		// An empty radius list behaves as a single zero radius, so every width is 0.
		if (radiusVector.size () == 0)
			radii = new double [] {0.};
		else
		{
			radii = new double [radiusVector.size ()];
			for (int i = 0; i < radiusVector.size (); ++i)
			{
				double value = ((Double) blackboard.evaluate (radiusVector.get (i), Double.class)).doubleValue ();
				radii [i] = value;
				int ceilValue = RasterGluon.fastCeil (value);
				if (ceilValue > padding)
					padding = ceilValue;
			}
		}
		// The radii are spread linearly over the samples. With 3 radii and 4 samples the divisor
		// is 3, and pos runs 0, 2/3, 4/3, 2, so the last sample takes the final radius.
		widths = new double [splineXs.length];
		double divisor = splineXs.length > 1 ? splineXs.length - 1 : 1;
		for (int i = 0; i < splineXs.length; ++i)
		{
			double pos = (radii.length - 1) * i / divisor;
			int floorIdx = RasterGluon.fastFloor (pos);
			int ceilIdx = RasterGluon.fastCeil (pos);
			double frac = pos - floorIdx;
			widths [i] = radii [floorIdx] * (1. - frac) + radii [ceilIdx] * frac;
		}

		margin = RasterGluon.fastCeil (((Double) blackboard.getGlobal (splineMarginPair, Double.class)).doubleValue ());
		arrowStart = ((Double) blackboard.getGlobal (splineArrowStartPair, Double.class)).doubleValue ();
		arrowStartLength = ((Double) blackboard.getGlobal (splineArrowStartLengthPair, Double.class)).doubleValue ();
		arrowEnd = ((Double) blackboard.getGlobal (splineArrowEndPair, Double.class)).doubleValue ();
		arrowEndLength = ((Double) blackboard.getGlobal (splineArrowEndLengthPair, Double.class)).doubleValue ();
		if (RasterGluon.fastCeil (arrowStart + arrowStartLength) > padding)
			padding = RasterGluon.fastCeil (arrowStart + arrowStartLength);
		if (RasterGluon.fastCeil (arrowEnd + arrowEndLength) > padding)
			padding = RasterGluon.fastCeil (arrowEnd + arrowEndLength);
		return true;
	}

	/**
	 * Takes the four vertices sorted by row. It returns false when b and c lie on opposite sides
	 * of the line through a and d. Otherwise it compares the signs of three cross products taken
	 * around whichever of b and c is chosen as centre, and returns true when they disagree.
	 */
	private static boolean isSelfIntersecting (float [] x, float [] y,
																  int a, int b, int c, int d)
	{
		// Start by testing to see if b and c are on the same side of ad.
		float xa = x [a];
		float ya = y [a];
		float u = x [b] - xa;
		float v = y [b] - ya;
		float w = x [c] - xa;
		float z = y [c] - ya;
		float p = x [d] - xa;
		float q = y [d] - ya;
		boolean which_side_u = u * q - p * v < 0;
		if (which_side_u != (w * q - p * z < 0))
			return false;

		// Pick which of b and c to test from, by their X offsets from a.
		int center;
		int elsewhere;
		if ((which_side_u && w < u) || (!which_side_u && u < w))
		{
			center = b;
			elsewhere = c;
		}
		else
		{
			center = c;
			elsewhere = b;
		}

		// Check to see if they're still on the same side.
		float xc = x [center];
		float yc = y [center];
		u = x [a] - xc;
		v = y [a] - yc;
		w = x [elsewhere] - xc;
		z = y [elsewhere] - yc;
		p = x [d] - xc;
		q = y [d] - yc;
		which_side_u = u * q - p * v < 0;
		boolean which_side_d = p * z - w * q < 0;
		boolean which_side_c = w * v - u * z < 0;
		return which_side_u != which_side_d || which_side_u != which_side_c;
	}

	/* Draws the given quad into the pixel array, texturing it from the
	 * raster. Each corner has a canvas position and texture coordinates.
	 */
	private final void fillQuad (	double x0, double y0, double u0, double v0,
											double x1, double y1, double u1, double v1,
											double x2, double y2, double u2, double v2,
											double x3, double y3, double u3, double v3,
											int [] pixels,
											MesonRaster raster)
	{
		// Allocate the scratch arrays on first use.
		if (vertexOrder == null)
		{
			vertexU = new float [4];
			vertexV = new float [4];
			vertexOrder = new int [] {0, 1, 2, 3};
			scaledU = new float [4];
			scaledV = new float [4];
			texel = new float [4];
			rasterSize = new Dimension ();
		}
		float [] scaledU = this.scaledU;
		float [] scaledV = this.scaledV;
		// Without a texture there is nothing to draw with.
		if (raster == null)
			return;
		raster.getSize (rasterSize);
		float rasterWidth = rasterSize.width;
		float rasterHeight = rasterSize.height;
		// An empty raster draws nothing.
		if (rasterWidth == 0.f || rasterHeight == 0.f)
			return;
		// Nearest sampling scales by size - 1 and adds .5 before truncating, so coordinates round
		// to the nearest texel. Bilinear sampling uses the full size.
		if (!bilinear)
		{
			--rasterWidth;
			--rasterHeight;
		}
		scaledU [0] = (float) (u0 * rasterWidth);
		scaledU [1] = (float) (u1 * rasterWidth);
		scaledU [2] = (float) (u2 * rasterWidth);
		scaledU [3] = (float) (u3 * rasterWidth);
		scaledV [0] = (float) (v0 * rasterHeight);
		scaledV [1] = (float) (v1 * rasterHeight);
		scaledV [2] = (float) (v2 * rasterHeight);
		scaledV [3] = (float) (v3 * rasterHeight);
		float [] vertexU = this.vertexU;
		float [] vertexV = this.vertexV;
		// The half-pixel shift together with ceil selects rows whose centres lie at or below a
		// vertex. For example, a vertex at V 3.2 becomes 2.7 and starts at row 3, while one at V
		// 3.7 becomes 3.2 and starts at row 4.
		vertexU [0] = (float) (x0 - .5);
		vertexU [1] = (float) (x1 - .5);
		vertexU [2] = (float) (x2 - .5);
		vertexU [3] = (float) (x3 - .5);
		vertexV [0] = (float) (y0 - .5);
		vertexV [1] = (float) (y1 - .5);
		vertexV [2] = (float) (y2 - .5);
		vertexV [3] = (float) (y3 - .5);

		// Sort the vertex indices by their row coordinate.
		int [] vertexOrder = this.vertexOrder;
		for (int i = 0; i < 4; ++i)
		{
			for (int j = i + 1; j < 4; ++j)
				if (vertexV [vertexOrder [i]] > vertexV [vertexOrder [j]])
				{
					int k = vertexOrder [i];
					vertexOrder [i] = vertexOrder [j];
					vertexOrder [j] = k;
				}
		}

		// Order vertices that share a row from left to right.
		int a = vertexOrder [0];
		int b = vertexOrder [1];
		int c = vertexOrder [2];
		int d = vertexOrder [3];
		// Vertices on the same row are taken left to right so that edge selection below sees a
		// consistent order.
		if (vertexV [a] == vertexV [b] && vertexU [a] > vertexU [b])
		{
			int k = a;
			a = b;
			b = k;
		}
		if (vertexV [c] == vertexV [d] && vertexU [c] > vertexU [d])
		{
			int k = c;
			c = d;
			d = k;
		}
		int topRow1 = RasterGluon.fastCeil (vertexV [a]);
		int topRow2 = RasterGluon.fastCeil (vertexV [b]);
		int bottomRow1 = RasterGluon.fastCeil (vertexV [c]);
		int bottomRow2 = RasterGluon.fastCeil (vertexV [d]);

		// Figure out which vertices end the left and right edges that
		// start at the top vertex.
		boolean selfIntersecting = isSelfIntersecting (vertexU, vertexV, a, b, c, d);
		int leftSubVertex;
		int rightSubVertex;
		if (selfIntersecting)
		{
			if (vertexU [b] < vertexU [a])
			{
				leftSubVertex = b;
				rightSubVertex = d;
			}
			else
			{
				leftSubVertex = d;
				rightSubVertex = b;
			}
		}
		else
		{
			if (vertexU [b] < vertexU [c])
			{
				leftSubVertex = b;
				rightSubVertex = c;
			}
			else
			{
				leftSubVertex = c;
				rightSubVertex = b;
			}
		}
		float aU = vertexU [a];
		float aV = vertexV [a];
		float bU = vertexU [b];
		float bV = vertexV [b];
		float cU = vertexU [c];
		float cV = vertexV [c];
		float dU = vertexU [d];
		float dV = vertexV [d];

		// Compute the texture gradients along a row, using whichever of
		// b and c gives the larger determinant with a and d.
		int elsewhere1;
		float elsewhere1U;
		float elsewhere1V;
		float determinant;
		float which_side_b = (bU - dU) * (aV - dV) - (aU - dU) * (bV - dV);
		float which_side_c = (cU - dU) * (aV - dV) - (aU - dU) * (cV - dV);
		if (RasterGluon.fastAbs (which_side_b) > RasterGluon.fastAbs (which_side_c))
		{
			elsewhere1 = b;
			elsewhere1U = bU;
			elsewhere1V = bV;
			determinant = which_side_b;
		}
		else
		{
			elsewhere1 = c;
			elsewhere1U = cU;
			elsewhere1V = cV;
			determinant = which_side_c;
		}
		// A zero-area quad draws nothing.
		if (determinant == 0.f)
			return;
		float aFact = (dU - aU) / determinant;
		float bFact = (dU - elsewhere1U) / determinant;
		float cFact = (aV - dV) / determinant;
		float dFact = (elsewhere1V - dV) / determinant;

		// uGrad and vGrad are the texture change per canvas column.
		float uGrad = (scaledU [elsewhere1] - scaledU [d]) * cFact -
							(scaledU [a] - scaledU [d]) * dFact;
		float vGrad = (scaledV [elsewhere1] - scaledV [d]) * cFact -
							(scaledV [a] - scaledV [d]) * dFact;

		// rowsLeft is the distance from vertex a down to the first sampled row. Edge values are
		// advanced by it so they start on that row.
		float rowsLeft = topRow1 - vertexV [a];
		float uLeft = scaledU [a];
		float vLeft = scaledV [a];
		float xLeft = vertexU [a];
		float xRight = vertexU [a];

		// Set up the left and right edges on the first row.
		float delta = vertexV [leftSubVertex] - vertexV [a];
		float uLeftStep;
		float vLeftStep;
		float xLeftStep;
		if (delta == 0.f)
			uLeftStep = vLeftStep = xLeftStep = 0.f;
		else
		{
			delta = 1.f / delta;
			uLeftStep = (scaledU [leftSubVertex] - uLeft) * delta;
			vLeftStep = (scaledV [leftSubVertex] - vLeft) * delta;
			xLeftStep = (vertexU [leftSubVertex] - xLeft) * delta;
			uLeft += rowsLeft * uLeftStep;
			vLeft += rowsLeft * vLeftStep;
			xLeft += rowsLeft * xLeftStep;
		}
		delta = vertexV [rightSubVertex] - vertexV [a];
		float xRightStep;
		if (delta == 0.f)
			xRightStep = 0.f;
		else
		{
			xRightStep = (vertexU [rightSubVertex] - xRight) / delta;
			xRight += rowsLeft * xRightStep;
		}

		int topRow = topRow1;
		int bottomRow = topRow2;
		int screenRight;
		int screenLeft;

		if (!bilinear)
		{
			uLeft += .5f;
			vLeft += .5f;
		}

		// Scan the quad in up to three bands of rows, switching an edge
		// to its next vertex at the end of each band.
		for (int j = 0; j < 3; ++j)
		{
			for (int row = topRow; row < bottomRow; ++row)
			{
				screenLeft = RasterGluon.fastCeil (xLeft);
				screenRight = RasterGluon.fastCeil (xRight);
				// Columns are clipped to the canvas width.
				if (screenLeft < 0)
					screenLeft = 0;
				// The texture start is moved from the exact edge to the first whole column.
				float leftColCount = screenLeft - xLeft;
				float colU = uLeft + uGrad * leftColCount;
				float colV = vLeft + vGrad * leftColCount;
				if (screenRight > canvasWidth)
					screenRight = canvasWidth;
				int bitmapRow = row * canvasWidth;
				if (bilinear)
				{
					// Draw bilinear texels.
					for (int x = screenLeft; x < screenRight; ++x)
					{
						if (raster.getTexel (colU, colV, 0.f, texel))
							pixels [bitmapRow + x] =
								((int) texel [0] << 24) |
								((int) texel [1] << 16) |
								((int) texel [2] << 8) |
								(int) texel [3];
						colU += uGrad;
						colV += vGrad;
					}
				}
				else
				{
					// Draw pixels, wrapping the texture coordinates
					// into the raster.
					for (int x = screenLeft; x < screenRight; ++x)
					{
						// Coordinates are wrapped into [0, size - 1). For example, with a 64-wide
						// raster the limit is 63, so u 70.2 reads column 7.
						while (rasterWidth > 0.f && colU >= rasterWidth)
							colU -= rasterWidth;
						while (rasterWidth > 0.f && colU < 0.f)
							colU += rasterWidth;
						while (rasterHeight > 0.f && colV >= rasterHeight)
							colV -= rasterHeight;
						while (rasterHeight > 0.f && colV < 0.f)
							colV += rasterHeight;
						pixels [bitmapRow + x] = raster.getPixel ((int) colU, (int) colV);
						colU += uGrad;
						colV += vGrad;
					}
				}
				uLeft += uLeftStep;
				vLeft += vLeftStep;
				xLeft += xLeftStep;
				xRight += xRightStep;
			}
			// At the end of a band, only the edge that reached its sub-vertex is turned towards
			// the next vertex, starting from the next row.
			if ((j == 0 && leftSubVertex == b) || (j == 1 && leftSubVertex == c))
			{
				// The left edge reached its vertex; continue it towards
				// the next one.
				int nextVertex = selfIntersecting && j == 0 ? c : d;
				float rowsDown = bottomRow - vertexV [leftSubVertex];
				uLeft = scaledU [leftSubVertex];
				vLeft = scaledV [leftSubVertex];
				xLeft = vertexU [leftSubVertex];
				delta = vertexV [nextVertex] - vertexV [leftSubVertex];
				if (delta == 0.f)
					uLeftStep = vLeftStep = xLeftStep = 0.f;
				else
				{
					delta = 1.f / delta;
					uLeftStep = (scaledU [nextVertex] - uLeft) * delta;
					vLeftStep = (scaledV [nextVertex] - vLeft) * delta;
					xLeftStep = (vertexU [nextVertex] - xLeft) * delta;
					uLeft += rowsDown * uLeftStep;
					vLeft += rowsDown * vLeftStep;
					xLeft += rowsDown * xLeftStep;
				}
				if (!bilinear)
				{
					uLeft += .5f;
					vLeft += .5f;
				}
			}
			else if ((j == 0 && rightSubVertex == b) || (j == 1 && rightSubVertex == c))
			{
				// The right edge reached its vertex; continue it towards
				// the next one.
				int nextVertex = selfIntersecting && j == 0 ? c : d;
				float rowsDown = bottomRow - vertexV [rightSubVertex];
				xRight = vertexU [rightSubVertex];
				delta = vertexV [nextVertex] - vertexV [rightSubVertex];
				if (delta == 0.f)
					xRightStep = 0.f;
				else
				{
					xRightStep = (vertexU [nextVertex] - xRight) * (1.f / delta);
					xRight += rowsDown * xRightStep;
				}
			}
			// For self-intersecting quads, an edge that ended at b is renamed c, so the end of the
			// second band turns it towards d.
			if (j == 0)
			{
				topRow = topRow2;
				bottomRow = bottomRow1;
				if (selfIntersecting)
				{
					if (leftSubVertex == b)
						leftSubVertex = c;
					if (rightSubVertex == b)
						rightSubVertex = c;
				}
			}
			else if (j == 1)
			{
				topRow = bottomRow1;
				bottomRow = bottomRow2;
			}
		}
	}

}
