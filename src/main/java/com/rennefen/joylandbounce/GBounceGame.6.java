package com.rennefen.joylandbounce;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

public class GBounceGame {
	GBounceRenderer								render;
	public Context 								mContext;
	public String 								szPackage =	 "com.rennefen.joylandbounce";
	
	public int 									dt = 0;
	// Background textures
	int[] 										currentBKTex;	
	
	// Atlas
	GLAtlas										atlasExtra,
												atlasMenu,
												atlasIntro,
												atlasOutro;
	
	// Sounds
	MediaPlayer									mediaMenuTapSound,
												mediaStarSound,
												mediaGameSound;
		
	public float								introColR, introColG, introColB;
	
	// Atlas quad idx
	int											extraStarCounter2Idx,
												intro0Idx, intro1Idx, intro2Idx, introContinueIdx;	
	
	long										gameTimer;
	
	public short								totalStarsNo;
	public short								collectedStarsNo;

	
	public byte									gameState;
	
	
	/**
	 * The field is nulled before create, so a thrown exception or a failed create leaves null.
	 * FreeGeneralSounds skips null players.
	 */
	public void InitGeneralSounds()	{
		try	
		{	
			mediaMenuTapSound = null;
			
			mediaMenuTapSound											=	MediaPlayer.create(mContext, mContext.getResources().getIdentifier("menu_tap", "raw", szPackage));

			if (mediaMenuTapSound == null) {
				Log.i("gbounce","Sound error");	
			}				
		}	
		catch (Exception e) {
			Log.i("gbounce","Sound error: " + e.toString());
		}		
	}

	public void FreeGeneralSounds()	{
		if (mediaMenuTapSound != null)
		{
			// isPlaying/stop can throw when the player is in the wrong state. The exception is
			// swallowed so release below still runs.
			try	{
				if (mediaMenuTapSound.isPlaying()) {
					mediaMenuTapSound.stop();
				}
			}
			catch (Exception e) {
			}
		
			mediaMenuTapSound.release();
		}		

		if (mediaStarSound != null)
		{
			try	{
				if (mediaStarSound.isPlaying()) {
					mediaStarSound.stop();
				}
			}
			catch (Exception e) {
			}
		
			mediaStarSound.release();
		}				
	}

	public void InitGameSound(String filename)
	{
		try	
		{	
			mediaGameSound = null;
			
			mediaGameSound												=	MediaPlayer.create(mContext, mContext.getResources().getIdentifier(filename, "raw", szPackage));

			if (mediaGameSound == null) {
				Log.i("gbounce","Sound error");	
			}				
		}	
		catch (Exception e) {
			Log.i("gbounce","Sound error: " + e.toString());
		}		
	}
	
	public void UpdateCollectedStarsNo() {
		// Shows e.g. "3/10"; the shorts are cast to int before concatenation.
		render.starsCollectedText.Update(atlasExtra.GetWidth(extraStarCounter2Idx), 0.0f, (int)(collectedStarsNo) + "/" + (int)(totalStarsNo),0);
	}
	
	public void DrawMenuBubble(GL10 gl, GBounceCtrl pCtrl, boolean bMirror, int qIdx, byte qdeltax, byte qdeltay)
	{
		float deltaUserScale;
		
		if (atlasMenu != null) {
			// Bind atlas
			atlasMenu.BindTex(gl,render);
			
			// Draw 
			gl.glPushMatrix();
			gl.glTranslatef(pCtrl.pos.x,pCtrl.pos.y,0.0f);

			// Per-frame easing factor. At dt=50 ms it is 0.35; from dt≈72 ms up it is capped at
			// 0.5, so one slow frame closes at most half the remaining gap.
			deltaUserScale = (7.0f*dt)/1000.0f;
			if (deltaUserScale > 0.5f)
				deltaUserScale = 0.5f;
			
			if (pCtrl.bPressed) {
				if (pCtrl.dUser < 1.1f) 
				{
					// Eases toward 1.15 but is clamped at 1.1. Aiming past the limit lets the
					// value reach 1.1 in a finite number of frames instead of only approaching it.
					pCtrl.dUser += (1.15f - pCtrl.dUser)*deltaUserScale;				
					if (pCtrl.dUser >= 1.1f)	pCtrl.dUser = 1.1f;
				}
			}
			else {
				// Grow back to 1.0
				if (pCtrl.dUser < 1.0f) 
				{
					// Aims at 1.05 so the clamp to 1.0 ends the grow-back exactly.
					pCtrl.dUser += (1.05f - pCtrl.dUser)*deltaUserScale;				
					if (pCtrl.dUser >= 1.0f)	pCtrl.dUser = 1.0f;
				}
				
				// Decrease back to 1.0
				if (pCtrl.dUser > 1.0f) 
				{
					// Aims at 0.95 so the shrink ends exactly at 1.0 through the clamp below.
					pCtrl.dUser += (0.95f - pCtrl.dUser)*deltaUserScale;				
					if (pCtrl.dUser <= 1.0f)	pCtrl.dUser = 1.0f;
				}
			}
			
			gl.glScalef(pCtrl.dUser * pCtrl.scaleX, pCtrl.dUser * pCtrl.scaleY,1.0f);
			
			// Applied after the scale, so the offset is in scaled units. With dUser*scaleX = 1.5,
			// qdeltax = 4 moves the quad 6 units.
			gl.glTranslatef((float)qdeltax,(float)qdeltay,0.0f);
			
			atlasMenu.DrawQuad(gl,qIdx,false, (byte)1, (byte)0,(byte)0,false);								
			gl.glPopMatrix();

		}
	}	

