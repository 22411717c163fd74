/*
 * Holds one textured quad: a texture id, four x,y vertex and texture-coordinate pairs, and
 * placement values.
 */
package com.rennefen.joylandbounce;

class GLQuad 
{
	int tex;
	float[] vertexArray = new float[8];	
	float[] texCoordArray = new float[8];	
	
	
	GLPoint size = new GLPoint();
	GLPoint pivot = new GLPoint();
	GLPoint scale = new GLPoint();
	GLPoint offset = new GLPoint();
	float angle;
}
