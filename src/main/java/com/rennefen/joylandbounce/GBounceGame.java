package com.rennefen.joylandbounce;

import android.content.Context;
import android.media.MediaPlayer;
import com.skiller.api.listeners.SKListenerInterface;
import com.skiller.api.operations.SKRealTimeTools;
import com.skiller.api.responses.SKRTPayloadResponse;
import com.skiller.api.responses.SKRTStartResponse;
import java.nio.FloatBuffer;
import java.util.Random;
import java.util.concurrent.Semaphore;

/**
 * Holds the shared game state as plain fields. Every blank final field below must be assigned
 * exactly once in each constructor, or the class does not compile.
 */
public class GBounceGame {
	
	
	public Context mContext;
	/**
	 * Must match the package declaration above; update both together if the package is renamed.
	 */
	public String szPackage = "com.rennefen.joylandbounce";
	public gbounce parentActivity = null;
	/**
	 * Unseeded, so each instance gives a different random sequence on every run.
	 */
	public Random randomizer = new Random();

	public int dt = 0;
	/**
	 * Starts at -1, which no non-negative clock reading can equal, so it can stand apart from any
	 * real timestamp.
	 */
	public long timePreviousUpdate = -1L;
	public boolean bUseVBO = false;
	public boolean bDontDraw = false;
	public boolean bPaused = false;
	public boolean bLoadBasicTexAndFonts = false;
	public boolean bResumeGame = false;
	public boolean bQuickGame = false;
	public int lastGameArcade = 0;

	float newSensorX = 0.0F;
	float newSensorY = 0.0F;
	float newSensorZ = 0.0F;
	public boolean bNewSensorData = false;
	float sensorX = 0.0F;
	float sensorY = 0.0F;
	float sensorZ = 0.0F;
	/**
	 * Final, so the same semaphore instance stays in place for the object's whole life; it is set
	 * in the constructor.
	 */
	private final Semaphore semSensor;

	/**
	 * A blank final, not a compile-time constant, so it cannot be used as an array size in a field
	 * initializer or as a switch case label.
	 */
	public final short BKQUAD_VERTS;
	public FloatBuffer mBKQuadVB;
	public FloatBuffer mBKQuadTB;

	short orbitPX[];
	short orbitPY[];
	
	
	public float averageFPS;
	public float timeToCalculateFPS;
	public int countFrames;

	
	public GBounceLevel level;
	GBounceGUI theGUI;
	GBounceRenderer render;

	GBounceBall theBall;
	GBounceBall secondBall;
	
	
	int worldsCount;
	String worldTitle[];
	boolean worldItemsStatic[];
	boolean worldItemsOverTheBall[];
	String worldSoundFile[];
	String worldTileTex[];
	String worldBackgroundTex[];
	String worldLevelsPath[];

	
	int levelsCount;
	String levelFile[];
	String levelName[];
	glesFontText levelGLName[];
	boolean levelHasKey[];
	int levelMapId[];
	int levelSchemeIdx[];
	int levelWorldIdx[];
	int levelBestTimes[];
	int levelBestTimes_Quick[];
	int levelDefaultBestTimes[];

	int scoresLevelsCount;
	public byte tutorialState;
	public byte TUT_STATE_CONTROL_1;
	public byte TUT_STATE_CONTROL_2;
	public byte TUT_STATE_CONTROL_MODES;
	public byte TUT_STATE_STARS;
	public float tutScaleMsg;
	public float inGameShowCollectMsg;
	
	public boolean bResetScoresPosition;
	
	public float scoresStartPosX;
	public float scoresStartPosY;
	public int scoresWindowPosX;
	public int scoresWindowPosY;
	public int scoresWindowWidth;
	public int scoresWindowHeight;
	public float scoresDragInertia;
	public boolean bDragScores;

	public boolean bShowArcadeScores;
	
	

	/**
	 * Stored as byte, so level indices are limited to -128..127 even though levelsCount is an int.
	 */
	public byte currentLevel;
	public byte highestLevel;
	
	public boolean bInGameTutorial;

	boolean bLoadChaosLevel;
	boolean bLoadChaosIntro;
	boolean bLoadEnding;
	boolean bLoadHappyEnd;
	boolean bLoadIntro;
	boolean bSetMainMenu;
	boolean bLoadMap;
	boolean bLoadNextLevel;
	boolean bLoadCurrentLevel;
	
	int currentTileTex[];
	int currentBKTex[];
	
	GLAtlas atlasExtra;
	GLAtlas atlasExtra2;
	GLAtlas atlasMap2;
	GLAtlas atlasMenu;
	GLAtlas atlasIntro;
	GLAtlas atlasOutro;
	
	public float introColR;
	public float introColG;
	public float introColB;

