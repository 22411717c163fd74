package com.rennefen.joylandbounce;

import android.content.Context;
import javax.microedition.khronos.opengles.GL10;

// SKELETON: to be written
class GBounceLevel {
	GBounceGame game;
	short[] pointX, pointY;
	short[] allLineP1, allLineP2, allCollLineP1, allCollLineP2;
	short[] visibleLines, visibleCollLines;
	int visibleLinesNo, visibleCollLinesNo;
	int[] checkpointX, checkpointY;
	int checkpointsNo;
	int lastCheckpoint = -1;
	int[] checkpointItems;
	int startPosX, startPosY;
	int targetX, targetY;
	short targetRadius;
	GItemInst[] gameItems;
	int gameItemsNo;
	int occStartX, occStartY, occWidth, occHeight;
	public void LoadLevel(Context context, GL10 gl, String szName, GBounceGame game, GBounceItemLib lib) {}
	public void ComputeOcclusion(GL10 gl, int x, int y, int w, int h, GBounceGame game) {}
	public void UpdateVisibleItems(int x, int y, int w, int h) {}
	public void DrawBKTriangles(GL10 gl, GBounceGame game, GBounceRenderer render) {}
	public void FreeVBOBuffers(GL10 gl) {}
	public void Clear() {}
	public void CheckCollectableItems(GBounceBall ball, GBounceGame game) {}
	public void CheckCheckpoints(GBounceBall ball, int dt) {}
	public boolean StarsLeftBehind() { return false; }
}
