package com.rennefen.joylandbounce;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;

import javax.microedition.khronos.opengles.GL10;

public class GBounceGame {

	public Context mContext;

	public void PickLevelOnMap(int x, int y) {
		// Touch coordinates are scaled into a 320-wide logical space. For example, with
		// screenWidth 640 the ratio is 2 and a touch at (200,300) becomes (100,150).
		float ratio = (float)render.screenWidth/(float)320;
		// convert the x, y coordinates
		x = (int)((float)x / ratio);
		y = (int)((float)y / ratio);
		// check for levels
		for(int i=1;i<36;i++) {
			for(int j=0;j<level.gameItemsNo;j++) {
				GItemInst pInst = level.gameItems[j];
				if(pInst.bEnabled) {
					if(pInst.id == 523) {
						// item 523 selects the extra map entry
						int diffx_1 = Math.abs(pInst.posX - cameraPosX - x);
						int diffy_1 = Math.abs(pInst.posY - cameraPosY - y);
						// A hit is within 29 units on each axis of the item's camera-relative
						// position. Lower level numbers win, and item 523 is tested before the
						// level match of the same item.
						if(diffx_1<30&&diffy_1<30) {
							// 37 is the map selection value for the extra entry; regular levels
							// use 1..35.
							mapSelectedLevel = 37;
							mapSelectedLevelPx = pInst.posX;
							mapSelectedLevelPy = pInst.posY;
							bUpdateSelectedLevelName = true;
							return;
						}
					}
					if(pInst.instId == levelMapId[i] && pInst.bEnabled) {
						int diffx_1 = Math.abs(pInst.posX - cameraPosX - x);
						int diffy_1 = Math.abs(pInst.posY - cameraPosY - y);
						if(diffx_1<30&&diffy_1<30) {
							mapSelectedLevel = (byte)i;
							mapSelectedLevelPx = pInst.posX;
							mapSelectedLevelPy = pInst.posY;
							bUpdateSelectedLevelName = true;
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Each load request runs in two passes. The first call only sets render.bDrawLoading and
	 * returns, and the real load happens on a later call once the flag is already true. The
	 * else-if chain handles one request per call, in this priority: map, level, main menu, intro,
	 * ending, chaos intro, happy end.
	 */
	public void CheckStateChanges(GL10 gl, GBounceLevel lvl, GBounceRenderer render) {
		if(nJumpToNextLevelTimer>0) {
			// Compound assignment narrows the int result back to short. The timer is clamped to 0
			// below once it runs out.
			nJumpToNextLevelTimer-=dt;

			if(nJumpToNextLevelTimer<=0) {
				nJumpToNextLevelTimer = 0;
				if(bSecretKeyInCurrlevel && bSecretKeyFoundCurrLevel) {
					// The world's key is marked before GetCollectedKeys is checked, so a seventh
					// key found in this level already counts toward the total of 7.
					secretKeyWorldsState[levelWorldIdx[currentLevel]] = true;
					if(GetCollectedKeys()==7 && bMoonSaved) {
						bLoadNextLevel = false;
						bLoadChaosIntro = true;
						return;
					}else {
						bLoadNextLevel = true;
					}
				}else{
					bLoadNextLevel = true;
				}
			}
		}

		if(bLoadMap) {
			if(render.bDrawLoading) {
				parentActivity.ShowAd(false);
				bLoadMap = false;
				ClearLevelStates();
				lvl.LoadLevel(render.mContext, gl, "map_world", this, render.theItemLib);
				LoadWorldTextures(gl,-1,render);

				// The camera is centered on the current checkpoint of the map.
				cameraPosX = (int)(lvl.checkpointX[mapCurrCheckpoint] - (render.screenWidth/2));
				cameraPosY = (int)(lvl.checkpointY[mapCurrCheckpoint] - (render.screenHeight/2));
				atlasExtra = render.theItemLib.atlasses[render.theItemLib.atlasExtraIdx].pAtlas;
				atlasMap2 = render.theItemLib.atlasses[render.theItemLib.GetAtlasNamed("MAP2")].pAtlas;
				mapLevelIconIdx = atlasMap2.GetQuadIndex("MAP2_level_button");
				mapMenuButtonIdx = atlasMap2.GetQuadIndex("MAP2_menu");
				// If the item library holds no extras atlas, it is loaded from its own file
				// instead.
				if(atlasExtra==null) {
					// create the atlas
					atlasExtra = new GLAtlas();
					atlasExtra.SetFileName("extra.gla");
					atlasExtra.Load(mContext,gl,render);
				}

				ballBackIdx = atlasExtra.GetQuadIndex("extra_ball");
				ballMouthIdx = atlasExtra.GetQuadIndex("ball_mouth");
				ballEyes1Idx = atlasExtra.GetQuadIndex("ball_eyes_1");
				ballSquash1Idx = atlasExtra.GetQuadIndex("ball_squash_1");
				ballSquash2Idx = atlasExtra.GetQuadIndex("ball_squash_2");

				theBall.Reset(this, lvl);
				theBall.bHasReachedTarget = true;
				render.bMustUpdateOcclusion = true;

				ResetSpecialStars();
				UpdateLevelsOnMap();

				gameState = 11;	// map
				// -1 means no level is selected on the map.
				mapSelectedLevel = -1;
				bUpdateSelectedLevelName = true;

				parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				parentActivity.mGLSurfaceView.postInvalidate();

				ignoreTouchTimer = 500;
				fadeTimer = FADE_TIME;

				render.bDrawLoading = false;
			}else {
				render.bDrawLoading = true;
			}
		}else
		if(bLoadNextLevel || bLoadCurrentLevel) {
			// In multiplayer, a next-level request ends the game instead of loading a level.
			if(bLoadNextLevel && multi_bMultiplay) {
				finishMultiplayerGame();
			}else {
				if(render.bDrawLoading) {
					parentActivity.SaveGameSession();
					ClearLevelStates();
					StopGameSound();
					// load next level
					if(bLoadNextLevel) {
						bLoadNextLevel = false;
						// Finishing the moon level with the moon saved goes to the ending and
						// returns before currentLevel is incremented.
						if(currentLevel==RESCUE_MOON_LEVEL_ID && bMoonSaved) {
							// end game, all is good
							highestLevel--;
							bLoadEnding = true;
							return;
						}else{
							currentLevel++;
							// After the increment, level 1 means level 0 was just finished.
							// Outside the in-game tutorial this returns to the main menu instead
							// of loading a level.
							if(!bInGameTutorial&&currentLevel==1) {
								// end of tutorial, return to main menu
								bLoadNextLevel = false;
								bLoadCurrentLevel = false;
								bSetMainMenu = true;
								theGUI.ResetButtons();
								return;
							}else{
								bInGameTutorial = false;
								// pass to next level
								if(currentLevel>=levelsCount) {
									currentLevel--;
									bLoadNextLevel = false;
									bLoadCurrentLevel = false;
									bLoadHappyEnd = true;
									return;
								}else
								if(currentLevel==RESCUE_MOON_LEVEL_ID && bQuickGame) {
									bLoadHappyEnd = true;
									return;
								}else
								if(currentLevel==RESCUE_MOON_LEVEL_ID && bMoonSaved) {
									// intro for end
									bLoadChaosIntro = true;
									return;
								}
							}
						}
					}

					// This clamp keeps currentLevel a valid index into levelFile and
					// levelWorldIdx, including for bLoadCurrentLevel requests.
					if(currentLevel<0)
						currentLevel = 0;
    				if(currentLevel>=levelsCount)
    					currentLevel=(byte)(levelsCount-1);
					// set the level
					if(!multi_bMultiplay && currentLevel>highestLevel)
						highestLevel = currentLevel;
					// clear intro atlas
					if(atlasIntro!=null) {
						atlasIntro.Clear(gl);
					}
					if(atlasOutro!=null) {
						atlasOutro.Clear(gl);
					}
					scoresLevelsCount = highestLevel;

					// Both requests are cleared before loading, so the next call does not start
					// the same load again.
					bLoadNextLevel = false;
					bLoadCurrentLevel = false;
					
					System.gc();
					
					lvl.LoadLevel(render.mContext, gl, levelFile[currentLevel], this, render.theItemLib);
					LoadWorldTextures(gl,levelWorldIdx[currentLevel],render);

					System.gc();
					
					theBall.Reset(this, lvl);
					if(multi_bMultiplay) {
						secondBall.Multiplay_Init();
						secondBall.Reset(this, lvl);
						ResetMultiPlayerGame();
						// Only the non-owner starts with a send delay and a position-save
						// countdown.
						if(!multi_iAmTheOwner) {
							multi_sendUpdateTimer = 1500;
							multi_savePlayerPosTimer = multi_savePlayerPosTimerFull;
						}
					}
					cameraPosX = (int)(theBall.posX - (render.screenWidth/2));
					cameraPosY = (int)(theBall.posY - (render.screenHeight/2));
					atlasExtra = render.theItemLib.atlasses[render.theItemLib.atlasExtraIdx].pAtlas;
					atlasExtra2 = render.theItemLib.atlasses[render.theItemLib.atlasExtra2Idx].pAtlas;

					if(atlasExtra==null) {
						// create the atlas
						atlasExtra = new GLAtlas();
						atlasExtra.SetFileName("extra.gla");
						atlasExtra.Load(mContext,gl,render);
						atlasExtra.InitVBO(gl, bUseVBO);
					}
					if(atlasExtra2==null) {
						// create the atlas
						atlasExtra2 = new GLAtlas();
						atlasExtra2.SetFileName("extra_2.gla");
						atlasExtra2.Load(mContext,gl,render);
						atlasExtra2.InitVBO(gl, bUseVBO);
					}

					atlasExtra.InitBatchQuads(24);
			    	GLAtlas atlasPupils = render.theItemLib.atlasses[7].pAtlas;
			    	if(atlasPupils!=null) {
				    	// The floats are texture fractions and the shorts are the same quad in
				    	// pixels. For example, 0.021484375 × 512 = 11.
				    	atlasPupils.AddNewExtraQuad("snow_flake", 0.939453125f,0.41796875f,0.021484375f,0.021484375f, (short)11,(short)11);
				    	atlasPupils.AddNewExtraQuad("snow_flake2", 0.970703125f,0.41796875f,0.015625f,0.015625f, (short)8,(short)8);
			    		atlasPupils.ReallocAndAddExtraQuads();
			    	}
					// Extra quads must be added before ReallocAndAddExtraQuads, and but_pause is
					// looked up only after that call.
					atlasExtra.AddNewExtraQuad("but_pause",0.490234375f, 0.8359375f, 0.14453125f, 0.125f, (short)74,(short)32);
					atlasExtra.ReallocAndAddExtraQuads();

					ballBackIdx = atlasExtra.GetQuadIndex("extra_ball");
					ballMouthIdx = atlasExtra.GetQuadIndex("ball_mouth");
					ballEyes1Idx = atlasExtra.GetQuadIndex("ball_eyes_1");
					ballSquash1Idx = atlasExtra.GetQuadIndex("ball_squash_1");
					ballSquash2Idx = atlasExtra.GetQuadIndex("ball_squash_2");
					targetIdx = atlasExtra.GetQuadIndex("portal_spiral_orange");
					collectStarIdx = atlasExtra.GetQuadIndex("collect_main_01");
					arrowIdx = atlasExtra.GetQuadIndex("extra_13");
					levelCompletedIdx = atlasExtra2.GetQuadIndex("extra_box");
					msgBubbleIdx = atlasExtra2.GetQuadIndex("extra_bubble");
					msgBubbleBigIdx = atlasExtra2.GetQuadIndex("extra_bubble_big");
					extraPauseIdx = atlasExtra.GetQuadIndex("but_pause");
					extraCloudIdx = atlasExtra2.GetQuadIndex("extra_cloud");
					extraStarCounter1Idx = atlasExtra.GetQuadIndex("star_counter_icon");
					extraMidgetIdx = atlasExtra.GetQuadIndex("extra_midget");
					
					// The target radius is half the quad height. For example, a height of 64 gives
					// 32.
					lvl.targetRadius = (short)((int)((float)atlasExtra.GetHeight(targetIdx) / (float)2));
					
					UpdateCollectedStarsNo();
					InitOverlayObjects((byte)levelWorldIdx[currentLevel]);
					ResetSpecialStars();

					nPortalClosingTimer = 0;

					render.bMustUpdateOcclusion = true;
					// Any control mode above 0 uses the sensor; 0 uses touch.
					if(currControlMode>0)
						theBall.bUseSensor = true;
					else
						theBall.bUseSensor = false;

					gameState = 5;	// playing
					bPaused = false;

					tutScaleMsg = 0;
					tutorialState = 0;

					// Any layout value other than 0, 1 or 2 leaves the requested orientation
					// unchanged.
					switch(currLayout) {
						case 0:parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);break;
						case 1:parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);break;
						case 2:parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);break;
					}
					parentActivity.mGLSurfaceView.postInvalidate();
					if(soundOn>0)
						PlayGameSound();
					
					if(bQuickGame) {
						lastGameArcade = 1;
					}else{
						lastGameArcade = 0;
					}

					ignoreTouchTimer = 1500;
					delayLoadTimer = 2000;
					
					parentActivity.ShowAd(true);
				}else {
					render.bDrawLoading = true;
				}
			}
		}else
		if(bSetMainMenu) {
			// Ads, music and multiplayer are turned off on every call, including the first waiting
			// pass.
			parentActivity.ShowAd(false);

			StopGameSound();
			multi_bMultiplay = false;

			if(render.bDrawLoading) {
				parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				parentActivity.mGLSurfaceView.postInvalidate();
				bSetMainMenu = false;
				gl.glEnable(GL10.GL_TEXTURE_2D);

				render.theLevel.Clear();
				render.theItemLib.ClearEmployedFlags();
				render.theItemLib.ClearItemsFlags();
				render.theItemLib.ClearUnemployedAtlasses(gl,this);

				if(atlasMenu==null) {
					atlasMenu = new GLAtlas();
				}
				atlasMenu.SetFileName("menu.gla");
				atlasMenu.Load(mContext,gl,render);

				menuBkIdx = atlasMenu.GetQuadIndex("menu_bk");
				menuBubBigUpIdx = atlasMenu.GetQuadIndex("menu_bub_big_up");
				menuInfoIcon = atlasMenu.GetQuadIndex("menu_i");
				menuInfoPanelIdx = atlasMenu.GetQuadIndex("menu_box");

				theGUI.buttonsWidth = atlasMenu.GetWidth(menuBubBigUpIdx);
				theGUI.buttonsHeight = atlasMenu.GetHeight(menuBubBigUpIdx);

				menuArrowUpIdx = atlasMenu.GetQuadIndex("menu_arrow_up");
				menuArrowDownIdx = atlasMenu.GetQuadIndex("menu_arrow_dn");

				if(menuState==MENUSTATE_MAIN) {		// back to main menu
					theGUI.currentSet = 0;
				}
				parentActivity.ShowAd(false);
				gameState = 1;	// menu
				fadeTimer = FADE_TIME;

				render.bDrawLoading = false;
			}else {
				render.bDrawLoading = true;
			}
		}else
		if(bLoadIntro) {
			if(render.bDrawLoading) {
				parentActivity.ShowAd(false);
				//intro
				bLoadIntro = false;
				if(bQuickGame) {
					bInGameTutorial = false;
					currentLevel = 1;
					// bDrawLoading is left true here, so on the next call the level branch finds
					// it set and loads level 1 at once, with no second waiting pass.
					bLoadCurrentLevel = true;
					ignoreTouchTimer = 500;
				}else{
					if(atlasIntro==null) {
						atlasIntro = new GLAtlas();
					}
					atlasIntro.SetFileName("intro.gla");
					atlasIntro.Load(mContext,gl,render);

					intro0Idx = atlasIntro.GetQuadIndex("intro_0");
					intro1Idx = atlasIntro.GetQuadIndex("intro_1");
					intro2Idx = atlasIntro.GetQuadIndex("intro_2");
					introContinueIdx = atlasIntro.GetQuadIndex("intro_continue");

					introColR = 0;
					introColG = 0;
					introColB = 0;

					gameState = 2;	// intro
					ignoreTouchTimer = 500;

					render.bDrawLoading = false;
				}
			}else {
				render.bDrawLoading = true;
			}
		}else
		if(bLoadEnding) {
			parentActivity.ShowAd(false);
			if(render.bDrawLoading) {
				bLoadEnding = false;
				if(atlasOutro==null) {
					atlasOutro = new GLAtlas();
				}
				atlasOutro.SetFileName("outro.gla");
				atlasOutro.Load(mContext,gl,render);
				intro0Idx = atlasOutro.GetQuadIndex("outro_0");
				introContinueIdx = atlasOutro.GetQuadIndex("outro_continue");

				introColR = 0;
				introColG = 0;
				introColB = 0;

				ignoreTouchTimer = 1000;
				gameState = 7;	// ending
				render.bDrawLoading = false;

				parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				parentActivity.mGLSurfaceView.postInvalidate();
			}else {
				render.bDrawLoading = true;
			}
		}else
		if(bLoadChaosIntro) {
			// The chaos intro and happy end skip the two-pass handshake and clear bDrawLoading
			// immediately.
			parentActivity.ShowAd(false);
			introColR = 0;
			introColG = 0;
			introColB = 0;

			bLoadChaosIntro = false;
			render.bDrawLoading = false;

	    	LoadWorldTextures(gl, 7, render);
	    	
			gameState = 9;	// chaos intro
		}else
		if(bLoadHappyEnd) {
			parentActivity.ShowAd(false);
			parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			parentActivity.mGLSurfaceView.postInvalidate();

			introColR = 0;
			introColG = 0;
			introColB = 0;

			bLoadHappyEnd = false;
			render.bDrawLoading = false;

	    	LoadWorldTextures(gl, 0, render);
	    	gameState = 10;	// happy end
		}
	}
	public void PlayGameSound() {
		// start the looping music of the current world
		InitGameSound(worldSoundFile[levelWorldIdx[currentLevel]]);

		mediaGameSound.setLooping(true);
		mediaGameSound.start();
	}
	public void StopGameSound() {
		if(mediaGameSound!=null) {
			// stop is called only while playing, and errors from the player state are swallowed.
			// release always runs.
			try {
				if(mediaGameSound.isPlaying())
					mediaGameSound.stop();
			} catch (Exception e) {
				// ignore errors from an invalid player state
			}
			mediaGameSound.release();
		}
	}

	public gbounce parentActivity = null;

	public int dt = 0;

	// android performance mods
	public boolean bUseVBO = false;

	public boolean bPaused = false;
	public boolean bQuickGame = false;
	public int lastGameArcade = 0;

	int levelsCount;
	int scoresLevelsCount;	// no of levels used in displaying the best scores/completion progress
	public byte tutorialState;
	public float tutScaleMsg;

	// ====================================
	// map
	// ====================================
	public byte currentLevel;
	public byte highestLevel;
	public boolean bInGameTutorial;

	boolean bLoadChaosIntro;
	boolean bLoadEnding;
	boolean bLoadHappyEnd;

	boolean bLoadIntro;
	boolean bSetMainMenu;
	boolean bLoadMap;
	boolean bLoadNextLevel;
	boolean bLoadCurrentLevel;

	public GBounceLevel level;
	GLAtlas atlasExtra;
	GLAtlas atlasExtra2;
	GLAtlas atlasMap2;
	GLAtlas atlasMenu;

	GLAtlas atlasIntro;
	GLAtlas atlasOutro;

	GBounceGUI theGUI;

	public byte gameState;

	public float introColR;
	public float introColG;
	public float introColB;

	// extras atlas
	int ballBackIdx;
	int ballMouthIdx;
	int ballEyes1Idx;
	int ballSquash1Idx;
	int ballSquash2Idx;

	int collectStarIdx;
	int arrowIdx;

	int levelCompletedIdx;

	int msgBubbleIdx;
	int msgBubbleBigIdx;

	int extraPauseIdx;
	int extraMidgetIdx;
	int extraCloudIdx;
	int extraStarCounter1Idx;

	// menu atlas idx
	int menuInfoIcon;
	int menuBkIdx;
	int menuBubBigUpIdx;
	int menuInfoPanelIdx;

	int menuArrowUpIdx;
	int menuArrowDownIdx;

	// intro atlas idx
	int intro0Idx;
	int intro1Idx;
	int intro2Idx;
	int introContinueIdx;

	// map
	int mapLevelIconIdx;
	int mapMenuButtonIdx;
	int cameraPosX;
	int cameraPosY;
	int mapCurrCheckpoint;
	boolean bUpdateSelectedLevelName;
	int mapSelectedLevel;
	int mapSelectedLevelPx;
	int mapSelectedLevelPy;

	public int FADE_TIME;
	public int fadeTimer;
	// level data
	public int targetIdx;	// gate/target id

	MediaPlayer mediaGameSound;

	public byte menuState;
	public byte MENUSTATE_MAIN;

	public short ignoreTouchTimer;
	public short delayLoadTimer;

	public byte currControlMode;
	public byte currLayout;
	public byte soundOn;		// 0 = off | 1 = on

	String levelFile[];
	int levelMapId[];
	String worldSoundFile[];
	int levelWorldIdx[];

	// secret keys
	boolean bSecretKeyFoundCurrLevel;
	boolean bSecretKeyInCurrlevel;

	public short nPortalClosingTimer;
	public boolean bMoonSaved;
	public byte RESCUE_MOON_LEVEL_ID;
	public short nJumpToNextLevelTimer;

	public boolean secretKeyWorldsState[];

	GBounceRenderer render;
	
	public boolean multi_bMultiplay;
	public boolean multi_iAmTheOwner;
	public int multi_sendUpdateTimer;
	public int multi_savePlayerPosTimer;
	public int multi_savePlayerPosTimerFull;

	GBounceBall theBall;
	GBounceBall secondBall;
}