	/**
	 * These item IDs are blank finals, so they cannot appear as switch case labels; compare them
	 * with if/else instead.
	 */
	public final short STAR_ITEM_ID;
	public final short LEFTHAND_ITEM_ID;
	public final short RIGHTHAND_ITEM_ID;
	public final short ARM_ITEM_ID;
	public final short ROPE_ITEM_ID;
	public final short TRIDENT_ITEM_ID;
	public final short MOON_ITEM_ID;
	public final short SUN_ITEM_ID;
	public final short STARSTATIC_ITEM_ID;
	public final short SECRETKEY_ITEM_ID;
	public final short MAP_CHAOS_LEVEL_ITEM_ID;

	int ballBackIdx;
	int ballMouthIdx;
	int ballEyes1Idx;
	int ballEyes2Idx;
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
	int extraStarCounter2Idx;
	
	int menuInfoIcon;
	int menuBkIdx;
	int menuBubBigUpIdx;
	int menuInfoPanelIdx;
	int menuArrowUpIdx;
	int menuArrowDownIdx;
	
	int intro0Idx;
	int intro1Idx;
	int intro2Idx;
	int introContinueIdx;

	int mapLevelIconIdx;
	int mapMenuButtonIdx;
	
	long gameTimer;
	
	int playerTime;

	boolean		 bTouchPressed;
	
	int cameraPosX;
	int cameraPosY;
	int oldCameraPosX;
	int oldCameraPosY;
	
	int mapMoveTimerFull;
	int mapMoveTimer;
	int mapCurrCheckpoint;
	int mapLastCheckpoint;

	boolean bUpdateSelectedLevelName;
	int mapSelectedLevel;
	int mapSelectedLevelPx;
	int mapSelectedLevelPy;
	
	

	int currentAtlasesNo;
	GLAtlas currentAtlases[];
	
	public int fadeTimer;
	public int FADE_TIME;

	public float currSceneScale;
	public byte sceneScaleState;
	public int sceneScaleTimer;
	public int SCENE_SCALE_TIME;


	public float seaWaterScale;
	public float seaWaterRotate;
	
	
	
	
	//stars collecting management
	int collectStarTimer;
	short orbitCenterX;
	short orbitCenterY;
	short orbitRadius;
	short orbitRefAngle;
	short absorbX;
	short absorbY;
	short STAR_COLLECT_TIME;
	
	/**
	 * Blank finals, like the item IDs, so they cannot be switch case labels.
	 */
	public final byte SSTAR_NONE;
	public final byte SSTAR_COLLECTED;
	public final byte SSTAR_ORBIT;
	public final byte SSTAR_ABSORBED;
	public final byte SSTAR_MOON_ORBIT;

	/**
	 * The special star arrays are per-instance fields that start as null until assigned. Positions
	 * are shorts, limited to -32768..32767.
	 */
	GItemInst specialStars[];
	byte specialStarState[];
	short specialStarTimer[];
	short specialStarPosX[];
	short specialStarPosY[];
	short specialStarP1X[];
	short specialStarP1Y[];
	short specialStarP2X[];
	short specialStarP2Y[];
	
	byte nBurstStarCollectNo;
	int nBurstStarCollectTimer;
	short nShowBurstMessageTimer;
	
	String szBurstCollectMsg;
	
	
	/**
	 * Star counters are shorts, so counts above 32767 would wrap to negative.
	 */
	public short totalStarsNo;
	public short collectedStarsNo;
	public short orbitStarsNo;
	public short absorbedStarsNo;
	
	
	public byte nFinishCurrentFrame;
	public short nFinishRotTimer;
	public int targetIdx;
	public int targetRadius;
	
	public int spawnNewItemTimer;
	
	public int overlayItemsTimerFull[];
	public int overlayItemsTimer[];
	public boolean overlayItemsActive[];
	public int updateOIFrameTimer[];

	public int[] overlayButterflyAnimSeq;
	public int[] overlayLeavesAnimSeq;
	public int[] overlayBugAnimSeq;
	public int overlayItemCurrFrame[];

	public int[] nOIPosX;
	public int[] nOIPosY;
	public int[] nOISpeedX;
	public int[] nOISpeedY;

	public int ovrCx;
	public int ovrCy;
	public int ovrIx;
	public int ovrMod;
	
	int ovrOldx[];
	int ovrItemWidthP2;
	int ovrItemHeightP2;
	
	GLAtlas overlayCurrAtlas;
	int overlayAtlasIdx;
	
	int overlayItemsQuadIdx[];
	
	public byte gardenLeavesNumber;
	
	byte overlayItemsNo;

	MediaPlayer mediaGameSound;
	MediaPlayer mediaMenuTapSound;
	
	MediaPlayer mediaStarSound;
	
	
	public short prevCollectedStarsNo;
	public byte prevLevel;
	public byte prevGameState;
	public byte gameState;
	
	/**
	 * Blank finals, each set once in the constructor and not usable as switch case labels.
	 */
	public final byte STATE_MENU;
	public final byte STATE_ABDUCTION;
	public final byte STATE_STARS_RUNNING;
	public final byte STATE_MISSION;
	public final byte STATE_GAME;
	public final byte STATE_RESCUE;
	public final byte STATE_ENDING;
	public final byte STATE_LEV_LOADING;
	public final byte STATE_CHAOS_INTRO;
	public final byte STATE_HAPPY_END;
	public final byte STATE_MAP;
	
