package com.rennefen.joylandbounce;

import android.content.Context;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/**
 * A level read from a text file in res/raw. Each line starts with a letter, then numbers
 * separated by spaces; other lines are skipped. Coordinates are pixels (320-wide units on the map).
 *   p x y x y ...     points, numbered from 0 in file order
 *   l a b c ...       a chain of lines between points a-b, b-c, ... (the ball bounces off them)
 *   c a b c ...       the same, for collision-only lines
 *   t a b c ...       background triangles, three points each
 *   i id inst x y rotation mirror flags checkpoint   an item (flags: 1 over the ball;
 *                     checkpoint: the star counts for that checkpoint, -1 for none)
 *   k x y             the next checkpoint
 *   s x y             ball start
 *   g x y             target (portal)
 */
class GBounceLevel {
	GBounceGame game;
	short[] pointX, pointY;
	int pointsNo;
	int[] allLineP1, allLineP2, allCollLineP1, allCollLineP2;
	int linesNo, collLinesNo;
	int[] triangles;
	int trianglesNo;
	int[] visibleLines, visibleCollLines, visibleTriangles;
	int visibleLinesNo, visibleCollLinesNo, visibleTrianglesNo;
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

	// zones: a grid of ZONE_SIZE cells from (zoneX, zoneY)
	final int ZONE_SIZE = 256;
	int zoneX, zoneY, zonesW, zonesH;
	GBounceLinesZone[] lineZones;
	GBounceTriangleZone[] triangleZones;
	// occlusion pass number per line/triangle, so one seen in two zones is taken once
	int occPass;
	int[] lineSeen, collLineSeen, triangleSeen;
	int bx0, by0, bx1, by1;

	FloatBuffer triVB, triTB;

	final int CHECKPOINT_RADIUS = 64;

	public void LoadLevel(Context context, GL10 gl, String szName, GBounceGame game, GBounceItemLib lib) {
		Clear();
		this.game = game;
		String szData = "";
		try {
			InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(szName, "raw", game.szPackage));
			byte[] b = new byte[is.available()];
			new DataInputStream(is).readFully(b);
			is.close();
			szData = new String(b);
		} catch (Exception e) {}

		lib.ClearEmployedFlags();
		pointX = new short[0]; pointY = new short[0];
		allLineP1 = allLineP2 = allCollLineP1 = allCollLineP2 = triangles = checkpointX = checkpointY = new int[0];
		gameItems = new GItemInst[0];
		for (String szLine : szData.split("\n")) {
			String[] a = szLine.trim().split("\\s+");
			int[] v = new int[a.length];
			for (int i = 1; i < a.length; i++) v[i] = Integer.parseInt(a[i]);
			switch (a[0]) {
			case "p":
				for (int i = 1; i + 1 < a.length; i += 2, pointsNo++) {
					pointX = Put(pointX, pointsNo, v[i]);
					pointY = Put(pointY, pointsNo, v[i + 1]);
				}
				break;
			case "l":
				for (int i = 1; i + 1 < a.length; i++, linesNo++) {
					allLineP1 = Put(allLineP1, linesNo, v[i]);
					allLineP2 = Put(allLineP2, linesNo, v[i + 1]);
				}
				break;
			case "c":
				for (int i = 1; i + 1 < a.length; i++, collLinesNo++) {
					allCollLineP1 = Put(allCollLineP1, collLinesNo, v[i]);
					allCollLineP2 = Put(allCollLineP2, collLinesNo, v[i + 1]);
				}
				break;
			case "t":
				for (int i = 1; i < a.length; i++) triangles = Put(triangles, trianglesNo * 3 + i - 1, v[i]);
				trianglesNo += (a.length - 1) / 3;
				break;
			case "k":
				checkpointX = Put(checkpointX, checkpointsNo, v[1]);
				checkpointY = Put(checkpointY, checkpointsNo++, v[2]);
				break;
			case "s": startPosX = v[1]; startPosY = v[2]; break;
			case "g": targetX = v[1]; targetY = v[2]; break;
			case "i":
				GItemInst it = new GItemInst();
				it.id = (short)v[1];
				it.instId = (short)v[2];
				it.posX = (short)v[3];
				it.posY = (short)v[4];
				it.nRotation = (byte)v[5];
				it.bMirrored = v[6] > 0;
				it.bOverTheBall = (v[7] & 1) > 0;
				it.checkpointID = (byte)v[8];
				it.pItem = lib.GetItem(it.id, gl);
				if (it.pItem == null) break;
				if (gameItemsNo == gameItems.length) gameItems = Arrays.copyOf(gameItems, gameItemsNo * 2 + 8);
				gameItems[gameItemsNo++] = it;
				break;
			}
		}
		lib.ClearUnemployedAtlasses(gl, game);

