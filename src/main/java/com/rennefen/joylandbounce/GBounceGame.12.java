package com.rennefen.joylandbounce;
import com.skiller.api.operations.SKApplication;

public class GBounceGame {
	
	public gbounce parentActivity = null;
	
	public boolean bPaused = false;
	public boolean bQuickGame = false;
	public int lastGameArcade = 0;
	
	public boolean bResetScoresPosition;
	public float scoresDragInertia;
	public boolean bDragScores;
	
	public boolean bShowArcadeScores;
	
	public byte currentLevel;
	public byte highestLevel;
	public boolean bInGameTutorial;
	
	boolean bLoadChaosIntro;
	boolean bLoadIntro;
	boolean bSetMainMenu;
	boolean bLoadMap;
	boolean bLoadCurrentLevel;
	
	GLAtlas atlasMenu;
	
	GBounceGUI theGUI;
	
	public float introColR; 
	public float introColG; 
	public float introColB; 
	
	int menuInfoPanelIdx;
	
	long gameTimer;
	
	int mapSelectedLevel;
	
	public byte gameState;
	
	public byte menuState;
	
	public byte MENUSTATE_MAIN;
	public byte MENUSTATE_OPTIONS;
	public byte MENUSTATE_CREDITS;
	public byte MENUSTATE_SCORES;
	public byte MENUSTATE_NEW_GAME;
	
	public byte MENUSTATE_MULTIPLAYER;
	public byte MENUSTATE_MULTIPLAYER_NEWGAME;
	public byte MENUSTATE_MULTIPLAYER_JOINGAME;
	
	public short ignoreTouchTimer;
	
	public byte currControlMode;
	public byte currLayout;
	
	public byte soundOn;
	
	public boolean bMoonSaved;
	
	public byte RESCUE_MOON_LEVEL_ID;
	
	public boolean secretKeyWorldsState[];
	
	GBounceRenderer render;
	
	public int multi_localUserCoins;
	
	public boolean multi_bMultiplay;
	public int multi_fee; 
	public int multi_prize;
	public boolean multi_bStartNewGame;
	public String multi_joinGameId;
	public boolean multi_bJoinGame;
	public boolean multi_bShowJoinGamePanel;
	public MultiLobbyGameData multi_lobbyGames[];
	public int multi_lobbyGamesNo;
	public int multi_lobbyGamesStartIdx;
	
	GBounceBall theBall;
	
