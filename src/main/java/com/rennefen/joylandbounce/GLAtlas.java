package com.rennefen.joylandbounce;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A texture plus a table of named quads.
 *
 * Atlas file: res/raw/<file name up to the '.', lowercased>, text. The first line names the
 * texture drawable; then one line a quad: "name u v w h pixelWidth pixelHeight", where u v w h
 * are the quad's texture rectangle as fractions of the texture size. An animation strip is one
 * quad whose frames lie side by side, each width / frames wide.
 *
 * Level items, two layers: 1 under the ball (itemInstCount1), 2 over it (itemInstCount2).
 * When loading a level: ResetItemInstArrays(), then one itemInstCount1++ or itemInstCount2++ per
 * item instance of this atlas; GBounceItemLib.InitEmployedAtlasses then calls
 * InitGLESArrays(itemInstCount1 + itemInstCount2), which makes room for that many items in
 * each layer and empties both. On each occlusion update: ResetItemInstArrays(), then
 * AddItemInst(inst, bOver) for each item to draw.
 */
class GLAtlas {
	int gltexture = 0;
	int itemInstCount1 = 0;
	int itemInstCount2 = 0;

	String szFilename = "";
	ArrayList<String> quadName = new ArrayList<String>();
	// u, v, w, h (texture fractions), pixel width, pixel height
	ArrayList<float[]> quadRect = new ArrayList<float[]>();
	ArrayList<String> extraQuadName = new ArrayList<String>();
	ArrayList<float[]> extraQuadRect = new ArrayList<float[]>();

	// Four corners in strip order: x,y pairs and u,v pairs
	float[] cornerV = new float[8];
	float[] cornerT = new float[8];
	FloatBuffer quadVertex = NewBuffer(8);
	FloatBuffer quadTexCoord = NewBuffer(8);

	int batchQuadsNo = 0;
	FloatBuffer batchVertex, batchTexCoord, batchColor;
	float nextR = 1, nextG = 1, nextB = 1;

	// [0] layer 1, [1] layer 2; six vertices (two triangles) an item
	FloatBuffer[] itemVertex = new FloatBuffer[2];
	FloatBuffer[] itemTexCoord = new FloatBuffer[2];

	// Strip corners (0 top-left, 1 bottom-left, 2 top-right, 3 bottom-right) as two triangles
	static final int[] TRIANGLES = {0, 1, 2, 2, 1, 3};

	static FloatBuffer NewBuffer(int floats)
	{
		ByteBuffer bb = ByteBuffer.allocateDirect(floats*4);
		bb.order(ByteOrder.nativeOrder());
		return bb.asFloatBuffer();
	}

	public void SetFileName(String szName)
	{
		szFilename = szName;
	}

