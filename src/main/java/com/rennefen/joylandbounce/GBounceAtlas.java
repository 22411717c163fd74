/*
 * Wraps one GLAtlas loaded from szFilename. Load builds the atlas, its texture and its vertex
 * buffers, using VBOs when the game's bUseVBO flag is set, and marks it employed; Clear deletes
 * the GL texture and buffers, then drops the atlas.
 */
package com.rennefen.joylandbounce;

import android.content.Context;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

class GBounceAtlas {

	GLAtlas pAtlas = null;
	boolean bEmployed = false;
	String szFilename = new String();
	String szPrefix = new String();

	public GBounceAtlas()
	{
	}
		
	public void Load(Context context, GL10 gl, GBounceRenderer render)
	{
		if (pAtlas!=null)
		{
			pAtlas=null;
		}

		pAtlas = new GLAtlas();
		pAtlas.SetFileName(szFilename);
		pAtlas.Load(context,gl,render);
		
		pAtlas.InitVBO(gl,render.theGame.bUseVBO);
		Log.i("gbounce","atlas employed");
		bEmployed = true;
	}
	
	public void Clear(GL10 gl)
	{
		
		if (pAtlas!=null)
		{
			int textures[] = new int[1];
			// A texture id of 0 is never a real GL texture, so it is not deleted.
			if (pAtlas.gltexture>0)
			{
				textures[0]=pAtlas.gltexture;
				gl.glDeleteTextures(1, textures, 0);
			}
			pAtlas.ClearVBO(gl);
			pAtlas=null;
			bEmployed = false;	
		}

		
	}

}