	public void PointerRelease(GLPoint pt) {
		if(ignoreTouchTimer > 0) {
			return;
		}
		
		int res;
		
		
		if(gameState == 11) {
			res = theGUI.Release(pt, gameTimer);
			// A negative mapSelectedLevel means no level is picked. Res 25 loads with bQuickGame
			// set and 26 without it.
			if(res == 25 && mapSelectedLevel >= 0) {
				currentLevel = (byte)mapSelectedLevel;
				bQuickGame = true;
				bLoadCurrentLevel = true;
			}
			
			if(res == 26 && mapSelectedLevel >= 0) {
				currentLevel = (byte)mapSelectedLevel;
				bQuickGame = false;
				bLoadCurrentLevel = true;
			}
			
		}
		
		if(gameState == 1) {
			
			
			res = theGUI.Release(pt, gameTimer);
			
			if(menuState == MENUSTATE_NEW_GAME) {
				if(res == 7) {
					bQuickGame = true;
					bLoadIntro = true;
					currentLevel = 1;
					highestLevel = 1;
					parentActivity.SaveGameSession();
				} 
				// Unlike res 7, this also clears the ten secret-key flags and the moon flag, so
				// secretKeyWorldsState needs at least 10 entries.
				if(res == 8) {
					bQuickGame = false;
					bLoadIntro = true;
					currentLevel = 1;
					highestLevel = 1;
					for(int i = 0; i < 10; i++) { 
						secretKeyWorldsState[i] = false;
					}
					bMoonSaved = false;
					parentActivity.SaveGameSession();
				} 
				if(res == 9) {
					menuState = MENUSTATE_MAIN;
					theGUI.currentSet = 0;
					theGUI.ResetButtons();
				} 
			}
			
			if(menuState == MENUSTATE_MULTIPLAYER) {
				if(res == 30) {
					// No coins gives a free game. From 1 to 19 coins the fee is 1, and from 20 up
					// it is 10; the prize is always twice the fee.
					if(multi_localUserCoins == 0) {
						multi_fee = 0;
						multi_prize = 0;
					} else if(multi_localUserCoins < 20) {
						multi_fee = 1;
						multi_prize = 2;
					} else {
						multi_fee = 10;
						multi_prize = 20;
					}
					menuState = MENUSTATE_MULTIPLAYER_NEWGAME;
					theGUI.currentSet = 8; 
					theGUI.ResetButtons();
				}
				if(res == 31) {
					ResetMultiplayerLobby();
					parentActivity.GetLobbyGames();
					
					menuState = MENUSTATE_MULTIPLAYER_JOINGAME;
					theGUI.currentSet = 9; 
					theGUI.ResetButtons();
				}
				if(res == 29) {
					menuState = MENUSTATE_MAIN;
					theGUI.currentSet = 0;
					theGUI.ResetButtons();
				}
				if(res == 32) {
					parentActivity.OpenSkillerPage();
				}
			}
			
			if(menuState == MENUSTATE_MULTIPLAYER_JOINGAME) {
				if(res == 37) {
					menuState = MENUSTATE_MULTIPLAYER;
					theGUI.currentSet = 7; 
					theGUI.ResetButtons();
				}
				if(res == 38) {
					if(multi_lobbyGamesStartIdx >= 2) {
						multi_lobbyGamesStartIdx -= 3;
					}
				}
				if(res == 39) {
					// Paging moves in steps of three entries. For example, with 7 games pagesNo is
					// 3 and the limit is 8: the start goes 0, then 3, then 6, and stays at 6.
					int pagesNo = (multi_lobbyGamesNo / 3) + 1;
					if(multi_lobbyGamesStartIdx + 3 < pagesNo * 3 - 1) {
						multi_lobbyGamesStartIdx += 3;
					}
				}
				if(!multi_bShowJoinGamePanel && multi_lobbyGamesNo > 0) {
					// hit test against the (up to 3) lobby game panels shown on the current page
					float multiItemH =  (atlasMenu.GetHeight(menuInfoPanelIdx) * 0.30f) * render.globalScale;
					float multiItemW =  (atlasMenu.GetWidth(menuInfoPanelIdx) * 1.00f) * render.globalScale;
			
					// With an item height of 100, the gap is 20, so slot tops sit 0, 120 and 240
					// below the first slot.
					float spaceInBetween =  multiItemH / 5.0f;
					float touchY = (render.screenHeight / 2) - multiItemH - (spaceInBetween);
					// At most three entries from the page start are tested. The loop stops at the
					// first index outside 0 to multi_lobbyGamesNo - 1, and the first hit with
					// non-null data wins.
					for(int i = multi_lobbyGamesStartIdx; i < multi_lobbyGamesStartIdx + 3; i++) {
							 if(i < 0 || i >= multi_lobbyGamesNo) {
								 break;
							 }
							 int j = i - multi_lobbyGamesStartIdx;
							 int touchX = (int) ((render.screenWidth / 2) - (multiItemW / 2.0f));
							 int itemY = (int) ((j * (multiItemH + spaceInBetween)) + touchY - (multiItemH / 2.0f));
								
							 if(pt.x >= touchX && pt.y >= itemY && pt.x < (touchX + multiItemW) && pt.y < (itemY + multiItemH)) {
								 MultiLobbyGameData gameData = multi_lobbyGames[i];
								 if(gameData != null) {
									 multi_joinGameId = gameData.gameID;
									 multi_bJoinGame = true;
									 break;
								 }
							 }
					}
				}
			}
			
			if(menuState == MENUSTATE_MULTIPLAYER_NEWGAME) {
				if(res == 33) {
					menuState = MENUSTATE_MULTIPLAYER;
					theGUI.currentSet = 7; 
					theGUI.ResetButtons();
				} 
				if(res == 34) {
					parentActivity.GetFeeOptions();
				}
				if(res == 35) {
					parentActivity.OpenSelectLevelSpinner();
				}
				if(res == 36) {
					multi_bStartNewGame = true;
				}
			}
			
			if(menuState == MENUSTATE_MAIN) {
				if(res == 0) {
					menuState = MENUSTATE_NEW_GAME;
					theGUI.currentSet = 6; 
					theGUI.ResetButtons();
				}
				if(res == 1) {
						
					// If the highest level is the rescue-moon level and the moon is already saved,
					// highestLevel itself is lowered by one, not just currentLevel.
					currentLevel = highestLevel;
					if(currentLevel == RESCUE_MOON_LEVEL_ID && bMoonSaved) {
						highestLevel--;
						currentLevel = highestLevel;
					}
					
					
					if(lastGameArcade > 0) {
						bQuickGame = true;
					} else {
						bQuickGame = false;
					}
					bLoadCurrentLevel = true;
				} 
				if(res == 2) {
					if(SKApplication.getInstance().isLoggedIn()) {
						EnterToSkillerMenu();
					} else {
						parentActivity.LoginToSkiller();
					}
					InitMultiplayer();
				}
				
				if(res == 3) {
					bLoadMap = true;
					theGUI.currentSet = 4; 
					theGUI.ResetButtons();
				} 
				
				if(res == 4) {
					bResetScoresPosition = true;
					menuState = MENUSTATE_SCORES;
					theGUI.currentSet = 5; 
					theGUI.ResetButtons();
					
				} 
				if(res == 5) {
					menuState = MENUSTATE_OPTIONS;
					theGUI.currentSet = 1; 
					theGUI.ResetButtons();
				} 
				
				if(res == 6) {
					bInGameTutorial = false;
					currentLevel = 0;
					bQuickGame = false;
					bLoadCurrentLevel = true;
				}
				
				// info button in the bottom-right corner opens the credits
				float infoButtonSize = render.screenWidth / 10.0f;
				float infoButtonX = render.screenWidth - infoButtonSize;
				float infoButtonY = render.screenHeight - infoButtonSize;
				
				if(pt.x >= infoButtonX - infoButtonSize && pt.x <= infoButtonX + infoButtonSize &&
						pt.y >= infoButtonY - infoButtonSize && pt.y <= infoButtonY + infoButtonSize) {
					menuState = MENUSTATE_CREDITS;
					theGUI.currentSet = 3;
					theGUI.ResetButtons();
				}
				
			}
			
			if(menuState == MENUSTATE_OPTIONS) {
				if(res == 13) {
					menuState = MENUSTATE_MAIN;
					theGUI.currentSet = 0; 
					theGUI.ResetButtons();
				} 
				
				if(res == 11) {
					currLayout++;
					if(currLayout == 3) {
						currLayout = 0;
					}
					// Layouts cycle 0, 1, 2, but layout 2 is skipped to 0 while the sensor is in
					// use.
					if(theBall.bUseSensor && currLayout == 2) {
						currLayout = 0;
					}
				}
				
				if(res == 12) {
					currControlMode++;
					if(currControlMode == 2) {
						currControlMode = 0;
					}
					if(currControlMode > 0) {
						theBall.bUseSensor = true;
					} else {
						theBall.bUseSensor = false;
					}
					
					// Turning the sensor on can leave layout 2 selected, so the same rule is
					// applied again here.
					if(theBall.bUseSensor && currLayout == 2) {
						currLayout = 0;
					}
				}
				
				if(res == 10) {
					soundOn = (byte) (1 - soundOn);
				}
			}
			
			if(menuState == MENUSTATE_CREDITS) {
				if(res == 24) {
					menuState = MENUSTATE_MAIN;
					theGUI.currentSet = 0; 
					theGUI.ResetButtons();
				} 
			}
			
			if(menuState == MENUSTATE_SCORES) {
				if(res == 27) {
					bShowArcadeScores = !bShowArcadeScores;
					
					// The font's character size is forced to 24 only to rebuild this label, then
					// restored so other text keeps its size.
					float fx = render.theFont.chdx;
					float fy = render.theFont.chdy;
					render.theFont.chdx = 24;
					render.theFont.chdy = 24;
					
					if(bShowArcadeScores) {
						theGUI.ctrls[27].text1.Update(0, 0, "ARCADE", 24);
					} else {
						theGUI.ctrls[27].text1.Update(0, 0, "STORY", 24);
					}
					render.theFont.chdx = fx;
					render.theFont.chdy = fy;
				}
				
				
				if(res == 28) {
					menuState = MENUSTATE_MAIN;
					theGUI.currentSet = 0; 
					theGUI.ResetButtons();
					System.gc();
				} 
			}
			if(bDragScores) {
				bDragScores = false;
			}
			
		}
		
		if(gameState == 1 && menuState == MENUSTATE_SCORES) {
			// The release sets the scroll inertia to five times the last drag step. For example,
			// lastY 300 and dragEndY 290 give 50.
			scoresDragInertia = (render.lastY - render.dragEndY) * 5.0f;
		}
		
		if(bPaused && gameState == 5) {
			
			res = theGUI.Release(pt, gameTimer);
			if(res == 20) {
				ResumeGame();
				theGUI.currentSet = 0;
				theGUI.ResetButtons();
			}
			if(res == 21) {
				ResumeGame();
				theGUI.currentSet = 0;
				theGUI.ResetButtons();
				bLoadCurrentLevel = true;
			}
			if(res == 22) {
				soundOn = (byte) (1 - soundOn);
				if(soundOn > 0) {
					PlayGameSound();
				} else {
					StopGameSound();
				}
			}
			if(res == 23) {
				ResumeGame();
				menuState = MENUSTATE_MAIN;
				theGUI.currentSet = 0;
				theGUI.ResetButtons();
				
				
				ignoreTouchTimer = 500;
				bSetMainMenu = true;
				
				// Quitting to the menu from a multiplayer game also leaves that game on the server
				// side.
				if(multi_bMultiplay) {
					parentActivity.QuitMultiplayerGame();
					multi_bMultiplay = false;
				}
	
			}
		}
		
		// The gameState checks run from 4 down to 2, so one release moves an intro screen forward
		// only one step. In ascending order, state 2 would become 3 and then 4 within the same
		// call. The 500 set with each step makes later releases return at once while
		// ignoreTouchTimer is positive.
		if(gameState == 4) {
			bInGameTutorial = true;
			currentLevel = 0;
			bLoadCurrentLevel = true;
			ignoreTouchTimer = 500;
			
		}
		
		
		
		if(gameState == 3) {
			introColR = introColG = introColB = 0; 
			gameState = 4;
			ignoreTouchTimer = 500;
		}
		
		if(gameState == 2) {
			introColR = introColG = introColB = 0; 
			gameState = 3;
			ignoreTouchTimer = 500;
			
		}
		
		if(gameState == 7) {
			introColR = introColG = introColB = 0;
			bLoadChaosIntro = true;
			ignoreTouchTimer = 500;
		}
		
		if(gameState == 9) {
			introColR = introColG = introColB = 0;
			if(GetCollectedKeys() == 7) {
				currentLevel = 37;
				bLoadCurrentLevel = true;
			} else {
				bSetMainMenu = true;
			}
		}
		
		if(gameState == 10) {
			introColR = introColG = introColB = 0;
			bSetMainMenu = true;
			theGUI.ResetButtons();
			
		}
	}
	
	
}
