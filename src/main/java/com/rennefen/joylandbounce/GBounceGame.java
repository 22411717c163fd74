/*
 * Holds the whole game's shared state and runs it frame by frame: UpdateTimer measures dt,
 * ProcessGame advances timers, multiplayer traffic, the camera, the ball and the star animations,
 * and CheckStateChanges acts on the bLoad… and bSetMainMenu request flags that touch handlers and
 * network listeners raise. Most loads take two frames, one to show the loading screen through
 * render.bDrawLoading and one to do the work. The Draw… methods render menus, story screens,
 * ambient overlay items and the tiled background from the same fields, and the Pointer… methods
 * turn touches into state changes and request flags. Level and world tables are parallel arrays
 * indexed by level or world number, filled by the Read… methods from raw resources before a level
 * loads.
 */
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
import com.skiller.api.items.SKRTGame;
import com.skiller.api.operations.SKApplication;
import android.util.Log;
import com.skiller.api.items.SKUser;
import com.skiller.api.responses.SKStatusResponse;
import java.util.List;
import java.util.TreeMap;
import javax.microedition.khronos.opengles.GL10;
import android.content.pm.ActivityInfo;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;


/**
 * Holds the shared game state as plain fields.
 */
public class GBounceGame {
	
	
	/**
	 * Android context for the raw-resource lookups, MediaPlayer creation and atlas loading done in
	 * this class; it is null until the owner assigns it, and those calls need it set first.
	 */
	public Context mContext;
	/**
	 * Must match the package declaration above; update both together if the package is renamed.
	 * Used as the package name when resolving raw resource identifiers.
	 */
	public String szPackage = "com.rennefen.joylandbounce";
	/**
	 * Hosting activity, called for toasts, ads, session saving, screen orientation and multiplayer
	 * requests; it must be assigned before ProcessGame, the pointer handlers or the network
	 * listeners run.
	 */
	public gbounce parentActivity = null;
	/**
	 * Single random source for overlay item paths, speeds and spawn chances.
	 */
	public Random randomizer = new Random();

	//delta time
	public int dt = 0;
	/**
	 * Wall-clock time of the previous UpdateTimer call in milliseconds; -1 marks that no frame has
	 * run yet, so the first call yields dt 0.
	 */
	public long timePreviousUpdate = -1L;
	// android performance mods
	public boolean bUseVBO = false;
	public boolean bDontDraw = false;
	/**
	 * While true, ProcessGame holds the ball, the level clock, the sea wobble and the portal delay
	 * timer, and touches in STATE_GAME go to the pause GUI; PauseGame sets it in STATE_GAME only.
	 */
	public boolean bPaused = false;
	public boolean bLoadBasicTexAndFonts = false;
	public boolean bResumeGame = false;
	/**
	 * Selects arcade mode: best times come from levelBestTimes_Quick instead of levelBestTimes,
	 * and advancing onto RESCUE_MOON_LEVEL_ID ends the run with the happy end screen.
	 */
	public boolean bQuickGame = false;
	/**
	 * 1 when the last level loaded was in arcade mode, 0 otherwise; the main menu's continue
	 * button uses it to restore bQuickGame.
	 */
	public int lastGameArcade = 0;

	float newSensorX = 0.0F;
	float newSensorY = 0.0F;
	float newSensorZ = 0.0F;
	public boolean bNewSensorData = false;
	/**
	 * Latest raw sensor readings, stored by UpdateSensor before they are forwarded to the ball in
	 * tilt mode.
	 */
	float sensorX = 0.0F;
	float sensorY = 0.0F;
	float sensorZ = 0.0F;
	/**
	 * Fair semaphore with a single permit; within this class only AcquireSensorSemaphore and
	 * ReleaseSensorSemaphore take or return it.
	 */
	private final Semaphore semSensor = new Semaphore(1, true);

	/**
	 * Number of vertices in the background quad.
	 */
	public final short BKQUAD_VERTS = 4;
	//vertex buffer
	public FloatBuffer mBKQuadVB = null;
	//texture coord buffer
	public FloatBuffer mBKQuadTB = null;

	/**
	 * World positions of the five orbit slots, rewritten every frame by UpdateOrbitPoints or
	 * UpdateMoonRescueOrbitPoints and read as flight targets by the special stars;
	 * InitSpecialStars allocates them.
	 */
	short orbitPX[];
	short orbitPY[];
	
	
	/**
	 * Frame rate rounded down to one decimal, recomputed by UpdateTimer every 10 frames from the
	 * two counters below, which it then clears.
	 */
	public float averageFPS;
	public float timeToCalculateFPS;
	public int countFrames;

	
	/**
	 * Level consulted by UpdateLevelsOnMap, PickLevelOnMap, UpdateOrbitAndAbsorbe and
	 * UpdateMoonRescueOrbitPoints; it is a separate reference from the lvl parameters and
	 * render.theLevel, so it must point at the level that was actually loaded.
	 */
	public GBounceLevel level = null;
	GBounceGUI theGUI = new GBounceGUI();
	//member variables
	GBounceRenderer render;

	/**
	 * Locally controlled ball; ProcessGame applies its gravity, updates it and steers the camera
	 * by it.
	 */
	GBounceBall theBall;
	/**
	 * Opponent ball in multiplayer, driven by timestamped points from handleOpponentMove rather
	 * than by input.
	 */
	GBounceBall secondBall;
	
	
	/**
	 * World tables: each array below has worldsCount entries indexed by world number and is filled
	 * by ReadWorldList.
	 */
	int worldsCount = 0;
	String worldTitle[];
	/**
	 * True when the world's "-static" line is present; worldItemsOverTheBall likewise reflects a
	 * "-over" line.
	 */
	boolean worldItemsStatic[];
	boolean worldItemsOverTheBall[];
	String worldSoundFile[];
	String worldTileTex[];
	String worldBackgroundTex[];
	String worldLevelsPath[];

	
	//level scores
	//internal level count
	int levelsCount = 0;
	/**
	 * Level tables: each array has levelsCount entries indexed by level number, filled by
	 * ReadLevelsList; level 0 is the tutorial level that UpdateTutorialStates steps through.
	 */
	String levelFile[];
	String levelName[];
	/**
	 * Rendered level names for the scores list, created lazily by DrawScores and reset to null by
	 * ReadLevelsList.
	 */
	glesFontText levelGLName[];
	boolean levelHasKey[];
	/**
	 * Instance id of the level's icon inside the map level, matched by UpdateLevelsOnMap and
	 * PickLevelOnMap against each item's instId.
	 */
	int levelMapId[];
	int levelSchemeIdx[];
	int levelWorldIdx[];
	/**
	 * Best completion times in milliseconds for story and arcade mode, compared against playerTime
	 * by UpdateLevelFinishMessage and shown by DrawScores as seconds with one decimal.
	 */
	int levelBestTimes[];
	int levelBestTimes_Quick[];
	/**
	 * Default best times in milliseconds, filled by ReadLevelsDefaultTimes from a file of whole
	 * seconds.
	 */
	int levelDefaultBestTimes[];

	// no of levels used in displaying the best scores/completion progress
	int scoresLevelsCount = 0;
	/**
	 * Tutorial step on level 0: 0 before the first hint, then 1 to 4 via UpdateTutorialStates, and
	 * 5 once the last hint has run its time.
	 */
	public byte tutorialState = 0;
	public byte TUT_STATE_CONTROL_1 = 1;
	public byte TUT_STATE_CONTROL_2 = 2;
	public byte TUT_STATE_CONTROL_MODES = 3;
	public byte TUT_STATE_STARS = 4;
	/**
	 * Growth of the current tutorial hint from 0 to 1; each new step resets it to 0 and
	 * ProcessGame adds dt/600 per frame, so at dt 16 it grows by about 0.027 and reaches full size
	 * after 600 ms.
	 */
	public float tutScaleMsg = 1.0f;
	/**
	 * Millisecond countdown kept as a float; ProcessGame lowers it by dt and stops it at 0.
	 */
	public float inGameShowCollectMsg = 0.0f;
	
	/**
	 * Set when the scores screen opens; the next DrawScores moves the list back to the top of its
	 * window and clears it.
	 */
	public boolean bResetScoresPosition = false;
	
	/**
	 * Top-left of the first scores row; DrawScores recomputes X each frame and Y only when a reset
	 * is pending, while drags and inertia move Y.
	 */
	public float scoresStartPosX = 25.0f;
	//scores window
	public float scoresStartPosY = 100.0f;
	/**
	 * Clip rectangle of the scores list in screen pixels, recomputed by DrawScores and used by the
	 * drag hit test and the scroll clamps.
	 */
	public int scoresWindowPosX = 25;
	public int scoresWindowPosY = 100;
	public int scoresWindowWidth = 266;
	public int scoresWindowHeight = 268;
	/**
	 * Pixels of scroll applied per frame after a release; ProcessGame multiplies it by 0.7 each
	 * frame, so 20 becomes 14, then 9.8, and it is zeroed once its size is at most 0.001.
	 */
	public float scoresDragInertia = 0.0f;
	/**
	 * True while a press that began inside the scores window is being dragged; cleared on release.
	 */
	public boolean bDragScores = false;

	// score screen in arcade mode
	public boolean bShowArcadeScores = true;
	
	

	// ====================================
	// map
	// ====================================
	//level data
	public byte currentLevel = 0;
	/**
	 * Furthest level unlocked; a single-player level load raises it to the loaded level, the map
	 * enables that many level icons, and the continue button starts from it.
	 */
	public byte highestLevel = 1;
	
	/**
	 * True when the tutorial was entered from the intro's mission screen; finishing level 0 then
	 * continues to level 1, otherwise it returns to the main menu.
	 */
	public boolean bInGameTutorial = false;

	/**
	 * One-shot requests handled by CheckStateChanges in a fixed order: map, next or current level,
	 * main menu, intro, ending, chaos intro, happy end. One request is handled per frame, and
	 * later ones wait their turn.
	 */
	boolean bLoadChaosLevel = false;
	boolean bLoadChaosIntro = false;
	boolean bLoadEnding = false;
	boolean bLoadHappyEnd = false;
	boolean bLoadIntro = false;
	boolean bSetMainMenu = false;
	boolean bLoadMap = false;
	boolean bLoadNextLevel = false;
	boolean bLoadCurrentLevel = false;
	
	/**
	 * One-element holders for the GL texture names of the current world's tile and background, set
	 * by LoadWorldTextures; 0 means no texture.
	 */
	int currentTileTex[] = new int[1];
	// Background textures
	int currentBKTex[] = new int[1];
	
	// Atlas
	GLAtlas atlasExtra = null;
	/**
	 * Atlases fetched from the item library when a level or the map loads, or loaded from file
	 * when the library lacks them; the menu, intro and outro atlases are loaded by
	 * CheckStateChanges for their screens.
	 */
	GLAtlas atlasExtra2 = null;
	GLAtlas atlasMap2 = null;
	GLAtlas atlasMenu = null;
	GLAtlas atlasIntro = null;
	GLAtlas atlasOutro = null;
	
	/**
	 * Fade-in colour for story screens: reset to 0 when a screen starts and raised by dt/1000 per
	 * frame up to 1, so the screen reaches full brightness after one second.
	 */
	public float introColR = 0.0f;
	public float introColG = 0.0f;
	public float introColB = 0.0f;

	/**
	 * Item IDs of the special items the game checks for.
	 */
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
	/**
	 * PickLevelOnMap matches this against an item's id, not its instId, and selects level 37 for
	 * it.
	 */
	public final short MAP_CHAOS_LEVEL_ITEM_ID = 523;

	// extras atlas
	int ballBackIdx = 0;
	/**
	 * Quad indices into atlasExtra, atlasExtra2 and the other atlases, looked up by quad name when
	 * CheckStateChanges loads a level, the map or the menu; they stay 0 until then.
	 */
	int ballMouthIdx = 0;
	int ballEyes1Idx = 0;
	int ballEyes2Idx = 0;
	int ballSquash1Idx = 0;
	int ballSquash2Idx = 0;
	//atlas gfx
	int collectStarIdx = 0;
	int arrowIdx = 0;
	int levelCompletedIdx = 0;
	int msgBubbleIdx = 0;
	int msgBubbleBigIdx = 0;
	int extraPauseIdx = 0;	
	int extraMidgetIdx = 0;	
	int extraCloudIdx = 0;
	int extraStarCounter1Idx = 0;
	// Atlas quad idx
	int extraStarCounter2Idx = 0;
	
	// menu atlas idx
	int menuInfoIcon = 0;
	/**
	 * Menu atlas quads, looked up each time the main menu loads.
	 */
	int menuBkIdx = 0;
	int menuBubBigUpIdx = 0;
	int menuInfoPanelIdx = 0;
	int menuArrowUpIdx = 0;
	int menuArrowDownIdx = 0;
	
	// intro atlas idx
	int intro0Idx = 0;
	/**
	 * Intro screen quads; the ending reuses intro0Idx and introContinueIdx for the outro atlas.
	 */
	int intro1Idx = 0;
	int intro2Idx = 0;
	int introContinueIdx = 0;

	// map
	int mapLevelIconIdx = 0;
	int mapMenuButtonIdx = 0;
	
	/**
	 * Milliseconds since start, wrapped back by 100,000,000 in UpdateTimer; drawing uses its
	 * remainders for blinking, for example gameTimer % 600 > 300 shows text for 300 ms of every
	 * 600.
	 */
	long gameTimer = 0;
	
	/**
	 * Milliseconds spent in the current level, counted only while unpaused, after the post-load
	 * delay and before the ball reaches the target.
	 */
	int playerTime = 0;

	/**
	 * Chooses PlayerGForce while held and DefaultGForce otherwise, every frame in ProcessGame.
	 */
	boolean		 bTouchPressed = false;
	
	/**
	 * World coordinates of the screen's top-left corner; UpdateCamera sets them each frame and the
	 * moon rescue sequence overrides them.
	 */
	int cameraPosX = 0;
	int cameraPosY = 0;
	int oldCameraPosX = 0;
	int oldCameraPosY = 0;
	
	/**
	 * Duration in milliseconds of the camera slide between two map checkpoints; mapMoveTimer
	 * counts down from it.
	 */
	int mapMoveTimerFull = 500;
	int mapMoveTimer = 0;
	/**
	 * Map checkpoint the camera is moving to and the one it came from; UpdateCamera interpolates
	 * between them.
	 */
	int mapCurrCheckpoint = 0;
	int mapLastCheckpoint = 0;

	/**
	 * Request for ProcessGame to rewrite the selected-level text on the map from mapSelectedLevel,
	 * where -1 shows "SELECT LEVEL".
	 */
	boolean bUpdateSelectedLevelName = false;
	int mapSelectedLevel = -1;
	int mapSelectedLevelPx = 0;
	int mapSelectedLevelPy = 0;
	
	

	int currentAtlasesNo = 0;
	GLAtlas currentAtlases[] = null;
	
	/**
	 * Countdown after a load, started at FADE_TIME; multiplayer moves are not sent until it
	 * reaches 0.
	 */
	public int fadeTimer = 0;
	public int FADE_TIME = 1000;

	/**
	 * Zoom factor of the tiled background, between 1.0 and 1.15, driven by sceneScaleState and
	 * sceneScaleTimer in ProcessGame.
	 */
	public float currSceneScale = 1.0f;
	public byte sceneScaleState = 0;
	public int sceneScaleTimer = 0;
	public int SCENE_SCALE_TIME = 150;


	/**
	 * Scale and rotation of the sea overlay in world 5, recomputed from gameTimer each frame.
	 */
	public float seaWaterScale = 1.0f;
	public float seaWaterRotate = 0.0f;
	
	
	
	
	//stars collecting management
	int collectStarTimer = 0;
	/**
	 * Orbit centre and radius for the five orbit slots, set by the two orbit-point methods.
	 */
	short orbitCenterX = 0;
	short orbitCenterY = 0;
	short orbitRadius = 0;
	/**
	 * Angle accumulator in milliseconds shared by both orbit methods; each wraps it at its own
	 * period and divides it down to degrees.
	 */
	short orbitRefAngle = 0;
	/**
	 * Point the absorbed stars fly to, set by NewAbsorbedStar.
	 */
	short absorbX = 0;
	short absorbY = 0;
	/**
	 * Duration of each star flight in milliseconds and the denominator of every star
	 * interpolation.
	 */
	short STAR_COLLECT_TIME = 1000;
	
	/**
	 * Values of specialStarState; UpdateSpecialStars and DrawSpecialStars test the raw numbers 0
	 * to 4, so these must keep their values.
	 */
	public final byte SSTAR_NONE = 0;
	public final byte SSTAR_COLLECTED = 1;
	public final byte SSTAR_ORBIT = 2;
	public final byte SSTAR_ABSORBED = 3;
	public final byte SSTAR_MOON_ORBIT = 4;

	/**
	 * The special star arrays are per-instance fields that start as null until assigned. Positions
	 * are shorts, limited to -32768..32767.
	 */
	//special stars
	GItemInst specialStars[];
	byte specialStarState[];
	/**
	 * Per-slot flight countdown, started at STAR_COLLECT_TIME; as a short it holds values up to
	 * 32767.
	 */
	short specialStarTimer[];
	//render positions in screen coordinates
	short specialStarPosX[];
	/**
	 * P1 is the start and P2 the end of a slot's flight, and PosX/PosY the interpolated point
	 * drawn this frame.
	 */
	short specialStarPosY[];
	short specialStarP1X[];
	short specialStarP1Y[];
	short specialStarP2X[];
	short specialStarP2Y[];
	
	byte nBurstStarCollectNo = 0;
	int nBurstStarCollectTimer = 0;
	short nShowBurstMessageTimer = 0;
	
	String szBurstCollectMsg = "";
	
	
	/**
	 * Stars in the level and stars collected so far, shown as "collected/total" by
	 * UpdateCollectedStarsNo; ClearLevelStates zeroes both.
	 */
	public short totalStarsNo = 0;
	//stars already in hud
	public short collectedStarsNo = 0;
	//stars rotating around the target (max 5)
	public short orbitStarsNo = 0;
	//max 5
	public short absorbedStarsNo = 0;
	
	
	public byte nFinishCurrentFrame = 0;
	public short nFinishRotTimer = 0;
	// level data
	// gate/target id
	public int targetIdx = 0;
	public int targetRadius;
	
	/**
	 * Accumulates dt toward the next spawn attempt: past 2000 ms for butterflies and past 1000 ms
	 * for bugs.
	 */
	public int spawnNewItemTimer = 0;
	
	/**
	 * Per-bug flight length in milliseconds, between 2000 and 4999.
	 */
	public int overlayItemsTimerFull[] = null;
	/**
	 * Per-item elapsed flight time in milliseconds.
	 */
	public int overlayItemsTimer[] = null;
	/**
	 * Which overlay slots are in flight; an inactive slot is free for the next spawn.
	 */
	public boolean overlayItemsActive[];
	/**
	 * Per-item countdown to the next animation frame.
	 */
	public int updateOIFrameTimer[];

	//overlay items animations
	public int[] overlayButterflyAnimSeq;
	/**
	 * Only the lengths of these sequences are read, giving 3 butterfly frames; the leaves and bug
	 * sequences have 4 and 2.
	 */
	public int[] overlayLeavesAnimSeq;
	public int[] overlayBugAnimSeq;
	/**
	 * Current animation frame per overlay item.
	 */
	public int overlayItemCurrFrame[];

	// Overlay items movement and state helpers
	public int[] nOIPosX;
	/**
	 * Overlay positions in hundredths of a pixel, so whole-number speeds give sub-pixel motion.
	 * Butterflies use 5 path points per item at i*5, bugs 4 curve control points at i*4, and
	 * bubbles, flakes and sparks one point per item.
	 */
	public int[] nOIPosY;
	public int[] nOISpeedX;
	public int[] nOISpeedY;

	/**
	 * Scratch values shared by the overlay drawing code: the computed centre, the path segment
	 * index and the time into that segment.
	 */
	public int ovrCx;
	public int ovrCy;
	public int ovrIx;
	//temporary variables holding the current overlay item position
	public int ovrMod;
	
	/**
	 * Each bug's previous screen x, compared with the new x to choose which way it faces.
	 */
	int ovrOldx[];
	int ovrItemWidthP2;
	//auxiliary
	int ovrItemHeightP2;
	
	/**
	 * Atlas holding the current world's overlay quads, and its index in the item library.
	 */
	GLAtlas overlayCurrAtlas;
	int overlayAtlasIdx;
	
	int overlayItemsQuadIdx[];
	
	/**
	 * Extra entries in the garden path arrays, which InitOverlayObjects sizes as this plus 10, so
	 * 15.
	 */
	public byte gardenLeavesNumber;
	
	/**
	 * Count of overlay items in use for the current world.
	 */
	byte overlayItemsNo;

	/**
	 * Looping music of the current world, created anew by InitGameSound for every PlayGameSound
	 * and released by StopGameSound.
	 */
	MediaPlayer mediaGameSound;
	// Sounds
	MediaPlayer mediaMenuTapSound;
	
	/**
	 * Star pickup sound; _CollectNewStar plays it only when it is non-null and sound is on.
	 */
	MediaPlayer mediaStarSound;
	
	
	public short prevCollectedStarsNo;
	public byte prevLevel = 0;
	public byte prevGameState;
	/**
	 * Current top-level state, one of the STATE_ values; ProcessGame, the drawing code and the
	 * pointer handlers branch on it.
	 */
	public byte gameState;
	
	/**
	 * Blank finals given their values 1 to 11 in the constructor.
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
	
	/*menu stuff*/
	public byte menuState;
	
