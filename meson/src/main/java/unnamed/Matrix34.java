package unnamed;

import com.brivorio.master.runtime.ViewRuntime;

/**
 * Matrix functions for 4x4 affine matrices with the
 * bottom row (0 0 0 1) left out. Same indices as the 4x4.
 */
public final class Matrix34 {

	/**
	 * Element indices into the float arrays. 12 to 14 address the slots past the transform that
	 * setViewportTransform fills.
	 */
	public static final int CONST_0 = 0;
	public static final int CONST_1 = 1;
	public static final int CONST_2 = 2;
	public static final int CONST_3 = 3;
	public static final int CONST_4 = 4;
	public static final int CONST_5 = 5;
	public static final int CONST_6 = 6;
	public static final int CONST_7 = 7;
	public static final int CONST_8 = 8;
	public static final int CONST_9 = 9;
	public static final int CONST_10 = 10;
	public static final int CONST_11 = 11;
	public static final int CONST_12 = 12;
	public static final int CONST_13 = 13;
	public static final int CONST_14 = 14;

	/**
	 * Rows of the 3x4 layout. Entries 3, 7 and 11 hold the translation.
	 */
	public static float[] IDENTITY = new float[] {
		1f, 0f, 0f, 0f, 
		0f, 1f, 0f, 0f, 
		0f, 0f, 1f, 0f };

	// handle boolean args
	public static float[] composeFlags(boolean translate, float x, float y, float z,
									   boolean rotate, float p, float h, float r,
									   boolean pivot, float px, float py, float pz)
	{
		// Passing null makes the full overload allocate a new 12-float array on every call.
		return composeFlags(translate, x, y, z,
							rotate, p, h, r,
							pivot, px, py, pz, null);
	}

	/**
	 * Builds a transform that rotates by the euler angles p,h,r (in degrees)
	 * after translating by (-x,-y,-z).
	 * @return an array containing the 12 floats of the transform
	 */
	public static float[] fromEulerAngles(float x, float y, float z, float p, float h, float r, float[] out) {
		// A null or short out is replaced, so callers must use the returned array, not the one
		// they passed.
		if (out == null || out.length < 12) out = new float[12];

		// Degrees to radians (pi / 180).
		float unit = 0.017453292F;
		p *= unit;
		h *= unit;
		r *= unit;

		// h feeds cosP/sinP and p feeds cosY/sinY. The formulas below rely on that pairing.
		float cosP = (float)Math.cos(h);
		float sinP = (float)Math.sin(h);
		float cosY = (float)Math.cos(p);
		float sinY = (float)Math.sin(p);
		float cosR = (float)Math.cos(r);
		float sinR = (float)Math.sin(r);

		// build rotation matrix
		float m20 = -cosP * sinY;
		float m21 = sinP;
		float m22 = cosP * cosY;
		float m00 = cosY * cosR + sinR * sinP * sinY;
		float m01 = sinR * cosP;
		float m02 = sinY * cosR - sinR * sinP * cosY;
		// Row 1 is the cross product of row 2 and row 0, so the three rows stay an orthonormal
		// basis without more trig.
		float m10 = m21 * m02 - m01 * m22;
		float m11 = m22 * m00 - m02 * m20;
		float m12 = m20 * m01 - m00 * m21;
		// The translation is minus the rotated position, so the given position maps to the origin.
		// With no rotation, (1,2,3) gives (-1,-2,-3).
		float m03 = -m00 * x - m01 * y - m02 * z;
		float m13 = -m10 * x - m11 * y - m12 * z;
		float m23 = -m20 * x - m21 * y - m22 * z;
		out[0] = m00;
		out[1] = m01;
		out[2] = m02;
		out[3] = m03;
		out[4] = m10;
		out[5] = m11;
		out[6] = m12;
		out[7] = m13;
		out[8] = m20;
		out[9] = m21;
		out[10] = m22;
		out[11] = m23;
		return out;		
	}