	public void DrawMenuBubbleText(GL10 gl, GBounceCtrl pCtrl, boolean bMirror, int qIdx,int ofsText1_x, int ofsText1_y,int ofsText2_x, int ofsText2_y, boolean bSecondCol)
	{
		gl.glPushMatrix();
		
		gl.glTranslatef(pCtrl.pos.x,pCtrl.pos.y,0.0f);
		
		// Uses dUser as DrawMenuBubble last left it, so the text grows and shrinks with its
		// bubble.
		gl.glScalef(pCtrl.dUser * pCtrl.scaleTextX, pCtrl.dUser* pCtrl.scaleTextY,1.0f);
				
		if (pCtrl.text1 != null) {
			gl.glPushMatrix();
			gl.glTranslatef((float)ofsText1_x,(float)ofsText1_y,0.0f);
			
			pCtrl.text1.Draw(gl,render);
			
			gl.glPopMatrix();
		}

		if (bSecondCol) {
			// Green tint applies only to text2. The color is global GL state, so it is reset to
			// white afterwards.
			gl.glColor4f(0.3f, 1.0f, 0.3f, 1.0f);
		}		
		if (pCtrl.text2 != null) {
			gl.glPushMatrix();
			gl.glTranslatef((float)ofsText2_x,(float)ofsText2_y,0.0f);
			
			pCtrl.text2.Draw(gl,render);
			
			gl.glPopMatrix();
		}				
		if (bSecondCol) {
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}

		gl.glPopMatrix();
	}	

	public void DrawHappyEnd(GL10 gl)
	{
		// Draw end animation		
		introColR += 1.0f*dt/1000.0f;
		// Fades up by dt/1000 per frame, which is one second from 0 to full. At dt=16 ms that is
		// +0.016 a frame, about 63 frames.
		introColG += 1.0f*dt/1000.0f;
		introColB += 1.0f*dt/1000.0f;		
		
		if (introColR >= 1.0f) introColR = 1.0f;
		if (introColG >= 1.0f) introColG = 1.0f;
		if (introColB >= 1.0f) introColB = 1.0f;		
	
		gl.glColor4f(introColR, introColG, introColB, 1.0f);	
		// Full-screen background tinted by the fade color.
		render.DrawQuad(gl,currentBKTex[0],0,0,render.screenWidth,render.screenHeight);		
				
		gl.glPushMatrix();
		gl.glTranslatef(render.screenWidth/2.0f, render.screenHeight/2.0f, 0.0f);
		render.happyEndText.Draw(gl, render);
		gl.glPopMatrix();
		// Color is global GL state and must return to white, or later draws stay dimmed.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);		
	}	
	