	/**
	 * Unlike the STATE_ values, these are not final, so any code can reassign them after
	 * construction.
	 * These states are instance bytes, not constants, and DrawMenu tests each with its own if. Two
	 * states left with the same value would draw both screens in one frame.
	 */
	public byte MENUSTATE_MAIN;
	public byte MENUSTATE_OPTIONS;
	public byte MENUSTATE_CREDITS;
	public byte MENUSTATE_SCORES;
	public byte MENUSTATE_NEW_GAME;
	public byte MENUSTATE_MULTIPLAYER;
	public byte MENUSTATE_MULTIPLAYER_NEWGAME;
	public byte MENUSTATE_MULTIPLAYER_JOINGAME;
	
	

	/**
	 * While above 0, all three pointer handlers return at once; ProcessGame counts it down by dt.
	 * As a short it holds up to 32767 ms.
	 */
	public short ignoreTouchTimer;
	/**
	 * Post-load pause: set to 2000 when a level loads; while positive the ball and the level clock
	 * are held, and when it runs out ProcessGame starts the fade and hides the loading screen.
	 */
	public short delayLoadTimer;
	
	
	/**
	 * Control modes; currControlMode above 0 means tilt, which sets theBall.bUseSensor on each
	 * level load and on the options toggle.
	 */
	public final byte CONTROL_SWIPE;
	public final byte CONTROL_TILT;
	public byte currControlMode;
	public String[] controlModeName;
	public glesFontText[] controlModeGLText;
	
	/**
	 * Layout choices, mapped to portrait, landscape and user-chosen orientation when a level
	 * loads.
	 */
	public final byte LAYOUT_PORTRAIT;
	public final byte LAYOUT_LANDSCAPE;
	public final byte LAYOUT_AUTO;
	public byte currLayout;
	public String[] layoutName;
	public glesFontText[] layoutNameGLText;
	
	// 0 = off | 1 = on
	public byte soundOn;
	/**
	 * Labels indexed by soundOn, so 0 is "OFF" and 1 is "ON".
	 */
	public String[] soundOnOffName;
	public glesFontText[] soundOnOffGLText;
	
	
	byte gravityMsgState;
	byte leftRightMsgState;
	byte starsMsgState;
	// secret keys
	boolean bSecretKeyFoundCurrLevel;
	/**
	 * Set while a level is played; when both are true as the jump timer runs out, the level's
	 * world is marked in secretKeyWorldsState.
	 */
	boolean bSecretKeyInCurrlevel;

	boolean bShowPortalMsg;
	boolean bShowNewScoreMsg;
	/**
	 * Set to 3000 ms when the portal closes, counting how long the end-of-level message stays.
	 */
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
	
	

	/**
	 * When this delay runs out, the portal closing countdown starts with PORTAL_CLOSING_TIME.
	 */
	public short nClosePortalDelayTimer;
	public short PORTAL_CLOSING_TIME;
	
	/**
	 * Portal closing countdown; it is set to -1 when it ends so the "> 0" test does not fire
	 * again.
	 */
	public short nPortalClosingTimer;
	
	/**
	 * Countdown between absorbing successive orbit stars into the target.
	 */
	public short absorbeStarTimer;
	//time count when new orbit stars appears if needed
	public short newOrbitStarTimer;
	/**
	 * Milliseconds between new orbit stars.
	 */
	public short SPAWN_ORBIT_STAR_TIMER;
	
	/**
	 * Moon item animated during the rescue; it must be set before bRescuingMoon becomes true, as
	 * ProcessGame reads its position every frame of the sequence.
	 */
	public GItemInst moonItem;
	
	public boolean bMoonSaved;
	/**
	 * True during the moon rescue sequence in ProcessGame, which then drives the camera and holds
	 * the ball; bMoonSaved is set when the sequence ends.
	 */
	public boolean bRescuingMoon;
			
	/**
	 * Camera position at the start of a pan, the start point both of the pan to the moon and of
	 * the pan back to the ball.
	 */
	public int msStartCamX;
	public int msStartCamY;
	
	/**
	 * The pan interpolation in ProcessGame divides by the literal 2000 rather than reading this
	 * field.
	 */
	public final int MS_TRANSLATE_CAM_TIME;
	public int msTranslateCameraTimer;
	
	public final int MS_SPAWN_STAR_TIME;
	/**
	 * Countdown to spawning the five stars around the moon once the pan to the moon ends.
	 */
	public int msSpawnNewStarTimer;
	/**
	 * Number of stars circling the moon that ProcessGame moves, 0 or 5.
	 */
	public byte msSpawnedStarsNo;
	
	public int	msStartMoonLiftX;
	public int msStartMoonLiftY;
	
	/**
	 * Length of the moon's flight to the target, preceded by msLiftMoonTimerDelay of 2000 ms.
	 */
	public final int MS_MOON_LIFT_TIME;
	public int msLiftMoonTimer;
	public int msLiftMoonTimerDelay;
	
	/**
	 * Countdown of the pan back to the ball; when it ends the rescue finishes.
	 */
	public int msTranslateCameraBackTimer;
	
	/**
	 * Level on which the moon is rescued; finishing it after the rescue leads to the ending, and
	 * arcade runs stop before it.
	 */
	public byte RESCUE_MOON_LEVEL_ID;
	
	/**
	 * Delay between the portal closing and the next-level request, set to 3100 ms.
	 */
	public short nJumpToNextLevelTimer;
	
	public final byte MAX_WORLDS_NO;
	/**
	 * One flag per world, MAX_WORLDS_NO of them, set when that world's secret key is taken;
	 * GetCollectedKeys counts them.
	 */
	public boolean secretKeyWorldsState[];
	
		
	
	
	// multiplayer ====================================================================
	
	public int multi_localUserCoins;

	
	/**
	 * Real-time tools handle, fetched again from SKApplication before each use.
	 */
	private SKRealTimeTools mRealTimeTools;
	/**
	 * Listener for the game-start response, created once by InitMultiplayer; createGame and
	 * joinGame receive these fields, so InitMultiplayer must run first.
	 */
	private SKListenerInterface<SKRTStartResponse> mStartGameListener;
	public SKListenerInterface<SKRTPayloadResponse> mOpponentMoveListener;
    /**
     * True while a multiplayer match is in progress; it switches on the opponent ball, the
     * position sampling and sending, and the claim handling.
     */
    public boolean multi_bMultiplay;
    /**
     * Coin fee and prize of the match being set up or played; the prize is replaced by the pot
     * when the game starts.
     */
    public int multi_fee;
    public int multi_prize;
    /**
     * Level chosen for a new multiplayer game, used as an index into the level tables.
     */
    public int multi_currLevel;
    /**
     * Requests set by the touch handlers and consumed at the next ProcessGame, which then calls
     * StartNewMultiplayerGame or JoinMultiplayerGame.
     */
    public boolean multi_bStartNewGame;
    /**
     * Whether the local user created the match, decided by a case-insensitive user name comparison
     * in the start listener.
     */
    public boolean multi_iAmTheOwner;

	public String multi_joinGameId;
	public boolean multi_bJoinGame;
	/**
	 * While true the join screen shows "JOINING GAME" instead of the lobby list; the start
	 * listener clears it on response and on error.
	 */
	public boolean multi_bShowJoinGamePanel;

	/**
	 * Countdown to sending the next batch of positions; 0 stops sending.
	 */
	public int multi_sendUpdateTimer;
	/**
	 * Countdown between position samples, restarted from multi_savePlayerPosTimerFull of 100 ms.
	 */
	public int multi_savePlayerPosTimer;
	public int multi_savePlayerPosTimerFull;
	/**
	 * Samples waiting in the buffer, and the buffer itself as "x,y,timestamp," triples; both are
	 * cleared when a batch is sent.
	 */
	public int multi_playerPosNo;
	public String multi_playerPosBuffer;
	/**
	 * Milliseconds between batches; with 100 ms sampling a batch carries about five samples.
	 */
	public int multi_updateInterval;

	/**
	 * While true no moves are sent and this side will not claim again; it starts true and
	 * ResetMultiPlayerGame clears it when the match level loads.
	 */
	public boolean multi_bClaimSent;
	public boolean multi_bClaimSentWin;
	/**
	 * Set by finishMultiplayerGame; while true the local ball stops updating until a result
	 * arrives.
	 */
	public boolean multi_bWaitingResult;
	/**
	 * Countdown after a result; when it ends ProcessGame returns to the main menu.
	 */
	public short multi_exitToMenuTimer;
	
	public boolean multi_bGameWon;
    /**
     * True once both players are present: at once for a joiner, at the first opponent move for the
     * owner. Sampling, sending and the silence counter wait for it.
     */
    public boolean multi_haveOpponent;
    /**
     * Server timestamp of the game start, used as the start of the opponent replay cursor.
     */
    public Long multi_initialTimestamp;
    
    /**
     * Countdown that, on reaching 0 while the join screen is open, requests the lobby list again.
     */
    public int multi_refreshLobbyTimer;
    /**
     * Milliseconds since the last opponent payload; the opponent listener resets it and
     * ProcessGame grows it.
     */
    public int multi_lastOpponentMoveTimer;
    
    /**
     * Lock object; DrawMenu reads the lobby arrays inside a synchronized block on it.
     */
    public Object multi_updateLobby; 
    /**
     * Lobby entries sized by SetLobbyGamesNo and filled by AddNewLobbyGame; multi_lobbyGamesNo
     * counts those filled.
     */
    public MultiLobbyGameData multi_lobbyGames[];
    public int multi_lobbyGamesNo;
    /**
     * Index of the first lobby game on the visible page; paging moves it by 3.
     */
    public int multi_lobbyGamesStartIdx;

	/**
	 * Sets every field lacking an initializer, then creates both balls, the 16-slot atlas array
	 * and the five special-star slots. The STATE_, CONTROL_ and LAYOUT_ finals receive their
	 * values here, before currControlMode and currLayout read them. Context, activity, renderer
	 * and level tables are left unset for the owner to supply.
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
		currControlMode = CONTROL_SWIPE;
		controlModeName = new String[] { "SWIPE", "TILT" };
		controlModeGLText = new glesFontText[2];
		LAYOUT_PORTRAIT = 0;
		LAYOUT_LANDSCAPE = 1;
		LAYOUT_AUTO = 2;
		currLayout = LAYOUT_PORTRAIT;
		layoutName = new String[] { "PORTRAIT", "LANDSCAPE", "AUTO" };
		layoutNameGLText = new glesFontText[3];
		soundOn = 1;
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
		currentAtlases = new GLAtlas[16];
		InitSpecialStars();
		for (int i = 0; i < MAX_WORLDS_NO; i++) {
			secretKeyWorldsState[i] = false;
		}
	}

	/**
	 * Shows the joining panel, then asks the server to join multi_joinGameId; the start listener
	 * or its error hides the panel again. Both listeners come from InitMultiplayer.
	 */
	public void JoinMultiplayerGame() {
		multi_bShowJoinGamePanel = true;
		SKApplication.getInstance().getGameManager().getRealTimeTools()
				.joinGame(multi_joinGameId, mStartGameListener, mOpponentMoveListener);
	}

	/**
	 * Builds the settings string "level:N;", the form AddNewLobbyGame and the start listener
	 * parse; level 12 gives "level:12;". The description keeps the first letter of the level name
	 * and lower-cases the rest, so a name "ABC" shows as "Level: Abc"; an empty name throws at
	 * charAt(0).
	 */
	public void StartNewMultiplayerGame() {
		String gameSet = "level:" + multi_currLevel + ";";
		String gameDesc = "Level: "
				+ levelName[multi_currLevel].charAt(0)
				+ levelName[multi_currLevel].substring(1).toLowerCase();

		parentActivity.ShowToast("Starting new game");

		SKApplication.getInstance().getGameManager().getRealTimeTools()
				.createGame(multi_fee, gameDesc, gameSet, mStartGameListener, mOpponentMoveListener);

		// The level load is requested right away, without waiting for an opponent. With
		// multi_haveOpponent false, position sampling and sending wait until the first opponent
		// move arrives in handleOpponentMove.
		multi_bMultiplay = true;
		currentLevel = (byte) multi_currLevel;
		bQuickGame = true;
		bLoadCurrentLevel = true;
		// When this 100 ms timer runs out, ProcessGame re-arms it every multi_updateInterval only
		// if the level load has already cleared multi_bClaimSent through ResetMultiPlayerGame;
		// otherwise it stops at 0.
		multi_sendUpdateTimer = 100;
		multi_bClaimSent = true;
		multi_bWaitingResult = false;
		multi_haveOpponent = false;
		multi_savePlayerPosTimer = multi_savePlayerPosTimerFull;
		multi_playerPosNo = 0;
		multi_playerPosBuffer = "";
	}

	/**
	 * Called on each multiplayer level load; clearing the claim flag reopens move sending and
	 * result claiming for the new match.
	 */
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
	 * Must be called with the entry count before AddNewLobbyGame; each add fills the next slot, so
	 * more adds than no throw ArrayIndexOutOfBoundsException.
	 */
	public void SetLobbyGamesNo( int no ) {
		multi_lobbyGames = new MultiLobbyGameData[no];
		multi_lobbyGamesNo = 0;
	}

