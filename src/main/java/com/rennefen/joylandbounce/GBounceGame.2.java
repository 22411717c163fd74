package com.rennefen.joylandbounce;

import com.skiller.api.items.SKRTGame;
import com.skiller.api.operations.SKApplication;
import java.nio.FloatBuffer;
import java.util.concurrent.Semaphore;

/**
 * Game-wide state holder: scene flags, atlas indices, star and tutorial state, menu options and
 * the multiplayer lobby.
 */
public class GBounceGame {

	public final short BKQUAD_VERTS = 4;
	public FloatBuffer mBKQuadVB = null;
	public FloatBuffer mBKQuadTB = null;
	int worldsCount = 0;
	int levelsCount = 0;
	int scoresLevelsCount = 0;
	/**
	 * Starts at 0, outside the TUT_STATE_* values 1 to 4.
	 */
	public byte tutorialState = 0;
	public byte TUT_STATE_CONTROL_1 = 1;
	public byte TUT_STATE_CONTROL_2 = 2;
	public byte TUT_STATE_CONTROL_MODES = 3;
	public byte TUT_STATE_STARS = 4;
	public float tutScaleMsg = 1.0f;
	public float inGameShowCollectMsg = 0.0f;
	public boolean bResetScoresPosition = false;
	/**
	 * Float start position; it begins equal to scoresWindowPosX/Y (25, 100).
	 */
	public float scoresStartPosX = 25.0f;
	public float scoresStartPosY = 100.0f;
	public int scoresWindowPosX = 25;
	public int scoresWindowPosY = 100;
	public int scoresWindowWidth = 266;
	public int scoresWindowHeight = 268;
	public float scoresDragInertia = 0.0f;
	public boolean bDragScores = false;
	public boolean bShowArcadeScores = true;
	public byte currentLevel = 0;
	public byte highestLevel = 1;
	public boolean bInGameTutorial = false;
	boolean bLoadChaosLevel = false;
	boolean bLoadChaosIntro = false;
	boolean bLoadEnding = false;
	boolean bLoadHappyEnd = false;
	boolean bLoadIntro = false;
	boolean bSetMainMenu = false;
	boolean bLoadMap = false;
	boolean bLoadNextLevel = false;
	boolean bLoadCurrentLevel = false;
	public GBounceLevel level = null;
	int currentTileTex[] = new int[1];
	int currentBKTex[] = new int[1];
	GLAtlas atlasExtra = null;
	GLAtlas atlasExtra2 = null;
	GLAtlas atlasMap2 = null;
	GLAtlas atlasMenu = null;
	GLAtlas atlasIntro = null;
	GLAtlas atlasOutro = null;
	GBounceGUI theGUI = new GBounceGUI();
	public float introColR = 0.0f;
	public float introColG = 0.0f;
	public float introColB = 0.0f;