	public void DrawChaosIntro(GL10 gl)
	{
		// Fade in the chaos intro screen
		introColR += 1.0f*dt/1000.0f;
		introColG += 1.0f*dt/1000.0f;
		introColB += 1.0f*dt/1000.0f;		
		
		if (introColR >= 1.0f) introColR = 1.0f;
		if (introColG >= 1.0f) introColG = 1.0f;
		if (introColB >= 1.0f) introColB = 1.0f;		
	
		gl.glColor4f(introColR, introColG, introColB, 1.0f);	
		render.DrawQuad(gl,currentBKTex[0],0,0,render.screenWidth,render.screenHeight);		
				
		gl.glPushMatrix();
		gl.glTranslatef(render.screenWidth/2.0f, render.screenHeight/2.0f, 0.0f);
		
		// Only exactly 7 selects the found text.
		if (GetCollectedKeys() == 7) {
			render.chaosKeysFoundText.Draw(gl, render);
		}
		else {
			render.chaosKeysNotFoundText.Draw(gl, render);
		}
		gl.glPopMatrix();
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);		
	}		

	public void DrawOutro(GL10 gl)
	{
		// Draw end animation		
		float scaleX;
		float continueTexY;
		
		introColR += 1.0f*dt/1000.0f;
		introColG += 1.0f*dt/1000.0f;
		introColB += 1.0f*dt/1000.0f;		
		
		if (introColR >= 1.0f) introColR = 1.0f;
		if (introColG >= 1.0f) introColG = 1.0f;
		if (introColB >= 1.0f) introColB = 1.0f;		
	
		// Scale relative to a 320-wide layout: a 480-wide screen gives 1.5.
		scaleX = render.screenWidth/ (float)320;
		
		
		// Start at 9/10 of the screen
		continueTexY = (render.screenHeight * 9)/10.0f;		
		atlasOutro.BindTex(gl,render);
		
		gl.glColor4f(introColR, introColG, introColB, 1.0f);	
		gl.glPushMatrix();
		gl.glTranslatef(render.screenWidth/2,render.screenHeight/2,0.0f);
		gl.glScalef(scaleX, scaleX, 1.0f);
		atlasOutro.DrawQuad(gl,intro0Idx,false, (byte)1, (byte)0,(byte)0,false);
		gl.glPopMatrix();
			
		// Press any key to continue
		gl.glPushMatrix();			
		
		gl.glTranslatef(render.screenWidth/2,continueTexY,0.0f);			
		atlasOutro.DrawQuad(gl,introContinueIdx,false, (byte)1, (byte)0,(byte)0,false);			
		gl.glPopMatrix();	
		
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);		
	}
	
	public void DrawIntro(GL10 gl)
	{		
						
		introColR += 1.0f*dt/1000.0f;
		introColG += 1.0f*dt/1000.0f;
		introColB += 1.0f*dt/1000.0f;		
		
		if (introColR >= 1.0f) introColR = 1.0f;
		if (introColG >= 1.0f) introColG = 1.0f;
		if (introColB >= 1.0f) introColB = 1.0f;		
		
		// Start at 9/10 of the screen
		float continueTexY = (render.screenHeight * 9)/10.0f;
		float mapScale = render.screenWidth / (float)320;
				
		
		// First intro screen
		if (gameState == 2) {
			atlasIntro.BindTex(gl,render);
			
			gl.glColor4f(introColR, introColG, introColB, 1.0f);	
			gl.glPushMatrix();
			gl.glTranslatef(render.screenWidth/2,render.screenHeight/2,0.0f);
			gl.glScalef(mapScale, mapScale, 1.0f);
			atlasIntro.DrawQuad(gl,intro0Idx,false, (byte)1, (byte)0,(byte)0,false);
			gl.glPopMatrix();
			
			// Press any key to continue
			gl.glPushMatrix();			
			gl.glTranslatef(render.screenWidth/2,continueTexY ,0.0f);
			gl.glScalef(mapScale, mapScale, 1.0f);			
			
			atlasIntro.DrawQuad(gl,introContinueIdx,false, (byte)1, (byte)0,(byte)0,false);			
			gl.glPopMatrix();	
		}
		// Second intro screen
		if (gameState == 3) {			
			atlasIntro.BindTex(gl,render);		

			gl.glColor4f(introColR, introColG, introColB, 1.0f);	
			gl.glPushMatrix();
			gl.glTranslatef(render.screenWidth/2,render.screenHeight/2 ,0.0f);
			gl.glScalef(mapScale, mapScale, 1.0f);
			atlasIntro.DrawQuad(gl,intro1Idx,false, (byte)1, (byte)0,(byte)0,false);
			gl.glPopMatrix();
			
			gl.glPushMatrix();
			gl.glTranslatef(render.screenWidth/2,continueTexY,0.0f);
			gl.glScalef(mapScale, mapScale, 1.0f);			
			
			atlasIntro.DrawQuad(gl,introContinueIdx,false, (byte)1, (byte)0,(byte)0,false);			
			gl.glPopMatrix();				
		}
		// Mission intro screen
		if (gameState == 4) {			
			atlasIntro.BindTex(gl,render);
			
			gl.glColor4f(introColR, introColG, introColB, 1.0f);	
			gl.glPushMatrix();
			gl.glTranslatef(render.screenWidth/2,render.screenHeight/2 ,0.0f);
			gl.glScalef(mapScale, mapScale, 1.0f);			
			atlasIntro.DrawQuad(gl,intro2Idx,false, (byte)1, (byte)0,(byte)0,false);			
			gl.glPopMatrix();
			
			// Press any key to continue
			gl.glPushMatrix();
			gl.glTranslatef(render.screenWidth/2,continueTexY ,0.0f);
			gl.glScalef(mapScale, mapScale, 1.0f);	
			
			atlasIntro.DrawQuad(gl,introContinueIdx,false, (byte)1, (byte)0,(byte)0,false);			
			gl.glPopMatrix();
			
			// Blink the mission text
			if (render.introMissionText != null) {
				// Visible only while gameTimer % 600 is 301–599, so the text blinks with a
				// 600-tick period.
				if (gameTimer % 600 > 300 ) {
					render.introMissionText.Draw(gl,render);	
				}
			}					
		}		
		
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);		
	}	

}
