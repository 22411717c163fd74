package com.rennefen.joylandbounce;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL10;

public class GBounceGame {
		
	 
	 
	 /**
	  * Used as the package name when resolving raw resource identifiers.
	  */
	 public String szPackage = "com.rennefen.joylandbounce";
	 
	 
 	 public void DrawInGameMenu	(GL10 gl)
	 { 
		
		 // state 5: game running
		 if(gameState == 5 && bPaused == true)
		 {
			 atlasMenu.BindTex(gl, render);
			 DrawMenuBubble(gl, theGUI.ctrls[20], false, menuBubBigUpIdx,(byte)0, (byte)5);		
			 DrawMenuBubble(gl, theGUI.ctrls[21], false, menuBubBigUpIdx,(byte)0, (byte)5);		
			 DrawMenuBubble(gl, theGUI.ctrls[22], false, menuBubBigUpIdx,(byte)0, (byte)5);		
			 DrawMenuBubble(gl, theGUI.ctrls[23], false, menuBubBigUpIdx,(byte)0, (byte)5);		
			
	 		 // Texts are drawn after all bubbles so they land on top of them.
	 		 DrawMenuBubbleText(gl, theGUI.ctrls[20], false, menuBubBigUpIdx, 0,0, 0,0, false);
	 		 DrawMenuBubbleText(gl, theGUI.ctrls[21], false, menuBubBigUpIdx, 0,-9, 0,9, false);
	 		 // soundOn indexes soundOnOffGLText, so it must stay within that array.
	 		 theGUI.ctrls[22].text2 = soundOnOffGLText[soundOn];
	 		 DrawMenuBubbleText(gl, theGUI.ctrls[22], false, menuBubBigUpIdx, 0,-9, 0,9, true);
	 		 DrawMenuBubbleText(gl, theGUI.ctrls[23], false, menuBubBigUpIdx, 0,0, 0,0, false);
			 
			 
				atlasExtra2.BindTex(gl, render);
				gl.glPushMatrix();
				float posX,posY;
				// Portrait puts the cloud centred horizontally, below the pause image; landscape
				// puts it at the top, left of the pause image.
				if(render.screenWidth<render.screenHeight)
				{
					posX = (render.screenWidth/2);
					posY = (atlasExtra.GetHeight(extraPauseIdx) + ((atlasExtra2.GetHeight(extraCloudIdx)/2.0f)) );
				}
				else
				{
					posX = (render.screenWidth - atlasExtra.GetWidth(extraPauseIdx) - (atlasExtra2.GetWidth(extraCloudIdx)/2.0f) );
					posY = ((atlasExtra2.GetHeight(extraCloudIdx)/2.0f));
				}				
				gl.glTranslatef(posX, posY, 0.0f);
				atlasExtra2.DrawQuad(gl, extraCloudIdx, false, (byte)1,(byte)0,(byte)0, false);
				// Offset of the paused text from the cloud centre; the push and pop keep both
				// translations local.
				gl.glTranslatef(-5.0f,8.0f, 0.0f);
				render.gamePausedText.Draw(gl, render);
				gl.glPopMatrix();		 
		 }
		 
	 }
	 
			public int dt = 0;
			public boolean bPaused = false;
			
			float sensorX;
			float sensorY;
			float sensorZ;
	 		
	 		
	 		int worldsCount;
	 		int levelsCount;
	 		public byte currentLevel;	 		
	 		public byte gameState;
	    		 	
	 		String[] worldLevelsPath;
	 		String[] worldTileTex;
	 		String[] worldBackgroundTex;	 		
	 		String[] worldTitle;
	 		boolean[] worldItemsOverTheBall;
	 		boolean[] worldItemsStatic;
	 		
	 		String[] worldSoundFile;
	 		