	/**
	 * Builds a transform from an optional translation (x,y,z), an optional rotation
	 * by the euler angles p,h,r (in degrees) and an optional pivot point (px,py,pz).
	 * @return an array containing the 12 floats of the transform
	 */
	public static float[] composeFlags(boolean translate, float x, float y, float z,
										boolean rotate, float p, float h, float r,
										boolean pivot, float px, float py, float pz,
										float[] out)
	{
		if (out == null || out.length < 12) out = new float[12];
		float m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23;
		// Starts from the identity, so with all three flags false out receives the identity.
		m00 = 1;
		m01 = 0;
		m02 = 0;
		m03 = 0;
		m10 = 0;
		m11 = 1;
		m12 = 0;
		m13 = 0;
		m20 = 0;
		m21 = 0;
		m22 = 1;
		m23 = 0;

		if (translate || rotate || pivot) {
			if (translate) {
				m03 = x;
				m13 = y;
				m23 = z;
			}
			if (rotate) {

				float unit = 0.017453292F;
				p *= unit;
				h *= unit;
				r *= unit;

				float cosP = (float)Math.cos(h);
				float sinP = (float)Math.sin(h);
				float cosY = (float)Math.cos(p);
				float sinY = (float)Math.sin(p);
				float cosR = (float)Math.cos(r);
				float sinR = (float)Math.sin(r);

				// build rotation matrix
				m02 = -cosP * sinY;
				// These terms fill columns where fromEulerAngles fills rows, giving the transposed
				// rotation. Column 1 is the cross product of column 2 and column 0.
				m12 = sinP;
				m22 = cosP * cosY;
				m00 = cosY * cosR + sinR * sinP * sinY;
				m10 = sinR * cosP;
				m20 = sinY * cosR - sinR * sinP * cosY;
				m01 = m12 * m20 - m10 * m22;
				m11 = m22 * m00 - m20 * m02;
				m21 = m02 * m10 - m00 * m12;
			}
			// Gives R(v - pivot) + pivot + translation. It must run last because it reads both the
			// rotation and the translation.
			if (pivot) {
				m03 = px - m00 * px - m01 * py - m02 * pz + m03;
				m13 = py - m10 * px - m11 * py - m12 * pz + m13;
				m23 = pz - m20 * px - m21 * py - m22 * pz + m23;
			}
		}

		out[0] = m00;
		out[1] = m01;
		out[2] = m02;
		out[3] = m03;
		out[4] = m10;
		out[5] = m11;
		out[6] = m12;
		out[7] = m13;
		out[8] = m20;
		out[9] = m21;
		out[10] = m22;
		out[11] = m23;
		return out;		
	}

	/**
	 * Create a rotation matrix based on the specified axis and angle
	 */
	public static float[] fromAxisAngle(float x, float y, float z, float angle, float[] out) {
		// Only an array of exactly 12 is reused. Entries 3, 7 and 11 are never written, so a
		// reused out keeps its old translation and a new one gets zero.
		if (out == null || out.length != 12) out = new float[12];
		// Normalize the axis of rotation
		double scale = 1.0d / Math.sqrt(x * x + y * y + z * z);
		float a = (float) (scale * x);
		float b = (float) (scale * y);
		float c = (float) (scale * z);
		// angle is in radians here, unlike the degree-based builders.
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		float t2 = 1f - cos;
		out[0] = cos + a * a * t2;
		out[1] = (a * b * t2) - (c * sin);
		out[2] = (a * c * t2) + (b * sin);

		out[4] = (a * b * t2) + (c * sin);
		out[5] = cos + b * b * t2;
		out[6] = (b * c * t2) - (a * sin);

		out[8] = (a * c * t2) - (b * sin);
		out[9] = (b * c * t2) + (a * sin);
		out[10] = cos + c * c * t2;
		return out;
	}

