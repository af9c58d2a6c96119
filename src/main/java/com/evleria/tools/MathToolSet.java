/*
 * Trigonometry in integer units and a two-vector orientation test.
 */
package com.evleria.tools;

public class MathToolSet {
	/**
	 * Sine of a whole-degree angle scaled by 1024, so 90 gives 1024 and -90 gives -1024.
	 */
	public static int getSinByDgr(int degree) {
		// Rounded to the nearest int, so 30 degrees gives 512.
		return (int) Math.round(Math.sin(Math.toRadians(degree)) * 1024);
	}

	/**
	 * Sign of the determinant x1*y2 - x2*y1: 1, 0 or -1.
	 */
	public static int SignOfDet2x2(float x1, float y1, float x2, float y2) {
		// A product of two floats is exact in double, so the sign is right even when the terms
		// nearly cancel; (1,0),(0,1) gives 1.
		double det = (double) x1 * y2 - (double) x2 * y1;
		return det > 0 ? 1 : (det < 0 ? -1 : 0);
	}
}