	public final short STAR_ITEM_ID = 256;
	public final short LEFTHAND_ITEM_ID = 304;
	public final short RIGHTHAND_ITEM_ID = 305;
	public final short ARM_ITEM_ID = 307;
	public final short ROPE_ITEM_ID = 306;
	public final short TRIDENT_ITEM_ID = 187;
	public final short MOON_ITEM_ID = 258;
	public final short SUN_ITEM_ID = 287;
	public final short STARSTATIC_ITEM_ID = 291;
	public final short SECRETKEY_ITEM_ID = 517;
	public final short MAP_CHAOS_LEVEL_ITEM_ID = 523;
	int ballBackIdx = 0;
	int ballMouthIdx = 0;
	int ballEyes1Idx = 0;
	int ballEyes2Idx = 0;
	int ballSquash1Idx = 0;
	int ballSquash2Idx = 0;
	int collectStarIdx = 0;
	int arrowIdx = 0;
	int levelCompletedIdx = 0;
	int msgBubbleIdx = 0;
	int msgBubbleBigIdx = 0;
	int extraPauseIdx = 0;
	int extraMidgetIdx = 0;
	int extraCloudIdx = 0;
	int extraStarCounter1Idx = 0;
	int extraStarCounter2Idx = 0;
	int menuInfoIcon = 0;
	int menuBkIdx = 0;
	int menuBubBigUpIdx = 0;
	int menuInfoPanelIdx = 0;
	int menuArrowUpIdx = 0;
	int menuArrowDownIdx = 0;
	int intro0Idx = 0;
	int intro1Idx = 0;
	int intro2Idx = 0;
	int introContinueIdx = 0;
	int mapLevelIconIdx = 0;
	int mapMenuButtonIdx = 0;
	long gameTimer = 0;
	int playerTime = 0;
	boolean bTouchPressed = false;
	int cameraPosX = 0;
	int cameraPosY = 0;
	int oldCameraPosX = 0;
	int oldCameraPosY = 0;
	int mapMoveTimerFull = 500;
	int mapMoveTimer = 0;
	int mapCurrCheckpoint = 0;
	int mapLastCheckpoint = 0;
	boolean bUpdateSelectedLevelName = false;
	/**
	 * Starts at -1, which is never a valid array index.
	 */
	int mapSelectedLevel = -1;
	int mapSelectedLevelPx = 0;
	int mapSelectedLevelPy = 0;
	/**
	 * One permit with fair ordering, so it admits a single holder at a time and grants waiting
	 * threads in FIFO order.
	 */
	private final Semaphore semSensor = new Semaphore(1, true);
	int currentAtlasesNo = 0;
	GLAtlas currentAtlases[] = null;
	public int fadeTimer = 0;
	public int FADE_TIME = 1000;
	public float currSceneScale = 1.0f;
	public byte sceneScaleState = 0;
	public int sceneScaleTimer = 0;
	public int SCENE_SCALE_TIME = 150;
	public float seaWaterScale = 1.0f;
	public float seaWaterRotate = 0.0f;
	int collectStarTimer = 0;
	short orbitCenterX = 0;
	short orbitCenterY = 0;
	short orbitRadius = 0;
	short orbitRefAngle = 0;
	short absorbX = 0;
	short absorbY = 0;
	short STAR_COLLECT_TIME = 1000;
	/**
	 * Star states run from SSTAR_NONE (0) to SSTAR_MOON_ORBIT (4).
	 */
	public final byte SSTAR_NONE = 0;
	public final byte SSTAR_COLLECTED = 1;
	public final byte SSTAR_ORBIT = 2;
	public final byte SSTAR_ABSORBED = 3;
	public final byte SSTAR_MOON_ORBIT = 4;
	byte nBurstStarCollectNo = 0;
	int nBurstStarCollectTimer = 0;
	short nShowBurstMessageTimer = 0;
	String szBurstCollectMsg = "";
	public short totalStarsNo = 0;
	public short collectedStarsNo = 0;
	public short orbitStarsNo = 0;
	public short absorbedStarsNo = 0;
	public byte nFinishCurrentFrame = 0;
	public short nFinishRotTimer = 0;
	public int targetIdx = 0;
	public int spawnNewItemTimer = 0;
	public int overlayItemsTimerFull[] = null;
	public int overlayItemsTimer[] = null;
	public byte prevLevel = 0;

