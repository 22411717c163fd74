package com.rennefen.joylandbounce;

import java.io.IOException;
import java.io.InputStream;
import android.content.Context;
import javax.microedition.khronos.opengles.GL10;

/**
 * Bitmap font: the texture holds a 16x16 grid of 32-pixel cells, one per character code, and the
 * raw width file gives each character's advance in cell pixels (one byte per code, 256 bytes).
 * chdx and chdy are the size of a drawn cell; they are read when a text is built.
 */
class glesFont {
	public float chdx = 24;
	public float chdy = 24;
	public int fontTex = 0;
	public byte[] charWidth = new byte[256];
	public float charSpacing = 2;
	// Texts drawn directly go through this one
	glesFontText drawText = new glesFontText(this, 256);

	public void SetTexture(int tex)
	{
		fontTex = tex;
	}

	public void GetWidthInfo(Context context, String szRaw, String szPackage)
	{
		try {
			InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(szRaw, "raw", szPackage));
			is.read(charWidth);
			is.close();
		} catch (IOException e) {
		}
	}

	public void SetCharacterSpacing(float spacing)
	{
		charSpacing = spacing;
	}

	public float GetCharWidth(char c)
	{
		return charWidth[c] * chdx / 32f + charSpacing;
	}

	public float GetTextWidth(String szText)
	{
		float w = 0;
		for (int i = 0; i < szText.length(); i++) w += GetCharWidth(szText.charAt(i));
		return w;
	}

	public glesFontText CreateNewText(int maxChars)
	{
		return new glesFontText(this, maxChars);
	}

	public void Draw(GL10 gl, GBounceRenderer render, float x, float y, String szText, int align)
	{
		drawText.Update(x, y, szText, align);
		drawText.Draw(gl, render);
	}
}
