package com.rennefen.joylandbounce;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import javax.microedition.khronos.opengles.GL10;

/**
 * A text built once into vertex and texture coordinate arrays (two triangles per character,
 * spaces take no quad) and drawn often.
 * align bits: 1 x is the right end, 8 x is the centre, none x is the left end; 16 y is the
 * vertical centre of all lines, else y is the top of the first line. Lines are chdy apart.
 */
class glesFontText {
	glesFont font;
	public FloatBuffer vertexBuffer;
	public FloatBuffer texCoordBuffer;
	public int nChars = 0;
	float posX, posY;
	int nAlign;

	public glesFontText(glesFont _font, int maxChars)
	{
		font = _font;
		vertexBuffer = GLAtlas.NewBuffer(maxChars * 12);
		texCoordBuffer = GLAtlas.NewBuffer(maxChars * 12);
	}

	public void Update(float x, float y, String szText, int align)
	{
		ArrayList<String> lines = new ArrayList<String>();
		lines.add(szText);
		Build(x, y, lines, align);
	}

	/** Words wrap at wrapWidth; '\n' starts a new line; a word wider than wrapWidth gets a line of its own. */
	public void UpdateWrapText(float x, float y, String szText, int align, int wrapWidth, int align2)
	{
		ArrayList<String> lines = new ArrayList<String>();
		for (String szPart : szText.split("\n", -1))
		{
			String szLine = "";
			for (String szWord : szPart.trim().split(" +"))
			{
				if (szLine.length() == 0) szLine = szWord;
				else if (font.GetTextWidth(szLine + " " + szWord) > wrapWidth)
				{
					lines.add(szLine);
					szLine = szWord;
				}
				else szLine += " " + szWord;
			}
			lines.add(szLine);
		}
		Build(x, y, lines, align);
	}

	public void UpdateText(String szText)
	{
		Update(posX, posY, szText, nAlign);
	}

	void Build(float x, float y, ArrayList<String> lines, int align)
	{
		posX = x;
		posY = y;
		nAlign = align;
		nChars = 0;
		vertexBuffer.clear();
		texCoordBuffer.clear();
		if ((align & 16) != 0) y -= lines.size() * font.chdy / 2f;
		for (String szLine : lines)
		{
			float cx = x;
			if ((align & 8) != 0) cx -= font.GetTextWidth(szLine) / 2f;
			else if ((align & 1) != 0) cx -= font.GetTextWidth(szLine);
			for (int i = 0; i < szLine.length(); i++)
			{
				char c = szLine.charAt(i);
				if (c != ' ')
				{
					float u = (c % 16) / 16f, v = (c / 16) / 16f;
					vertexBuffer.put(new float[] { cx, y, cx + font.chdx, y, cx, y + font.chdy, cx + font.chdx, y, cx + font.chdx, y + font.chdy, cx, y + font.chdy });
					texCoordBuffer.put(new float[] { u, v, u + 1 / 16f, v, u, v + 1 / 16f, u + 1 / 16f, v, u + 1 / 16f, v + 1 / 16f, u, v + 1 / 16f });
					nChars++;
				}
				cx += font.GetCharWidth(c);
			}
			y += font.chdy;
		}
		vertexBuffer.position(0);
		texCoordBuffer.position(0);
	}

	public void Draw(GL10 gl, GBounceRenderer render)
	{
		render.BindTex(gl, font.fontTex);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, nChars * 6);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