	 		String[] levelFile;
	 		String[] levelName;
	 		int[]	 levelWorldIdx;
	 		int[]	 levelSchemeIdx;
	 		int[]	 levelMapId;
	 		boolean[]	 levelHasKey;
	 		int[]	 levelBestTimes;
	 		int[]	 levelBestTimes_Quick;
	 		int[]	 levelDefaultBestTimes;
	 		glesFontText[] levelGLName;
	 		
	 		
	 		/**
	 		 * Raw readings are always stored, but only X and Y go to the ball, and only when it
	 		 * uses the sensor.
	 		 */
	 		public void UpdateSensor(float sensX, float sensY, float sensZ)
	 		{
	 			sensorX = sensX;
	 			sensorY = sensY;
	 			sensorZ = sensZ;
	 			if(theBall.bUseSensor==true)
		 			theBall.UpdateSensorGForce ( sensorX, sensorY );
	 		}
	 		public void SetDefaultsGForces()
	 		{
	 			theBall.defaultGForceX= 0.0000f;
	 			theBall.defaultGForceY= 0.0000f + 0.12f;
	 			theBall.playerGForceX = -0.0000f;
	 			theBall.playerGForceY =  0.0000f - 0.12f;
	 		}
	 		
	 		
	 		
	 		
	 		GLAtlas atlasExtra;
	 		GLAtlas atlasExtra2;
	 		GLAtlas atlasMenu;
	 		
	 		
	 		private final Semaphore semSensor;
	 		public void ReleaseSensorSemaphore()
	 		{	
	 			try {
	 				semSensor.release();
	 			} 
	 			catch (Exception e) {
	 			}	
	 			
	 		}
	 		
	 		/**
	 		 * If the wait is interrupted, the exception is swallowed and the method returns
	 		 * without a permit; the caller cannot tell.
	 		 */
	 		public void AcquireSensorSemaphore()
	 		{
	 			
	 			try {
	 				semSensor.acquire();
	 			} 
	 			catch (Exception e) {
	 			}	
	 		}
	 		
	 		
	 	GBounceGUI theGUI;
	 	GBounceBall theBall;	
	 	
	 	
	 	public String[]		controlModeName;
	 	public glesFontText[]  controlModeGLText;

	 	
	 	public String[]		layoutName;
	 	public glesFontText[]  layoutNameGLText;
	 	
	 	public String[]		soundOnOffName;
	 	public glesFontText[]  soundOnOffGLText;
	 	public byte soundOn;
	 	
	 	String 			szChaosKeysNotFound;
	 	String 			szChaosKeysFound;
	 	String 			szHappyEnd;
	 	
	 	
	 	
	 	GBounceRenderer render;
	 	
	 	
	 	/**
	 	 * The glyph size is saved and set to 24x24 for the menu texts, then restored. The
	 	 * chaos-key and ending texts are built with the caller's size.
	 	 */
	 	public void InitMenuGLText()
	 	{
	 		// menu option texts are built with a fixed glyph size, then the font size is restored
	 		float fx = render.theFont.chdx;
	 		float fy = render.theFont.chdy;
	 		render.theFont.chdx = 24.0f;
	 		render.theFont.chdy = 24.0f;
	 		int i;
	 		for(i=0; i<controlModeName.length; i++)
	 		{
	 			controlModeGLText[i] = null;
	 			controlModeGLText[i] = render.theFont.CreateNewText(16);
	 			controlModeGLText[i].Update(0.0f, 0.0f, controlModeName[i], 24);
	 		}
	 		for(i=0; i<layoutName.length; i++)
	 		{
	 			layoutNameGLText[i] = null;
	 			layoutNameGLText[i] = render.theFont.CreateNewText(16);
	 			layoutNameGLText[i].Update(0.0f, 0.0f, layoutName[i], 24);
	 		}
	 		for(i=0; i<soundOnOffName.length; i++)
	 		{
	 			soundOnOffGLText[i] = null;
	 			soundOnOffGLText[i] = render.theFont.CreateNewText(16);
	 			soundOnOffGLText[i].Update(0.0f, 0.0f, soundOnOffName[i], 24);
	 		}
	 		render.gamePausedText = null;
	 		render.gamePausedText = render.theFont.CreateNewText(16);
	 		render.gamePausedText.Update(0.0f, 0.0f, "GAME PAUSED", 24);
	 		render.theFont.chdx = fx;
	 		render.theFont.chdy = fy;
	 		
	 		render.chaosKeysNotFoundText = null;
	 		render.chaosKeysNotFoundText = render.theFont.CreateNewText(256);
	 		render.chaosKeysNotFoundText.UpdateWrapText(0.0f, 0.0f, szChaosKeysNotFound, 24, 250, 24);
	 		render.chaosKeysFoundText = null;
	 		render.chaosKeysFoundText = render.theFont.CreateNewText(256);
	 		render.chaosKeysFoundText.UpdateWrapText(0.0f, 0.0f, szChaosKeysFound, 24, 250, 24);
	 		render.happyEndText = null;
	 		render.happyEndText = render.theFont.CreateNewText(128);
	 		render.happyEndText.UpdateWrapText(0.0f, 0.0f, szHappyEnd, 24, 250, 24);
	 		
	 		// intro text scales with the screen width
	 		fx = render.theFont.chdx;
	 		fy = render.theFont.chdy;
	 		// Glyph size is width/18; a 480-wide screen gives about 26.7.
	 		render.theFont.chdx = render.screenWidth/18.0f;
	 		render.theFont.chdy = render.screenWidth/18.0f;
	 		render.introMissionText = null;
	 		render.introMissionText = render.theFont.CreateNewText(128);
	 		// oldHeight is a 320x480 layout scaled to this width. With 480x800, scale is 1.5,
	 		// oldHeight 720, and y = 40 + 90 = 130. The wrap width is 7/10 of the screen, 336
	 		// here.
	 		float mapScale = render.screenWidth/320.0f;
	 		float oldHeight = 480.0f*mapScale;
	 		render.introMissionText.UpdateWrapText(render.screenWidth/2.0f,
	 				(render.screenHeight - oldHeight)/2.0f + oldHeight/8.0f,
	 				"FOLLOW \n THE STARS AND RESCUE THE MOON! ", 24, render.screenWidth*7/10, 24);
	 		render.theFont.chdx = fx;
	 		render.theFont.chdy = fy;
	 	}
		
