package com.rennefen.joylandbounce;

import android.content.Context;
import javax.microedition.khronos.opengles.GL10;

// SKELETON: to be written
class glesFont {
	public float chdx = 16;
	public float chdy = 16;
	public int fontTex = 0;
	public void SetTexture(int tex) { fontTex = tex; }
	public void GetWidthInfo(Context context, String szRaw, String szPackage) {}
	public void SetCharacterSpacing(float spacing) {}
	public glesFontText CreateNewText(int maxChars) { return new glesFontText(); }
	public void Draw(GL10 gl, GBounceRenderer render, float x, float y, String szText, int align) {}
}