	/**
	 * Drops what was loaded before, then reads the table and loads the texture.
	 */
	public void Load(Context context, GL10 gl, GBounceRenderer render)
	{
		Clear(gl);
		String szRaw = szFilename;
		if (szRaw.indexOf('.')>-1) szRaw = szRaw.substring(0, szRaw.indexOf('.'));
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(
					context.getResources().getIdentifier(szRaw.toLowerCase(), "raw", render.theGame.szPackage))));
			gltexture = render.loadTexture(gl, rd.readLine().trim());
			String szLine;
			while ((szLine = rd.readLine())!=null)
			{
				String[] a = szLine.trim().split("\\s+");
				if (a.length<7) continue;
				float[] q = new float[6];
				for (int i = 0;i<6;i++) q[i] = Float.parseFloat(a[i+1]);
				quadName.add(a[0]);
				quadRect.add(q);
			}
			rd.close();
		} catch (Exception e) {Log.i("gbounce","ERROR: atlas loading error: "+szFilename);}
	}

	/**
	 * Frees the texture and empties the quad table.
	 */
	public void Clear(GL10 gl)
	{
		if (gltexture>0) gl.glDeleteTextures(1, new int[] {gltexture}, 0);
		gltexture = 0;
		ClearVBO(gl);
		quadName.clear();
		quadRect.clear();
	}

	public int GetQuadIndex(String szName)
	{
		return quadName.indexOf(szName);
	}

	public float GetWidth(int idx)
	{
		return quadRect.get(idx)[4];
	}

	public float GetHeight(int idx)
	{
		return quadRect.get(idx)[5];
	}

	public void BindTex(GL10 gl, GBounceRenderer render)
	{
		render.BindTex(gl, gltexture);
	}

	/**
	 * Fills v (x,y) and t (u,v) with the corners of quad idx centred on (x, y) at scale times its
	 * pixel size. With bAnim the quad is a strip of frames and frame picks one. The picture is
	 * mirrored horizontally first, then turned rot quarter turns clockwise on the y-down screen:
	 * rot 1 turns a picture pointing right to point down.
	 */
	void Corners(int idx, boolean bAnim, int frames, int frame, int rot, boolean bMirror, float scale, float x, float y, float[] v, float[] t)
	{
		float[] q = quadRect.get(idx);
		float u0 = q[0], tw = q[2];
		float hw = q[4]*0.5f*scale, hh = q[5]*0.5f*scale;
		if (bAnim)
		{
			tw /= frames;
			u0 += tw*frame;
			hw /= frames;
		}
		for (int i = 0;i<4;i++)
		{
			float cx = i<2 ? -hw : hw;
			float cy = i%2==0 ? -hh : hh;
			if (bMirror) cx = -cx;
			for (int r = 0;r<rot;r++)
			{
				float tmp = cx;
				cx = -cy;
				cy = tmp;
			}
			v[i*2] = x+cx;
			v[i*2+1] = y+cy;
			t[i*2] = i<2 ? u0 : u0+tw;
			t[i*2+1] = i%2==0 ? q[1] : q[1]+q[3];
		}
	}

	/**
	 * Writes quad n of a triangle array from four strip corners c.
	 */
	static void PutTriangles(FloatBuffer b, int n, float[] c)
	{
		b.position(n*12);
		for (int i : TRIANGLES) b.put(c[i*2]).put(c[i*2+1]);
		b.position(0);
	}

	/**
	 * Uses the bound texture (BindTex) and the current colour.
	 */
	public void DrawQuad(GL10 gl, int idx, boolean bAnim, byte frames, byte frame, byte rot, boolean bMirror)
	{
		Corners(idx, bAnim, frames, frame, rot, bMirror, 1.0f, 0, 0, cornerV, cornerT);
		quadVertex.put(cornerV).position(0);
		quadTexCoord.put(cornerT).position(0);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quadVertex);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexCoord);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	public void InitBatchQuads(int max)
	{
		batchVertex = NewBuffer(max*12);
		batchTexCoord = NewBuffer(max*12);
		batchColor = NewBuffer(max*24);
		batchQuadsNo = 0;
	}

	public void ResetBatchDraw()
	{
		batchQuadsNo = 0;
	}

	/**
	 * Tint of the batch quads added after this call.
	 */
	public void SetNextColor(float r, float g, float b)
	{
		nextR = r;
		nextG = g;
		nextB = b;
	}

	public void ResetNextColor()
	{
		SetNextColor(1, 1, 1);
	}

	/**
	 * The quad centred on (x, y) at scale times its size, drawn with the tint and this alpha.
	 */
	public void AddNewBatchQuad(int idx, boolean bAnim, byte frames, byte frame, byte rot, float scale, float alpha, float x, float y)
	{
		Corners(idx, bAnim, frames, frame, rot, false, scale, x, y, cornerV, cornerT);
		PutTriangles(batchVertex, batchQuadsNo, cornerV);
		PutTriangles(batchTexCoord, batchQuadsNo, cornerT);
		batchColor.position(batchQuadsNo*24);
		for (int i = 0;i<6;i++) batchColor.put(nextR).put(nextG).put(nextB).put(alpha);
		batchColor.position(0);
		batchQuadsNo++;
	}

	/**
	 * Draws the batch with the bound texture; the colour is white afterwards.
	 */
	public void RenderBatchQuads(GL10 gl)
	{
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, batchVertex);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, batchTexCoord);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, batchColor);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, batchQuadsNo*6);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColor4f(1, 1, 1, 1);
	}

	/**
	 * u, v, w, h are texture fractions; the quad joins the table at ReallocAndAddExtraQuads.
	 */
	public void AddNewExtraQuad(String szName, float u, float v, float w, float h, short pw, short ph)
	{
		extraQuadName.add(szName);
		extraQuadRect.add(new float[] {u, v, w, h, pw, ph});
	}

	public void ReallocAndAddExtraQuads()
	{
		quadName.addAll(extraQuadName);
		quadRect.addAll(extraQuadRect);
		extraQuadName.clear();
		extraQuadRect.clear();
	}

	/**
	 * Room for n items in each layer; both layers empty.
	 */
	public void InitGLESArrays(int n)
	{
		for (int l = 0;l<2;l++)
		{
			itemVertex[l] = NewBuffer(n*12);
			itemTexCoord[l] = NewBuffer(n*12);
		}
		ResetItemInstArrays();
	}

	public void ResetItemInstArrays()
	{
		itemInstCount1 = 0;
		itemInstCount2 = 0;
	}

	/**
	 * Adds one item instance to layer 2 (bOver) or 1: its quad centred on posX, posY, turned
	 * nRotation quarter turns after the mirror, at the item's current frame for an animated item
	 * (type 1). The corners are also left in inst.quad. An item whose quad was not found
	 * (quadIdx < 0) is not added.
	 */
	public void AddItemInst(GItemInst inst, boolean bOver)
	{
		GItem item = inst.pItem;
		if (item.quadIdx<0) return;
		Corners(item.quadIdx, item.type==1, item.animFrames, item.nCurrFrame, inst.nRotation, inst.bMirrored, 1.0f,
				inst.posX, inst.posY, inst.quad.vertexArray, inst.quad.texCoordArray);
		int l = bOver ? 1 : 0;
		int n = bOver ? itemInstCount2++ : itemInstCount1++;
		PutTriangles(itemVertex[l], n, inst.quad.vertexArray);
		PutTriangles(itemTexCoord[l], n, inst.quad.texCoordArray);
	}

	public void BindGLObjects(GL10 gl, boolean bOver, GBounceRenderer render)
	{
		BindTex(gl, render);
		int l = bOver ? 1 : 0;
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, itemVertex[l]);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, itemTexCoord[l]);
	}

	public void DrawArrays(GL10 gl, boolean bOver)
	{
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, (bOver ? itemInstCount2 : itemInstCount1)*6);
	}

	public void UnbindArrays(GL10 gl)
	{
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	/**
	 * The item arrays stay in client memory: bUseVBO is always false, so no buffer objects are
	 * made.
	 */
	public void InitVBO(GL10 gl, boolean useVBO)
	{
	}

	/**
	 * InitVBO makes no buffer objects, so there are none to free.
	 */
	public void ClearVBO(GL10 gl)
	{
	}
}