		int extraPauseIdx;
		int extraCloudIdx;
		int menuBubBigUpIdx;
		
		int cameraPosX, cameraPosY,oldCameraPosX, oldCameraPosY;
		
		int mapMoveTimerFull;
		int mapMoveTimer;
		int mapCurrCheckpoint;
		int mapLastCheckpoint;
		boolean bUpdateSelectedLevelName;
		int mapSelectedLevel;
		
		public boolean bRescuingMoon;
		public boolean[] secretKeyWorldsState;
		
		public void MoveMap(int xdir, int ydir)
		{
			// state 11: levels map
			if(gameState == 11)
			{
				mapLastCheckpoint = mapCurrCheckpoint;
				mapCurrCheckpoint += xdir;
				// vertical moves only step between checkpoints 5 and 6
				if( (xdir==0 && mapCurrCheckpoint==5 && ydir>0) || (xdir==0 && mapCurrCheckpoint==6 && ydir<0) )
					mapCurrCheckpoint += ydir;
				if(mapCurrCheckpoint<=0)
					mapCurrCheckpoint = 0;
				// Clamps to the range 0 to checkpointsNo-1.
				if(mapCurrCheckpoint>=render.theLevel.checkpointsNo)
					mapCurrCheckpoint = render.theLevel.checkpointsNo-1;
				// Every move call restarts the slide timer, even when the checkpoint is unchanged.
				mapMoveTimer = mapMoveTimerFull;
				if(mapLastCheckpoint!=mapCurrCheckpoint)
				{
					bUpdateSelectedLevelName = true;
					// Changing checkpoint clears the selection to -1 and flags the name for
					// refresh.
					mapSelectedLevel = -1;
				}
			}
		}
		