	/**
	 * Fields are assigned here, so constants such as STATE_* and CONTROL_* hold their values only
	 * after this line runs.
	 */
	public GBounceGame() {
		overlayItemsActive = null;
		updateOIFrameTimer = null;
		overlayButterflyAnimSeq = new int[] { 0, 1, 2 };
		overlayLeavesAnimSeq = new int[] { 0, 1, 2, 3 };
		overlayBugAnimSeq = new int[] { 0, 1 };
		overlayItemCurrFrame = null;
		ovrOldx = null;
		ovrItemWidthP2 = 0;
		ovrItemHeightP2 = 0;
		overlayCurrAtlas = null;
		overlayAtlasIdx = 0;
		overlayItemsQuadIdx = null;
		gardenLeavesNumber = 5;
		overlayItemsNo = 0;
		mediaGameSound = null;
		mediaMenuTapSound = null;
		mediaStarSound = null;
		prevCollectedStarsNo = 0;
		prevGameState = 1;
		// 1 equals STATE_MENU, so a new game opens in the menu; prevGameState starts the same.
		gameState = 1;
		STATE_MENU = 1;
		STATE_ABDUCTION = 2;
		STATE_STARS_RUNNING = 3;
		STATE_MISSION = 4;
		STATE_GAME = 5;
		STATE_RESCUE = 6;
		STATE_ENDING = 7;
		STATE_LEV_LOADING = 8;
		STATE_CHAOS_INTRO = 9;
		STATE_HAPPY_END = 10;
		STATE_MAP = 11;
		// 1 equals MENUSTATE_MAIN.
		menuState = 1;
		MENUSTATE_MAIN = 1;
		MENUSTATE_OPTIONS = 2;
		MENUSTATE_CREDITS = 3;
		MENUSTATE_SCORES = 4;
		MENUSTATE_NEW_GAME = 5;
		MENUSTATE_MULTIPLAYER = 6;
		MENUSTATE_MULTIPLAYER_NEWGAME = 7;
		MENUSTATE_MULTIPLAYER_JOINGAME = 8;
		ignoreTouchTimer = 0;
		delayLoadTimer = 0;
		CONTROL_SWIPE = 0;
		CONTROL_TILT = 1;
		// Must follow the CONTROL_SWIPE assignment, because it copies that field's value at this
		// point.
		currControlMode = CONTROL_SWIPE;
		// Entries follow CONTROL_SWIPE (0) and CONTROL_TILT (1); the text array has the same
		// length of 2.
		controlModeName = new String[] { "SWIPE", "TILT" };
		controlModeGLText = new glesFontText[2];
		LAYOUT_PORTRAIT = 0;
		LAYOUT_LANDSCAPE = 1;
		LAYOUT_AUTO = 2;
		currLayout = LAYOUT_PORTRAIT;
		// Entries follow LAYOUT_PORTRAIT (0), LAYOUT_LANDSCAPE (1) and LAYOUT_AUTO (2).
		layoutName = new String[] { "PORTRAIT", "LANDSCAPE", "AUTO" };
		layoutNameGLText = new glesFontText[3];
		soundOn = 1;
		// Index 0 is "OFF" and index 1 is "ON"; soundOn starts at 1.
		soundOnOffName = new String[] { "OFF", "ON" };
		soundOnOffGLText = new glesFontText[2];
		gravityMsgState = 0;
		leftRightMsgState = 0;
		starsMsgState = 0;
		bSecretKeyFoundCurrLevel = false;
		bSecretKeyInCurrlevel = false;
		bShowPortalMsg = false;
		bShowNewScoreMsg = false;
		showInGameMsgTimer = 0;
		ignoreInGameMsgTimer = 0;
		szGravityMsg = "Hold UP key to lift.";
		szLeftRightMsg = "Press LEFT or RIGHT keys for a short sideways burst. This has a cooldown.";
		szStarsMsg = "You must collect all the stars to advance to the next level.";
		szPortalMsg = "Collect all the stars to progress through the portal!";
		szNewScoreMsg = "";
		szInGameMsg = "";
		szChaosKeysFound = "Using the secret keys, you have unlocked a gate to hell. Find the portal and close it before chaos spreads to all of Joyland!";
		szChaosKeysNotFound = "You have not found all the secret keys! Search for them on the last level of each world.";
		szHappyEnd = "Victory! \n \n You have completed Joyland Bounce!";
		nClosePortalDelayTimer = 0;
		PORTAL_CLOSING_TIME = 500;
		nPortalClosingTimer = 0;
		absorbeStarTimer = 0;
		newOrbitStarTimer = 0;
		SPAWN_ORBIT_STAR_TIMER = 300;
		moonItem = null;
		bMoonSaved = false;
		bRescuingMoon = false;
		msStartCamX = 0;
		msStartCamY = 0;
		MS_TRANSLATE_CAM_TIME = 2000;
		msTranslateCameraTimer = 0;
		MS_SPAWN_STAR_TIME = 1000;
		msSpawnNewStarTimer = 0;
		msSpawnedStarsNo = 0;
		msStartMoonLiftX = 0;
		msStartMoonLiftY = 0;
		MS_MOON_LIFT_TIME = 7000;
		msLiftMoonTimer = 0;
		msLiftMoonTimerDelay = 0;
		msTranslateCameraBackTimer = 0;
		RESCUE_MOON_LEVEL_ID = 36;
		nJumpToNextLevelTimer = 0;
		MAX_WORLDS_NO = 10;
		// One flag per world, sized by MAX_WORLDS_NO, so it must come after that assignment.
		secretKeyWorldsState = new boolean[MAX_WORLDS_NO];
		render = null;
		mStartGameListener = null;
		mOpponentMoveListener = null;
		multi_localUserCoins = 0;
		multi_bMultiplay = false;
		multi_fee = 0;
		multi_prize = 0;
		multi_currLevel = 1;
		multi_bStartNewGame = false;
		multi_iAmTheOwner = false;
		multi_joinGameId = "";
		multi_bJoinGame = false;
		multi_bShowJoinGamePanel = false;
		multi_sendUpdateTimer = 0;
		multi_savePlayerPosTimer = 0;
		multi_savePlayerPosTimerFull = 100;
		multi_playerPosNo = 0;
		multi_playerPosBuffer = "";
		multi_updateInterval = 500;
		multi_bClaimSent = true;
		multi_bClaimSentWin = false;
		multi_bWaitingResult = false;
		multi_exitToMenuTimer = 0;
		multi_bGameWon = false;
		multi_haveOpponent = false;
		multi_initialTimestamp = 0L;
		multi_refreshLobbyTimer = 0;
		multi_lastOpponentMoveTimer = 0;
		multi_updateLobby = new Object();
		multi_lobbyGames = null;
		multi_lobbyGamesNo = 0;
		multi_lobbyGamesStartIdx = 0;
		theBall = new GBounceBall();
		secondBall = new GBounceBall();
		// Fixed room for 16 atlases.
		currentAtlases = new GLAtlas[16];
		InitSpecialStars();
		for (int i = 0; i < MAX_WORLDS_NO; i++) {
			secretKeyWorldsState[i] = false;
		}
	}