	public byte menuState;
	
	/**
	 * Unlike the STATE_ values, these are not final, so any code can reassign them after
	 * construction.
	 */
	public byte MENUSTATE_MAIN;
	public byte MENUSTATE_OPTIONS;
	public byte MENUSTATE_CREDITS;
	public byte MENUSTATE_SCORES;
	public byte MENUSTATE_NEW_GAME;
	public byte MENUSTATE_MULTIPLAYER;
	public byte MENUSTATE_MULTIPLAYER_NEWGAME;
	public byte MENUSTATE_MULTIPLAYER_JOINGAME;
	
	

	public short ignoreTouchTimer;
	public short delayLoadTimer;
	
	
	public final byte CONTROL_SWIPE;
	public final byte CONTROL_TILT;
	public byte currControlMode;
	public String[] controlModeName;
	public glesFontText[] controlModeGLText;
	
	public final byte LAYOUT_PORTRAIT;
	public final byte LAYOUT_LANDSCAPE;
	public final byte LAYOUT_AUTO;
	public byte currLayout;
	public String[] layoutName;
	public glesFontText[] layoutNameGLText;
	
	public byte soundOn;
	public String[] soundOnOffName;
	public glesFontText[] soundOnOffGLText;
	
	
	byte gravityMsgState;
	byte leftRightMsgState;
	byte starsMsgState;
	boolean bSecretKeyFoundCurrLevel;
	boolean bSecretKeyInCurrlevel;

	boolean bShowPortalMsg;
	boolean bShowNewScoreMsg;
	int showInGameMsgTimer;
	int ignoreInGameMsgTimer;

	String szGravityMsg;
	String szLeftRightMsg;
	String szStarsMsg;
	String szPortalMsg;
	String szNewScoreMsg;
	String szInGameMsg;
	String szChaosKeysFound;
	String szChaosKeysNotFound;
	String szHappyEnd;
	
	

	public short nClosePortalDelayTimer;
	public short PORTAL_CLOSING_TIME;
	
	public short nPortalClosingTimer;
	
	public short absorbeStarTimer;
	public short newOrbitStarTimer;
	public short SPAWN_ORBIT_STAR_TIMER;
	
	public GItemInst moonItem;
	
	public boolean bMoonSaved;
	public boolean bRescuingMoon;
			
	public int msStartCamX;
	public int msStartCamY;
	
	/**
	 * Fixed per instance once constructed. The matching timer fields beside each one are not final
	 * and can change freely.
	 */
	public final int MS_TRANSLATE_CAM_TIME;
	public int msTranslateCameraTimer;
	
	public final int MS_SPAWN_STAR_TIME;
	public int msSpawnNewStarTimer;
	public byte msSpawnedStarsNo;
	
	public int	msStartMoonLiftX;
	public int msStartMoonLiftY;
	
	public final int MS_MOON_LIFT_TIME;
	public int msLiftMoonTimer;
	public int msLiftMoonTimerDelay;
	
	public int msTranslateCameraBackTimer;
	
	public byte RESCUE_MOON_LEVEL_ID;
	
	public short nJumpToNextLevelTimer;
	
	/**
	 * Bounds secretKeyWorldsState in spirit only; nothing in the declaration ties the array length
	 * to this value.
	 */
	public final byte MAX_WORLDS_NO;
	public boolean secretKeyWorldsState[];
	
		
	
	
	// multiplayer ====================================================================
	
	public int multi_localUserCoins;

	
	private SKRealTimeTools mRealTimeTools;
	private SKListenerInterface<SKRTStartResponse> mStartGameListener;
	public SKListenerInterface<SKRTPayloadResponse> mOpponentMoveListener;
    public boolean multi_bMultiplay;
    public int multi_fee;
    public int multi_prize;
    public int multi_currLevel;
    public boolean multi_bStartNewGame;
    public boolean multi_iAmTheOwner;

	public String multi_joinGameId;
	public boolean multi_bJoinGame;
	public boolean multi_bShowJoinGamePanel;

	public int multi_sendUpdateTimer;
	public int multi_savePlayerPosTimer;
	public int multi_savePlayerPosTimerFull;
	public int multi_playerPosNo;
	public String multi_playerPosBuffer;
	public int multi_updateInterval;

	public boolean multi_bClaimSent;
	public boolean multi_bClaimSentWin;
	public boolean multi_bWaitingResult;
	public short multi_exitToMenuTimer;
	
	public boolean multi_bGameWon;
    public boolean multi_haveOpponent;
    /**
     * A boxed Long, so it starts as null; unboxing it before assignment throws
     * NullPointerException.
     */
    public Long multi_initialTimestamp;
    
    public int multi_refreshLobbyTimer;
    public int multi_lastOpponentMoveTimer;
    
    public Object multi_updateLobby; 
    public MultiLobbyGameData multi_lobbyGames[];
    public int multi_lobbyGamesNo;
    public int multi_lobbyGamesStartIdx;
    

	// ================================================================================
	

}
