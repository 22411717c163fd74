/*
 * Holds a zone's triangle indices together with their count.
 */
package com.rennefen.joylandbounce;

class GBounceTriangleZone {
	public int trianglesNo = 0;
	public short[] triangles = null;
}
