package com.rennefen.joylandbounce;

import javax.microedition.khronos.opengles.GL10;

// SKELETON: to be written
class glesFontText {
	public void Update(float x, float y, String szText, int align) {}
	public void UpdateWrapText(float x, float y, String szText, int align, int wrapWidth, int align2) {}
	public void UpdateText(String szText) {}
	public void Draw(GL10 gl, GBounceRenderer render) {}
}
