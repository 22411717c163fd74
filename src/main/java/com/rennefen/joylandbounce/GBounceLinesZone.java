/*
 * Holds a zone's line indices and collision-line indices, each with its count.
 */
package com.rennefen.joylandbounce;

class GBounceLinesZone {
	
	public int linesNo = 0;
	public short[] lines = null;
	
	public int collLinesNo=0;
	public short[] collLines = null;
}
