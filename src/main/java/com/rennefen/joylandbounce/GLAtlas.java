package com.rennefen.joylandbounce;

import android.content.Context;
import javax.microedition.khronos.opengles.GL10;

// SKELETON: to be written
class GLAtlas {
	int gltexture = 0;
	int itemInstCount1 = 0;
	int itemInstCount2 = 0;
	public void SetFileName(String szName) {}
	public void Load(Context context, GL10 gl, GBounceRenderer render) {}
	public void Clear(GL10 gl) {}
	public int GetQuadIndex(String szName) { return -1; }
	public float GetWidth(int idx) { return 0; }
	public float GetHeight(int idx) { return 0; }
	public void BindTex(GL10 gl, GBounceRenderer render) {}
	public void DrawQuad(GL10 gl, int idx, boolean bAnim, byte frames, byte frame, byte rot, boolean bMirror) {}
	public void InitBatchQuads(int max) {}
	public void ResetBatchDraw() {}
	public void SetNextColor(float r, float g, float b) {}
	public void ResetNextColor() {}
	public void AddNewBatchQuad(int idx, boolean bAnim, byte frames, byte frame, byte rot, float scale, float alpha, float x, float y) {}
	public void RenderBatchQuads(GL10 gl) {}
	public void AddNewExtraQuad(String szName, float u, float v, float w, float h, short pw, short ph) {}
	public void ReallocAndAddExtraQuads() {}
	public void InitGLESArrays(int n) {}
	public void BindGLObjects(GL10 gl, boolean bOver, GBounceRenderer render) {}
	public void DrawArrays(GL10 gl, boolean bOver) {}
	public void UnbindArrays(GL10 gl) {}
	public void ResetItemInstArrays() {}
	public void AddItemInst(GItemInst inst, boolean bOver) {}
	public void InitVBO(GL10 gl, boolean bUseVBO) {}
	public void ClearVBO(GL10 gl) {}
}