	/**
	 * Builds the camera transform into out[0..11] (see fromEulerAngles), adds
	 * offset to its z translation and stores the screen scale and center in out[12..14].
	 *
	 * @param x,y,z The position of the camera
	 * @param p,h,r The rotation of the camera, in degrees
	 * @param offset Added to the z translation of the transform
	 * @param fov The field of view, converted by ViewRuntime.fovToDistance
	 * @param aspect The aspect ratio of the view
	 * @param pixel_width The width in pixels
	 * @param pixel_height The height in pixels
	 * @param view_width The horizontal center, in pixels
	 * @param view_height The vertical center, in pixels
	 * @param px,py Offsets of the screen center
	 */ 
	public static void setViewportTransform(float x, float y, float z, float p, float h, float r,
									float offset, float fov, float aspect,
									float pixel_width, float pixel_height,
									float view_width, float view_height,
									float px, float py,
									float[] out)
	{
		// out must be non-null with at least 15 entries, because the array returned here is
		// discarded and indices up to 14 are written.
		fromEulerAngles(x, y, z, p, h, r, out);
		out[11] += offset;

		float dist = ViewRuntime.fovToDistance(fov);

		// Distance from the center to the nearer edge on each axis.
		float foc = Math.min(pixel_width - view_width,view_width);
		float view2 = Math.min(pixel_height-view_height, view_height);
		float desiredAspect = foc / view2;
		float scale = (2*foc) / pixel_width;
		float rs = (2*view2) / pixel_height;
		// Only one axis is shrunk to fit aspect. With 800x600 and center 400,300: foc 400, view2
		// 300, desiredAspect 1.333, scale 1, rs 1. Then aspect 1.0 makes scale 0.75.
		if (aspect < desiredAspect) {
			scale = scale*(aspect/desiredAspect);
		} else if (aspect != desiredAspect) {
			rs = rs*(desiredAspect/aspect);
		}

		// Screen center as a fraction of the pixel size, shifted by px and py around 0.5. In the
		// example above, px 0.5 gives 400/800 = 0.5.
		out[13] = (px - 0.5f) * (scale) + view_width / pixel_width;
		out[14] = (py - 0.5f) * (rs) + view_height / pixel_height;			
		out[12] = scale * dist;
	}

	/**
	 * Returns a new matrix that is the multiplication of lhs and rhs
	 */
	public static float[] multiply(float[] lhs, float[] rhs) {
		return multiplyInto(lhs, rhs, null);
	}

	/**
	 * Multiply lhs and rhs, but store the result in "out"
	 */
	public static float[] multiplyInto(float[] lhs, float[] rhs, float[] out) {
		// Treats both as 4x4 with bottom row 0 0 0 1. The result applies rhs first, then lhs.
		if (out == null || out.length < 12) out = new float[12];
		// An input that is the same array as out is cloned first, because out is written while
		// input entries are still being read.
		if (out == lhs) {
			lhs = lhs.clone();
		}
		if (out == rhs) {
			rhs = rhs.clone();
		}
		for (int w=0; w <= 8; w+=4) {
			for (int v=0; v < 4; v++) {
				// For v == 3 this is lhs's 3x3 times rhs's translation. lhs's own translation is
				// added just below.
				out[w + v] = lhs[w+CONST_0]*rhs[CONST_0+v] + lhs[w+CONST_1]*rhs[4+v] + lhs[w+CONST_2]*rhs[8+v];
			}
			out[w+CONST_3] += lhs[w+CONST_3];
		}
		return out;
	}
	

	/**
	 * Test that two transforms match element-wise within tol
	 */
	public static final boolean matchesWithin(float[] lhs, float[] rhs, float tol) {
		// Null on either side never matches, and both arrays need at least 12 entries. A
		// difference equal to tol still counts as a match.
		if (lhs == null || rhs == null) return false;
		float max = tol;
		float min = -tol;
		float v;
		for (int x=0; x < 12; x++) {
			v = lhs[x] - rhs[x];
			if (min > v || max < v) return false;
		}
		return true;
	}

	/**
	 * Sets three floats in "out" beginning at index off to the position of (inx,iny,inz) transformed by "tr"
	 */
	public static final void transformPoint(float inx, float iny, float inz, float[] tr, float[] out, int off) {
		out[off+CONST_0] = inx * tr[CONST_0] + iny * tr[CONST_1] + inz * tr[CONST_2] + tr[CONST_3];
		out[off+CONST_1] = inx * tr[CONST_4] + iny * tr[CONST_5] + inz * tr[CONST_6] + tr[CONST_7];
		out[off+CONST_2] = inx * tr[CONST_8] + iny * tr[CONST_9] + inz * tr[CONST_10] + tr[CONST_11];
	}