		public void UpdateCamera(GBounceRenderer render)
		{
			oldCameraPosX = cameraPosX;
			oldCameraPosY = cameraPosY;
			int camScrWidth = render.screenWidth;
			int camScrHeight = render.screenHeight;
			int delta1X = 0;
			int delta2X = 0;
			int delta1Y = 0;
			int delta2Y = 0;
			// while running, keep the ball inside the middle third of the screen
			if(gameState == 5)
			{
				// The target is the ball position plus twice the eye offset. delta1 is negative
				// when the target is left of or above the first third, and delta2 is positive past
				// two thirds. With width 480, camera 0 and target x 100, delta1X = 100 - 160 =
				// -60.
				delta1X = (int)(theBall.posX + theBall.eyesDisplX*2.0f - cameraPosX - camScrWidth/3);
				delta2X = (int)(theBall.posX + theBall.eyesDisplX*2.0f - cameraPosX - camScrWidth*2/3);
				delta1Y = (int)(theBall.posY + theBall.eyesDisplY*2.0f - cameraPosY - camScrHeight/3);
				delta2Y = (int)(theBall.posY + theBall.eyesDisplY*2.0f - cameraPosY - camScrHeight*2/3);
			}
			// on the levels map, slide between checkpoints
			if(gameState == 11)
			{
				if(mapMoveTimer>0)
				{
					mapMoveTimer -= dt;
					if(mapMoveTimer<=0)
						mapMoveTimer = 0;
				}
				if(mapCurrCheckpoint!=mapLastCheckpoint)
				{
					// Linear slide from the last checkpoint to the current one: with a full timer
					// the camera sits on the last one, and at zero on the current one. With
					// full=500, timer=250, last x=100 and current x=300, x = 300 + 250*(-200)/500
					// = 200. The product comes before the division so integer math keeps
					// precision. mapMoveTimerFull must not be zero.
					cameraPosX = render.theLevel.checkpointX[mapCurrCheckpoint] + mapMoveTimer
							* (render.theLevel.checkpointX[mapLastCheckpoint] - render.theLevel.checkpointX[mapCurrCheckpoint]) / mapMoveTimerFull;
					cameraPosY = render.theLevel.checkpointY[mapCurrCheckpoint] + mapMoveTimer
							* (render.theLevel.checkpointY[mapLastCheckpoint] - render.theLevel.checkpointY[mapCurrCheckpoint]) / mapMoveTimerFull;
				}
				else
				{
					cameraPosX = render.theLevel.checkpointX[mapCurrCheckpoint];
					cameraPosY = render.theLevel.checkpointY[mapCurrCheckpoint];
				}
				// Screens shorter than 480 are shifted down by half the shortfall; a height of 400
				// adds 40.
				if(render.screenHeight<480)
					cameraPosY += (480-render.screenHeight)/2;
			}
			// currentLevel is checked before it indexes levelWorldIdx. Each camera shift is also
			// passed to TranslateOverlayItems for that world, so both move by the same amount.
			if(gameState == 5 && !bRescuingMoon && currentLevel>=0 && currentLevel<levelsCount)
			{
				byte wid = (byte)levelWorldIdx[currentLevel];
				if(delta1X<0)
				{
					cameraPosX += delta1X;
					TranslateOverlayItems(wid, delta1X, 0);
				}
				if(delta2X>0)
				{
					cameraPosX += delta2X;
					TranslateOverlayItems(wid, delta2X, 0);
				}
				if(delta1Y<0)
				{
					cameraPosY += delta1Y;
					TranslateOverlayItems(wid, 0, delta1Y);
				}
				if(delta2Y>0)
				{
					cameraPosY += delta2Y;
					TranslateOverlayItems(wid, 0, delta2Y);
				}
			}
		}

