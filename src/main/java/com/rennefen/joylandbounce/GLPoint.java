/*
 * A mutable pair of float coordinates, x and y, zero by default.
 */
package com.rennefen.joylandbounce;

class GLPoint {
	public float x;
	public float y;

	public GLPoint()
	{
	}

	public GLPoint(float _x, float _y)
	{
		x = _x;
		y = _y;
	}
}