	/**
	 * Like transformPoint but without the translation, for directions.
	 */
	public static final void transformVector(float inx, float iny, float inz, float[] tr, float[] out, int off) {
		out[off+CONST_0] = inx * tr[CONST_0] + iny * tr[CONST_1] + inz * tr[CONST_2];
		out[off+CONST_1] = inx * tr[CONST_4] + iny * tr[CONST_5] + inz * tr[CONST_6];
		out[off+CONST_2] = inx * tr[CONST_8] + iny * tr[CONST_9] + inz * tr[CONST_10];
	}		

	public static final void inverseTransformPoint(float inx, float iny, float inz, float[] tr, float[] out, int off) {
	    // Undoes the translation, then multiplies by the transposed 3x3. This inverts tr only when
	    // its 3x3 part is a rotation.
	    out[off+CONST_0] = (inx-tr[CONST_3])*tr[CONST_0] + (iny-tr[CONST_7])*tr[CONST_4] + (inz-tr[CONST_11])*tr[CONST_8];
	    out[off+CONST_1] = (inx-tr[CONST_3])*tr[CONST_1] + (iny-tr[CONST_7])*tr[CONST_5] + (inz-tr[CONST_11])*tr[CONST_9];
	    out[off+CONST_2] = (inx-tr[CONST_3])*tr[CONST_2] + (iny-tr[CONST_7])*tr[CONST_6] + (inz-tr[CONST_11])*tr[CONST_10];
	}		

	/**
	 * Multiplies by the transpose of the 3x3 part, which is its inverse for a pure rotation.
	 */
	public static final void transformVectorTransposed(float inx, float iny, float inz, float[] tr, float[] out, int off) {
		out[off+CONST_0] = inx * tr[CONST_0] + iny * tr[CONST_4] + inz * tr[CONST_8];
		out[off+CONST_1] = inx * tr[CONST_1] + iny * tr[CONST_5] + inz * tr[CONST_9];
		out[off+CONST_2] = inx * tr[CONST_2] + iny * tr[CONST_6] + inz * tr[CONST_10];
	}		

	/**
	 * @Returns a 3 float length array where the values represent
	 * the point (inx,iny,inz) transformed by tr.
	 * The output does NOT range between (0->1).
	 */
	public static final float[] transformPointAlloc(float inx, float iny, float inz, float[] tr, float[] out) {
		// A null or shorter out is replaced by a new 3-float array.
		if (out == null || out.length<3) out = new float[3];
		transformPoint(inx, iny, inz, tr, out, 0);
		return out;
	}