		// every item of an atlas must fit in its arrays
		for (int i = 0; i < lib.atlasCount; i++)
			if (lib.atlasses[i].pAtlas != null) lib.atlasses[i].pAtlas.ResetItemInstArrays();
		checkpointItems = new int[checkpointsNo];
		game.moonItem = null;
		for (int i = 0; i < gameItemsNo; i++) {
			GItemInst it = gameItems[i];
			if (it.pItem.pAtlas != null) it.pItem.pAtlas.itemInstCount1++;
			if (it.id == game.STAR_ITEM_ID) {
				game.totalStarsNo++;
				if (it.checkpointID >= 0) checkpointItems[it.checkpointID]++;
			}
			if (it.id == game.SECRETKEY_ITEM_ID) {
				// a key shows only on the levels listed with one
				it.bEnabled = game.levelHasKey[game.currentLevel];
				game.bSecretKeyInCurrlevel = it.bEnabled;
			}
			if (it.id == game.MOON_ITEM_ID) {
				game.moonItem = it;
				it.bEnabled = !game.bMoonSaved;
			}
		}
		game.currentAtlasesNo = 0;
		lib.InitEmployedAtlasses(gl, game);

		BuildZones();
		lastCheckpoint = -1;
		game.render.bMustUpdateOcclusion = true;
	}

	static short[] Put(short[] a, int i, int v) {
		if (i >= a.length) a = Arrays.copyOf(a, i * 2 + 16);
		a[i] = (short)v;
		return a;
	}

	static int[] Put(int[] a, int i, int v) {
		if (i >= a.length) a = Arrays.copyOf(a, i * 2 + 16);
		a[i] = v;
		return a;
	}

	/** Puts each line, collision line and triangle in every zone its bounding box touches. */
	void BuildZones() {
		zoneX = zoneY = Short.MAX_VALUE;
		int maxX = 0, maxY = 0;
		for (int i = 0; i < pointsNo; i++) {
			zoneX = Math.min(zoneX, pointX[i]);
			zoneY = Math.min(zoneY, pointY[i]);
			maxX = Math.max(maxX, pointX[i]);
			maxY = Math.max(maxY, pointY[i]);
		}
		zonesW = Math.max(0, maxX - zoneX) / ZONE_SIZE + 1;
		zonesH = Math.max(0, maxY - zoneY) / ZONE_SIZE + 1;
		lineZones = new GBounceLinesZone[zonesW * zonesH];
		triangleZones = new GBounceTriangleZone[zonesW * zonesH];
		for (int z = 0; z < zonesW * zonesH; z++) {
			lineZones[z] = new GBounceLinesZone();
			lineZones[z].lines = lineZones[z].collLines = new short[0];
			triangleZones[z] = new GBounceTriangleZone();
			triangleZones[z].triangles = new short[0];
		}
		// k runs over the lines, then the collision lines, then the triangles
		for (int k = 0; k < linesNo + collLinesNo + trianglesNo; k++) {
			int i = BoxOf(k);
			for (int zy = (by0 - zoneY) / ZONE_SIZE; zy <= (by1 - zoneY) / ZONE_SIZE; zy++) {
				for (int zx = (bx0 - zoneX) / ZONE_SIZE; zx <= (bx1 - zoneX) / ZONE_SIZE; zx++) {
					GBounceLinesZone lz = lineZones[zy * zonesW + zx];
					GBounceTriangleZone tz = triangleZones[zy * zonesW + zx];
					if (k < linesNo) lz.lines = Put(lz.lines, lz.linesNo++, i);
					else if (k < linesNo + collLinesNo) lz.collLines = Put(lz.collLines, lz.collLinesNo++, i);
					else tz.triangles = Put(tz.triangles, tz.trianglesNo++, i);
				}
			}
		}
		lineSeen = new int[linesNo];
		collLineSeen = new int[collLinesNo];
		triangleSeen = new int[trianglesNo];
		visibleLines = new int[linesNo];
		visibleCollLines = new int[collLinesNo];
		visibleTriangles = new int[trianglesNo];
	}

	/** Sets bx0..by1 to the bounding box of element k (as in BuildZones); returns its index. */
	int BoxOf(int k) {
		int a, b, c, i = k;
		if (k < linesNo) {
			a = allLineP1[i]; b = c = allLineP2[i];
		} else if ((i = k - linesNo) < collLinesNo) {
			a = allCollLineP1[i]; b = c = allCollLineP2[i];
		} else {
			i = k - linesNo - collLinesNo;
			a = triangles[i * 3]; b = triangles[i * 3 + 1]; c = triangles[i * 3 + 2];
		}
		bx0 = Math.min(pointX[a], Math.min(pointX[b], pointX[c]));
		by0 = Math.min(pointY[a], Math.min(pointY[b], pointY[c]));
		bx1 = Math.max(pointX[a], Math.max(pointX[b], pointX[c]));
		by1 = Math.max(pointY[a], Math.max(pointY[b], pointY[c]));
		return i;
	}

	boolean BoxIn(int x, int y, int w, int h) {
		return bx1 >= x && bx0 <= x + w && by1 >= y && by0 <= y + h;
	}

	public void ComputeOcclusion(GL10 gl, int x, int y, int w, int h, GBounceGame game) {
		occPass++;
		visibleLinesNo = visibleCollLinesNo = visibleTrianglesNo = 0;
		int zx0 = Math.max(0, (x - zoneX) / ZONE_SIZE), zx1 = Math.min(zonesW - 1, (x + w - zoneX) / ZONE_SIZE);
		int zy0 = Math.max(0, (y - zoneY) / ZONE_SIZE), zy1 = Math.min(zonesH - 1, (y + h - zoneY) / ZONE_SIZE);
		for (int zy = zy0; zy <= zy1; zy++) {
			for (int zx = zx0; zx <= zx1; zx++) {
				GBounceLinesZone lz = lineZones[zy * zonesW + zx];
				GBounceTriangleZone tz = triangleZones[zy * zonesW + zx];
				for (int j = 0; j < lz.linesNo; j++) {
					int i = lz.lines[j];
					if (lineSeen[i] == occPass) continue;
					lineSeen[i] = occPass;
					BoxOf(i);
					if (BoxIn(x, y, w, h)) visibleLines[visibleLinesNo++] = i;
				}
				for (int j = 0; j < lz.collLinesNo; j++) {
					int i = lz.collLines[j];
					if (collLineSeen[i] == occPass) continue;
					collLineSeen[i] = occPass;
					BoxOf(linesNo + i);
					if (BoxIn(x, y, w, h)) visibleCollLines[visibleCollLinesNo++] = i;
				}
				for (int j = 0; j < tz.trianglesNo; j++) {
					int i = tz.triangles[j];
					if (triangleSeen[i] == occPass) continue;
					triangleSeen[i] = occPass;
					BoxOf(linesNo + collLinesNo + i);
					if (BoxIn(x, y, w, h)) visibleTriangles[visibleTrianglesNo++] = i;
				}
			}
		}

		// background triangles in world pixels, texture tiled every 128 pixels as the background
		if (triVB == null) {
			triVB = GLAtlas.NewBuffer(trianglesNo * 6 + 1);
			triTB = GLAtlas.NewBuffer(trianglesNo * 6 + 1);
		}
		((Buffer)triVB).clear();
		((Buffer)triTB).clear();
		for (int j = 0; j < visibleTrianglesNo; j++) {
			for (int k = 0; k < 3; k++) {
				int p = triangles[visibleTriangles[j] * 3 + k];
				triVB.put(pointX[p]).put(pointY[p]);
				triTB.put(pointX[p] / 128f).put(pointY[p] / 128f);
			}
		}
		((Buffer)triVB).position(0);
		((Buffer)triTB).position(0);

		UpdateVisibleItems(x, y, w, h);
		occStartX = x;
		occStartY = y;
		occWidth = w;
		occHeight = h;
		game.render.bMustUpdateOcclusion = false;
	}

	/** Refills the atlases' item arrays with the enabled items of the rectangle, by layer. */
	public void UpdateVisibleItems(int x, int y, int w, int h) {
		for (int i = 0; i < game.currentAtlasesNo; i++) game.currentAtlases[i].ResetItemInstArrays();
		boolean bWorldOver = game.worldItemsOverTheBall[game.levelWorldIdx[game.currentLevel]];
		for (int i = 0; i < gameItemsNo; i++) {
			GItemInst it = gameItems[i];
			int s = (int)it.pItem.size;
			bx0 = it.posX - s; by0 = it.posY - s; bx1 = it.posX + s; by1 = it.posY + s;
			if (it.bEnabled && it.pItem.pAtlas != null && BoxIn(x, y, w, h))
				it.pItem.pAtlas.AddItemInst(it, it.bOverTheBall || bWorldOver);
		}
	}

	public void DrawBKTriangles(GL10 gl, GBounceGame game, GBounceRenderer render) {
		if (triVB == null || visibleTrianglesNo == 0) return;
		gl.glPushMatrix();
		gl.glTranslatef(render.screenWidth / 2, render.screenHeight / 2, 0);
		gl.glScalef(game.currSceneScale, game.currSceneScale, 1);
		gl.glTranslatef(-render.screenWidth / 2, -render.screenHeight / 2, 0);
		gl.glTranslatef(-game.cameraPosX, -game.cameraPosY, 0);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		render.BindTex(gl, game.currentTileTex[0]);
		// darker than the background drawn with the same texture
		gl.glColor4f(0.55f, 0.55f, 0.55f, 1);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, triVB);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, triTB);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, visibleTrianglesNo * 3);
		gl.glColor4f(1, 1, 1, 1);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glPopMatrix();
	}

	/** The triangle arrays are client memory; they are built again at the next occlusion. */
	public void FreeVBOBuffers(GL10 gl) {
		triVB = triTB = null;
		visibleTrianglesNo = 0;
	}

	public void Clear() {
		pointsNo = linesNo = collLinesNo = trianglesNo = checkpointsNo = gameItemsNo = 0;
		visibleLinesNo = visibleCollLinesNo = visibleTrianglesNo = 0;
		zonesW = zonesH = 0;
		gameItems = null;
		triVB = triTB = null;
		lastCheckpoint = -1;
		startPosX = startPosY = targetX = targetY = 0;
	}

	public void CheckCollectableItems(GBounceBall ball, GBounceGame game) {
		if (ball.bHasReachedTarget) return;
		for (int i = 0; i < gameItemsNo; i++) {
			GItemInst it = gameItems[i];
			float dx = ball.posX - it.posX, dy = ball.posY - it.posY, r = ball.radius + it.pItem.size;
			if (!it.bEnabled || dx * dx + dy * dy > r * r) continue;
			if (it.id == game.STAR_ITEM_ID) {
				it.bEnabled = false;
				game.CollectNewStar(it.posX - game.cameraPosX, it.posY - game.cameraPosY, it, this);
			} else if (it.id == game.SECRETKEY_ITEM_ID) {
				it.bEnabled = false;
				game.bSecretKeyFoundCurrLevel = true;
				game.render.bMustUpdateOcclusion = true;
			} else if (it.id == game.MOON_ITEM_ID && game.currentLevel == game.RESCUE_MOON_LEVEL_ID && !game.bMoonSaved && !game.bRescuingMoon) {
				game.bRescuingMoon = true;
				game.moonItem = it;
				game.msStartCamX = game.cameraPosX;
				game.msStartCamY = game.cameraPosY;
				game.msTranslateCameraTimer = game.MS_TRANSLATE_CAM_TIME;
			}
		}
	}

	public void CheckCheckpoints(GBounceBall ball, int dt) {
		if (ball.bHasReachedTarget || lastCheckpoint + 1 >= checkpointsNo) return;
		float dx = ball.posX - checkpointX[lastCheckpoint + 1], dy = ball.posY - checkpointY[lastCheckpoint + 1];
		if (dx * dx + dy * dy < CHECKPOINT_RADIUS * CHECKPOINT_RADIUS) lastCheckpoint++;
	}

	/** A checkpoint already passed still counts stars. */
	public boolean StarsLeftBehind() {
		for (int i = 0; i <= lastCheckpoint; i++)
			if (checkpointItems[i] > 0) return true;
		return false;
	}
}