		/**
		 * Reads the first ten entries, so secretKeyWorldsState must hold at least ten.
		 */
		public int GetCollectedKeys()
		{
			int no=0;
			for(int i=0; i<10;i++)
				if(secretKeyWorldsState[i]==true)
				{
					no++;
				}
			return no;
	 		
		}
	 		
	 		
	 		/**
	 		 * The file holds a count line, then six lines per level: file, name, world index,
	 		 * scheme index, map id and key flag. Any parse error is only logged, and whatever was
	 		 * assigned before it stays as it is.
	 		 */
	 		public void ReadLevelsList(Context context, String szFile)
	 		{
	 			try{
	 				InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(szFile, "raw",szPackage) );

	 				StringBuffer buffFileDescriptor = new StringBuffer();
	 				byte b[] = new byte[1];
	 				// Each byte is decoded on its own, so these files must be single-byte text; a
	 				// multi-byte character would be split into separate broken characters.
	 				while( is.read(b) != -1)
	 					buffFileDescriptor.append( new String(b) );							
	 				is.close();
	 				String strFileDescriptor = buffFileDescriptor.toString();
	 				int end=0;
	 				int start=0;
	 				end = strFileDescriptor.indexOf('\n', start);		
	 				// Every line must end in CRLF: substring(start, end-1) drops the character
	 				// before '\n', so a file with bare '\n' endings loses the last real character
	 				// of each line. A missing final newline makes indexOf return -1 and substring
	 				// throw, which the catch below only logs.
	 				String szTemp = strFileDescriptor.substring(start, end-1);
	 				start = end+1;
	 				
	 				levelsCount= Integer.parseInt(szTemp);
	 				
	 				levelFile=		null;
	 				levelName=		null;
	 				levelWorldIdx = null;
	 				levelSchemeIdx = null;
	 				levelMapId = null;
	 				levelHasKey = null;
	 				levelBestTimes = null;
	 				levelBestTimes_Quick = null;
	 				levelGLName = null;
	 				
	 	 			System.gc();
	 	 			
	 				levelFile=		new String[levelsCount];
	 				levelName= 		new String[levelsCount];
	 				levelWorldIdx = new int[levelsCount];
	 				levelSchemeIdx = new int[levelsCount];
	 				levelMapId = new int[levelsCount];
	 				levelHasKey = new boolean[levelsCount];
	 				levelBestTimes = new int[levelsCount];	
	 				levelBestTimes_Quick = new int[levelsCount];	
	 				levelDefaultBestTimes = new int[levelsCount];
	 				levelGLName = new glesFontText[levelsCount];
	 					
	 				for(int i=0;i<levelsCount; i++)
	 				{
	 	 				end = strFileDescriptor.indexOf('\n', start);		
	 	 				levelFile[i] = strFileDescriptor.substring(start, end-1);
	 	 				start = end+1;

	 	 				end = strFileDescriptor.indexOf('\n', start);		
	 	 				levelName[i] = strFileDescriptor.substring(start, end-1);
	 	 				start = end+1;

	 	 				end = strFileDescriptor.indexOf('\n', start);		
	 	 				szTemp = strFileDescriptor.substring(start, end-1);
	 	 				levelWorldIdx[i] = Integer.parseInt(szTemp);
	 	 				start = end+1;

	 	 				end = strFileDescriptor.indexOf('\n', start);		
	 	 				szTemp = strFileDescriptor.substring(start, end-1);
	 	 				levelSchemeIdx[i] = Integer.parseInt(szTemp);
	 	 				start = end+1;
	 	
	 	 				end = strFileDescriptor.indexOf('\n', start);		
	 	 				szTemp = strFileDescriptor.substring(start, end-1);
	 	 				levelMapId[i] = Integer.parseInt(szTemp);
	 	 				start = end+1;
	 	 	 					
	 	 				end = strFileDescriptor.indexOf('\n', start);		
	 	 				szTemp = strFileDescriptor.substring(start, end-1);
	 	 				// Any value above zero marks the level as holding a key; zero or negative
	 	 				// means none.
	 	 				if( Integer.parseInt(szTemp)>0)
	 	 					levelHasKey[i] = true;
	 	 				else
	 	 					levelHasKey[i] = false;
	 	 				start = end+1;
	 	 					
	 	 				
	 	 				levelGLName[i] = null;
	 				}
	 				is.close();
	 			}
	 			catch(Exception e)
	 			{
	 				Log.i("gbounce", "ERROR load levles list: "+e.toString());
	 			}
	 		}

	 		/**
	 		 * Must run after ReadLevelsList, because it reads levelsCount lines into
	 		 * levelDefaultBestTimes, which that method allocates. A line of "75" becomes 75000.
	 		 */
	 		public void ReadLevelsDefaultTimes(Context context, String szFile)
	 		{
	 			int end=0;
	 			int start=0;
	 			
	 			try{
	 				InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(szFile, "raw",szPackage) );

	 				StringBuffer buffFileDescriptor = new StringBuffer();
	 				byte b[] = new byte[1];
	 				while( is.read(b) != -1)
	 					buffFileDescriptor.append( new String(b) );							
	 				is.close();
	 				String strFileDescriptor = buffFileDescriptor.toString();
	 				
	 					
	 				for(int i=0;i<levelsCount; i++)
	 				{
	 					end = strFileDescriptor.indexOf('\n', start);		
	 					String szTemp = strFileDescriptor.substring(start, end-1);
	 					start = end+1;
	 					// file holds seconds, stored as milliseconds
	 					levelDefaultBestTimes[i] = 1000 * Integer.parseInt(szTemp);
	 				}
	 			
	 			}
	 			catch(Exception e)
	 			{
	 				Log.i("gbounce", "ERROR load default level times: "+e.toString());
	 			}
	 		}

	 		
	 		
	 		/**
	 		 * The file holds a count line, then seven lines per world: levels path, tile texture,
	 		 * background texture, title, an "-over" flag line, sound file and a "-static" flag
	 		 * line.
	 		 */
	 		public void ReadWorldList(Context context, String szFile)
	 		{
	 			try{
	 				InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(szFile, "raw",szPackage) );

	 				StringBuffer buffFileDescriptor = new StringBuffer();
	 				byte b[] = new byte[1];
	 				while( is.read(b) != -1)
	 					buffFileDescriptor.append( new String(b) );							
	 				is.close();
	 				String strFileDescriptor = buffFileDescriptor.toString();
	 				int end=0;
	 				int start=0;
	 				end = strFileDescriptor.indexOf('\n', start);		
	 				String szTemp = strFileDescriptor.substring(start, end-1);
	 				start = end+1;
	 				
	 				
	 				
	 				worldsCount= Integer.parseInt(szTemp);
					Log.i("gbounce", "load world list: worlds="+worldsCount);
	 				worldLevelsPath=		null;
	 				worldTileTex=			null;
	 				worldBackgroundTex=		null;
	 				worldTitle=				null;
	 				worldItemsOverTheBall=  null;
	 				
	 				System.gc();
	 				
	 				
	 				worldLevelsPath=		new String[worldsCount];
	 				worldTileTex=			new String[worldsCount];
	 				worldBackgroundTex=		new String[worldsCount];
	 				worldTitle=				new String[worldsCount];
	 				worldItemsOverTheBall=  new boolean[worldsCount];
	 				worldItemsStatic=  new boolean[worldsCount];
	 				worldSoundFile= new String[worldsCount];
	 				
	 				for(int i=0;i<worldsCount; i++)
	 				{
	 					end = strFileDescriptor.indexOf('\n', start);		
	 					worldLevelsPath[i] = strFileDescriptor.substring(start, end-1);
	 					start = end+1;

	 					end = strFileDescriptor.indexOf('\n', start);		
	 					worldTileTex[i] = strFileDescriptor.substring(start, end-1);
	 					start = end+1;

	 					end = strFileDescriptor.indexOf('\n', start);		
	 					worldBackgroundTex[i] = strFileDescriptor.substring(start, end-1);
	 					start = end+1;

	 					end = strFileDescriptor.indexOf('\n', start);		
	 					worldTitle[i] = strFileDescriptor.substring(start, end-1);
	 					start = end+1;

	 					end = strFileDescriptor.indexOf('\n', start);
	 					szTemp = strFileDescriptor.substring(start, end-1);
	 					start = end+1;
	 					// Only the exact text "-over" sets the flag; any other text on this line
	 					// clears it.
	 					if(szTemp.compareTo("-over")==0)
	 						worldItemsOverTheBall[i] = true;
	 					else
	 	 					worldItemsOverTheBall[i] = false;
 					
	 					
	 					end = strFileDescriptor.indexOf('\n', start);
	 					szTemp = strFileDescriptor.substring(start, end-1);
	 					worldSoundFile[i] = szTemp;
	 					start = end+1;

	 					end = strFileDescriptor.indexOf('\n', start);
	 					szTemp = strFileDescriptor.substring(start, end-1);
	 					start = end+1;
	 					if(szTemp.compareTo("-static")==0)
	 						worldItemsStatic[i] = true;
	 					else
	 						worldItemsStatic[i] = false;

	 					
	 					
	 					Log.i("gbounce", "world="+i+" path="+worldLevelsPath[i]+" tiletex="+worldTileTex[i]+" background="+worldBackgroundTex[i]+" title="+worldTitle[i]);
	 					
	 				}
	 				is.close();
	 			}
	 			catch(Exception e)
	 			{
	 				Log.i("gbounce", "ERROR load world list: "+e.toString());
	 			}
	 		}

		 
	
}