	/**
	 * Invert the incoming affine matrix (with in bottom row 0 0 0 1) into
	 * a new matrix. Returns the inverted matrix intoAffine.
	 */
	public static float[] invert(float[] inAffine, float[] intoAffine) {
		// Assumes the 3x3 part is a rotation and uses its transpose as the inverse. Only a
		// 12-float intoAffine is reused, and one that is inAffine is cloned first because entries
		// are overwritten in place.
		if (intoAffine == null || intoAffine.length != 12) intoAffine = new float[12];
		else if (intoAffine == inAffine) {
			inAffine = inAffine.clone();
		}
		// The new translation, minus the transposed 3x3 times t, is built in slots 0..2 and moved
		// out before the transpose overwrites them. Identity with translation (1,2,3) inverts to
		// (-1,-2,-3).
		transformVectorTransposed(-inAffine[3],-inAffine[7],-inAffine[11],inAffine,intoAffine,0);
		intoAffine[3] = intoAffine[0];
		intoAffine[7] = intoAffine[1];
		intoAffine[11] = intoAffine[2];
		intoAffine[0] = inAffine[CONST_0];
		intoAffine[1] = inAffine[CONST_4];
		intoAffine[2] = inAffine[CONST_8];
		intoAffine[4] = inAffine[CONST_1];
		intoAffine[5] = inAffine[CONST_5];
		intoAffine[6] = inAffine[CONST_9];
		intoAffine[8] = inAffine[CONST_2];
		intoAffine[9] = inAffine[CONST_6];
		intoAffine[10] = inAffine[CONST_10];
		return intoAffine;
	}
	
	
	// rotational - between angleA and angleB by at [0..1]
	public static final void interpolateRotation(float yaw1, float pitch1, float roll1,
												 float yaw2, float pitch2, float roll2,
												 float[] xres, float[] yres, float[] zres, int idx, float at) 
	{
		// Both orientations use the column form of composeFlags, with pitch in the h slot and yaw
		// in the p slot.
		double X0 = pitch1*0.017453292F;
		double X1 = yaw1*0.017453292F;
		double X2 = roll1*0.017453292F;
		double C0 = Math.cos(X0);
		double S0 = Math.sin(X0);
		double C1 = Math.cos(X1);
		double S1 = Math.sin(X1);
		double C2 = Math.cos(X2);
		double S2 = Math.sin(X2);
		double R02 = -C0*S1;
		double R12 = S0;
		double R22 = C0*C1;
		double R00 = C1*C2 + S2*S0*S1;
		double R10 = S2*C0;
		double R20 = S1*C2 - S2*S0*C1;
		double R01 = R12*R20 - R10*R22;
		double R11 = R22*R00 - R20*R02;
		double R21 = R02*R10 - R00*R12;
	
		double X0b = pitch2*0.017453292F;
		double X1b = yaw2*0.017453292F;
		double X2b = roll2*0.017453292F;
		double C0b = Math.cos(X0b);
		double S0b = Math.sin(X0b);
		double C1b = Math.cos(X1b);
		double S1b = Math.sin(X1b);
		double C2b = Math.cos(X2b);
		double S2b = Math.sin(X2b);
		double R02b = -C0b*S1b;
		double R12b = S0b;
		double R22b = C0b*C1b;
		double R00b = C1b*C2b + S2b*S0b*S1b;
		double R10b = S2b*C0b;
		double R20b = S1b*C2b - S2b*S0b*C1b;
		double R01b = R12b*R20b - R10b*R22b;
		double R11b = R22b*R00b - R20b*R02b;
		double R21b = R02b*R10b - R00b*R12b;

		// relative rotation between the two orientations
		double P00 = R00*R00b + R01*R01b + R02*R02b;
		double P01 = R00*R10b + R01*R11b + R02*R12b;
		double P02 = R00*R20b + R01*R21b + R02*R22b;  
		double P10 = R10*R00b + R11*R01b + R12*R02b;
		double P11 = R10*R10b + R11*R11b + R12*R12b;
		double P12 = R10*R20b + R11*R21b + R12*R22b;
		double P20 = R20*R00b + R21*R01b + R22*R02b;
		double P21 = R20*R10b + R21*R11b + R22*R12b;
		double P22 = R20*R20b + R21*R21b + R22*R22b; 
		// P is the first matrix times the transpose of the second. The cosine of their angle is
		// (trace - 1) / 2.
		double trace = P00 + P11 + P22;  
		
		double acquireTrace = (trace - 1.0)*0.5;
		double xn = P21 - P12;  
		double yn = P02 - P20;  
		double zn = P10 - P01;  
		double normalLength = Math.sqrt(xn*xn + yn*yn + zn*zn);  
		// The skew part has length 2 sin(angle), so atan2 of half of it against the cosine gives
		// the angle in [0, pi].
		double angle = Math.atan2(0.5 * normalLength, acquireTrace);  
		if (angle == -Math.PI) angle = Math.PI;
		// at, expected in [0..1], scales the angle linearly.
		angle *= at;
		normalLength = Math.sqrt(xn*xn + yn*yn + zn*zn);

		// A zero axis, as when both orientations are equal, returns the starting angles unchanged
		// and logs "zero-div".
		if (Math.abs(normalLength) == 0) {
			xres[idx] = yaw1;
			zres[idx] = roll1;
			yres[idx] = pitch1;
			System.err.println("zero-div");
			return;
		}
		normalLength = 1.0 / normalLength; 
	
		// rotation by the scaled angle around the normalized axis
		double V0 = xn * normalLength;
		double V1 = yn * normalLength;
		double V2 = zn * normalLength;
		// The same axis-angle rotation as fromAxisAngle, in double precision.
		double C = Math.cos(angle);
		double S = Math.sin(angle);
		double W = 1.0 - C;  
		double W0 = C + V0*V0*W;  
		double W4 = C + V1*V1*W;  
		double W8 = C + V2*V2*W;  
	
		double W1 = V0*V1*W - V2*S; 
		double W2 = V0*V2*W + V1*S; 
		double W3 = V0*V1*W + V2*S; 
		double W5 = V1*V2*W - V0*S; 
		double W6 = V0*V2*W - V1*S; 
		double W7 = V1*V2*W + V0*S; 
	
		// Only the five entries read by the angle extraction are computed.
		double B01 = R00*W1 + R10*W4 + R20*W7; 
		double B11 = R01*W1 + R11*W4 + R21*W7; 
		double B20 = R02*W0 + R12*W3 + R22*W6; 
		double B21 = R02*W1 + R12*W4 + R22*W7; 
		double B22 = R02*W2 + R12*W5 + R22*W8; 
	
		double fx,fy,fz;
		fx = Math.atan2(-B20, B22);
		fz = Math.atan2(B01, B11);
		fy = Math.asin(B21);

		// At exactly +-pi the x and z angles fold to zero and the y angle is reflected, so fy 0.3
		// becomes pi - 0.3.
		if (fx == Math.PI || fx == -Math.PI || fz == Math.PI || fz == -Math.PI) {
			fz = fx = 0.0;
			if (fy < 0.0) fy = -Math.PI-fy;
			else fy = Math.PI-fy;
		} else {
			// -0.0 == 0.0 is true in Java, so either zero is rewritten as +0.0.
			if (fx == -0.0) fx = 0.0;
			if (fz == -0.0) fz = 0.0;
		}
		
		// Results are stored in degrees.
		xres[idx] = (float) fx / 0.017453292F;
		yres[idx] = (float) fy / 0.017453292F;
		zres[idx] = (float) fz / 0.017453292F;
	}
	