	public void JoinMultiplayerGame() {
		// The panel flag is set before the join request is issued.
		multi_bShowJoinGamePanel = true;
		SKApplication.getInstance().getGameManager().getRealTimeTools()
				.joinGame(multi_joinGameId, mStartGameListener, mOpponentMoveListener);
	}

	public void StartNewMultiplayerGame() {
		// Settings take the form "level:N;", for example "level:3;" for level 3; AddNewLobbyGame
		// reads N back from them.
		String gameSet = "level:" + multi_currLevel + ";";
		// Only the first letter keeps its case, so "FOREST" gives "Level: Forest"; an empty name
		// would throw at charAt(0).
		String gameDesc = "Level: "
				+ levelName[multi_currLevel].charAt(0)
				+ levelName[multi_currLevel].substring(1).toLowerCase();

		parentActivity.ShowToast("Starting new game");

		SKApplication.getInstance().getGameManager().getRealTimeTools()
				.createGame(multi_fee, gameDesc, gameSet, mStartGameListener, mOpponentMoveListener);

		multi_bMultiplay = true;
		// The cast to byte wraps level numbers above 127.
		currentLevel = (byte) multi_currLevel;
		bQuickGame = true;
		bLoadCurrentLevel = true;
		multi_sendUpdateTimer = 100;
		multi_bClaimSent = true;
		multi_bWaitingResult = false;
		multi_haveOpponent = false;
		multi_savePlayerPosTimer = multi_savePlayerPosTimerFull;
		multi_playerPosNo = 0;
		multi_playerPosBuffer = "";
	}

	public void ResetMultiPlayerGame() {
		multi_bClaimSent = false;
		multi_bWaitingResult = false;
		multi_exitToMenuTimer = 0;
	}

	public void ResetMultiplayerLobby() {
		multi_lobbyGames = null;
		multi_lobbyGamesNo = 0;
		multi_lobbyGamesStartIdx = 0;
	}

	/**
	 * Replaces any earlier list and restarts the count, so call this before AddNewLobbyGame with
	 * the number of games to add.
	 */
	public void SetLobbyGamesNo( int no ) {
		multi_lobbyGames = new MultiLobbyGameData[no];
		multi_lobbyGamesNo = 0;
	}

	/**
	 * Each non-null game takes the next slot; adding more games than SetLobbyGamesNo allowed
	 * throws ArrayIndexOutOfBoundsException. A null game is skipped and takes no slot.
	 */
	public void AddNewLobbyGame( SKRTGame lobbyGame ) {
		if ( lobbyGame != null ) {
			MultiLobbyGameData newGame = new MultiLobbyGameData();
			// The slot is filled before the fields are set, so an exception from a getter leaves a
			// partly filled entry in place.
			multi_lobbyGames[multi_lobbyGamesNo++] = newGame;

			newGame.szDescription = lobbyGame.getDescription();
			newGame.fee = lobbyGame.getFee();
			newGame.gameID = lobbyGame.getGameId();
			newGame.pot = lobbyGame.getPot();

			newGame.szSettings = lobbyGame.getSettings();

			// Get level from settings
			newGame.szLevel = "";
			if ( newGame.szSettings != null ) {
				// Only the first ':' and the first ';' are used; "level:3;" gives "3".
				int start = newGame.szSettings.indexOf(':');
				int end = newGame.szSettings.indexOf(';');
				// A missing ';' or one placed before ':' leaves szLevel empty.
				if ( start >= 0 && end > start ) {
					int levIdx = -1;
					try {
						levIdx = Integer.parseInt(newGame.szSettings.substring(start + 1, end).trim());
					} catch ( NumberFormatException e ) {
						levIdx = -1;
					}
					// Indices that are out of range, unparsable or point to a null name all leave
					// szLevel as "".
					if ( levIdx >= 0 && levIdx < levelName.length && levelName[levIdx] != null ) {
						newGame.szLevel = levelName[levIdx].toUpperCase();
					}
				}
			}

			newGame.guest = lobbyGame.getGuest();
			newGame.guestRank = lobbyGame.getGuestRank();
			newGame.owner = lobbyGame.getOwner();
			newGame.ownerRank = lobbyGame.getOwnerRank();
		}
	}
}
