package com.rennefen.joylandbounce;

import com.skiller.api.operations.SKApplication;
import com.skiller.api.operations.SKRealTimeTools;

import javax.microedition.khronos.opengles.GL10;

public class GBounceGame {
	int scoresLevelsCount;
	public float tutScaleMsg;
	public float inGameShowCollectMsg;
	public float scoresStartPosY;
	public int scoresWindowPosY;
	public int scoresWindowHeight;
	public float scoresDragInertia;
	public byte currentLevel;
	public byte highestLevel;
	boolean bSetMainMenu;
	public GBounceLevel level;
	GBounceGUI theGUI;
	long gameTimer;
	int playerTime;
	boolean bTouchPressed;
	int cameraPosX;
	int cameraPosY;
	boolean bUpdateSelectedLevelName;
	int mapSelectedLevel;
	public int fadeTimer;
	public int FADE_TIME;
	public float currSceneScale;
	public byte sceneScaleState;
	public int sceneScaleTimer;
	public int SCENE_SCALE_TIME;
	public float seaWaterScale;
	public float seaWaterRotate;
	short orbitCenterX;
	short orbitCenterY;
	short orbitRadius;
	short orbitRefAngle;
	public byte gameState;
	public byte menuState;
	public byte MENUSTATE_MAIN;
	public byte MENUSTATE_SCORES;
	public byte MENUSTATE_MULTIPLAYER_JOINGAME;
	public short ignoreTouchTimer;
	public short delayLoadTimer;
	public short nClosePortalDelayTimer;
	public short PORTAL_CLOSING_TIME;
	public short nPortalClosingTimer;
	public GItemInst moonItem;
	public boolean bMoonSaved;
	public boolean bRescuingMoon;
	public int msStartCamX;
	public int msStartCamY;
	public int msTranslateCameraTimer;
	public int msSpawnNewStarTimer;
	public byte msSpawnedStarsNo;
	public int msStartMoonLiftX;
	public int msStartMoonLiftY;
	public int msLiftMoonTimer;
	public int msLiftMoonTimerDelay;
	public int msTranslateCameraBackTimer;
	public byte RESCUE_MOON_LEVEL_ID;
    GBounceRenderer render;
	public boolean multi_bMultiplay;
	public boolean multi_bStartNewGame;
	public boolean multi_bJoinGame;
	public int multi_sendUpdateTimer;
	public int multi_savePlayerPosTimer;
	public int multi_savePlayerPosTimerFull;
	public int multi_playerPosNo;
	public String multi_playerPosBuffer;
	private SKRealTimeTools mRealTimeTools;
	public int multi_updateInterval;
	public boolean multi_bClaimSent;
	public boolean multi_bWaitingResult;
	public short multi_exitToMenuTimer;
	public boolean multi_haveOpponent;
	public int multi_refreshLobbyTimer;
	public int multi_lastOpponentMoveTimer;
	int[] levelWorldIdx;
	int[] levelBestTimes;
	int[] levelMapId;
	String[] levelName;
	GLAtlas atlasExtra2;
	int levelCompletedIdx;
	short[] orbitPX;
	short[] orbitPY;
	short[] specialStarP1X;
	short[] specialStarP1Y;
	short[] specialStarPosX;
	short[] specialStarPosY;
	byte[] specialStarState;
	short[] specialStarTimer;
	GBounceBall theBall;
	GBounceBall secondBall;