	/**
	 * A null game is skipped without using a slot. The level is read between ':' and ';', so
	 * "level:12;" gives 12 and the entry shows levelName[12] in upper case; a missing separator, a
	 * non-number or an index outside levelName leaves szLevel empty.
	 */
	public void AddNewLobbyGame( SKRTGame lobbyGame ) {
		if ( lobbyGame != null ) {
			MultiLobbyGameData newGame = new MultiLobbyGameData();
			multi_lobbyGames[multi_lobbyGamesNo++] = newGame;

			newGame.szDescription = lobbyGame.getDescription();
			newGame.fee = lobbyGame.getFee();
			newGame.gameID = lobbyGame.getGameId();
			newGame.pot = lobbyGame.getPot();

			newGame.szSettings = lobbyGame.getSettings();

			// Get level from settings
			newGame.szLevel = "";
			if ( newGame.szSettings != null ) {
				int start = newGame.szSettings.indexOf(':');
				int end = newGame.szSettings.indexOf(';');
				if ( start >= 0 && end > start ) {
					int levIdx = -1;
					try {
						levIdx = Integer.parseInt(newGame.szSettings.substring(start + 1, end).trim());
					} catch ( NumberFormatException e ) {
						levIdx = -1;
					}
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
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    // MULTIPLAYER FUNCTIONS
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    public void InitMultiplayer()
    {
        ///////////////////////////////////////////////////
    	// Listener for the start of a multiplayer game
    	if (mStartGameListener == null)
    	{
    	// Runs when a game starts, for the owner and the joiner alike. It records the pot as the
    	// prize, decides ownership by user name, reads the level from the settings and resets the
    	// opponent replay to the game-start timestamp. The joiner also starts loading the level
    	// here, since the owner is already waiting.
    	mStartGameListener = new SKListenerInterface<SKRTStartResponse>() {

			@Override
			public void onResponse(SKRTStartResponse response) {
				SKRTGame game = response.getGame();
				
				game.getGameId();
                multi_prize = game.getPot();

				SKUser gameOwner = game.getOwner();
				String sGameSet = game.getSettings();
				String myName = SKApplication.getInstance().getUserManager().getCurrentUsername();
				
				// Names are compared case-insensitively, so "Player" and "player" count as the
				// same owner.
				if (gameOwner.getUserName().toLowerCase().equals(myName.toLowerCase()))
				{
					multi_iAmTheOwner = true;
				}
				else
				{
					multi_iAmTheOwner = false;
				}
				
				game.getFee();
				
				int nLevIdx = 0;
				if (sGameSet == null)
				{
					parentActivity.ShowToast("ERROR: no game settings");
				}
				else
				{
					// settings hold the level index between ':' and ';'
					int nPos1 = sGameSet.indexOf(':');
					int nPos2 = sGameSet.indexOf(';');
					// Reads the level index between ':' and ';' as in "level:12;"; unlike
					// AddNewLobbyGame there is no guard, so a missing separator or a non-number
					// throws from inside the callback.
					nLevIdx = Integer.parseInt( sGameSet.substring(nPos1+1,nPos2));
				
					mRealTimeTools = SKApplication.getInstance().getGameManager().getRealTimeTools();
					multi_initialTimestamp = mRealTimeTools.getTimeStampFromGameStart();
					secondBall.Multiplay_Reset();
					
					// The joiner has an opponent from the start; its send timer is set to 1500 ms
					// by the level load, so the 0 here holds only until then.
					if (!multi_iAmTheOwner) {
						multi_bMultiplay = true;
						currentLevel = (byte)nLevIdx;
                        bQuickGame = true;
						bLoadCurrentLevel = true;
						multi_sendUpdateTimer = 0;
						multi_bClaimSent = true;
						multi_bWaitingResult = false;
						multi_haveOpponent = true;
					}

					secondBall.multi_tstampCursorPos = multi_initialTimestamp;
					
					multi_bShowJoinGamePanel = false;
				}
			}

			@Override
			public void onError(SKStatusResponse response) {
				multi_bShowJoinGamePanel = false;
			}
    	};
    	}

    	
    	///////////////////////////////////////////////////
    	// Setup the opponent listener
        if (mOpponentMoveListener == null )
        {
        // Receives every opponent payload and resets the silence counter. Claim states answer with
        // this side's own claim if none was sent and end the match locally; result states schedule
        // the return to the menu; anything else is position data for handleOpponentMove.
        mOpponentMoveListener = new SKListenerInterface<SKRTPayloadResponse>() {

            @Override
            public void onResponse(SKRTPayloadResponse response) {
            	
            	multi_lastOpponentMoveTimer = 0;
            	
            	switch (response.getPlayerState()) {
        		// If this side has not claimed, it answers with claim code 0. If it already sent a
        		// winning claim, the owner sends codes 2 then 1 and the joiner sends 0.
        		case OPPONENT_CLAIMED_WIN:
                    if (!multi_bClaimSent) {
                    	parentActivity.SendMultiplayerClaim(0);
                    }
                    else if (multi_bClaimSentWin)
                    {
                    	if (multi_iAmTheOwner)
                    	{
                    		parentActivity.SendMultiplayerClaim(2);
                    		parentActivity.SendMultiplayerClaim(1);
                    	}
                    	else
                    	{
                    		parentActivity.SendMultiplayerClaim(0);
                    	}
                    }
                    multi_bClaimSent = true;
                    finishMultiplayerGame();
        			break;
        		case OPPONENT_CLAIMED_TIE:
        			parentActivity.ShowToast("Opponent claimed TIE");
                    finishMultiplayerGame();
        			break;
        		// If this side has not claimed yet, it answers with claim code 1.
        		case OPPONENT_CLAIMED_LOSE:
                    if (!multi_bClaimSent)
                    {
                    	parentActivity.SendMultiplayerClaim(1);
                    }
                    multi_bClaimSent = true;
                    finishMultiplayerGame();
        			break;
        			
        		// Game Server Result (single multiplayer game result)---------
        		case GAME_WON:
                    multi_sendUpdateTimer = 0;
        			if (multi_exitToMenuTimer <= 0)
        				multi_exitToMenuTimer = 4000;
        			multi_bGameWon = true;
        			multi_bClaimSent = true;
        			break;
        		case GAME_TIED:
        			parentActivity.ShowToast("TIE");
                    multi_sendUpdateTimer = 0;
        			multi_exitToMenuTimer = 2000;
        			break;
        		case GAME_LOST:
                    multi_sendUpdateTimer = 0;
        			if (multi_exitToMenuTimer <= 0)
        				multi_exitToMenuTimer = 2000;
        			multi_bGameWon = false;
        			multi_bClaimSent = true;
        			break;
        		case GAME_ERROR:
        			parentActivity.ShowToast("GAME ERROR");
                    finishMultiplayerGame();
        			break;
        			
        		default:
                	handleOpponentMove(response);
        			break;
        		}
            }

            @Override
            public void onError(SKStatusResponse error) {
                Log.i("gbounce", "ERROR RESPONSE: " + error.toString());
            }
        	};
        }
        
    }

   
        
    /**
     * Ends local play for a match: clears pending level loads and every end-of-level timer so the
     * portal sequence and next-level jump do not run, freezes the local ball through
     * multi_bWaitingResult, stops sampling and sending with their buffers emptied, and drops the
     * opponent's buffered points.
     */
    public void finishMultiplayerGame()
    {
    	bLoadNextLevel = false;
    	bLoadCurrentLevel = false;
    	   	
    	nPortalClosingTimer = 0;
    	absorbeStarTimer = 0;
    	nClosePortalDelayTimer = 0;
    	theBall.absorbeScaleBallTimer = 0;
    	newOrbitStarTimer = 0;
    	theBall.orbitBallTimer = 0;
    	nJumpToNextLevelTimer = 0;

    	multi_bWaitingResult = true;
    	multi_sendUpdateTimer = 0;
    	multi_savePlayerPosTimer = 0;
    	multi_playerPosBuffer = "";
    	multi_playerPosNo = 0;
    	
    	secondBall.multi_buffSize = 0;
    }
        
    
    /**
     * Copies the moves into a TreeMap so batches replay in ascending timestamp order. Each string
     * reads "count,x,y,t,x,y,t,...", so "2,10.5,20.0,1500,11.0,21.0,1600," yields the points
     * (10.5, 20.0, 1500) and (11.0, 21.0, 1600). Each field, the last timestamp included, must end
     * with a comma, as the buffer built in ProcessGame does.
     */
    public void handleOpponentMove(SKRTPayloadResponse response) {
    	
    	response.getPlayerState();
    	TreeMap<Long, List<String>> dataList = new TreeMap<Long, List<String>>(response.getOpponentMoves());
    	
        for (Long tstamp : dataList.keySet()) {
            List<String> entryList = dataList.get(tstamp);

            for (String sdata : entryList) {
                // parse the data; format is: movesNumber,Xpos,Ypos,timeStamp,Xpos,Ypos,timeStamp,......
                int nPos1 = 0;
                int nPos2 = sdata.indexOf(',');
                
                // A string with no comma carries no count and is skipped.
                if (nPos2<0)
                	continue;
                int movesNo = Integer.parseInt(sdata.substring( nPos1, nPos2));
               
                for (int i=0; i<movesNo; i++)
                {
                	nPos1 = nPos2 + 1;
                    nPos2 = sdata.indexOf(',',nPos1);
                    if (nPos2<0)
                    	continue;
                    float xx = Float.parseFloat(sdata.substring( nPos1, nPos2));
                    
                	nPos1 = nPos2 + 1;
                    nPos2 = sdata.indexOf(',',nPos1);
                    if (nPos2<0)
                    	continue;
                    float yy = Float.parseFloat(sdata.substring( nPos1, nPos2));
                    
                	nPos1 = nPos2 + 1;
                    nPos2 = sdata.indexOf(',',nPos1);
                    if (nPos2<0)
                    	continue;
                    Long timest = Long.parseLong(sdata.substring( nPos1, nPos2));

                    secondBall.Multiplay_AddNewPoint(xx, yy, timest);
                    
                    // first time - start the game for the other player
                    if (!multi_haveOpponent)
                    {
                    	// The first point received tells the owner that an opponent has joined, so
                    	// the local ball restarts and the fade begins together with the opponent.
                    	theBall.Reset(this, render.theLevel);
                    	theBall.bHasReachedTarget = false;
                    	fadeTimer = FADE_TIME;
                    	multi_haveOpponent = true;
                    }
                }
                    

            }

            
        }
    }
        
	    ////////////////////////////////////////////////////////////////////////////////////////////
	    ////////////////////////////////////////////////////////////////////////////////////////////
	    
       
        
    public void ClearLevelStates()
    {
    	// clear level data
    	totalStarsNo = 0;
    	collectedStarsNo = 0;
    	playerTime = 0;
    	// The key flags belong to the level just left; a key found there survives only if
    	// CheckStateChanges already copied it into secretKeyWorldsState.
    	bSecretKeyFoundCurrLevel = false;
    	bSecretKeyInCurrlevel = false;
    }
    
    /**
     * Steps the level-0 hints by playerTime: past 1 s to step 1, past 9 s to 2, past 17 s to 3,
     * past 24 s to 4 and past 30 s to 5. The first three steps form an else-if chain while the
     * last two are separate ifs, so at state 2 with playerTime 31000 one call goes 2, 3, 4, 5.
     * Each step up to 4 restarts the hint growth.
     */
    public void UpdateTutorialStates()
    {
        if (playerTime>1000 && tutorialState<TUT_STATE_CONTROL_1)
        {
        	tutScaleMsg=0f;
        	tutorialState = TUT_STATE_CONTROL_1;
        }
        else if (tutorialState==TUT_STATE_CONTROL_1)
        {
        	if (playerTime>9000)
        	{
        		tutScaleMsg=0f;
        		tutorialState = TUT_STATE_CONTROL_2;
        	}
        }
        else if (tutorialState==TUT_STATE_CONTROL_2)
        {
        	if (playerTime>17000)
        	{
        		tutScaleMsg=0f;
            	tutorialState = TUT_STATE_CONTROL_MODES;
            }
        }
        
        if (tutorialState==TUT_STATE_CONTROL_MODES)
        {
        	if (playerTime>24000)
        	{
        		tutScaleMsg=0f;
            	tutorialState = TUT_STATE_STARS;
        	}
        }
        
        if (tutorialState==TUT_STATE_STARS)
        {
        	if (playerTime>30000)
        	{
            	tutorialState++;
        	}
        }
        
    }

    /**
     * Advances the game by one frame of dt, so UpdateTimer must run first. The steps go in order:
     * touch and load timers, multiplayer sampling and sending, deferred network requests, cosmetic
     * animation, CheckStateChanges, then gravity and the ball update, collection, stars, camera,
     * the moon rescue, the portal delay and finally the level clock.
     */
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

        // When the post-load pause ends, the fade starts and the loading overlay is removed.
        if(delayLoadTimer > 0)
        {
            delayLoadTimer -= dt;
            if(delayLoadTimer <= 0)
            {
                delayLoadTimer = 0;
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
            // Samples the local ball only while the timer runs and an opponent is present. The
            // while loop adds whole periods until the timer is positive: at 30 with dt 250 it
            // reaches -220 and ends at 80 after three additions, yet records one sample.
            if(multi_haveOpponent && multi_savePlayerPosTimer > 0)
            {
                multi_savePlayerPosTimer -= dt;
                if(multi_savePlayerPosTimer <= 0)
                {
                    mRealTimeTools = SKApplication.getInstance().getGameManager().getRealTimeTools();
                    // Each sample appends "x,y,timestamp," with a trailing comma, the form
                    // handleOpponentMove parses on the other side.
                    multi_playerPosBuffer = multi_playerPosBuffer + theBall.posX + "," + theBall.posY + "," + mRealTimeTools.getTimeStampFromGameStart() + ",";
                    multi_playerPosNo++;

                    while(multi_savePlayerPosTimer <= 0)
                    {
                        multi_savePlayerPosTimer += multi_savePlayerPosTimerFull;
                    }
                }
            }
            // On expiry, with no claim sent, a batch "count,x,y,t,..." goes out only in STATE_GAME
            // after the fade with an opponent present; otherwise the samples stay buffered for the
            // next interval. Once a claim is sent the timer stops at 0.
            if(multi_sendUpdateTimer > 0)
            {
                multi_sendUpdateTimer -= dt;
                if(multi_sendUpdateTimer <= 0)
                {
                    if(!multi_bClaimSent)
                    {
                        if(gameState == STATE_GAME && fadeTimer <= 0 && multi_haveOpponent)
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
                        multi_sendUpdateTimer = 0;
                    }
                }
            }
            // When a result's countdown ends, the main menu is requested and touches are ignored
            // for 500 ms.
            if(multi_exitToMenuTimer > 0)
            {
                multi_exitToMenuTimer -= dt;
                if(multi_exitToMenuTimer <= 0)
                {
                    multi_exitToMenuTimer = 0;
                    menuState = MENUSTATE_MAIN;
                    theGUI.currentSet = theGUI.MAIN_MENU_SET;
                    theGUI.ResetButtons();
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
                if(menuState == MENUSTATE_MULTIPLAYER_JOINGAME)
                {
                    parentActivity.GetLobbyGames();
                }
            }
        }

        // The touch handlers only set these flags; the create and join calls run here in
        // ProcessGame.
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

        if(gameState == STATE_GAME && currentLevel == 0)
        {
            UpdateTutorialStates();
        }

        // World 5 only: the sea scale swings between 1.0 and 0.9 over 3 s and the rotation between
        // -5 and +5 degrees over 4 s. At gameTimer 750 the scale is 1 - 0.1*750/1500 = 0.95; at
        // 1000 the rotation is -5 + 10000/2000 = 0.
        if(gameState == STATE_GAME && levelWorldIdx[currentLevel] == 5 && !bPaused)
        {
            i = ((int)gameTimer) % 3000;

            if(i <= 1500)
            {
                seaWaterScale = 1.0f - 0.1f * i/1500.0f;
            }
            else
            {
                seaWaterScale = 1.0f - 0.1f * (3000-i)/1500.0f;
            }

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
            // Growth over SCENE_SCALE_TIME of 150 ms up to 1.15; at timer 75 the scale is 1.075.
            // On the frame it peaks the state turns to 2 and the block below already subtracts dt,
            // so 1.15 is not held.
            sceneScaleTimer += dt;
            if(sceneScaleTimer >= SCENE_SCALE_TIME)
            {
                sceneScaleState = 2;
                sceneScaleTimer = SCENE_SCALE_TIME;
            }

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


        // Hint growth pauses for a frame whose dt is 500 or more.
        if(tutScaleMsg < 1.0f && dt < 500)
        {
            tutScaleMsg += dt/600.0f;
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


        // Inertia scrolling applies only when more than 12 rows exist. The list top stays between
        // the window top and window top minus rows times 24 plus window height; with 20 rows, the
        // window at 100 and height 268 that lower bound is 100 - 480 + 268 = -112.
        if(gameState == STATE_MENU && menuState == MENUSTATE_SCORES)
        {
            if(scoresLevelsCount > 12)
            {
                if(scoresDragInertia > 0.001f || scoresDragInertia < -0.001f)
                {
                    scoresDragInertia *= 0.7f;

                    scoresStartPosY -= scoresDragInertia;
                    if(scoresStartPosY > scoresWindowPosY)
                    {
                        scoresStartPosY = scoresWindowPosY;
                    }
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

        // A level loaded here sets delayLoadTimer, so the ball update below is skipped in that
        // same frame.
        CheckStateChanges(gl, lvl, render);


        if(bTouchPressed)
        {
            theBall.PlayerGForce();
        }
        else
        {
            theBall.DefaultGForce();
        }

        // The opponent ball replays its buffered points; when more than five remain unplayed it
        // also runs an update with half of dt, replaying at one and a half times speed until it
        // catches up.
        if(multi_bMultiplay)
        {
            secondBall.Update(dt, lvl, this);
            if(secondBall.multi_tstampIndex < secondBall.multi_buffSize - 5)
            {
                secondBall.Update(dt/2, lvl, this);
            }
        }

        // The local ball stands still during the moon rescue, while paused, during the post-load
        // pause and, in multiplayer, while waiting for the result.
        if(!bRescuingMoon && !bPaused && delayLoadTimer <= 0)
        {
            if(multi_bMultiplay)
            {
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

        // Pickups and checkpoints are checked every frame, paused or not.
        lvl.CheckCollectableItems(theBall, this);
        lvl.CheckCheckpoints(theBall, dt);

        UpdateSpecialStars();

        // After the target is reached the orbit and absorption sequence runs; in multiplayer the
        // first local arrival also ends play here and sends claim code 1 if no claim is out.
        if(theBall.bHasReachedTarget)
        {
            UpdateOrbitPoints(lvl);
            UpdateOrbitAndAbsorbe();

            if(multi_bMultiplay && !multi_bClaimSent && !multi_bWaitingResult)
            {
                finishMultiplayerGame();
                parentActivity.SendMultiplayerClaim(1);
                multi_bClaimSent = true;
            }

        }

        UpdateCamera(render);

        // Stars circling the moon fly from P1, the ball's position, to their orbit slots over 1000
        // ms. The position is orbit plus (P1 minus orbit) times timer over 1000, so at timer 250 a
        // quarter of the offset is left. These positions stay in world coordinates.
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

                specialStarPosX[i] = (short)(orbitPX[i] + ((specialStarP1X[i]-orbitPX[i]) * dti)/1000);
                specialStarPosY[i] = (short)(orbitPY[i] + ((specialStarP1Y[i]-orbitPY[i]) * dti)/1000);


            }
        }

        // Rescue sequence: pan 2000 ms to the moon, spawn five stars 250 ms later, wait 2000 ms,
        // lift the moon toward the target over MS_MOON_LIFT_TIME, hide it, pan 2000 ms back to the
        // ball and then mark the moon saved.
        if(bRescuingMoon)
        {

            if(msTranslateCameraTimer > 0)
            {
                msTranslateCameraTimer -= dt;
                if(msTranslateCameraTimer <= 0)
                {
                    msTranslateCameraTimer = 0;

                    msSpawnedStarsNo = 0;
                    msSpawnNewStarTimer = 250;
                }


                // The camera is end + (start - end)*t/2000, where end centres the moon, so t 2000
                // is the start and t 0 the end; with start 0, end 1000 and t 500 it gives 750.
                cameraPosX = moonItem.posX - render.screenWidth/2 + ((msStartCamX - (moonItem.posX - render.screenWidth/2)) * msTranslateCameraTimer)/2000;
                cameraPosY = moonItem.posY - render.screenHeight/2 + ((msStartCamY - (moonItem.posY - render.screenHeight/2)) * msTranslateCameraTimer)/2000;


                // Eyes centred, blinking reset and velocity zeroed so the held ball looks still
                // during the pan.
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

                    // Five is the number of special-star slots, so this loop takes over every
                    // slot.
                    int orbitSize = 5;
                    for(i = 0; i < orbitSize; i ++)
                    {
                        specialStarState[i] = SSTAR_MOON_ORBIT;

                        specialStarP1X[i] = (short)theBall.posX;
                        specialStarP1Y[i] = (short)theBall.posY;
                        specialStarTimer[i] = 1000;
                    }
                    msSpawnedStarsNo = 5;

                    msLiftMoonTimerDelay = 2000;
                    msLiftMoonTimer = MS_MOON_LIFT_TIME;

                    msStartMoonLiftX = moonItem.posX;
                    msStartMoonLiftY = moonItem.posY;

                    // animate moon jump/flight
                }

            }
            if(msLiftMoonTimer > 0)
            {

                // The lift waits for its delay first; the camera follows the moon only once it
                // moves.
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
                    // At the end the moon is hidden and the pan back starts from wherever the
                    // camera is now; msLiftMoonTimer stays at or below 0, so this block does not
                    // run again.
                    if(msLiftMoonTimer <= 0)
                    {
                        moonItem.bEnabled = false;
                        msTranslateCameraBackTimer = 2000;
                        msStartCamX = cameraPosX;msStartCamY = cameraPosY;
                    }
                    else
                    {
                        // The moon goes from its start to the level target: with start 100, target
                        // 500 and 3500 of 7000 ms left it is at 500 + (100 - 500)*3500/7000 = 300.
                        moonItem.posX = (short)(render.theLevel.targetX + ((msStartMoonLiftX - render.theLevel.targetX) * msLiftMoonTimer)/MS_MOON_LIFT_TIME);
                        moonItem.posY = (short)(render.theLevel.targetY + ((msStartMoonLiftY - render.theLevel.targetY) * msLiftMoonTimer)/MS_MOON_LIFT_TIME);
                    }


                    cameraPosX = moonItem.posX - render.screenWidth/2;
                    cameraPosY = moonItem.posY - render.screenHeight/2;
                }


            }
        }

        // The portal delay runs only while unpaused; when it ends the portal closing countdown
        // starts.
        if(!bPaused)
        {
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
                if(!theBall.bHasReachedTarget)
				{
					playerTime += dt;
				}
            }
        }

    }

	/**
	 * Builds the end-of-level text at a temporary 26 by 28 font size, then restores the font. The
	 * time prints as seconds with one truncated decimal, so 12345 ms reads "12.3 SEC". "NEW BEST
	 * TIME!" needs a time strictly below the current mode's best; the best itself is not stored
	 * here.
	 */
	public void UpdateLevelFinishMessage()
	{
		int msgBoxWidth= (int)atlasExtra2.GetWidth(levelCompletedIdx);
		float fx = render.theFont.chdx;
		float fy = render.theFont.chdy;

		render.theFont.chdx = 26;
		render.theFont.chdy = 28;


		if(playerTime < (bQuickGame ? levelBestTimes_Quick[currentLevel] : levelBestTimes[currentLevel]))
		{
			render.levelEndMsg.UpdateWrapText(0, 30, "NEW BEST TIME! \n "+ playerTime/1000 + "."+(playerTime%1000)/100 +" SEC", 24, msgBoxWidth, 24);
		}
		else
		{
			render.levelEndMsg.UpdateWrapText(0, 30, "YOUR TIME IS \n "+ playerTime/1000 + "."+(playerTime%1000)/100 +" SEC", 24, msgBoxWidth, 24);	
		}

		render.theFont.chdx = fx;
		render.theFont.chdy = fy;
	}

    /**
     * Places the five slots around the moon at twice the target radius. The angle in degrees is
     * orbitRefAngle/10 plus 72 per slot, with the accumulator wrapping at 3600, so a turn takes
     * 3.6 s; at 905 slot 0 is at 90 degrees, right of the centre, and slot 2 at 234. Once the
     * target is reached it leaves the points to UpdateOrbitPoints.
     */
    public void UpdateMoonRescueOrbitPoints()
    {
        if(theBall.bHasReachedTarget)
        {
            return;
        }

        orbitCenterX = moonItem.posX;
        orbitCenterY = moonItem.posY;

        orbitRadius = (short)(level.targetRadius*2);

        orbitRefAngle += dt;
        if(orbitRefAngle > 3600)
        {
            orbitRefAngle -= 3600;
        }

        int i;
        for(i = 0; i < 5; i++)
        {
            if(specialStarState[i] != SSTAR_MOON_ORBIT)
            {
                continue;
            }

            float angle = (float)((orbitRefAngle/10 + (i*72))*Math.PI/180.0);
            orbitPX[i] = (short)(orbitCenterX + orbitRadius * Math.sin(angle));
            orbitPY[i] = (short)(orbitCenterY + orbitRadius * Math.cos(angle));
        }

    }
    /**
     * Measures the frame by wall clock. Every 10 frames it sets averageFPS: 10 frames over 167 ms
     * give 1000*10/167 = 59.88, times 10 truncated to 598, then 59.8. The FPS uses the raw
     * interval; after that a dt above 500 becomes 1, so a long stall such as a resume does not
     * jump the game forward.
     */
    public void UpdateTimer()
    {
        long timeNow = System.currentTimeMillis();

        if(timePreviousUpdate < 0)  timePreviousUpdate = timeNow;

        dt = (int)(timeNow-timePreviousUpdate);


        timePreviousUpdate = timeNow;

        gameTimer += dt;
        if(gameTimer > 100000000)
        {
            gameTimer -= 100000000;
        }

        countFrames ++;

        timeToCalculateFPS += dt;
        if(countFrames >= 10)
        {
            averageFPS = (int)((1000.0f*countFrames)/timeToCalculateFPS*10.0f)/10.0f;
            countFrames = 0;
            timeToCalculateFPS = 0;
        }

        if(dt > 500)
        {
            dt = 1;
        }
    }
	
	
	/**
	 * Enables the map icons of levels 1 to 35 in order: every icon whose instId matches
	 * levelMapId[i] is counted, the first highestLevel of them are enabled and the rest disabled.
	 * With highestLevel 3 and one icon per level, levels 1 to 3 are open. It reads the level
	 * field, so that must hold the loaded map.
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
					levelsOnMap++;

				}

			}

		}
	}

	/**
	 * Scales the touch into the map's 320-wide space; at screen width 640 the ratio is 2 and (200,
	 * 300) becomes (100, 150). An enabled icon is hit when within 30 units on both axes of its
	 * camera-relative position; the chaos item selects level 37, and the first hit wins.
	 */
	public void PickLevelOnMap(int x, int y) {
		float ratio = (float)render.screenWidth/320;
		// convert the x, y coordinates
		x = (int)(x / ratio);
		y = (int)(y / ratio);
		// check for levels
		for(int i=1;i<36;i++) {
			for(int j=0;j<level.gameItemsNo;j++) {
				GItemInst pInst = level.gameItems[j];
				if(pInst.bEnabled) {
					if(pInst.id == MAP_CHAOS_LEVEL_ITEM_ID) {
						// item 523 selects the extra map entry
						int diffx_1 = Math.abs(pInst.posX - cameraPosX - x);
						int diffy_1 = Math.abs(pInst.posY - cameraPosY - y);
						if(diffx_1<30&&diffy_1<30) {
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
	 * Handles one request per frame through the else-if chain. Each loading branch first sets
	 * render.bDrawLoading and returns, so one loading frame is drawn, then does the work on the
	 * next frame; a request raised while bDrawLoading is still true, as some branches do for the
	 * next one, loads without an extra loading frame.
	 */
	public void CheckStateChanges(GL10 gl, GBounceLevel lvl, GBounceRenderer render) {
		// When the post-portal delay ends, a level whose secret key was found marks its world;
		// with seven world keys and the moon saved the chaos intro follows instead of the next
		// level.
		if(nJumpToNextLevelTimer>0) {
			nJumpToNextLevelTimer-=dt;

			if(nJumpToNextLevelTimer<=0) {
				nJumpToNextLevelTimer = 0;
				if(bSecretKeyInCurrlevel && bSecretKeyFoundCurrLevel) {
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
				// The map is itself a level, loaded with world index -1, so no tile or background
				// texture is bound.
				lvl.LoadLevel(render.mContext, gl, "map_world", this, render.theItemLib);
				LoadWorldTextures(gl,-1,render);

				cameraPosX = lvl.checkpointX[mapCurrCheckpoint] - (render.screenWidth/2);
				cameraPosY = lvl.checkpointY[mapCurrCheckpoint] - (render.screenHeight/2);
				atlasExtra = render.theItemLib.atlasses[render.theItemLib.atlasExtraIdx].pAtlas;
				atlasMap2 = render.theItemLib.atlasses[render.theItemLib.GetAtlasNamed("MAP2")].pAtlas;
				mapLevelIconIdx = atlasMap2.GetQuadIndex("MAP2_level_button");
				mapMenuButtonIdx = atlasMap2.GetQuadIndex("MAP2_menu");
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

				// The ball is set as having reached the target, so the level clock does not run on
				// the map.
				theBall.Reset(this, lvl);
				theBall.bHasReachedTarget = true;
				render.bMustUpdateOcclusion = true;

				ResetSpecialStars();
				UpdateLevelsOnMap();

				gameState = STATE_MAP;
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
			// In multiplayer, finishing a level ends the match instead; finishMultiplayerGame
			// clears both load flags, so the request is dropped.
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
						// After the moon is saved, finishing the rescue level leads to the ending,
						// and highestLevel steps back by one.
						if(currentLevel==RESCUE_MOON_LEVEL_ID && bMoonSaved) {
							// end game, all is good
							highestLevel--;
							bLoadEnding = true;
							return;
						}else{
							currentLevel++;
							// Level 0 reached outside the intro's tutorial returns to the main
							// menu when finished.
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
									// Past the last level, the index steps back to the last level
									// and the run ends with the happy end.
									currentLevel--;
									bLoadNextLevel = false;
									bLoadCurrentLevel = false;
									bLoadHappyEnd = true;
									return;
								}else
								if(currentLevel==RESCUE_MOON_LEVEL_ID && bQuickGame) {
									// Arcade runs end before the rescue level.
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

					// Keeps the index inside the level table; a single-player load then raises
					// highestLevel to it.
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
					// The scores list shows as many rows as levels unlocked.
					scoresLevelsCount = highestLevel;

					bLoadNextLevel = false;
					bLoadCurrentLevel = false;
					
					System.gc();
					
					lvl.LoadLevel(render.mContext, gl, levelFile[currentLevel], this, render.theItemLib);
					LoadWorldTextures(gl,levelWorldIdx[currentLevel],render);

					System.gc();
					
					// In multiplayer both balls restart and the claim flag reopens; the joiner
					// starts sending after 1500 ms, while the owner keeps the timer set in
					// StartNewMultiplayerGame.
					theBall.Reset(this, lvl);
					if(multi_bMultiplay) {
						secondBall.Multiplay_Init();
						secondBall.Reset(this, lvl);
						ResetMultiPlayerGame();
						if(!multi_iAmTheOwner) {
							multi_sendUpdateTimer = 1500;
							multi_savePlayerPosTimer = multi_savePlayerPosTimerFull;
						}
					}
					// Centres the camera on the ball's start position.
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

					// The snow atlas at library index 7 gains two flake quads, the names
					// InitOverlayObjects looks up for world 6, and atlasExtra gains the pause
					// button quad; the quads are added before the index lookups below.
					atlasExtra.InitBatchQuads(24);
			    	GLAtlas atlasSnow = render.theItemLib.atlasses[7].pAtlas;
			    	if(atlasSnow!=null) {
				    	atlasSnow.AddNewExtraQuad("snow_flake", 0.939453125f,0.41796875f,0.021484375f,0.021484375f, (short)11,(short)11);
				    	atlasSnow.AddNewExtraQuad("snow_flake2", 0.970703125f,0.41796875f,0.015625f,0.015625f, (short)8,(short)8);
			    		atlasSnow.ReallocAndAddExtraQuads();
			    	}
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
					
					// The portal's radius is half the height of its quad.
					lvl.targetRadius = (short)((int)(atlasExtra.GetHeight(targetIdx) / 2));
					
					// These need the atlas indices above and the level's employed atlases, so they
					// run after the lookups.
					UpdateCollectedStarsNo();
					InitOverlayObjects((byte)levelWorldIdx[currentLevel]);
					ResetSpecialStars();

					nPortalClosingTimer = 0;

					render.bMustUpdateOcclusion = true;
					if(currControlMode>0)
						theBall.bUseSensor = true;
					else
						theBall.bUseSensor = false;

					gameState = STATE_GAME;
					bPaused = false;

					tutScaleMsg = 0;
					tutorialState = 0;

					// currLayout 0, 1 and 2 map to portrait, landscape and user-chosen
					// orientation.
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

					// Touches are ignored for 1.5 s and the ball is held for 2 s after the load.
					ignoreTouchTimer = 1500;
					delayLoadTimer = 2000;
					
					parentActivity.ShowAd(true);
				}else {
					render.bDrawLoading = true;
				}
			}
		}else
		if(bSetMainMenu) {
			// Sound and the multiplayer flag stop on the first frame of the request, before the
			// loading frame.
			parentActivity.ShowAd(false);

			StopGameSound();
			multi_bMultiplay = false;

			if(render.bDrawLoading) {
				parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				parentActivity.mGLSurfaceView.postInvalidate();
				bSetMainMenu = false;
				gl.glEnable(GL10.GL_TEXTURE_2D);

				// Clears the level and the item library's flags, then frees atlases no longer
				// marked employed before the menu atlas loads.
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
					theGUI.currentSet = theGUI.MAIN_MENU_SET;
				}
				parentActivity.ShowAd(false);
				gameState = STATE_MENU;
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
				// Arcade mode skips the story screens and requests level 1; render.bDrawLoading
				// stays true, so that load happens on the next frame.
				if(bQuickGame) {
					bInGameTutorial = false;
					currentLevel = 1;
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

					gameState = STATE_ABDUCTION;	// intro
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
				gameState = STATE_ENDING;
				render.bDrawLoading = false;

				parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				parentActivity.mGLSurfaceView.postInvalidate();
			}else {
				render.bDrawLoading = true;
			}
		}else
		if(bLoadChaosIntro) {
			// The chaos intro has no loading frame; it loads world 7's textures directly for its
			// background.
			parentActivity.ShowAd(false);
			introColR = 0;
			introColG = 0;
			introColB = 0;

			bLoadChaosIntro = false;
			render.bDrawLoading = false;

	    	LoadWorldTextures(gl, 7, render);
	    	
			gameState = STATE_CHAOS_INTRO;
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

	    	// The happy end uses world 0's background texture.
	    	LoadWorldTextures(gl, 0, render);
	    	gameState = STATE_HAPPY_END;
		}
	}
	/**
	 * Creates a fresh player for the current world's music file and starts it looping; the
	 * previous player is stopped and released by StopGameSound, which the level load calls first.
	 */
	public void PlayGameSound() {
		// start the looping music of the current world
		InitGameSound(worldSoundFile[levelWorldIdx[currentLevel]]);

		mediaGameSound.setLooping(true);
		mediaGameSound.start();
	}
	/**
	 * isPlaying and stop can throw in some player states; the catch lets release run anyway.
	 */
	public void StopGameSound() {
		if(mediaGameSound!=null) {
			try {
				if(mediaGameSound.isPlaying())
					mediaGameSound.stop();
			} catch (Exception e) {
				// ignore errors from an invalid player state
			}
			mediaGameSound.release();
		}
	}
	
	
	/**
	 * Looks up "menu_tap" among the raw resources of szPackage; a null player or an exception is
	 * logged and leaves the field null.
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

	/**
	 * filename comes from worldSoundFile; a missing resource or a failed create leaves
	 * mediaGameSound null after logging.
	 */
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
	
	/**
	 * Shows "collected/total", for example "3/10", positioned by the width of the star counter
	 * quad.
	 */
	public void UpdateCollectedStarsNo() {
		render.starsCollectedText.Update(atlasExtra.GetWidth(extraStarCounter2Idx), 0.0f, (int)(collectedStarsNo) + "/" + (int)(totalStarsNo),0);
	}
	
	/**
	 * Draws a menu button that grows while pressed. The rate is 7 per second, capped at 0.5 per
	 * frame, so dt 16 gives 0.112. Pressed, dUser moves toward 1.15 and stops at 1.1: from 1.0 it
	 * steps by 0.15*0.112 = 0.0168. Released, it moves toward 1.05 from below or 0.95 from above
	 * and stops at 1.0; aiming past the limit lets it arrive in finite time.
	 */
	public void DrawMenuBubble(GL10 gl, GBounceCtrl pCtrl, boolean bMirror, int qIdx, byte qdeltax, byte qdeltay)
	{
		float deltaUserScale;
		
		if (atlasMenu != null) {
			// Bind atlas
			atlasMenu.BindTex(gl,render);
			
			// Draw 
			gl.glPushMatrix();
			gl.glTranslatef(pCtrl.pos.x,pCtrl.pos.y,0.0f);

			deltaUserScale = (7.0f*dt)/1000.0f;
			if (deltaUserScale > 0.5f)
				deltaUserScale = 0.5f;
			
			if (pCtrl.bPressed) {
				if (pCtrl.dUser < 1.1f) 
				{
					pCtrl.dUser += (1.15f - pCtrl.dUser)*deltaUserScale;				
					if (pCtrl.dUser >= 1.1f)	pCtrl.dUser = 1.1f;
				}
			}
			else {
				// Grow back to 1.0
				if (pCtrl.dUser < 1.0f) 
				{
					pCtrl.dUser += (1.05f - pCtrl.dUser)*deltaUserScale;				
					if (pCtrl.dUser >= 1.0f)	pCtrl.dUser = 1.0f;
				}
				
				// Decrease back to 1.0
				if (pCtrl.dUser > 1.0f) 
				{
					pCtrl.dUser += (0.95f - pCtrl.dUser)*deltaUserScale;				
					if (pCtrl.dUser <= 1.0f)	pCtrl.dUser = 1.0f;
				}
			}
			
			gl.glScalef(pCtrl.dUser * pCtrl.scaleX, pCtrl.dUser * pCtrl.scaleY,1.0f);
			
			// The quad offset is applied after scaling, so it is in the button's own scaled units.
			gl.glTranslatef((float)qdeltax,(float)qdeltay,0.0f);
			
			atlasMenu.DrawQuad(gl,qIdx,false, (byte)1, (byte)0,(byte)0,false);								
			gl.glPopMatrix();

		}
	}	

	/**
	 * Draws the button's two texts with the same dUser pulse as the bubble. With bSecondCol, text2
	 * is drawn green and the colour then reset to white, so a colour set by the caller reaches
	 * text1 and is not kept.
	 */
	public void DrawMenuBubbleText(GL10 gl, GBounceCtrl pCtrl, boolean bMirror, int qIdx,int ofsText1_x, int ofsText1_y,int ofsText2_x, int ofsText2_y, boolean bSecondCol)
	{
		gl.glPushMatrix();
		
		gl.glTranslatef(pCtrl.pos.x,pCtrl.pos.y,0.0f);
		
		gl.glScalef(pCtrl.dUser * pCtrl.scaleTextX, pCtrl.dUser* pCtrl.scaleTextY,1.0f);
				
		if (pCtrl.text1 != null) {
			gl.glPushMatrix();
			gl.glTranslatef((float)ofsText1_x,(float)ofsText1_y,0.0f);
			
			pCtrl.text1.Draw(gl,render);
			
			gl.glPopMatrix();
		}

		if (bSecondCol) {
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

	/**
	 * Fades the world background and the happy-end text in over one second from the shared intro
	 * colour; currentBKTex must hold world 0's background, as the happy-end load sets.
	 */
	public void DrawHappyEnd(GL10 gl)
	{
		// Draw end animation		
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
		render.happyEndText.Draw(gl, render);
		gl.glPopMatrix();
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
		
		// Which message shows depends on whether all seven world keys are collected.
		if (GetCollectedKeys() == 7) {
			render.chaosKeysFoundText.Draw(gl, render);
		}
		else {
			render.chaosKeysNotFoundText.Draw(gl, render);
		}
		gl.glPopMatrix();
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);		
	}		

	/**
	 * Fades the outro image in over one second; the image scales to a 320-pixel-wide layout, while
	 * the continue prompt at 90% of the screen height is drawn unscaled.
	 */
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
	
	/**
	 * Draws whichever of the three intro screens gameState names, each fading in over one second
	 * with its continue prompt at 90% of the screen height; image and prompt scale to a
	 * 320-pixel-wide layout, so at width 640 both double.
	 */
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
		if (gameState == STATE_ABDUCTION) {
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
		if (gameState == STATE_STARS_RUNNING) {			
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
		if (gameState == STATE_MISSION) {			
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
				// The mission text shows for 300 ms of every 600.
				if (gameTimer % 600 > 300 ) {
					render.introMissionText.Draw(gl,render);	
				}
			}					
		}		
		
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);		
	}

	/**
	* Draws the current menu screen. The indices into theGUI.ctrls below follow the control layout
	* of GBounceGUI.
	*/
   	public void DrawMenu(GL10 gl) 
    {
   		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		atlasMenu.BindTex(gl, render);
		gl.glPushMatrix();
		// The background quad is turned 90 degrees and scaled so its width fills the screen
		// height; a width of 480 on an 800-pixel-high screen scales by 1.667.
		float h2 = atlasMenu.GetWidth(menuBkIdx);
		gl.glTranslatef(render.screenWidth/2, render.screenHeight/2, 0);
		gl.glRotatef(90, 0, 0, 1);
		gl.glScalef(render.screenHeight / h2, render.screenHeight / h2, 1.0f);
		
		atlasMenu.DrawQuad(gl, menuBkIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
 	    gl.glPopMatrix();
 	    
		if (menuState == MENUSTATE_MAIN)
		{
	 	    gl.glPushMatrix();
	 	    // The info icon is a tenth of the screen width wide at the bottom-right corner;
	 	    // PointerRelease tests a larger square around the same point.
	 	    float infoSize = render.screenWidth/10;
	 	    float h1 = atlasMenu.GetWidth(menuInfoIcon);
	    	gl.glTranslatef(render.screenWidth-infoSize, render.screenHeight-infoSize, 0);
		    gl.glScalef(infoSize/h1, infoSize/h1, 1.0f);

		    atlasMenu.DrawQuad(gl, menuInfoIcon, false, (byte) 1, (byte) 0, (byte) 0, false);

	 	    gl.glPopMatrix();
		    
		    DrawMenuBubble(gl, theGUI.ctrls[0], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[1], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[2], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[3], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[4], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[5], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[6], false, menuBubBigUpIdx, (byte) 0, (byte) 5);		    
	 	    
		    DrawMenuBubbleText(gl, theGUI.ctrls[0], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
		    DrawMenuBubbleText(gl, theGUI.ctrls[1], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
		    
		    gl.glColor4f(0.3f, 1.0f, 0.3f, 1.0f);
		    DrawMenuBubbleText(gl, theGUI.ctrls[2], false, menuBubBigUpIdx, 0, -10, 0, 7, false);
		    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		    DrawMenuBubbleText(gl, theGUI.ctrls[3], false, menuBubBigUpIdx, 0, -9, 0, 9, false);
		    
		    DrawMenuBubbleText(gl, theGUI.ctrls[4], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
		    DrawMenuBubbleText(gl, theGUI.ctrls[5], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
		    gl.glColor4f(0.3f, 1.0f, 0.3f, 1.0f);		    
		    DrawMenuBubbleText(gl, theGUI.ctrls[6], false, menuBubBigUpIdx, 0, -11, 0, 7, false);
		    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}
	    
	    if (menuState == MENUSTATE_OPTIONS)
	    {
		    DrawMenuBubble(gl, theGUI.ctrls[10], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[11], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[12], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[13], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    // The option texts are picked each frame by soundOn, currLayout and currControlMode,
		    // so those must stay within 0..1, 0..2 and 0..1.
		    theGUI.ctrls[10].text2 = soundOnOffGLText[soundOn];
		 	
		    DrawMenuBubbleText(gl, theGUI.ctrls[10], false, menuBubBigUpIdx, 0, -9, 0, 9, true);
		 	
		    theGUI.ctrls[11].text2 = layoutNameGLText[currLayout];
		    DrawMenuBubbleText(gl, theGUI.ctrls[11], false, menuBubBigUpIdx, 0, -12, 0, 5, true);
	 	    
		    theGUI.ctrls[12].text2 = controlModeGLText[currControlMode];
		    DrawMenuBubbleText(gl, theGUI.ctrls[12], false, menuBubBigUpIdx, 0, -9, 0, 9, true);
		 	
		    DrawMenuBubbleText(gl, theGUI.ctrls[13], false, menuBubBigUpIdx, 0, 0, 0, 0, false);	    	
	    }
	    
	    if (menuState == MENUSTATE_CREDITS)
	    {	    	
	    	// The credits panel spans three quarters of the screen width; the font is set to a
	    	// fourteenth of the panel's height so fourteen rows fit, and rows are placed at startY
	    	// plus n rows. The font size is restored afterwards.
	    	float sW = 3 * render.screenWidth/4;
	    	float h1 = sW / atlasMenu.GetWidth(menuInfoPanelIdx);
	    	gl.glPushMatrix();
	    	gl.glTranslatef(render.screenWidth/2.0f, render.screenHeight/2.0f, 0);
	    	gl.glScalef(h1, h1, 1.0f);
	    	
	    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
	    	
	    	gl.glPopMatrix();
			float th = render.theFont.chdx;
			float th2 = render.theFont.chdy;
			float sH = atlasMenu.GetHeight(menuInfoPanelIdx) * h1;
	    	float startX = render.screenWidth/2.0f;
	    	float startY = render.screenHeight/2.0f - sH/2;
	    	render.theFont.chdx = sH / 14;
	    	render.theFont.chdy = sH / 14;

    		gl.glColor4f(0.3f, 1.0f, 0.3f, 1.0f);
	    	render.theFont.Draw(gl, render, startX, startY + 1 * render.theFont.chdy, "ART AND DESIGN", 24);
	    	render.theFont.Draw(gl, render, startX, startY + 4 * render.theFont.chdy, "PROGRAMMING", 24);
	    	render.theFont.Draw(gl, render, startX, startY + 8 * render.theFont.chdy, "MUSIC", 24);
	    	render.theFont.Draw(gl, render, startX, startY + 11 * render.theFont.chdy, "TESTING", 24);
    		
	    	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	    	render.theFont.Draw(gl, render, startX, startY + 2 * render.theFont.chdy, "ALEX MORGAN", 24);
	    	render.theFont.Draw(gl, render, startX, startY + 5 * render.theFont.chdy, "SAM RIVERS", 24);
	    	render.theFont.Draw(gl, render, startX, startY + 6 * render.theFont.chdy, "CHRIS PAYNE", 24);
	    	render.theFont.Draw(gl, render, startX, startY + 9 * render.theFont.chdy, "BRIGHT TUNES", 24);
	    	render.theFont.Draw(gl, render, startX, startY + 12 * render.theFont.chdy, "PAT QUINN", 24);
	    	
			render.theFont.chdx = th;
			render.theFont.chdy = th2;
	
	        DrawMenuBubble(gl, theGUI.ctrls[24], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubbleText(gl, theGUI.ctrls[24], false, menuBubBigUpIdx, 0, 0, 0, 0, false);	    	
	    }
	    
	    if (menuState == MENUSTATE_NEW_GAME)
	    {
			gl.glPushMatrix();
			// Screens up to 320 wide place the panel at a quarter of the height, wider ones at a
			// sixth.
			if (render.screenWidth > 320)
				gl.glTranslatef(render.screenWidth/2+4, render.screenHeight/6, 0);
			else
				gl.glTranslatef(render.screenWidth/2+4, render.screenHeight/4, 0);
			gl.glScalef(1.0f, 0.6f, 1.0f);
			
			atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
	    	
		    gl.glPopMatrix();
		    
		    DrawMenuBubble(gl, theGUI.ctrls[7], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[8], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[9], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
	    
		    DrawMenuBubbleText(gl, theGUI.ctrls[7], false, menuBubBigUpIdx, 0, -9, 0, 9, true);
		    DrawMenuBubbleText(gl, theGUI.ctrls[8], false, menuBubBigUpIdx, 0, -9, 0, 9, true);
		    DrawMenuBubbleText(gl, theGUI.ctrls[9], false, menuBubBigUpIdx, 0, 0, 0, 0, false);	    	
		    
			gl.glPushMatrix();
			if (render.screenWidth > 320)
				gl.glTranslatef(render.screenWidth/2, render.screenHeight/6, 0);
			else
				gl.glTranslatef(render.screenWidth/2, render.screenHeight/4, 0);
		    render.msgNewGame.Draw(gl, render);
		    gl.glPopMatrix();
	    }
	    
	    if (menuState == MENUSTATE_MULTIPLAYER)
	    {
		    // h1 is the drawn panel height: the atlas height times the 0.5 vertical scale used
		    // below. Text size is derived from it.
		    float h1 = atlasMenu.GetHeight(menuInfoPanelIdx) * 0.5f * render.globalScale;
	    	gl.glPushMatrix();
	    	gl.glTranslatef(render.screenWidth/2, render.screenHeight/3, 0);
	    	gl.glScalef(1.0f*render.globalScale, 0.5f*render.globalScale, 1.0f);
	    	
	    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
	    	gl.glPopMatrix();

	    	gl.glPushMatrix();
	    	gl.glTranslatef(render.screenWidth/2, render.screenHeight*2/3, 0);
	    	gl.glScalef(1.0f*render.globalScale, 0.5f*render.globalScale, 1.0f);
	    	
	    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
	    	gl.glPopMatrix();
	    	
			float th = render.theFont.chdx;
			float th2 = render.theFont.chdy;
	    	// Text height is a 6.5th of the panel's drawn height, so two lines fit near its top.
	    	render.theFont.chdx = h1/6.5f;
	    	render.theFont.chdy = h1/6.5f;
	    	
    		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/3-h1/2 + 1*render.theFont.chdy, "START A NEW GAME", 24);
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/3-h1/2 + 2*render.theFont.chdy, "SET FEE AND LEVEL", 24);
	    	
    		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight*2/3-h1/2 + 1*render.theFont.chdy, "SEARCH FOR GAMES", 24);
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight*2/3-h1/2 + 2*render.theFont.chdy, "TO PLAY LIVE", 24);
	    	
			render.theFont.chdx = th;
			render.theFont.chdy = th2;

	    	DrawMenuBubble(gl, theGUI.ctrls[30], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[31], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[29], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[32], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
	    	
		    DrawMenuBubbleText(gl, theGUI.ctrls[30], false, menuBubBigUpIdx, 0, 0, 0, 0, true);
		    DrawMenuBubbleText(gl, theGUI.ctrls[31], false, menuBubBigUpIdx, 0, 0, 0, 0, true);
		    DrawMenuBubbleText(gl, theGUI.ctrls[29], false, menuBubBigUpIdx, 0, 0, 0, 0, false);	    	
		    DrawMenuBubbleText(gl, theGUI.ctrls[32], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
	    }
	    
	    if (menuState == MENUSTATE_MULTIPLAYER_NEWGAME)
	    {
		    float h1 = atlasMenu.GetHeight(menuInfoPanelIdx) * 0.5f * render.globalScale;
	    	gl.glPushMatrix();
	    	gl.glTranslatef(render.screenWidth/2, render.screenHeight/3, 0);
	    	gl.glScalef(1.0f*render.globalScale, 0.5f*render.globalScale, 1.0f);
	    	
	    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
	    	gl.glPopMatrix();

	    	gl.glPushMatrix();
	    	gl.glTranslatef(render.screenWidth/2, render.screenHeight*2/3, 0);
	    	gl.glScalef(1.0f*render.globalScale, 0.5f*render.globalScale, 1.0f);
	    	
	    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
	    	gl.glPopMatrix();
	    	
			float th = render.theFont.chdx;
			float th2 = render.theFont.chdy;
	    	render.theFont.chdx = h1/6.5f;
	    	render.theFont.chdy = h1/6.5f;
	    	
	    	String sz = "";
	    	// Amounts of 0 and 1 use the singular "coin".
	    	if (multi_localUserCoins > 1)
	    		sz = "s";
	    	
	    	String sz2 = "";
	    	if (multi_fee > 1)
	    		sz2 = "s";
	    	
	    	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/3-h1/2+1 * render.theFont.chdy, "CREDIT: "+multi_localUserCoins+" coin"+sz, 24);
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/3-h1/2+2 * render.theFont.chdy, "FEE: "+multi_fee+" coin"+sz2, 24);
	    	
    		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	    	// multi_currLevel indexes both the level and world tables, so it must be a valid
	    	// level.
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight*2/3-h1/2+1 * render.theFont.chdy, "WORLD: "+worldTitle[levelWorldIdx[multi_currLevel]], 24);
	    	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight*2/3-h1/2+2 * render.theFont.chdy, "LEVEL: "+levelName[multi_currLevel], 24);
	    	
			render.theFont.chdx = th;
			render.theFont.chdy = th2;

	    	DrawMenuBubble(gl, theGUI.ctrls[33], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[34], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[35], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    DrawMenuBubble(gl, theGUI.ctrls[36], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
	    	
		    DrawMenuBubbleText(gl, theGUI.ctrls[33], false, menuBubBigUpIdx, 0, 0, 0, 0, true);
		    DrawMenuBubbleText(gl, theGUI.ctrls[34], false, menuBubBigUpIdx, 0, 0, 0, 0, true);
		    DrawMenuBubbleText(gl, theGUI.ctrls[35], false, menuBubBigUpIdx, 0, 0, 0, 0, true);	    	
		    DrawMenuBubbleText(gl, theGUI.ctrls[36], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
	    }
	    
	    if (menuState == MENUSTATE_MULTIPLAYER_JOINGAME)
	    {
		    // Lobby panels are 0.3 of the atlas panel's height. Rows are centred at h + row*(h1 +
		    // space), with h = screenHeight/2 - h1 - space, so the middle row sits at the screen
		    // centre: h1 100, space 20 and height 800 give 280, 400 and 520. PointerRelease
		    // repeats this geometry for its hit test.
		    float h1 = atlasMenu.GetHeight(menuInfoPanelIdx) * 0.3f * render.globalScale;
		    float w1 = atlasMenu.GetWidth(menuInfoPanelIdx) * 1.0f * render.globalScale;
		    float c2 = h1 / 10.0f; /* inner padding of a panel */
		    float space = h1 / 5.0f; /* vertical gap between panels */
		    
		    float h = render.screenHeight/2 - h1 - space;
		    String sz;
		    
		    if (multi_bShowJoinGamePanel == false)
		    {	    	
			    synchronized (multi_updateLobby)
			    {
			    	/* up to three lobby games per page */
			        for (int i = multi_lobbyGamesStartIdx; i<multi_lobbyGamesStartIdx+3 && i >= 0 && i<multi_lobbyGamesNo; i++)
				    {
			        	int rowIdx = i - multi_lobbyGamesStartIdx;
				    	
						atlasMenu.BindTex(gl, render);
				    	gl.glPushMatrix();
				    	gl.glTranslatef(render.screenWidth/2, h + rowIdx * (h1 + space), 0);
				    	gl.glScalef(1.0f*render.globalScale, 0.3f*render.globalScale, 1.0f);
				    	
				    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
				    	gl.glPopMatrix();
					    	
				        MultiLobbyGameData obj = multi_lobbyGames[i];
				        
				        if (obj != null)
				        {
				        	int px = (int) (render.screenWidth/2 - w1 / 2);
				        	int py = (int) (h + rowIdx * (h1 + space) - h1 / 2);
				        	
				        	float th = render.theFont.chdx;
				        	float th2 = render.theFont.chdy;
				        	render.theFont.chdx = h1/5.5f;
				        	render.theFont.chdy = h1/5.5f;
			
				        	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				        	render.theFont.Draw(gl, render, px + c2, py+c2, "OWNER", 0); 
				        	render.theFont.Draw(gl, render, px + w1 - 2 * c2, py+c2, "JOIN FEE", 1);
			
				            gl.glColor4f(0.3f, 1.0f, 0.3f, 1.0f);
			            	String s = obj.owner.getUserName();
			            	// Owner names are cut to 10 characters and level names to 13 to fit
			            	// the panel.
			            	if (s.length() > 10)
			            		s = s.substring(0, 10);
				        	render.theFont.Draw(gl, render, px + c2, py+c2+render.theFont.chdy, s, 0);
			            	
				        	if (obj.fee > 1)
				        		sz = "s";
				        	else
				        		sz = "";
				        	
				        	render.theFont.Draw(gl, render, px + w1 - 2 * c2, py+c2+render.theFont.chdy, obj.fee+" COIN"+sz, 1);
				        	
				        	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				        	render.theFont.Draw(gl, render, px + c2, py + h1 - c2 - 2 * render.theFont.chdy, "LEVEL", 0); 
				        	render.theFont.Draw(gl, render, px + w1 - 2 * c2, py + h1 - c2 - 2 * render.theFont.chdy, "PRIZE POT", 1);
			
				            gl.glColor4f(0.3f, 1.0f, 0.3f, 1.0f);
			            	s = obj.szLevel;
			            	if (s.length() > 13)
			            		s = s.substring(0, 13);
			                
				        	render.theFont.Draw(gl, render, px + c2, py + h1 - c2 - render.theFont.chdy, s, 0);
				        	
				        	if (obj.pot > 1)
				        		s = "s";
				        	else
				        		s = "";
				        	
				        	render.theFont.Draw(gl, render, px + w1 - 2 * c2, py + h1 - c2 - render.theFont.chdy, obj.pot+" COIN"+s, 1);
			
				        	render.theFont.chdx = th;
				        	render.theFont.chdy = th2;
				    	
	    		        	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				        }
				    }
			    }
		    }
		    else
		    {
		    	atlasMenu.BindTex(gl, render);
		    	gl.glPushMatrix();
		    	gl.glTranslatef(render.screenWidth/2, render.screenHeight/2, 0);
		    	gl.glScalef(1.0f*render.globalScale, 0.3f*render.globalScale, 1.0f);
		    	
		    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);
		    	gl.glPopMatrix();
			    
		    	float th = render.theFont.chdx;
		    	float th2 = render.theFont.chdy;
		    	render.theFont.chdx = h1/5f;
		    	render.theFont.chdy = h1/5f;
		    	
	    		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				render.theFont.SetCharacterSpacing(5.0f);
	        	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/2-render.theFont.chdy, "JOINING", 24);
	        	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/2+render.theFont.chdy, "GAME", 24);
				render.theFont.SetCharacterSpacing(2.0f);
		    	
			    render.theFont.chdx = th;
			    render.theFont.chdy = th2;
		    }
		    
		    // Pages count from 1: a start index of 3 is page 2, and 7 games make (7 + 2)/3 = 3
		    // pages. With no games, pages is 0 and the page line is hidden.
		    int page = multi_lobbyGamesStartIdx / 3 + 1;
		    int pages = (multi_lobbyGamesNo + 2) / 3;
		    // Captions are drawn first in black shifted by this many pixels, then in white, giving
		    // a shadow.
		    int delta = 3; /* offset of the text shadow */
		    
        	float th = render.theFont.chdx;
        	float th2 = render.theFont.chdy;
        	render.theFont.chdx = h1/5f;
        	render.theFont.chdy = h1/5f;

        	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        	if (multi_lobbyGamesNo > 0)
        	{
        		gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
	        	render.theFont.Draw(gl, render, render.screenWidth/2+delta, render.screenHeight/2+3*h1/2+space+render.theFont.chdy+delta, "PAGE "+page+" OF "+pages, 24);
    			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	        	render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/2+3*h1/2+space+render.theFont.chdy, "PAGE "+page+" OF "+pages, 24);
        	}
        	
        	if (multi_localUserCoins > 1)
        		sz = "s";
        	else
        		sz = "";
        	
        	gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
        	render.theFont.Draw(gl, render, render.screenWidth/2+delta, render.screenHeight/2-3*h1/2-space - render.theFont.chdy+delta, "YOU HAVE "+multi_localUserCoins+" COIN"+sz, 24);
        	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		    render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/2-3*h1/2-space - render.theFont.chdy, "YOU HAVE "+multi_localUserCoins+" COIN"+sz, 24);
		    
		    /* blinking notice when the lobby is empty */
            if (multi_lobbyGamesNo == 0 && (gameTimer%500)>250)
            {
	        	// Shown for 250 ms of every 500, in a font 1.2 times the row size.
	        	render.theFont.chdx = h1/5f*1.2f;
	        	render.theFont.chdy = h1/5f*1.2f;
            	
	        	gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
        		render.theFont.Draw(gl, render, render.screenWidth/2+delta, render.screenHeight/2+delta, "NO OPENED GAMES", 24);

	        	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        		render.theFont.Draw(gl, render, render.screenWidth/2, render.screenHeight/2, "NO OPENED GAMES", 24);
            }
	    	
        	render.theFont.chdx = th;
        	render.theFont.chdy = th2;

	    	DrawMenuBubble(gl, theGUI.ctrls[37], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
	    	// The page arrows appear only when there is more than one page.
	    	if (pages > 1)
	    	{
		    	DrawMenuBubble(gl, theGUI.ctrls[38], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
		    	DrawMenuBubble(gl, theGUI.ctrls[39], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
	    	}
	    	
		    DrawMenuBubbleText(gl, theGUI.ctrls[37], false, menuBubBigUpIdx, 0, 0, 0, 0, true);
		    if (pages > 1)
		    {
			    DrawMenuBubbleText(gl, theGUI.ctrls[38], false, menuBubBigUpIdx, 0, 0, 0, 0, true);
			    DrawMenuBubbleText(gl, theGUI.ctrls[39], false, menuBubBigUpIdx, 0, 0, 0, 0, true);
		    }
	    }
	    
	    if (menuState == MENUSTATE_SCORES)
	    {	    	    			
	    	float sW = 3 * (render.screenWidth)/4;
	    	float h = sW / atlasMenu.GetWidth(menuInfoPanelIdx);
	    	gl.glPushMatrix();
	    	gl.glTranslatef(render.screenWidth/2.0f, render.screenHeight/2.0f, 0);
	    	gl.glScalef(h, h, 1.0f);
	    	
	    	atlasMenu.DrawQuad(gl, menuInfoPanelIdx, false, (byte) 1, (byte) 0, (byte) 0, false);

	    	gl.glPopMatrix();
	    	
        	DrawMenuBubble(gl, theGUI.ctrls[28], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
			DrawMenuBubble(gl, theGUI.ctrls[27], false, menuBubBigUpIdx, (byte) 0, (byte) 5);
			DrawMenuBubbleText(gl, theGUI.ctrls[28], false, menuBubBigUpIdx, 0, 0, 0, 0, false);	    	
			DrawMenuBubbleText(gl, theGUI.ctrls[27], false, menuBubBigUpIdx, 0, 0, 0, 0, false);
	    	
	    	DrawScores(gl);
	    }
		
	}
	
	/**
	 * Draws the level list inside the scores panel: the panel is three quarters of the screen
	 * width, and the list starts a tenth of the panel width inside it and is 80% as wide.
	 * glScissor counts y from the bottom of the window, so the clip's bottom is given as
	 * screenHeight/2 - pHeight/2 + textYPaddingDown, the mirror of the list's lower edge.
	 */
	public void DrawScores(GL10 gl)
	{
		float currY;
		int no=0;//row counter
		
		
		// draw info panel
		float pScale;
		float pWidth=(render.screenWidth*3)/4;
		pScale=pWidth/(atlasMenu.GetWidth(menuInfoPanelIdx));
		float pHeight=pScale*atlasMenu.GetHeight(menuInfoPanelIdx);
		
		float oldchdx=render.theFont.chdx;
		float oldchdy=render.theFont.chdy;
		render.theFont.chdx=render.screenWidth/20.0f;
		render.theFont.chdy=render.screenWidth/18.0f;
		
		float textYPaddingUp=(pHeight/20);
		float textYPaddingDown=(pHeight/10);
		scoresStartPosX=render.screenWidth/8+(pWidth/10);
		if(bResetScoresPosition)
			scoresStartPosY=render.screenHeight/2-pHeight/2+textYPaddingUp;
		bResetScoresPosition=false;
		
		scoresWindowPosX=(int)scoresStartPosX;
		scoresWindowPosY=(int)(render.screenHeight/2-pHeight/2+textYPaddingUp);
		scoresWindowWidth=(int)(pWidth-2*pWidth/10);
		scoresWindowHeight=(int)(pHeight-textYPaddingUp-textYPaddingDown);
		gl.glScissor((int)(scoresStartPosX),(int)(render.screenHeight/2-pHeight/2+textYPaddingDown),scoresWindowWidth,scoresWindowHeight);
		gl.glEnable(GL10.GL_SCISSOR_TEST);
		
		no=0;
		for(int i=0;i<levelsCount;i++)
		{
			// Rows are one font height apart; a row more than one row above the window top, or at
			// or below its bottom, is skipped.
			currY=scoresStartPosY+no*render.theFont.chdy;

			if ((currY<scoresWindowPosY-render.theFont.chdy)||(currY>=scoresWindowPosY+scoresWindowHeight))
			{
				//don't show it
			} else
			{
				if(levelGLName[i]==null)
				{
					// The name text is created on first display with room for two characters more
					// than the name.
					levelGLName[i]=render.theFont.CreateNewText(levelName[i].length()+2);
					levelGLName[i].Update(0,0, levelName[i],0);
				}
				gl.glPushMatrix();
				gl.glTranslatef(scoresWindowPosX, currY, 0);
				levelGLName[i].Draw(gl,render);
				
				gl.glPopMatrix();

				if (bShowArcadeScores)
				{
					// Times print as seconds with one truncated decimal, so 45678 ms shows "45.6".
					render.theFont.Draw(gl, render, scoresWindowPosX+scoresWindowWidth, currY, levelBestTimes_Quick[i]/1000+"."+(levelBestTimes_Quick[i]%1000)/100, 1);
				} else {
					render.theFont.Draw(gl, render, scoresWindowPosX+scoresWindowWidth, currY, levelBestTimes[i]/1000+"."+(levelBestTimes[i]%1000)/100, 1);
				}
			}
			no++;
		}

		gl.glDisable(GL10.GL_SCISSOR_TEST);
		render.theFont.chdx=oldchdx;
		render.theFont.chdy=oldchdy;
	}
	
	public void PauseGame()
	{
		if (gameState==STATE_GAME) bPaused=true;
	}
	
	public void ResumeGame()
	{
		bPaused=false;
	}

	/**
	 * Drops the overlay arrays and sets the item count to 0 before the next world's items are
	 * built.
	 */
	public void ResetOverlayObjects()
	{
		overlayItemsNo=0;
		overlayItemsTimerFull=null;
		overlayItemsTimer=null;
		nOIPosX=null;
		nOIPosY=null;
		nOISpeedX=null;
		nOISpeedY=null;
		updateOIFrameTimer=null;
		overlayItemsQuadIdx=null;
		overlayItemCurrFrame=null;
		ovrOldx=null;
		System.gc();
	}
	
	/**
	 * Allocates the per-item timers, flags and frame data for no items; the position arrays are
	 * sized by the caller.
	 */
	private void AllocOverlayItems(int no)
	{
		overlayItemsNo=(byte)no;
		overlayItemsTimer=null;
		overlayItemsTimer=new int[no];
		overlayItemsTimerFull=null;
		overlayItemsTimerFull=new int[no];
		overlayItemsActive=null;
		overlayItemsActive=new boolean[no];
		updateOIFrameTimer=null;
		updateOIFrameTimer=new int[no];
		overlayItemsQuadIdx=new int[no];
		overlayItemCurrFrame=new int[no];
		ovrOldx=new int[no];
	}
	
	/**
	 * Builds the ambient items of a world on each level load: worlds 0 and 1 two butterflies, 3
	 * and 4 three bugs, 5 six bubbles, 6 twenty flakes, 7 ten sparks; other worlds get none. Quads
	 * are read only from an atlas the level employs.
	 */
	public void InitOverlayObjects(byte planet)
	{
		ResetOverlayObjects();
		
		switch (planet)
		{
		
			case 0:
			case 1:
				//garden butterfly
				AllocOverlayItems(2);
				nOIPosX=new int[gardenLeavesNumber+10];
				nOIPosY=new int[gardenLeavesNumber+10];
				overlayItemCurrFrame=new int[2];
				
				for(int i=0;i<2;i++)
					overlayItemsActive[i]=false;
				// The two butterflies reach their first frame change at different times, 1 and 20
				// ms.
				updateOIFrameTimer[0]=1;
				
				updateOIFrameTimer[1]=20;
				//get atlass
				overlayAtlasIdx=render.theItemLib.GetAtlasNamed("garden");
				if ((overlayAtlasIdx>=0)&&(render.theItemLib.atlasses[overlayAtlasIdx].bEmployed))
				{
					overlayCurrAtlas=render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
					if (overlayCurrAtlas!=null)
					{
						overlayItemsQuadIdx[0]=overlayCurrAtlas.GetQuadIndex("garden_butterfly_2_flight");
						overlayItemsQuadIdx[1]=overlayCurrAtlas.GetQuadIndex("garden_butterfly_3_flight");
					}
				}
				spawnNewItemTimer=0;
				
				break;
			
			case 3:
			case 4:
				AllocOverlayItems(3);
				if (planet==3)
				{
					overlayAtlasIdx=render.theItemLib.GetAtlasNamed("jungle");
					if ((overlayAtlasIdx>=0)&&(render.theItemLib.atlasses[overlayAtlasIdx].bEmployed))
					{
							overlayCurrAtlas=render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
							if (overlayCurrAtlas!=null)
							{
								overlayItemsQuadIdx[0]=overlayCurrAtlas.GetQuadIndex("jungle_bee");
							}
					}
				} else {
					overlayAtlasIdx=render.theItemLib.GetAtlasNamed("ruin");
					if ((overlayAtlasIdx>=0)&&(render.theItemLib.atlasses[overlayAtlasIdx].bEmployed))
					{
							overlayCurrAtlas=render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
							if (overlayCurrAtlas!=null)
							{
								overlayItemsQuadIdx[0]=overlayCurrAtlas.GetQuadIndex("ruin_firefly");
							}
					}					
				}
				for(int i=0;i<overlayItemsNo;i++)
				{
					updateOIFrameTimer[i]=randomizer.nextInt(25)+5;
					overlayItemsActive[i]=false;
				}
				nOIPosX=new int[12];
				nOIPosY=new int[12];

				spawnNewItemTimer=0;
				break;
			case 5:
				overlayItemsNo=6;
				nOIPosX=new int[overlayItemsNo];
				nOIPosY=new int[overlayItemsNo];
				nOISpeedX=new int[overlayItemsNo];
				nOISpeedY=new int[overlayItemsNo];
				overlayItemsQuadIdx=new int[overlayItemsNo];
				//get atlass
				overlayAtlasIdx=render.theItemLib.GetAtlasNamed("sea");
				if ((overlayAtlasIdx>=0)&&(render.theItemLib.atlasses[overlayAtlasIdx].bEmployed))
				{
					overlayCurrAtlas=render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
					if (overlayCurrAtlas!=null)
					{
						overlayItemsQuadIdx[0]=overlayCurrAtlas.GetQuadIndex("sea_bubble_medium");
						overlayItemsQuadIdx[1]=overlayCurrAtlas.GetQuadIndex("sea_bubble_small");
					}
				}
				for(int i=0;i<overlayItemsNo;i++)
				{
					// Slots from 2 on copy quad 0 or 1 by parity.
					if (i>1) overlayItemsQuadIdx[i]=overlayItemsQuadIdx[i%2];
				
					// Positions are stored times 100; y decreases by 4 to 8 hundredths of a pixel
					// per ms, 40 to 80 pixels per second, and x drifts by -1 to 1.
					nOIPosX[i]=randomizer.nextInt(render.screenWidth)*100;
					nOIPosY[i]=randomizer.nextInt(render.screenHeight)*100;
					nOISpeedY[i]=randomizer.nextInt(5)+4;
					nOISpeedX[i]=1-randomizer.nextInt(3);
				}
				break;
			case 6:
				overlayItemsNo=20;
				nOIPosX=new int[overlayItemsNo];
				nOIPosY=new int[overlayItemsNo];
				nOISpeedX=new int[overlayItemsNo];
				nOISpeedY=new int[overlayItemsNo];
				overlayItemsQuadIdx=new int[overlayItemsNo];
				//get atlass
				overlayAtlasIdx=render.theItemLib.GetAtlasNamed("snow");
				if ((overlayAtlasIdx>=0)&&(render.theItemLib.atlasses[overlayAtlasIdx].bEmployed))
				{
					overlayCurrAtlas=render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
					if (overlayCurrAtlas!=null)
					{
						overlayItemsQuadIdx[0]=overlayCurrAtlas.GetQuadIndex("snow_flake");
						overlayItemsQuadIdx[1]=overlayCurrAtlas.GetQuadIndex("snow_flake2");
					}
				}
				for(int i=0;i<overlayItemsNo;i++)
				{
					if (i>1) overlayItemsQuadIdx[i]=overlayItemsQuadIdx[i%2];
				
					nOIPosX[i]=randomizer.nextInt(render.screenWidth)*100;
					nOIPosY[i]=randomizer.nextInt(render.screenHeight)*100;
					nOISpeedY[i]=randomizer.nextInt(5)+4;
					// Sideways drift from 2 down to -1 hundredths per ms.
					nOISpeedX[i]=2-randomizer.nextInt(4);
				}
				break;
			case 7:
				overlayItemsNo=10;
				nOIPosX=new int[overlayItemsNo];
				nOIPosY=new int[overlayItemsNo];
				nOISpeedX=new int[overlayItemsNo];
				nOISpeedY=new int[overlayItemsNo];
				overlayItemsQuadIdx=new int[overlayItemsNo];
				//get atlass
				overlayAtlasIdx=render.theItemLib.GetAtlasNamed("hell");
				if ((overlayAtlasIdx>=0)&&(render.theItemLib.atlasses[overlayAtlasIdx].bEmployed))
				{
					overlayCurrAtlas=render.theItemLib.atlasses[overlayAtlasIdx].pAtlas;
					if (overlayCurrAtlas!=null)
					{
						overlayItemsQuadIdx[0]=overlayCurrAtlas.GetQuadIndex("hell_spark");
					}
				}
				for(int i=0;i<overlayItemsNo;i++)
				{
					if (i>0) overlayItemsQuadIdx[i]=overlayItemsQuadIdx[0];
				
					nOIPosX[i]=randomizer.nextInt(render.screenWidth)*100;
					nOIPosY[i]=randomizer.nextInt(render.screenHeight)*100;
					// The y speed is stored times 100 again; the update divides by 100, giving 3
					// to 9 hundredths of a pixel per ms toward y 0.
					nOISpeedY[i]=(-3-randomizer.nextInt(7))*100;
					nOISpeedX[i]=4-randomizer.nextInt(8);
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Shifts stored overlay positions against a camera move of dx, dy pixels so the items keep
	 * their place in the world. Butterflies shift path points 1 to 3 and bugs control points 1 and
	 * 2, leaving the off-screen entry and exit points in screen space. Bubbles move at the
	 * camera's rate, flakes at 1.5 times it, sparks at 2 horizontally and 1.5 vertically, all
	 * wrapping around the screen.
	 */
	public void TranslateOverlayItems(byte planet, int dx, int dy)
	{
		switch (planet)
		{
		
			case 0:
			case 1:
				//butterflies
				for(int i=0;i<2;i++)
				{
					if ((overlayItemsActive!=null)&&(overlayItemsActive[i]))
					{
						//translate the item's stored positions
						for(int j=1;j<4;j++)
						{
							nOIPosX[i*5+j]-=dx*100;
							nOIPosY[i*5+j]-=dy*100;
						}
					}
				}
				break;
		
			case 3:
			case 4:
				for(int i=0;i<overlayItemsNo;i++)
				{
					if ((overlayItemsActive!=null)&&(overlayItemsActive[i]))
					{
						//translate fireflies
						for(int j=1;j<3;j++)
						{
							nOIPosX[i*4+j]-=dx*100;
							nOIPosY[i*4+j]-=dy*100;
						}
					}
				}	
				break;
				
			case 5:
			{
				//bubbles
				ovrItemHeightP2=(int)overlayCurrAtlas.GetHeight(overlayItemsQuadIdx[0])/2;
				if ((nOIPosX!=null)) {
					for(int i=0;i<overlayItemsNo;i++)
					{
						nOIPosX[i]-=dx*100;
						nOIPosY[i]-=dy*100;
						// An item fully off one side moves to the other: with width 320 and half
						// height 8, x below -800 gains 32800.
						if((nOIPosX[i]+ovrItemHeightP2*100)<0)//left to the right
							nOIPosX[i]+=(render.screenWidth+ovrItemHeightP2)*100;
						if((nOIPosX[i]-ovrItemHeightP2*100)>=(render.screenWidth*100))//right to the left
							nOIPosX[i]-=(render.screenWidth+ovrItemHeightP2)*100;
					}
				}
			}break;
			case 6:
			{
				//snow flakes
				ovrItemHeightP2=(int)overlayCurrAtlas.GetHeight(overlayItemsQuadIdx[0])/2;
				if ((nOIPosX!=null)) {
					for(int i=0;i<overlayItemsNo;i++)
					{
						nOIPosX[i]-=dx*150;
						nOIPosY[i]-=dy*150;
						if((nOIPosX[i]+ovrItemHeightP2*100)<0)//left to the right
							nOIPosX[i]+=(render.screenWidth+ovrItemHeightP2)*100;
						if((nOIPosX[i]-ovrItemHeightP2*100)>=(render.screenWidth*100))//right to the left
							nOIPosX[i]-=(render.screenWidth+ovrItemHeightP2)*100;
							
						if((nOIPosY[i]+ovrItemHeightP2*100)<0)//up to the down
							nOIPosY[i]+=(render.screenHeight+ovrItemHeightP2)*100;
						if((nOIPosY[i]-ovrItemHeightP2*100)>=(render.screenHeight*100))//down to the up
							nOIPosY[i]-=(render.screenHeight+ovrItemHeightP2)*100;
					}
				}
			}break;
			case 7:
			{
				//sparks
				if (nOIPosX!=null) {
					for(int i=0;i<overlayItemsNo;i++)
					{
						nOIPosX[i]-=dx*200;
						nOIPosY[i]-=dy*150;
						
						if(nOIPosX[i]<0)//left to the right
							nOIPosX[i]+=render.screenWidth*100;
						if(nOIPosX[i]>=(render.screenWidth*100))//right to the left
							nOIPosX[i]-=render.screenWidth*100;
							
						if(nOIPosY[i]<0)//up to the down
							nOIPosY[i]+=render.screenHeight*100;
						if(nOIPosY[i]>=(render.screenHeight*100))//down to the up
							nOIPosY[i]-=render.screenHeight*100;
					}
				}
			}break;
			default:
				break;
		}
	}

    /**
     * Updates, draws and spawns the overlay items (butterflies, bugs and the other ambient
     * objects) for each world. Items advance by dt ms only when bUpdate is true, then are drawn;
     * the world selects the item kind, and other worlds draw nothing.
     */
    public void UpdateAndDrawOverlayItems(GL10 gl, byte world, boolean bUpdate)
	{
		int i;
		int segmentTime;

    	switch(world)
    	{
    	case 0:
    	case 1:
        	//butterflies
  
        	for(i=0; i < 2; i++)
        	{
       			// Frame durations depend on the current frame, 110, 100 and 170 ms; the loop adds
       			// durations until the countdown is positive, but the frame advances by one only.
       			if(overlayItemsActive[i] && updateOIFrameTimer[i] > 0){
       				if(bUpdate)
       					updateOIFrameTimer[i] -= dt;
       				if(updateOIFrameTimer[i] <= 0){
           				while(updateOIFrameTimer[i] <= 0){
           					if(overlayItemCurrFrame[i] == 0)
           						updateOIFrameTimer[i] += 110;
           					else if(overlayItemCurrFrame[i] == 1)
           						updateOIFrameTimer[i] += 100;
           					else if(overlayItemCurrFrame[i] == 2)
           						updateOIFrameTimer[i] += 170;
    		    		}
           				overlayItemCurrFrame[i]++;
           				
           				if(overlayItemCurrFrame[i] >= overlayButterflyAnimSeq.length)
           					overlayItemCurrFrame[i] = 0;
       				}
       			}
        	}
    		// Each of the four segments between five path points takes 2500 ms, so a flight lasts
    		// 10000 ms; retiring at 10000 keeps ovrIx at most 3 and ovrIx+1 inside the item's five
    		// points. At 6000 ms ovrIx is 2 and the item is 40% of the way from point 2 to point
    		// 3.
    		segmentTime = 2500;
			overlayCurrAtlas.BindTex(gl, render);

           	for(i=0; i < 2; i++){
       			if(overlayItemsActive[i]){
	           		ovrItemWidthP2 = (int) overlayCurrAtlas.GetWidth(overlayItemsQuadIdx[i]) / 6;
	           		ovrItemHeightP2 = (int) overlayCurrAtlas.GetHeight(overlayItemsQuadIdx[i]) / 2;

	           		if(bUpdate)
	           			overlayItemsTimer[i] += dt;
	           		
	           		if(overlayItemsTimer[i] >= 10000){
	           			overlayItemsActive[i] = false;
	           			continue;
	           		}

	           		ovrIx = overlayItemsTimer[i] / segmentTime;
					ovrMod = overlayItemsTimer[i] % segmentTime;
					ovrCx = nOIPosX[i*5+ovrIx] + (nOIPosX[i*5+ovrIx+1] - nOIPosX[i*5+ovrIx]) * ovrMod / segmentTime;
					ovrCy = nOIPosY[i*5+ovrIx] + (nOIPosY[i*5+ovrIx+1] - nOIPosY[i*5+ovrIx]) * ovrMod / segmentTime;

	    	    	ovrCx /= 100;
	    	    	ovrCy /= 100;
	    	    	
	    	    	//disable the item if it is outside the visible screen area
	    	    	if(ovrIx > 0 && ((ovrCx + ovrItemWidthP2 < 0) || (ovrCx - ovrItemWidthP2 > render.screenWidth) || (ovrCy + ovrItemHeightP2 < 0) || (ovrCy - ovrItemHeightP2 > render.screenHeight)))
	    	    	{
	    	    		// The off-screen test skips segment 0, whose start point is generated
	    	    		// off-screen.
	    	    		overlayItemsActive[i] = false;
	    	    	}else
	    	    	{
						// The facing follows the direction of the current segment.
						if (nOIPosX[i*5+ovrIx+1] > nOIPosX[i*5+ovrIx]){
							gl.glPushMatrix();
							gl.glTranslatef(ovrCx, ovrCy, 0);
				           	overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[i],
				           			true,
				    				(byte)3, (byte)overlayItemCurrFrame[i], (byte)0,
				    				true);
							gl.glPopMatrix();
						}else{
							gl.glPushMatrix();
							gl.glTranslatef(ovrCx, ovrCy, 0);
				           	overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[i],
				           			true,
				    				(byte)3, (byte)overlayItemCurrFrame[i], (byte)0,
				    				false);
							gl.glPopMatrix();
						}
	    	    	}
       			}
       		}
           	if(bUpdate)
           		spawnNewItemTimer += dt;
           	if(spawnNewItemTimer > 2000)
           	{
           		spawnNewItemTimer = 0;
           		GenerateNewGardenOverlayObj();
           	}
           	
    		break;
    	case 3:
    	case 4:
    		if(updateOIFrameTimer == null)
    			break;
    		
			overlayCurrAtlas.BindTex(gl, render);
        	ovrItemWidthP2 = (int) overlayCurrAtlas.GetWidth(overlayItemsQuadIdx[0]) / 4;
        	ovrItemHeightP2 = (int) overlayCurrAtlas.GetHeight(overlayItemsQuadIdx[0]) / 2;

			for(i=0; i < overlayItemsNo; i++){
    			if(overlayItemsActive[i]){
        			segmentTime = overlayItemsTimerFull[i];

        			if(bUpdate)
        				overlayItemsTimer[i] += dt;
        			
        			if(overlayItemsTimer[i] >= segmentTime){
        				overlayItemsActive[i] = false;
        				continue;
        			}

        			//Position on the cubic bezier curve through the four path points
        			//disable the item if it's outside the visible screen area

					int p1x = nOIPosX[i*4] + (nOIPosX[i*4+1] - nOIPosX[i*4]) * overlayItemsTimer[i] / segmentTime;
	        		int p1y = nOIPosY[i*4] + (nOIPosY[i*4+1] - nOIPosY[i*4]) * overlayItemsTimer[i] / segmentTime;
	        		int p2x = nOIPosX[i*4+1] + (nOIPosX[i*4+2] - nOIPosX[i*4+1]) * overlayItemsTimer[i] / segmentTime;
	        		int p2y = nOIPosY[i*4+1] + (nOIPosY[i*4+2] - nOIPosY[i*4+1]) * overlayItemsTimer[i] / segmentTime;
					int p3x = nOIPosX[i*4+2] + (nOIPosX[i*4+3] - nOIPosX[i*4+2]) * overlayItemsTimer[i] / segmentTime;
					int p3y = nOIPosY[i*4+2] + (nOIPosY[i*4+3] - nOIPosY[i*4+2]) * overlayItemsTimer[i] / segmentTime;
	    			int p12x = p1x + (p2x - p1x) * overlayItemsTimer[i] / segmentTime;
	    			int p12y = p1y + (p2y - p1y) * overlayItemsTimer[i] / segmentTime;
	    			int p23x = p2x + (p3x - p2x) * overlayItemsTimer[i] / segmentTime;
	    			int p23y = p2y + (p3y - p2y) * overlayItemsTimer[i] / segmentTime;
	    			int p123x = p12x + (p23x - p12x) * overlayItemsTimer[i] / segmentTime;
	    			int p123y = p12y + (p23y - p12y) * overlayItemsTimer[i] / segmentTime;

	    	    	// The three rounds of linear interpolation above, at t = timer/segmentTime,
	    	    	// give a point on the cubic Bezier curve of the four control points. With x
	    	    	// control points 0, 0, 100 and 100 at t 0.5 the rounds give 0, 50, 100, then
	    	    	// 25 and 75, then 50.
	    	    	ovrCx = p123x / 100;
	    	    	ovrCy = p123y / 100;

	    	    	// The first 500 ms are exempt, since flights start off-screen.
	    	    	if(overlayItemsTimer[i] > 500 && ((ovrCx + ovrItemWidthP2 < 0) || (ovrCx - ovrItemWidthP2 > render.screenWidth) || (ovrCy + ovrItemHeightP2 < 0) || (ovrCy - ovrItemHeightP2 > render.screenHeight))){
	    	    		overlayItemsActive[i] = false;
	    	    	}else{
	    	    	
    					if (bUpdate && updateOIFrameTimer[i] >= 0){
    						updateOIFrameTimer[i] -= dt;
    		    			if(updateOIFrameTimer[i] <= 0){
    		    				updateOIFrameTimer[i] = 30;
    		           			overlayItemCurrFrame[i]++;

    		           			if(overlayItemCurrFrame[i] >= overlayBugAnimSeq.length)
    		           				overlayItemCurrFrame[i] = 0;
    		    			}
    					}

    					
						// A bug drawn right of its previous x faces one way, otherwise the other.
						if (ovrOldx[i]<ovrCx){
							gl.glPushMatrix();
							gl.glTranslatef(ovrCx, ovrCy, 0);
				           	overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0],
				           			true,
				    				(byte)2, (byte)overlayItemCurrFrame[i], (byte)0,
				    				true);
							gl.glPopMatrix();
						}else{
							gl.glPushMatrix();
							gl.glTranslatef(ovrCx, ovrCy, 0);
				           	overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0],
				           			true,
				    				(byte)2, (byte)overlayItemCurrFrame[i], (byte)0,
				    				false);
							gl.glPopMatrix();
						}
						ovrOldx[i] = ovrCx;
	    	    	}
    			}
    		}
        	if(bUpdate)
        		spawnNewItemTimer += dt;
			if(spawnNewItemTimer > 1000)
        	{
        		spawnNewItemTimer = 0;
				GenerateNewOverlayBug(world);
        	}
    		break;
    	case 5:
        	//use nOIPosX & nOIPosY to store center point and nOISpeedX and nOISpeedY to hold coefficients for X and Y movement
    		if(nOIPosX == null || nOIPosY == null)
    			break;
        	
        	// Sway range in hundredths, rounded by integer division first: width 320 gives 6*100 =
        	// 600. mod is a triangle-wave phase taken from y, swinging x between -wobbleDist/2 and
        	// +wobbleDist/2, 3 pixels each side here.
        	int wobbleDist = render.screenWidth / 50 * 100;
        	
        	int mod;
			overlayCurrAtlas.BindTex(gl, render);
           	
           	for(i = 0; i < overlayItemsNo; i++)
           	{
           		if(bUpdate){
	           		nOIPosX[i] -= dt * nOISpeedX[i];
	           		nOIPosY[i] -= dt * nOISpeedY[i];
           		}
           		
           		// A bubble past y 0 restarts at the bottom edge with a new column and new speeds.
           		if(nOIPosY[i] < 0){
           			nOIPosY[i] = render.screenHeight * 100;
           			nOIPosX[i] = randomizer.nextInt(render.screenWidth) * 100;
           			nOISpeedY[i] = 4 + randomizer.nextInt(5);
           			nOISpeedX[i] = 1 - randomizer.nextInt(3);
           		}
           		
           		mod = (nOIPosY[i] / 3) % (wobbleDist * 2);
           		if(mod < wobbleDist){
					gl.glPushMatrix();
					gl.glTranslatef((nOIPosX[i] - wobbleDist/2 + mod) / 100, nOIPosY[i] / 100, 0); 
		           	overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0],
		           			false,
							(byte)1, (byte)0, (byte)0,
		    				false);
					gl.glPopMatrix();
           		}
           		else
           		{
					gl.glPushMatrix();
					gl.glTranslatef((nOIPosX[i] - wobbleDist/2 + (wobbleDist*2 - mod)) / 100, nOIPosY[i] / 100, 0); 
		           	overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0],
		           			false,
							(byte)1, (byte)0, (byte)0,
		    				false);
					gl.glPopMatrix();
           		}
           		
           	} //for
    		break;
    		
    	case 6:
          	//use nOIPosX & nOIPosY to store center point and nOISpeedX and nOISpeedY to hold coefficients for X and Y movement
    		if(nOIPosX == null || nOIPosY == null)
    			break;
    		
    		overlayCurrAtlas.BindTex(gl, render);
           	
           	for(i = 0; i < overlayItemsNo; i++)
           	{
           		if(bUpdate)
           		{
	           		nOIPosY[i] += dt * nOISpeedY[i];
	           		nOIPosX[i] += dt * nOISpeedX[i];
           		}
           		
           		// A flake past the bottom restarts 5 pixels above the top.
           		if(nOIPosY[i] > render.screenHeight * 100)
           		{
           			nOIPosY[i] = -500;
           			nOIPosX[i] = randomizer.nextInt(render.screenWidth) * 100;
           			nOISpeedY[i] = 2 + randomizer.nextInt(5);
           			nOISpeedX[i] = 2 - randomizer.nextInt(4);
           		}

				gl.glPushMatrix();
				gl.glTranslatef(nOIPosX[i] / 100, nOIPosY[i] / 100, 0); 
				// The first half of the flakes use the first quad, the rest the second.
				if(i < overlayItemsNo / 2)
					overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0], false, (byte)1, (byte)0, (byte)0, false);
				else
					overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[1], false, (byte)1, (byte)0, (byte)0, false);

				gl.glPopMatrix();
           	} 

    		break;
    	case 7:
          	//use nOIPosX & nOIPosY to store center point and nOISpeedX and nOISpeedY to hold coefficients for X and Y movement
    		if(nOIPosX == null || nOIPosY == null)
    			break;
    		
    		overlayCurrAtlas.BindTex(gl, render);
           	
           	for(i = 0; i < overlayItemsNo; i++)
           	{
           		if(bUpdate)
           		{
	           		nOIPosY[i] += dt * nOISpeedY[i] / 100;
	           		nOIPosX[i] += dt * nOISpeedX[i];
           		}
           		
           		// Sparks wrap horizontally and restart at the bottom once they pass y 0.
           		if(nOIPosX[i] < 0)
           			nOIPosX[i] += render.screenWidth * 100;
           		if(nOIPosX[i] >= render.screenWidth * 100)
           			nOIPosX[i] -= render.screenWidth * 100;
           		
           		if(nOIPosY[i] <= 0)
           		{
           			nOIPosY[i] = render.screenHeight * 100;
           			nOIPosX[i] = randomizer.nextInt(render.screenWidth) * 100;
           			nOISpeedY[i] = (-3 - randomizer.nextInt(7)) * 100;
           			nOISpeedX[i] = 4 - randomizer.nextInt(8);
           		}

				gl.glPushMatrix();
				gl.glTranslatef(nOIPosX[i] / 100, nOIPosY[i] / 100, 0);
				overlayCurrAtlas.DrawQuad(gl, overlayItemsQuadIdx[0], false, (byte)1, (byte)0, (byte)0, false);
				gl.glPopMatrix();
           	} 

    		break;
    	}
	}

    /**
     * Each inactive bug slot starts a flight with a 50% chance. World 4 picks the entry and exit
     * independently on any side outside the screen, with the exit never below it; world 3 enters
     * and leaves on the left or right. The two middle control points lie on screen, all points are
     * then multiplied by 100, and the flight gets 2000 to 4999 ms.
     */
    public void GenerateNewOverlayBug(byte world)
    {
    	int m, rnd;

    	for(int i=0; i < overlayItemsNo; i++){
    		if(overlayItemsActive[i])
    			continue;
    		if(randomizer.nextInt(100) < 50)
    		{
    			overlayItemsActive[i] = true;

    			if(world == 4)
    			{
    	           	for(m=0;m<4;m+=3)
    	           	{
	        			rnd = randomizer.nextInt(100);
	        			if(rnd < 25) //left
	        			{
	        				// nextInt needs a positive bound, so the screen must be at least 3
	        				// pixels in each direction.
	        				nOIPosX[i*4+m] = -render.screenWidth/6 - randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+m] = randomizer.nextInt(render.screenHeight);
	        			}else if(rnd < 50) //right
	        			{
	        				nOIPosX[i*4+m] = render.screenWidth+render.screenWidth/6 + randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+m] = randomizer.nextInt(render.screenHeight);
	        			}else if(rnd < 75) //outside, y < 0
	        			{
	        				nOIPosX[i*4+m] = randomizer.nextInt(render.screenWidth);
	        				nOIPosY[i*4+m] = -render.screenHeight/6 - randomizer.nextInt(render.screenHeight/3);
	        			}else{ //outside, y > screen height (y < 0 for the end point)
	        				if(m==3)
	        				{
		        				nOIPosX[i*4+m] = randomizer.nextInt(render.screenWidth);
		        				nOIPosY[i*4+m] = -render.screenHeight/6 - randomizer.nextInt(render.screenHeight/3);
	        				}else
	        				{
		        				nOIPosX[i*4+m] = randomizer.nextInt(render.screenWidth);
		        				nOIPosY[i*4+m] = render.screenHeight+render.screenHeight/6 + randomizer.nextInt(render.screenHeight/3);
	        				}
	        			}
    	           	}
    			}
           	
    			if(world == 3)
           		{
	        			rnd = randomizer.nextInt(100);
	        			if(rnd < 25) //left to right
	        			{
	        				nOIPosX[i*4+0] = -render.screenWidth/6 - randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+0] = randomizer.nextInt(render.screenHeight);
	        				nOIPosX[i*4+3] = render.screenWidth+render.screenWidth/6 + randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+3] = randomizer.nextInt(render.screenHeight);
	        			}else if(rnd < 50) //right to left
	        			{
	        				nOIPosX[i*4+0] = render.screenWidth+render.screenWidth/6 + randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+0] = randomizer.nextInt(render.screenHeight);
	        				nOIPosX[i*4+3] = -render.screenWidth/6 - randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+3] = randomizer.nextInt(render.screenHeight);
	        			}else if(rnd < 75) //left to left
	        			{
	        				nOIPosX[i*4+0] = -render.screenWidth/6 - randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+0] = randomizer.nextInt(render.screenHeight);
	        				nOIPosX[i*4+3] = -render.screenWidth/6 - randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+3] = randomizer.nextInt(render.screenHeight);
	        			}else{ //right to right
	        				nOIPosX[i*4+0] = render.screenWidth+render.screenWidth/6 + randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+0] = randomizer.nextInt(render.screenHeight);
	        				nOIPosX[i*4+3] = render.screenWidth+render.screenWidth/6 + randomizer.nextInt(render.screenWidth/3);
	        				nOIPosY[i*4+3] = randomizer.nextInt(render.screenHeight);
	        			}
           		}
    			
    			for(m=1;m<3;m++){
    				nOIPosX[i*4+m] = randomizer.nextInt(render.screenWidth);
    				nOIPosY[i*4+m] = randomizer.nextInt(render.screenHeight);
    			}


    	           	for(m=0;m<4;m++)
    	           	{
    	           		nOIPosX[i*4+m] = nOIPosX[i*4+m] * 100;
    	           		nOIPosY[i*4+m] = nOIPosY[i*4+m] * 100;
    	           	}
        			overlayItemsTimer[i] = 0;
        			overlayItemsTimerFull[i] = 2000 + randomizer.nextInt(3000);

    		}
    	} //for
    }
    
    /**
     * For each idle butterfly, starts a flight with 30% chance while the other flies and 75% when
     * both are idle. Entry and exit points lie outside the screen and the three inner path points
     * on it, all stored times 100, with the timer reset.
     */
    public void GenerateNewGardenOverlayObj()
    {
    	int m, rnd;
    	int randomnes = 75;
    	
    	//butterflies
    	for(int i=0; i < 2; i++)
    	{
    		if(!overlayItemsActive[i] && overlayItemsActive[1-i])
    			randomnes = 30;
    		else if(!overlayItemsActive[i] && !overlayItemsActive[1-i])
    			randomnes = 75;
			else 
    			continue;
    		
       		if(randomizer.nextInt(100) < randomnes)
       		{
       			overlayItemsActive[i] = true;
       			for(m=0;m<5;m+=4){
        			rnd = randomizer.nextInt(100);
        			if(rnd < 25) //left
        			{
        				nOIPosX[i*5+m] = -render.screenWidth/6 - randomizer.nextInt(render.screenWidth/3);
        				nOIPosY[i*5+m] = randomizer.nextInt(render.screenHeight);
        			}else if(rnd < 50) //right
        			{
        				nOIPosX[i*5+m] = render.screenWidth+render.screenWidth/6 + randomizer.nextInt(render.screenWidth/3);
        				nOIPosY[i*5+m] = randomizer.nextInt(render.screenHeight);
        			}else if(rnd < 75) //outside, y < 0
        			{
        				nOIPosX[i*5+m] = randomizer.nextInt(render.screenWidth);
        				nOIPosY[i*5+m] = -render.screenHeight/6 - randomizer.nextInt(render.screenHeight/3);
        			}else{ //outside, y > screen height
        				nOIPosX[i*5+m] = randomizer.nextInt(render.screenWidth);
        				nOIPosY[i*5+m] = render.screenHeight+render.screenHeight/6 + randomizer.nextInt(render.screenHeight/3);
        			}
       			}
      			
       			for(m=1;m<4;m++){
       				nOIPosX[i*5+m] = randomizer.nextInt(render.screenWidth);
       				nOIPosY[i*5+m] = randomizer.nextInt(render.screenHeight);
       			}

   				for(m=0;m<5;m++)
   				{
   					nOIPosX[i*5+m] = nOIPosX[i*5+m] * 100;
   					nOIPosY[i*5+m] = nOIPosY[i*5+m] * 100;
   				}
       			overlayItemsTimer[i] = 0;
       		}
    	}
    }
	 
	 
 	 /**
 	  * Draws the pause menu in STATE_GAME while paused, then the "GAME PAUSED" cloud: centred
 	  * below the pause button in portrait, left of it at the top in landscape.
 	  */
 	 public void DrawInGameMenu	(GL10 gl)
	 { 
		
		 // state 5: game running
		 if(gameState == STATE_GAME && bPaused == true)
		 {
			 atlasMenu.BindTex(gl, render);
			 DrawMenuBubble(gl, theGUI.ctrls[20], false, menuBubBigUpIdx,(byte)0, (byte)5);		
			 DrawMenuBubble(gl, theGUI.ctrls[21], false, menuBubBigUpIdx,(byte)0, (byte)5);		
			 DrawMenuBubble(gl, theGUI.ctrls[22], false, menuBubBigUpIdx,(byte)0, (byte)5);		
			 DrawMenuBubble(gl, theGUI.ctrls[23], false, menuBubBigUpIdx,(byte)0, (byte)5);		
			
	 		 DrawMenuBubbleText(gl, theGUI.ctrls[20], false, menuBubBigUpIdx, 0,0, 0,0, false);
	 		 DrawMenuBubbleText(gl, theGUI.ctrls[21], false, menuBubBigUpIdx, 0,-9, 0,9, false);
	 		 theGUI.ctrls[22].text2 = soundOnOffGLText[soundOn];
	 		 DrawMenuBubbleText(gl, theGUI.ctrls[22], false, menuBubBigUpIdx, 0,-9, 0,9, true);
	 		 DrawMenuBubbleText(gl, theGUI.ctrls[23], false, menuBubBigUpIdx, 0,0, 0,0, false);
			 
			 
				atlasExtra2.BindTex(gl, render);
				gl.glPushMatrix();
				float posX,posY;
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
				gl.glTranslatef(-5.0f,8.0f, 0.0f);
				render.gamePausedText.Draw(gl, render);
				gl.glPopMatrix();		 
		 }
		 
	 }
	 		
	 		
	 		/**
	 		 * Stores the readings and forwards X and Y to the ball in tilt mode.
	 		 */
	 		public void UpdateSensor(float sensX, float sensY, float sensZ)
	 		{
	 			sensorX = sensX;
	 			sensorY = sensY;
	 			sensorZ = sensZ;
	 			if(theBall.bUseSensor==true)
		 			theBall.UpdateSensorGForce ( sensorX, sensorY );
	 		}
	 		/**
	 		 * Gravity 0.12 toward positive y by default and 0.12 the other way while the screen is
	 		 * held.
	 		 */
	 		public void SetDefaultsGForces()
	 		{
	 			theBall.defaultGForceX= 0.0000f;
	 			theBall.defaultGForceY= 0.0000f + 0.12f;
	 			theBall.playerGForceX = -0.0000f;
	 			theBall.playerGForceY =  0.0000f - 0.12f;
	 		}
	 		/**
	 		 * Wraps the sensor semaphore; an exception from release is ignored.
	 		 */
	 		public void ReleaseSensorSemaphore()
	 		{	
	 			try {
	 				semSensor.release();
	 			} 
	 			catch (Exception e) {
	 			}	
	 			
	 		}
	 		
	 		public void AcquireSensorSemaphore()
	 		{
	 			
	 			// If acquire is interrupted, the exception is swallowed and the method returns
	 			// without the permit.
	 			try {
	 				semSensor.acquire();
	 			} 
	 			catch (Exception e) {
	 			}	
	 		}
	 	
	 	
	 	/**
	 	 * Builds the fixed menu and message texts once the renderer's font exists: option labels
	 	 * and "GAME PAUSED" at 24 by 24, the story messages wrapped at 250 pixels, then the
	 	 * mission text at an 18th of the screen width. That text is placed as in a 320 by 480
	 	 * layout scaled to the screen: width 640 gives scale 2, layout height 960 and y = (H -
	 	 * 960)/2 + 120.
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
	 		render.theFont.chdx = render.screenWidth/18.0f;
	 		render.theFont.chdy = render.screenWidth/18.0f;
	 		render.introMissionText = null;
	 		render.introMissionText = render.theFont.CreateNewText(128);
	 		float mapScale = render.screenWidth/320.0f;
	 		float oldHeight = 480.0f*mapScale;
	 		render.introMissionText.UpdateWrapText(render.screenWidth/2.0f,
	 				(render.screenHeight - oldHeight)/2.0f + oldHeight/8.0f,
	 				"FOLLOW \n THE STARS AND RESCUE THE MOON! ", 24, render.screenWidth*7/10, 24);
	 		render.theFont.chdx = fx;
	 		render.theFont.chdy = fy;
	 	}
		
		/**
		 * Moves the map one checkpoint along the list by xdir; a move with xdir 0 counts only from
		 * checkpoint 5 with positive ydir, to 6, or from 6 with negative ydir, to 5. The result is
		 * clamped to the list, the slide timer restarts, and a changed checkpoint clears the
		 * selection.
		 */
		public void MoveMap(int xdir, int ydir)
		{
			// state 11: levels map
			if(gameState == STATE_MAP)
			{
				mapLastCheckpoint = mapCurrCheckpoint;
				mapCurrCheckpoint += xdir;
				// vertical moves only step between checkpoints 5 and 6
				if( (xdir==0 && mapCurrCheckpoint==5 && ydir>0) || (xdir==0 && mapCurrCheckpoint==6 && ydir<0) )
					mapCurrCheckpoint += ydir;
				if(mapCurrCheckpoint<=0)
					mapCurrCheckpoint = 0;
				if(mapCurrCheckpoint>=render.theLevel.checkpointsNo)
					mapCurrCheckpoint = render.theLevel.checkpointsNo-1;
				mapMoveTimer = mapMoveTimerFull;
				if(mapLastCheckpoint!=mapCurrCheckpoint)
				{
					bUpdateSelectedLevelName = true;
					mapSelectedLevel = -1;
				}
			}
		}
		
		/**
		 * In STATE_GAME the camera moves only when the ball, offset by twice its eye displacement,
		 * leaves the middle third of the screen: at width 480 with the camera at 0, a ball at x
		 * 350 is 30 beyond 320, so the camera shifts 30 and the overlay items shift with it. On
		 * the map the camera slides between checkpoints, and on screens under 480 pixels high its
		 * y is raised by half the difference.
		 */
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
			if(gameState == STATE_GAME)
			{
				delta1X = (int)(theBall.posX + theBall.eyesDisplX*2.0f - cameraPosX - camScrWidth/3);
				delta2X = (int)(theBall.posX + theBall.eyesDisplX*2.0f - cameraPosX - camScrWidth*2/3);
				delta1Y = (int)(theBall.posY + theBall.eyesDisplY*2.0f - cameraPosY - camScrHeight/3);
				delta2Y = (int)(theBall.posY + theBall.eyesDisplY*2.0f - cameraPosY - camScrHeight*2/3);
			}
			// on the levels map, slide between checkpoints
			if(gameState == STATE_MAP)
			{
				if(mapMoveTimer>0)
				{
					mapMoveTimer -= dt;
					if(mapMoveTimer<=0)
						mapMoveTimer = 0;
				}
				if(mapCurrCheckpoint!=mapLastCheckpoint)
				{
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
				if(render.screenHeight<480)
					cameraPosY += (480-render.screenHeight)/2;
			}
			if(gameState == STATE_GAME && !bRescuingMoon && currentLevel>=0 && currentLevel<levelsCount)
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
		 * Counts set flags across all ten worlds.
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
	 		 * Parses the level list: a count line, then six lines per level: file, name, world,
	 		 * scheme, map id and a key flag that is true above 0. Each line drops its last
	 		 * character before '\n', so lines are expected to end in "\r\n", and the last line
	 		 * needs its '\n' too. Bytes are decoded one at a time, which suits plain ASCII. An
	 		 * error is logged and leaves the tables partly filled.
	 		 */
	 		public void ReadLevelsList(Context context, String szFile)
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
	 		 * Reads one line per level in seconds and stores milliseconds, so "45" becomes 45000.
	 		 * It needs ReadLevelsList to have set levelsCount and allocated the array first.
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
	 		 * Parses the world list: a count line, then seven lines per world: level path, tile
	 		 * texture, background texture, title, a "-over" flag line, sound file and a "-static"
	 		 * flag line. Line endings and errors are handled as in ReadLevelsList.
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
	
	
	/**
	 * A world index of -1, used for the map, clears both texture names to 0.
	 */
	public void LoadWorldTextures(GL10 gl,int wid,GBounceRenderer render)
	{
		if(wid>=0)
		{
			currentTileTex[0]=render.loadTexture(gl, worldTileTex[wid]);
			currentBKTex[0]=render.loadTexture(gl, worldBackgroundTex[wid]);
		}
		else
		{
			currentTileTex[0]=0;
			currentBKTex[0]=0;
		}
	}

	/**
	 * Builds the background quad as a four-vertex triangle strip, two floats per vertex in 32-byte
	 * native-order buffers. Texture coordinates count 128-pixel tiles, so a 480 by 800 screen
	 * spans 3.75 by 6.25 tiles.
	 */
	public void InitBackgroundQuadData(GBounceRenderer render)
	{
		mBKQuadVB=null;
		ByteBuffer vbb = ByteBuffer.allocateDirect(32);
        vbb.order(ByteOrder.nativeOrder());        
        mBKQuadVB = vbb.asFloatBuffer();
    		
		mBKQuadTB=null;
    	
        ByteBuffer tbb = ByteBuffer.allocateDirect(32);
        tbb.order(ByteOrder.nativeOrder());        
        mBKQuadTB = tbb.asFloatBuffer();           
                
        //working tile size in pixels
        float wdt=128.0f;
        float hgt=wdt;
        
        //tile count per screen resolution
        float xTilesNo=render.screenWidth/wdt;
        float yTilesNo=render.screenHeight/hgt;
        
        mBKQuadVB.put(0.0f);mBKQuadVB.put(0.0f);
        mBKQuadTB.put(0.0f);mBKQuadTB.put(0.0f);
        
        mBKQuadVB.put(0.0f);mBKQuadVB.put(render.screenHeight);
        mBKQuadTB.put(0.0f);mBKQuadTB.put(yTilesNo);
        
        mBKQuadVB.put(render.screenWidth);mBKQuadVB.put(0.0f);
        mBKQuadTB.put(xTilesNo);mBKQuadTB.put(0.0f);
        
        mBKQuadVB.put(render.screenWidth);mBKQuadVB.put(render.screenHeight);
        mBKQuadTB.put(xTilesNo);mBKQuadTB.put(yTilesNo);
        
        //reset pointer
        ((Buffer)mBKQuadVB).position(0);
        ((Buffer)mBKQuadTB).position(0);     
	}
	
	/**
	 * Draws the tiled background with the texture matrix shifted by the camera in tile units, so a
	 * camera x of 256 shifts two tiles and the tiles move with the world. The quad is zoomed about
	 * the screen centre by currSceneScale, and both matrices are restored.
	 */
	public void DrawTiledGeometry(GL10 gl, GBounceRenderer render)
	{
		if(mBKQuadVB!=null)
		{
			float wdt=128.0f;
		    float hgt=wdt;
		    
		    //camera position
	        gl.glMatrixMode(GL10.GL_TEXTURE);
	        gl.glPushMatrix();
	        gl.glLoadIdentity();
	    	        
	        gl.glTranslatef(cameraPosX/wdt, cameraPosY/hgt, 0.0f);
	        
	        gl.glMatrixMode(GL10.GL_MODELVIEW);
	            
	        //scene scale for zoom effect        
	        gl.glPushMatrix();
	        gl.glTranslatef(render.screenWidth/2, render.screenHeight/2, 0.0f);
	        gl.glScalef(currSceneScale, currSceneScale, 1.0f);
	        gl.glTranslatef(-render.screenWidth/2, -render.screenHeight/2, 0.0f);
	        
	        
	        //enable
	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        
	        render.BindTex(gl,currentTileTex[0]);
	        gl.glEnable(GL10.GL_TEXTURE_2D);
	        
	        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mBKQuadTB);
	        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mBKQuadVB);
	        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	        
	        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        
	        gl.glPopMatrix();
	        
	      //restore camera position
	        gl.glMatrixMode(GL10.GL_TEXTURE);
	        gl.glPopMatrix();
	        gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
	}
		
	/**
	 * Allocates the five special-star slots and their orbit points; the star loops in this class
	 * count to five.
	 */
	public void InitSpecialStars()
	{
		int i;
		
		specialStars=new GItemInst[5];
		
		specialStarState=new byte[5];

		specialStarPosX=new short[5];
		specialStarPosY=new short[5];

		specialStarP1X=new short[5];
		specialStarP1Y=new short[5];
		specialStarP2X=new short[5];
		specialStarP2Y=new short[5];
		specialStarTimer=new short[5];
		
		orbitPX=new short[5];
		orbitPY=new short[5];

		for(i=0;i<5;i++)
		{
			specialStars[i]=new GItemInst();
			specialStarState[i]=0;
		}
	}
	
	/**
	 * Frees all slots and zeroes the orbit and absorbed counters.
	 */
	public void ResetSpecialStars()
	{
		int i;
		
		orbitStarsNo=0;		
		absorbedStarsNo=0;
		
		for(i=0;i<5;i++)
			specialStarState[i]=0;
	}
	
	/**
	 * Draws every busy slot. Moon-orbit stars, state 4, keep the caller's matrix because their
	 * positions are in world coordinates; the others load identity, so their positions are taken
	 * as screen coordinates.
	 */
	public void DrawSpecialStars(GL10 gl)
	{
		int i;		
		
		gl.glPushMatrix();		
		
		for(i=0;i<5;i++)
		{
			if(specialStarState[i]==0)
				continue;
			
			if(specialStarState[i]!=4)
				gl.glLoadIdentity();
			
			gl.glPushMatrix();
				
			gl.glTranslatef((float)specialStarPosX[i],(float)specialStarPosY[i], 0.0f);
			
			if(specialStarState[i]==3)
			{
				// Shrinks from full size toward a third as the timer runs down, then holds at 0.3.
				// With STAR_COLLECT_TIME 1000 and the timer at 600, the scale is 0.6.
				if(specialStarTimer[i]>STAR_COLLECT_TIME/3)
					gl.glScalef((float)specialStarTimer[i]/STAR_COLLECT_TIME,(float)specialStarTimer[i]/STAR_COLLECT_TIME,0);
				else 	gl.glScalef(0.3f,0.3f,1.0f);
			}

			
			atlasExtra.DrawQuad(gl,collectStarIdx, true, (byte)7,(byte)0,(byte)0, false);
			
			gl.glPopMatrix();
		}
		
		gl.glPopMatrix();
	}

	/**
	 * Moves each slot by its state. State 1 flies from the pickup point P1 to P2 over
	 * STAR_COLLECT_TIME and then frees the slot; at timer 250 it is three quarters of the way.
	 * State 2 refreshes P2 from the orbit slots every frame, so the star follows the rotation and
	 * stays there once the timer is 0. State 3 flies from its orbit slot to the absorb point, and
	 * when the absorbed count drops to 0 it starts the portal closing.
	 */
	public void UpdateSpecialStars()
	{
		int i;
		
		if(collectStarTimer>0)
		{
			collectStarTimer-=dt;
			if(collectStarTimer<=0)
				collectStarTimer=0;
		}
		
		for(i=0;i<5;i++)
		{
			switch(specialStarState[i])
			{
			case 1://collected star during game state
				specialStarTimer[i]-=dt;
				
				if(specialStarTimer[i]<0)
				{
					specialStarState[i]=0;
					specialStarTimer[i]=0;
				}
				else
				{
					specialStarPosX[i]=(short) (specialStarP2X[i]+(specialStarP1X[i]-specialStarP2X[i])*specialStarTimer[i]/STAR_COLLECT_TIME);
					specialStarPosY[i]=(short) (specialStarP2Y[i]+(specialStarP1Y[i]-specialStarP2Y[i])*specialStarTimer[i]/STAR_COLLECT_TIME);					
				}
				break;
				
			case 2://collected star on orbit around target
				short j;
				
				for(j=0;j<5;j++)
				{
					specialStarP2X[j]=orbitPX[j];
					specialStarP2Y[j]=orbitPY[j];
				}

				specialStarTimer[i]-=dt;
				
				if(specialStarTimer[i]<0)
				{
					specialStarTimer[i]=0;
				}
				
				{
					specialStarPosX[i]=(short) (specialStarP2X[i]+(specialStarP1X[i]-specialStarP2X[i])*specialStarTimer[i]/STAR_COLLECT_TIME);
					specialStarPosY[i]=(short) (specialStarP2Y[i]+(specialStarP1Y[i]-specialStarP2Y[i])*specialStarTimer[i]/STAR_COLLECT_TIME);					
				}
				
				// Orbit and absorb positions are in world coordinates, so the camera is subtracted
				// to get screen coordinates.
				specialStarPosX[i]-=cameraPosX;
				specialStarPosY[i]-=cameraPosY;
				
				break;
				
			case 3://absorbed new star on goal
				for(j=0;j<5;j++)
				{
					specialStarP2X[j]=orbitPX[j];
					specialStarP2Y[j]=orbitPY[j];
				}
				
				specialStarTimer[i]-=dt;
				
				if(specialStarTimer[i]<0)
				{
					absorbedStarsNo--;
					specialStarState[i]=0;
					specialStarTimer[i]=0;
					
					if(absorbedStarsNo==0)
						nPortalClosingTimer=PORTAL_CLOSING_TIME;
				}
				else
				{
					specialStarPosX[i]=(short) (absorbX+(specialStarP2X[i]-absorbX)*specialStarTimer[i]/STAR_COLLECT_TIME);
					specialStarPosY[i]=(short) (absorbY+(specialStarP2Y[i]-absorbY)*specialStarTimer[i]/STAR_COLLECT_TIME);
					
					specialStarPosX[i]-=cameraPosX;
					specialStarPosY[i]-=cameraPosY;
				}
				
				break;
				
			case 0:
				break;
			}
		}	
	}
	
	/**
	 * Starts slot i flying from the pickup point toward P2 at (0, 0) and updates the collected
	 * count, its checkpoint and the HUD text. A playing star sound is stopped and prepared again,
	 * so the start call plays it from the beginning.
	 */
	public void _CollectNewStar(int i,int x,int y,GItemInst colItem,GBounceLevel lvl)
	{
		collectedStarsNo++;
		
		collectStarTimer=200;
		
		specialStarState[i]=1;
		
		specialStarPosX[i]=(short) x;
		specialStarPosY[i]=(short) y;

		specialStarP1X[i]=(short) x;
		specialStarP1Y[i]=(short) y;
		specialStarP2X[i]=0;
		specialStarP2Y[i]=0;
		
		specialStarTimer[i]=STAR_COLLECT_TIME;
		
		nBurstStarCollectNo++;
		nBurstStarCollectTimer=0;
		
		if(colItem.checkpointID>=0)
			lvl.checkpointItems[colItem.checkpointID]--;

		
		
		render.bMustUpdateOcclusion=true;
		
		if((soundOn>0)&&(mediaStarSound!=null))
		{
			if(mediaStarSound.isPlaying())
	    	{
	    		mediaStarSound.stop();
                try 
                {
                    mediaStarSound.prepare();// Could be heavy
                } 
                catch (Exception ex)
                {
                }                      
	    	}
			
			mediaStarSound.start();
		}
		
		UpdateCollectedStarsNo();	
	}
	
	/**
	 * Prefers a free slot; when all five are busy it takes the slot with the smallest timer, the
	 * one nearest to finishing, with ties going to the lowest index.
	 */
	public void CollectNewStar(int x,int y,GItemInst colItem,GBounceLevel lvl)
	{
		int i;
		int bestIndex=0;
		
		for(i=0;i<5;i++)
		{
			if(specialStarTimer[i]<specialStarTimer[bestIndex])
				bestIndex=i;
		}
		
		for(i=0;i<5;i++)
		{
			if(specialStarState[i]==0)
			{
		          _CollectNewStar(i,x,y,colItem,lvl);
		          return;
			}
		}
		
		_CollectNewStar(bestIndex,x,y,colItem,lvl);		
	}
	
	/**
	 * Runs the end-of-level star show: once newOrbitStarTimer is set elsewhere, a star joins the
	 * orbit every 300 ms until five are there, then after 1500 ms one star is absorbed every 500
	 * ms. When the absorbed count drops to 0, UpdateSpecialStars starts the 500 ms portal closing,
	 * whose end here starts the 3100 ms jump timer and a 3000 ms message.
	 */
	public void UpdateOrbitAndAbsorbe()
	{
		if(newOrbitStarTimer>0)
		{
			newOrbitStarTimer-=dt;
			if(newOrbitStarTimer<=0)
			{
				NewOrbitStar();
				if(orbitStarsNo<5)
					newOrbitStarTimer=SPAWN_ORBIT_STAR_TIMER;
				else 
				{
					absorbeStarTimer=1500;
					theBall.absorbeScaleBallTimer=(short)(PORTAL_CLOSING_TIME*3/2);
				}
			}
		}
		
		if(absorbeStarTimer>0)
		{
			absorbeStarTimer-=dt;
			if(absorbeStarTimer<=0)
			{
				NewAbsorbedStar(level.targetX,level.targetY);
				
				if((currentLevel!=RESCUE_MOON_LEVEL_ID)&&(orbitStarsNo==4))
				{
				}
					
				if(orbitStarsNo==0)
				{
					newOrbitStarTimer=0;
				}
				else absorbeStarTimer=500;
			}
		}
		
		if(nPortalClosingTimer>0)
		{
			nPortalClosingTimer-=dt;
			if(nPortalClosingTimer<=0)
			{
				// -1 keeps the "> 0" test from firing again until a new closing starts.
				nPortalClosingTimer=-1;
				nJumpToNextLevelTimer=3100;
				
				StopGameSound();
				
				render.gameMsgText.UpdateWrapText(render.screenWidth/2.0f,render.screenHeight/2.0f,szInGameMsg,8,(int)atlasExtra.GetWidth(msgBubbleBigIdx),24);
				showInGameMsgTimer=3000;			
			}
		}
	}
	
	/**
	 * Places the five slots around the target at twice its radius, 72 degrees apart; the angle is
	 * orbitRefAngle/8 degrees with a wrap at 2880, so one turn takes 2.88 s and an accumulator of
	 * 720 puts slot 0 at 90 degrees, right of the centre.
	 */
	public void UpdateOrbitPoints(GBounceLevel lvl)
	{
		int i;
		float a;
	
		orbitCenterX=(short)lvl.targetX;
		orbitCenterY=(short)lvl.targetY;
		orbitRadius=(short)(lvl.targetRadius*2);
		orbitRefAngle+=dt;
		
		if(orbitRefAngle>8*360)
			orbitRefAngle-=8*360;
		
		for(i=0;i<5;i++)
		{
			a=(float) (((orbitRefAngle/8)+72*i)*3.141592653589793238/180);
			orbitPX[i]=(short) ((int)orbitCenterX+orbitRadius*Math.sin(a));
			orbitPY[i]=(short) ((int)orbitCenterY+orbitRadius*Math.cos(a));
		}
	}
	
	/**
	 * Takes the highest-index slot not already orbiting, which may be a slot still in flight or
	 * absorption, and starts it flying toward its orbit point. Outside STATE_RESCUE the flight
	 * starts at the camera position, the screen's top-left in world coordinates.
	 */
	public void NewOrbitStar()
	{
		int i;

		for(i=5-1;i>=0;i--)
		{
			if(specialStarState[i]!=2)
			{
				orbitStarsNo++;
				
				specialStarState[i]=2;//move it to orbit position
				
				if(gameState!=STATE_RESCUE)
				{
					specialStarP1X[i]=(short) cameraPosX;
					specialStarP1Y[i]=(short) cameraPosY;
				}

				specialStarPosX[i]=specialStarP1X[i];
				specialStarPosY[i]=specialStarP1Y[i];
				specialStarP2X[i]=orbitPX[i];
				specialStarP2Y[i]=orbitPY[i];
				specialStarTimer[i]=STAR_COLLECT_TIME;

				return;
			}
		}
	}
	
	/**
	 * Moves the highest-index orbiting star to absorption toward (absx, absy).
	 */
	public void NewAbsorbedStar(int absx,int absy)
	{
		int i;

		for(i=5-1;i>=0;i--)
		{
			if(specialStarState[i]==2)
			{
		          orbitStarsNo--;
		          absorbedStarsNo++;
		          
		          specialStarState[i]=3;//move it to absorbed star
		          
		          absorbX=(short) absx;
		          absorbY=(short) absy;

		          specialStarTimer[i]=STAR_COLLECT_TIME;
		          
		          return;
			}
		}
	}	
	
	/**
	 * Routes a press by state: GUI buttons on the menu and map, the start of a scores drag inside
	 * the list window, the pause GUI or the top-right pause button in a level, and the map's menu
	 * button, whose hit area is half the quad's width wide.
	 */
	public void PointerPress(GLPoint pt)
	{
		if(ignoreTouchTimer>0)
			return;
		
		if(this.gameState==STATE_MENU || this.gameState==STATE_MAP)
		{		
			this.theGUI.Press(pt,this.gameTimer,this);
		}
		
		if(this.gameState==STATE_MENU)//main menu
		{
			if(this.menuState==this.MENUSTATE_SCORES)//scores window
			{
				if( (pt.x>=scoresWindowPosX) && (pt.x<=scoresWindowPosX+scoresWindowWidth) && (pt.y>=scoresWindowPosY) && (pt.y<=scoresWindowPosY+scoresWindowHeight))
					bDragScores=true;
			}	
		}
		
		if(this.gameState==STATE_GAME)//in game 
		{
			if(bPaused)
			{
				theGUI.Press(pt,this.gameTimer,this);//gui
			}
			
			if(bPaused==false&&theBall.bHasReachedTarget==false)//pause button
			{
				if((pt.x>=render.screenWidth-atlasExtra.GetWidth(extraPauseIdx))&&(pt.x<=render.screenWidth)&&(pt.y<=atlasExtra.GetHeight(extraPauseIdx)))
				{
					this.PauseGame();
					
					this.theGUI.currentSet=this.theGUI.INGAME_PAUSE_SET;
					this.theGUI.ResetButtons();
		    		this.theGUI.UpdateInGameGUI(render);
				}							
			}			
		}
		
		if(this.gameState==STATE_MAP)//map menu button
		{
			if(bPaused==false)
			{
				if((pt.x>=render.screenWidth-atlasMap2.GetWidth(mapMenuButtonIdx)/2)&&(pt.x<=render.screenWidth)&&(pt.y<=atlasMap2.GetHeight(mapMenuButtonIdx)))
				{
					this.menuState=MENUSTATE_MAIN;
					
					this.theGUI.currentSet=this.theGUI.MAIN_MENU_SET;
					this.theGUI.ResetButtons();
					
					this.ignoreTouchTimer=500;
					this.bSetMainMenu=true;
				}									
			}
		}
	}
	
	/**
	 * With tilt control off, a drag longer than a twentieth of the screen on either axis pushes
	 * the ball opposite to the drag. The direction uses the full length while the force is capped
	 * at 1.7: a delta of (-30, 40) has length 50, direction (0.6, -0.8) and force 1.7. On a screen
	 * at least 40 pixels wide any drag past the threshold exceeds 1.7, so the force is 1.7.
	 */
	public void PointerDrag(GLPoint pt,GLPoint ptDelta)
	{
		if(ignoreTouchTimer>0)
			return;
		
		if(this.gameState==STATE_MENU || this.gameState==STATE_MAP)//gui			
			theGUI.Drag(pt);
			
		if((bDragScores)&&(this.gameState==STATE_MENU)&&(this.menuState==this.MENUSTATE_SCORES))//scores scroll			
		{
			// Row height here is an 18th of the screen width, the font height DrawScores uses.
			float sizeText=render.screenWidth/18.0f;
		
			scoresStartPosY-=ptDelta.y;
			
			if(scoresStartPosY>scoresWindowPosY)
				scoresStartPosY=scoresWindowPosY;
			
			if(scoresStartPosY<scoresWindowPosY-(levelsCount*sizeText)+scoresWindowHeight)
				scoresStartPosY=scoresWindowPosY-(levelsCount*sizeText)+scoresWindowHeight;
		}
		
		if(bPaused==false && this.gameState==STATE_GAME)//game state			
		{
			if(theBall.bUseSensor==false && theBall.bHasReachedTarget==false)
			{
				int xmod=(int) Math.abs(ptDelta.x);
				int ymod=(int) Math.abs(ptDelta.y);
				
				if(xmod>render.screenWidth/20||ymod>render.screenHeight/20)
				{
					float len=(float) Math.sqrt(xmod*xmod+ymod*ymod);
					//direction uses the full length, force is capped
					float force=len;
					if(force>1.7f)
						force=1.7f;
					
					theBall.ApplyImpulse(-ptDelta.x/len,-ptDelta.y/len,force);
				}
			}
		}

		if((bPaused==true)&&(gameState==STATE_GAME))			
			theGUI.Drag(pt);

	}	
	
	/**
	 * Requests the coin balance and switches to the multiplayer menu.
	 */
	public void EnterToSkillerMenu()
	{
		parentActivity.GetUserCoins();
		
		this.menuState=this.MENUSTATE_MULTIPLAYER;
		
		this.theGUI.currentSet=this.theGUI.MULTIPLAYER_SET;
		this.theGUI.ResetButtons();
	}
	
	/**
	 * Handles a release by state. Each menu screen has its own result codes, so when one block
	 * changes menuState, a later block that now matches does not act on the same release. The
	 * story screens are tested in reverse order, so each release advances exactly one screen.
	 */
	public void PointerRelease(GLPoint pt) {
		if(ignoreTouchTimer > 0) {
			return;
		}
		
		int res;
		
		
		if(gameState == STATE_MAP) {
			res = theGUI.Release(pt, gameTimer);
			// Code 25 plays the selected map level in arcade mode and 26 in story mode.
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
		
		if(gameState == STATE_MENU) {
			
			
			res = theGUI.Release(pt, gameTimer);
			
			if(menuState == MENUSTATE_NEW_GAME) {
				// Both new-game choices reset progress to level 1; story mode also clears the
				// world keys and the moon.
				if(res == 7) {
					bQuickGame = true;
					bLoadIntro = true;
					currentLevel = 1;
					highestLevel = 1;
					parentActivity.SaveGameSession();
				} 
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
					theGUI.currentSet = theGUI.MAIN_MENU_SET;
					theGUI.ResetButtons();
				} 
			}
			
			if(menuState == MENUSTATE_MULTIPLAYER) {
				// Fee tiers by balance: 0 coins gives fee 0, 1 to 19 give fee 1 and prize 2, 20 or
				// more give fee 10 and prize 20.
				if(res == 30) {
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
					theGUI.currentSet = theGUI.MULTIPLAYER_NEWGAME_SET; 
					theGUI.ResetButtons();
				}
				if(res == 31) {
					ResetMultiplayerLobby();
					parentActivity.GetLobbyGames();
					
					menuState = MENUSTATE_MULTIPLAYER_JOINGAME;
					theGUI.currentSet = theGUI.MULTIPLAYER_JOINGAME_SET; 
					theGUI.ResetButtons();
				}
				if(res == 29) {
					menuState = MENUSTATE_MAIN;
					theGUI.currentSet = theGUI.MAIN_MENU_SET;
					theGUI.ResetButtons();
				}
				if(res == 32) {
					parentActivity.OpenSkillerPage();
				}
			}
			
			if(menuState == MENUSTATE_MULTIPLAYER_JOINGAME) {
				if(res == 37) {
					menuState = MENUSTATE_MULTIPLAYER;
					theGUI.currentSet = theGUI.MULTIPLAYER_SET; 
					theGUI.ResetButtons();
				}
				if(res == 38) {
					// Start indices are multiples of 3, so this steps back from the second page
					// on.
					if(multi_lobbyGamesStartIdx >= 2) {
						multi_lobbyGamesStartIdx -= 3;
					}
				}
				if(res == 39) {
					// With 7 games there are 3 pages and the limit is 8: the start moves 0 to 3 to
					// 6 and stops there, since 9 is not below 8.
					int pagesNo = (multi_lobbyGamesNo + 2) / 3;
					if(multi_lobbyGamesStartIdx + 3 < pagesNo * 3 - 1) {
						multi_lobbyGamesStartIdx += 3;
					}
				}
				if(!multi_bShowJoinGamePanel && multi_lobbyGamesNo > 0) {
					// hit test against the (up to 3) lobby game panels shown on the current page
					float multiItemH =  (atlasMenu.GetHeight(menuInfoPanelIdx) * 0.30f) * render.globalScale;
					float multiItemW =  (atlasMenu.GetWidth(menuInfoPanelIdx) * 1.00f) * render.globalScale;
			
					float spaceInBetween =  multiItemH / 5.0f;
					float firstItemY = (render.screenHeight / 2) - multiItemH - (spaceInBetween);
					for(int i = multi_lobbyGamesStartIdx; i < multi_lobbyGamesStartIdx + 3; i++) {
							 if(i < 0 || i >= multi_lobbyGamesNo) {
								 break;
							 }
							 int j = i - multi_lobbyGamesStartIdx;
							 int itemX = (int) ((render.screenWidth / 2) - (multiItemW / 2.0f));
							 int itemY = (int) ((j * (multiItemH + spaceInBetween)) + firstItemY - (multiItemH / 2.0f));
								
							 if(pt.x >= itemX && pt.y >= itemY && pt.x < (itemX + multiItemW) && pt.y < (itemY + multiItemH)) {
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
					theGUI.currentSet = theGUI.MULTIPLAYER_SET; 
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
					theGUI.currentSet = theGUI.NEW_GAME_SET; 
					theGUI.ResetButtons();
				}
				if(res == 1) {
						
					// Continue resumes the highest level, one back when that is the saved moon's
					// level, in the mode of the last game.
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
					// The multiplayer menu opens only when logged in; the listeners are created
					// either way.
					if(SKApplication.getInstance().isLoggedIn()) {
						EnterToSkillerMenu();
					} else {
						parentActivity.LoginToSkiller();
					}
					InitMultiplayer();
				}
				
				if(res == 3) {
					bLoadMap = true;
					theGUI.currentSet = theGUI.MAP_SET; 
					theGUI.ResetButtons();
				} 
				
				if(res == 4) {
					bResetScoresPosition = true;
					menuState = MENUSTATE_SCORES;
					theGUI.currentSet = theGUI.SCORES_SET; 
					theGUI.ResetButtons();
					
				} 
				if(res == 5) {
					menuState = MENUSTATE_OPTIONS;
					theGUI.currentSet = theGUI.OPTIONS_SET; 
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
					theGUI.currentSet = theGUI.MENU_CREDITS_SET;
					theGUI.ResetButtons();
				}
				
			}
			
			if(menuState == MENUSTATE_OPTIONS) {
				if(res == 13) {
					menuState = MENUSTATE_MAIN;
					theGUI.currentSet = theGUI.MAIN_MENU_SET; 
					theGUI.ResetButtons();
				} 
				
				// Layout cycles 0, 1, 2; tilt control excludes the automatic layout, which then
				// falls back to portrait.
				if(res == 11) {
					currLayout++;
					if(currLayout == 3) {
						currLayout = 0;
					}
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
					theGUI.currentSet = theGUI.MAIN_MENU_SET; 
					theGUI.ResetButtons();
				} 
			}
			
			if(menuState == MENUSTATE_SCORES) {
				if(res == 27) {
					bShowArcadeScores = !bShowArcadeScores;
					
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
					theGUI.currentSet = theGUI.MAIN_MENU_SET; 
					theGUI.ResetButtons();
					System.gc();
				} 
			}
			if(bDragScores) {
				bDragScores = false;
			}
			
		}
		
		// Inertia is five times the last drag step, set on any release on the scores screen.
		if(gameState == STATE_MENU && menuState == MENUSTATE_SCORES) {
			scoresDragInertia = (render.lastY - render.dragEndY) * 5.0f;
		}
		
		if(bPaused && gameState == STATE_GAME) {
			
			// Paused codes: 20 resumes, 21 restarts the level, 22 toggles sound and music, 23
			// quits to the menu and, in multiplayer, leaves the match.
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
				theGUI.currentSet = theGUI.MAIN_MENU_SET;
				theGUI.ResetButtons();
				
				
				ignoreTouchTimer = 500;
				bSetMainMenu = true;
				
				if(multi_bMultiplay) {
					parentActivity.QuitMultiplayerGame();
					multi_bMultiplay = false;
				}
	
			}
		}
		
		// Releasing on the mission screen starts level 0 as part of the story, so finishing it
		// continues to level 1.
		if(gameState == STATE_MISSION) {
			bInGameTutorial = true;
			currentLevel = 0;
			bLoadCurrentLevel = true;
			ignoreTouchTimer = 500;
			
		}
		
		
		
		if(gameState == STATE_STARS_RUNNING) {
			introColR = introColG = introColB = 0; 
			gameState = STATE_MISSION;
			ignoreTouchTimer = 500;
		}
		
		if(gameState == STATE_ABDUCTION) {
			introColR = introColG = introColB = 0; 
			gameState = STATE_STARS_RUNNING;
			ignoreTouchTimer = 500;
			
		}
		
		if(gameState == STATE_ENDING) {
			introColR = introColG = introColB = 0;
			bLoadChaosIntro = true;
			ignoreTouchTimer = 500;
		}
		
		// With all seven world keys the level 37 loads; otherwise the main menu returns.
		if(gameState == STATE_CHAOS_INTRO) {
			introColR = introColG = introColB = 0;
			if(GetCollectedKeys() == 7) {
				currentLevel = 37;
				bLoadCurrentLevel = true;
			} else {
				bSetMainMenu = true;
			}
		}
		
		if(gameState == STATE_HAPPY_END) {
			introColR = introColG = introColB = 0;
			bSetMainMenu = true;
			theGUI.ResetButtons();
			
		}
	}
    

	// ================================================================================
	

}
