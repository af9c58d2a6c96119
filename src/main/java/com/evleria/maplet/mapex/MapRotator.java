/*
 * A mutable holder that MapProjection reads on every conversion, so setStat takes effect at once.
 */
package com.evleria.maplet.mapex;

/**
 * The map's rotation in the screen plane: the map is turned m_iAngle degrees counter-clockwise,
 * so north points that far left of screen-up.
 */
public class MapRotator {
	int m_iAngle;
	boolean m_bRotate;

	public void setStat(boolean rotate, int angle) {
		m_bRotate = rotate;
		m_iAngle = angle;
	}

	public int getAngle() {
		return m_iAngle;
	}
}