    public void ProcessGame(GL10 gl, GBounceLevel lvl, GBounceRenderer render)
    {
        int i;


        if(ignoreTouchTimer > 0)
        {
            ignoreTouchTimer -= dt;
            if(ignoreTouchTimer <= 0)
            {
                ignoreTouchTimer = 0;
            }
        }

        if(delayLoadTimer > 0)
        {
            delayLoadTimer -= dt;
            if(delayLoadTimer <= 0)
            {
                delayLoadTimer = 0;
                // The end of the load delay hides the loading screen and starts the fade.
                fadeTimer = FADE_TIME;
                render.bDrawLoading = false;
            }
        }

        if(multi_bMultiplay)
        {
            if(multi_haveOpponent)
            {
                multi_lastOpponentMoveTimer += dt;
            }
            if(multi_haveOpponent && multi_savePlayerPosTimer > 0)
            {
                multi_savePlayerPosTimer -= dt;
                if(multi_savePlayerPosTimer <= 0)
                {
                    mRealTimeTools = SKApplication.getInstance().getGameManager().getRealTimeTools();
                    // Each sample appends "x,y,timestamp,". The sample count is put in front when
                    // the buffer is sent.
                    multi_playerPosBuffer = multi_playerPosBuffer + theBall.posX + "," + theBall.posY + "," + mRealTimeTools.getTimeStampFromGameStart() + ",";
                    multi_playerPosNo++;

                    // Adds whole intervals until positive, so a long frame records one sample
                    // instead of several and later samples keep their spacing.
                    while(multi_savePlayerPosTimer <= 0)
                    {
                        multi_savePlayerPosTimer += multi_savePlayerPosTimerFull;
                    }
                }
            }
            if(multi_sendUpdateTimer > 0)
            {
                multi_sendUpdateTimer -= dt;
                if(multi_sendUpdateTimer <= 0)
                {
                    if(!multi_bClaimSent)
                    {
                        // Sends only during play (state 5) after the fade has ended and with an
                        // opponent. Otherwise the timer is just rearmed and samples keep piling
                        // up.
                        if(gameState == 5 && fadeTimer <= 0 && multi_haveOpponent)
                        {
                            String szData = multi_playerPosNo + ","+multi_playerPosBuffer;
                            multi_playerPosNo = 0;
                            multi_playerPosBuffer = "";
                            parentActivity.SendMultiplayerMoveToServer(szData);
                        }
                        multi_sendUpdateTimer = multi_updateInterval;
                    }
                    else
                    {
                        // Once a claim has been sent, the timer stays at 0 and no more moves are
                        // sent.
                        multi_sendUpdateTimer = 0;
                    }
                }
            }
            if(multi_exitToMenuTimer > 0)
            {
                multi_exitToMenuTimer -= dt;
                if(multi_exitToMenuTimer <= 0)
                {
                    multi_exitToMenuTimer = 0;
                    menuState = MENUSTATE_MAIN;
                    theGUI.currentSet = 0;
                    theGUI.ResetButtons();
                    // Swallows touches for 500 ms so the touch that ends the match does not also
                    // press a main menu button.
                    ignoreTouchTimer = 500;
                    bSetMainMenu = true;
                }
            }
        }

        //refresh lobby
        if(multi_refreshLobbyTimer > 0)
        {
            multi_refreshLobbyTimer -= dt;
            if(multi_refreshLobbyTimer <= 0)
            {
                multi_refreshLobbyTimer = 0;
                // Runs outside multiplayer too, but only asks for lobby games while the join
                // screen is shown.
                if(menuState == MENUSTATE_MULTIPLAYER_JOINGAME)
                {
                    parentActivity.GetLobbyGames();
                }
            }
        }

        if(multi_bStartNewGame)
        {
            multi_bStartNewGame = false;
            StartNewMultiplayerGame();
        }
        if(multi_bJoinGame)
        {
            multi_bJoinGame = false;
            JoinMultiplayerGame();
        }

        if(gameState == 5 && currentLevel == 0)
        {
            UpdateTutorialStates();
        }

        if(gameState == 5 && levelWorldIdx[currentLevel] == 5 && !bPaused)
        {
            // Triangle wave over 3000 ms: scale goes 1.0 -> 0.9 -> 1.0, e.g. i = 750 gives 0.95.
            i = ((int)gameTimer) % 3000;

            if(i <= 1500)
            {
                seaWaterScale = 1.0f - 0.1f * i/1500.0f;
            }
            else
            {
                seaWaterScale = 1.0f - 0.1f * (3000-i)/1500.0f;
            }

            // Triangle wave over 4000 ms: rotation goes -5 -> +5 -> -5 degrees, e.g. i = 1000
            // gives 0.
            i = ((int)gameTimer) % 4000;

            if(i <= 2000)
            {
                seaWaterRotate = -5.0f + i * 10/2000.0f;
            }
            else
            {
                seaWaterRotate = -5.0f + (4000-i) * 10/2000.0f;
            }

        }


        // scene scale state: 0 = none, 1 = growing, 2 = shrinking
        if(sceneScaleState == 1)
        {
            sceneScaleTimer += dt;
            if(sceneScaleTimer >= SCENE_SCALE_TIME)
            {
                sceneScaleState = 2;
                sceneScaleTimer = SCENE_SCALE_TIME;
            }

            // Scale rises to 1.15 at SCENE_SCALE_TIME. On that frame the state becomes 2, so the
            // shrink block below runs in the same frame.
            currSceneScale = 1.0f + 0.15f * (float)sceneScaleTimer/SCENE_SCALE_TIME;
        }
        if(sceneScaleState == 2)
        {
            sceneScaleTimer -= dt;
            if(sceneScaleTimer <= 0)
            {
                sceneScaleState = 0;
                sceneScaleTimer = 0;
            }
            currSceneScale = 1.0f + 0.15f * (float)sceneScaleTimer/SCENE_SCALE_TIME;
        }

        if(fadeTimer > 0)
        {
            fadeTimer -= dt;
            if(fadeTimer <= 0)
            {
                fadeTimer = 0;
            }
        }




        if(inGameShowCollectMsg > 0.0f)
        {
            inGameShowCollectMsg -= dt;
            if(inGameShowCollectMsg <= 0.0f)
            {
                inGameShowCollectMsg = 0.0f;
            }
        }


        // Grows from 0 to 1 over 600 ms. Frames of 500 ms or more are skipped.
        if(tutScaleMsg < 1.0f && dt < 500)
        {
            tutScaleMsg += (float)dt/600.0f;
            if(tutScaleMsg >= 1)
            {
                tutScaleMsg = 1.0f;
            }
        }

        if(bUpdateSelectedLevelName)
        {
            bUpdateSelectedLevelName = false;
            if(mapSelectedLevel < 0)
            {
                render.mapSelectedLevelText.UpdateText("SELECT LEVEL");
            }
            else
            {
                render.mapSelectedLevelText.UpdateText(levelName[mapSelectedLevel]);
            }
        }


        if(gameState == 1 && menuState == MENUSTATE_SCORES)
        {
            // Scrolling applies only with more than 12 rows. Each row is 24 px.
            if(scoresLevelsCount > 12)
            {
                if(scoresDragInertia > 0.001f || scoresDragInertia < -0.001f)
                {
                    // Inertia loses 30% each frame and is zeroed once it is within 0.001.
                    scoresDragInertia *= 0.7f;

                    scoresStartPosY -= scoresDragInertia;
                    if(scoresStartPosY > scoresWindowPosY)
                    {
                        scoresStartPosY = scoresWindowPosY;
                    }
                    // Lower limit keeps the last row inside the window. E.g. 20 rows and height
                    // 288 give scoresWindowPosY - 192.
                    if(scoresStartPosY < scoresWindowPosY - scoresLevelsCount*24.0f + scoresWindowHeight)
                    {
                        scoresStartPosY = scoresWindowPosY - scoresLevelsCount*24.0f + scoresWindowHeight;
                    }
                }
                else
                {
                    scoresDragInertia = 0;
                }
            }
        }

        if(bPaused)
        {
            theGUI.UpdateInGameGUI(render);
        }

        CheckStateChanges(gl, lvl, render);


        if(bTouchPressed)
        {
            theBall.PlayerGForce();
        }
        else
        {
            theBall.DefaultGForce();
        }

        if(multi_bMultiplay)
        {
            secondBall.Update(dt, lvl, this);
            // When the remote ball is more than 5 buffered samples behind, an extra half step
            // helps it catch up.
            if(secondBall.multi_tstampIndex < secondBall.multi_buffSize - 5)
            {
                secondBall.Update(dt/2, lvl, this);
            }
        }

        if(!bRescuingMoon && !bPaused && delayLoadTimer <= 0)
        {
            if(multi_bMultiplay)
            {
                // In multiplayer the local ball freezes while waiting for the match result.
                if(!multi_bWaitingResult)
                {
                    theBall.Update(dt, lvl, this);
                }
            }
            else
            {
                theBall.Update(dt, lvl, this);
            }
        }

        lvl.CheckCollectableItems(theBall, this);
        lvl.CheckCheckpoints(theBall, dt);

        UpdateSpecialStars();

        if(theBall.bHasReachedTarget)
        {
            UpdateOrbitPoints(lvl);
            UpdateOrbitAndAbsorbe();

            // The flags make sure the win claim is sent only once.
            if(multi_bMultiplay && !multi_bClaimSent && !multi_bWaitingResult)
            {
                finishMultiplayerGame();
                parentActivity.SendMultiplayerClaim(1);
                multi_bClaimSent = true;
            }

        }

        UpdateCamera(render);

        if(bRescuingMoon || (currentLevel == RESCUE_MOON_LEVEL_ID && bMoonSaved))
        {
            UpdateMoonRescueOrbitPoints();

            int dti;
            for(i = 0; i < msSpawnedStarsNo; i ++)
            {
                if(specialStarTimer[i] > 0)
                {
                    specialStarTimer[i] -= dt;
                    if(specialStarTimer[i] <= 0)
                    {
                        specialStarTimer[i] = 0;
                    }
                }
                dti = specialStarTimer[i];

                // Moves each star from its spawn point (P1) to its orbit point as the timer runs
                // 1000 -> 0, e.g. 500 places it halfway.
                specialStarPosX[i] = (short)(orbitPX[i] + ((specialStarP1X[i]-orbitPX[i]) * dti)/1000);
                specialStarPosY[i] = (short)(orbitPY[i] + ((specialStarP1Y[i]-orbitPY[i]) * dti)/1000);


            }
        }

        if(bRescuingMoon)
        {

            if(msTranslateCameraTimer > 0)
            {
                msTranslateCameraTimer -= dt;
                if(msTranslateCameraTimer <= 0)
                {
                    msTranslateCameraTimer = 0;

                    msSpawnedStarsNo = 0;
                    // Stars appear 250 ms after the pan ends.
                    msSpawnNewStarTimer = 250;
                }


                // Pans the camera over 2000 ms from the start position to centre on the moon.
                cameraPosX = moonItem.posX - render.screenWidth/2 + ((msStartCamX - (moonItem.posX - render.screenWidth/2)) * msTranslateCameraTimer)/2000;
                cameraPosY = moonItem.posY - render.screenHeight/2 + ((msStartCamY - (moonItem.posY - render.screenHeight/2)) * msTranslateCameraTimer)/2000;


                // Holds the ball's eyes, blink and collision state still while the camera pans
                // away.
                theBall.eyesDisplX= 0;
                theBall.eyesDisplY = 0;
                theBall.lastCollisionTimer = 1000;
                theBall.velocity2 = 0;
                theBall.blinkTimer = 0;
            }

            if(msTranslateCameraBackTimer > 0)
            {
                msTranslateCameraBackTimer -= dt;
                if(msTranslateCameraBackTimer <= 0)
                {
                    msTranslateCameraBackTimer = 0;
                    // Ends the rescue after the 2000 ms pan back to the ball.
                    bRescuingMoon = false;
                    bMoonSaved = true;
                }

                cameraPosX = (int)theBall.posX - render.screenWidth/2 + ((msStartCamX - ((int)theBall.posX - render.screenWidth/2)) * msTranslateCameraBackTimer)/2000;
                cameraPosY = (int)theBall.posY - render.screenHeight/2 + ((msStartCamY - ((int)theBall.posY - render.screenHeight/2)) * msTranslateCameraBackTimer)/2000;

            }

            if(msSpawnNewStarTimer > 0)
            {
                msSpawnNewStarTimer -= dt;
                if(msSpawnNewStarTimer <= 0)
                {


                    msSpawnNewStarTimer = 0;

                    int orbitSize = 5;
                    for(i = 0; i < orbitSize; i ++)
                    {
                        // State 4 marks the stars that UpdateMoonRescueOrbitPoints places on the
                        // orbit.
                        specialStarState[i] = 4;

                        specialStarP1X[i] = (short)theBall.posX;
                        specialStarP1Y[i] = (short)theBall.posY;
                        specialStarTimer[i] = 1000;
                    }
                    msSpawnedStarsNo = 5;

                    // The moon waits 2000 ms, then rises for 7000 ms.
                    msLiftMoonTimerDelay = 2000;
                    msLiftMoonTimer = 7000;

                    msStartMoonLiftX = moonItem.posX;
                    msStartMoonLiftY = moonItem.posY;

                    // animate moon jump/flight
                }

            }
            if(msLiftMoonTimer > 0)
            {

                if(msLiftMoonTimerDelay > 0)
                {
                    msLiftMoonTimerDelay -= dt;
                    if(msLiftMoonTimerDelay <= 0)
                    {
                        msLiftMoonTimerDelay = 0;
                    }
                }
                else
                {
                    msLiftMoonTimer -= dt;
                    // The timer is left at or below 0, which stops the lift block. The camera pan
                    // back starts from the current camera position.
                    if(msLiftMoonTimer <= 0)
                    {
                        moonItem.bEnabled = false;
                        msTranslateCameraBackTimer = 2000;
                        msStartCamX = cameraPosX;msStartCamY = cameraPosY;
                    }
                    else
                    {
                        // Moves the moon from its start to the level target as the timer runs 7000
                        // -> 0.
                        moonItem.posX = (short)(render.theLevel.targetX + ((msStartMoonLiftX - render.theLevel.targetX) * msLiftMoonTimer)/7000);
                        moonItem.posY = (short)(render.theLevel.targetY + ((msStartMoonLiftY - render.theLevel.targetY) * msLiftMoonTimer)/7000);
                    }


                    cameraPosX = moonItem.posX - render.screenWidth/2;
                    cameraPosY = moonItem.posY - render.screenHeight/2;
                }


            }
        }

        if(!bPaused)
        {
            // The portal delay is held while paused. When it runs out, the portal closing begins.
            if(nClosePortalDelayTimer > 0)
            {
                nClosePortalDelayTimer -= dt;
                if(nClosePortalDelayTimer <= 0)
                {
                    nClosePortalDelayTimer = 0;
                    nPortalClosingTimer = PORTAL_CLOSING_TIME;
                }
            }
        }


        if(delayLoadTimer <= 0)
        {
            if(!bPaused)
            {
                // Player time counts only after loading, while not paused, and until the target is
                // reached.
                if(!theBall.bHasReachedTarget)
				{
					playerTime += dt;
				}
            }
        }

    }