	/**
	 * Returns euler angles that describe the rotation component of this transform in (yaw, pitch, roll) order
	 */
	public static float[] getEulerAngles(float[] tr, float[] out) {
		// Only a 3-float out is reused.
		if (out == null || out.length != 3) out = new float[3];

		double fx,fy,fz;
		fx = Math.atan2(-tr[CONST_2], tr[CONST_10]);
		// Math.asin returns NaN if rounding pushes tr[6] past +-1.
		fy = Math.asin(tr[CONST_6]);
		fz = Math.atan2(tr[CONST_4], tr[CONST_5]);

		if (fx == Math.PI || fx == -Math.PI || fz == Math.PI || fz == -Math.PI) {
			fz = fx = 0.0;
			if (fy < 0.0) fy = -Math.PI-fy;
			else fy = Math.PI-fy;
		} else {
			if (fx == -0.0) fx = 0.0;
			if (fz == -0.0) fz = 0.0;
		}	

		out[0] = (float) fx / 0.017453292F;
		out[1] = (float) fy / 0.017453292F;
		out[2] = (float) fz / 0.017453292F;
		return out;
	}
	
	/** 
	 * Create a friendly string for printing out the transform.
	 */
	public static String describe(float[] tr) {
		// Rows are separated by a space and entries by a comma. tr needs at least 12 entries.
		StringBuffer sb = new StringBuffer(1024);
		sb.append("[").append(tr[CONST_0]).append(", ").append(tr[CONST_1]).append(", ").append(tr[CONST_2]).append(", ").append(tr[CONST_3]);
		sb.append(" ").append(tr[CONST_4]).append(", ").append(tr[CONST_5]).append(", ").append(tr[CONST_6]).append(", ").append(tr[CONST_7]);
		sb.append(" ").append(tr[CONST_8]).append(", ").append(tr[CONST_9]).append(", ").append(tr[CONST_10]).append(", ").append(tr[CONST_11]);
		sb.append("]");
		return sb.toString();
	}
}