	public void UpdateLevelFinishMessage()
	{
		int msgBoxWidth= (int)atlasExtra2.GetWidth(levelCompletedIdx);
		float fx = render.theFont.chdx;
		float fy = render.theFont.chdy;

		// The font size is overridden only for this message and restored below.
		render.theFont.chdx = 26;
		render.theFont.chdy = 28;


		// Only a strictly lower time counts as a new best.
		if(playerTime < levelBestTimes[currentLevel])
		{
			// Shown as seconds with tenths rounded down, e.g. 12345 ms gives "12.3 SEC".
			render.levelEndMsg.UpdateWrapText(0, 30, "NEW BEST TIME! \n "+ playerTime/1000 + "."+(playerTime%1000)/100 +" SEC", 24, msgBoxWidth, 24);
		}
		else
		{
			render.levelEndMsg.UpdateWrapText(0, 30, "YOUR TIME IS \n "+ playerTime/1000 + "."+(playerTime%1000)/100 +" SEC", 24, msgBoxWidth, 24);	
		}

		render.theFont.chdx = fx;
		render.theFont.chdy = fy;
	}

    public void UpdateMoonRescueOrbitPoints()
    {
        // Once the ball has reached the target, the orbit stops moving.
        if(theBall.bHasReachedTarget)
        {
            return;
        }

        orbitCenterX = (short)moonItem.posX;
        orbitCenterY = (short)moonItem.posY;

        // The orbit radius is twice the target radius.
        orbitRadius = (short)(level.targetRadius*2);

        // The angle is in tenths of a degree and gains 1 per ms, so the orbit turns 100 degrees
        // per second (one loop in 3.6 s).
        orbitRefAngle += dt;
        if(orbitRefAngle > 3600)
        {
            orbitRefAngle -= 3600;
        }

        int i;
        for(i = 0; i < 5; i++)
        {
            if(specialStarState[i] != 4)
            {
                continue;
            }

            // The 5 stars are spaced 72 degrees apart. sin is used for X and cos for Y, so angle 0
            // points along +Y.
            float angle = (float)((orbitRefAngle/10 + (i*72))*Math.PI/180.0);
            orbitPX[i] = (short)(orbitCenterX + orbitRadius * Math.sin(angle));
            orbitPY[i] = (short)(orbitCenterY + orbitRadius * Math.cos(angle));
        }

    }

	public int dt=0;
	public long timePreviousUpdate = -1;
	public float timeToCalculateFPS;
    public float averageFPS;
    public int countFrames;
    /**
     * Measures the frame time in ms and keeps gameTimer and the FPS average, which every timer in
     * ProcessGame counts down by.
     */
    public void UpdateTimer()
    {
        long timeNow = System.currentTimeMillis();

        // On the first call dt becomes 0.
        if(timePreviousUpdate < 0)  timePreviousUpdate = timeNow;

        dt = (int)(timeNow-timePreviousUpdate);


        timePreviousUpdate = timeNow;

        gameTimer += dt;
        // Wraps so the (int) casts of gameTimer in ProcessGame stay in range.
        if(gameTimer > 100000000)
        {
            gameTimer -= 100000000;
        }

        countFrames ++;

        timeToCalculateFPS += dt;
        if(countFrames >= 10)
        {
            // Rounded down to one decimal, e.g. 10 frames in 400 ms gives 25.0.
            averageFPS = (int)((1000.0f*countFrames)/timeToCalculateFPS*10.0f)/10.0f;
            countFrames = 0;
            timeToCalculateFPS = 0;
        }

        // Runs after gameTimer and the FPS sum have taken the full gap, so only the per-frame step
        // is clamped. A stall over 500 ms (e.g. after resume) advances the game by 1 ms instead of
        // jumping.
        if(dt > 500)
        {
            dt = 1;
        }
    }


	public gbounce parentActivity = null;
	public boolean bPaused = false;
	
	
	/**
	 * Enables map items for levels 1..35 in order: the first highestLevel matches are shown and
	 * the rest are hidden.
	 */
	public void UpdateLevelsOnMap()
	{
		int levelsOnMap = 0;
		int i,j;
		for(i = 1; i < 36; i++)
		{
			for(j = 0; j < level.gameItemsNo; j ++)
			{
				GItemInst pInst = level.gameItems[j];
				if(pInst.instId == levelMapId[i])
				{
					if(levelsOnMap < highestLevel)
					{
						pInst.bEnabled = true;
					}
					else
					{
						pInst.bEnabled = false;
					}
					// Every matching item counts, so an id found twice uses up two places.
					levelsOnMap++;

				}

			}

		}
	}
}
