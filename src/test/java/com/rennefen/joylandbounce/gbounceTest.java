/*
 * Plays the game Activity through GBounceRunner with scripted commands and checks what follows.
 * Commands are taps at fixed screen points, frame steps, back key, tilt, touch, swipe, pause,
 * resume and restart. Checks cover game state, the "gbounce" SharedPreferences, media players, ad
 * visibility and requested orientation. The later tests check single rules such as alpha easing,
 * layout cycling, defaults and scroll clamping. Each call to Run builds a fresh runner and game
 * while saved preferences persist, so a test can write prefs and then Run again to see them
 * applied.
 */
package com.rennefen.joylandbounce;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the Activity does, played through the started app, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class gbounceTest {
	// main menu (set 0)
	static final String NEW_GAME = "tap 240 266", CONTINUE = "tap 240 342", MAP = "tap 240 495",
			BEST_TIMES = "tap 240 571", OPTIONS = "tap 240 647", INFO = "tap 440 760";
	// new game (set 6), options (set 1), pause (set 2); BACK of credits and scores
	static final String ARCADE = "tap 240 419", STORY = "tap 240 495";
	/**
	 * One point means different buttons on different menus. For example, 240 342 is CONTINUE on
	 * the main menu, SOUND in options and RESUME when paused, so each constant only holds while
	 * its set is shown.
	 */
	static final String SOUND = "tap 240 342", LAYOUT = "tap 240 419", CONTROL = "tap 240 495", OPTIONS_BACK = "tap 240 571";
	static final String RESUME = "tap 240 342", PAUSE_SOUND = "tap 240 495", MAIN_MENU = "tap 240 571";
	static final String PANEL_BACK = "tap 240 647", PAUSE_BUTTON = "tap 470 10";
	// past the touch delay and the loading screen of a level
	static final String LEVEL = "frames 130";

	/**
	 * Both are replaced by every Run. g must be re-read after "restart", which builds a new game.
	 */
	GBounceRunner r;
	GBounceGame g;

	void Run(String... lines) {
		r = new GBounceRunner();
		r.Start();
		g = r.game;
		Do(lines);
	}

	void Do(String... lines) {
		for (String s : lines) r.Do(s);
	}

	SharedPreferences Prefs() {
		// The same file the game saves to, in mode 0; tests read it back after actions and preload
		// it before Run.
		return RuntimeEnvironment.getApplication().getSharedPreferences("gbounce", 0);
	}

	boolean Ad() {
		// isShown is true only while the view and all its ancestors are visible.
		return r.activity.mAdView.isShown();
	}

	// ---- played from the started app ----

	@Test
	public void launchShowsMainMenuAfterData() {
		Run();
		assertTrue(r.render.bGameLoaded);
		// Game state 1 is the menu.
		assertEquals(1, g.gameState);
		assertEquals(g.MENUSTATE_MAIN, g.menuState);
		assertEquals(0, g.theGUI.currentSet);
		assertEquals(7, g.theGUI.setItemsNo[0]);
		assertTrue(g.menuInfoIcon >= 0);
		assertEquals(38, g.levelsCount);
		assertEquals(8, g.worldsCount);
		assertEquals(9, r.render.theItemLib.atlasCount);
		assertTrue(r.render.theItemLib.itemsLibNo > 0);
		assertTrue(g.levelBestTimes[1] > 0);
	}

	@Test
	public void newArcadeGameLoadsLevelOne() {
		Run();
		// A high value is set first to show that a new arcade game resets it to 1 and saves that.
		g.highestLevel = 9;
		Do(NEW_GAME, ARCADE, "frames 5");
		assertEquals(5, g.gameState);
		assertEquals(1, g.currentLevel);
		assertEquals(1, g.highestLevel);
		assertTrue(g.bQuickGame);
		assertEquals(1, g.lastGameArcade);
		assertEquals(1, Prefs().getInt("highestLevel", 0));
	}

	@Test
	public void newStoryGamePlaysIntroThenTutorial() {
		Run(NEW_GAME, STORY, "frames 5");
		// Each intro screen needs 40 frames before a tap is taken. States 2, 3 and 4 come before
		// the level at 5.
		assertEquals(2, g.gameState);
		Do("frames 40", "tap 240 400");
		assertEquals(3, g.gameState);
		Do("frames 40", "tap 240 400");
		assertEquals(4, g.gameState);
		Do("frames 40", "tap 240 400", "frames 5");
		assertEquals(5, g.gameState);
		assertEquals(0, g.currentLevel);
		assertFalse(g.bQuickGame);
		Do("frames 200");
		assertTrue(g.tutorialState >= g.TUT_STATE_CONTROL_1);
		// the level's end
		g.nJumpToNextLevelTimer = 1;
		Do("frames 5");
		assertEquals(5, g.gameState);
		assertEquals(1, g.currentLevel);
	}

	@Test
	public void tiltDrivesGravity() {
		// CONTROL in options switches from swipe to tilt.
		Run(OPTIONS, CONTROL, OPTIONS_BACK, NEW_GAME, ARCADE, LEVEL);
		assertTrue(g.theBall.bUseSensor);
		Do("tilt 4 6 0");
		assertEquals(-0.2f, g.theBall.gForceX, 1e-4f);
		assertEquals(0.3f, g.theBall.gForceY, 1e-4f);
		Do("tilt -2 -5 0");
		assertEquals(0.1f, g.theBall.gForceX, 1e-4f);
		assertEquals(-0.5f, g.theBall.gForceY, 1e-4f);
	}

	@Test
	public void pauseMenu() {
		Run(NEW_GAME, ARCADE, LEVEL, PAUSE_BUTTON);
		assertTrue(g.bPaused);
		assertEquals(2, g.theGUI.currentSet);
		Do(RESUME);
		assertFalse(g.bPaused);
		Do("key back");
		assertTrue(g.bPaused);
		Do(PAUSE_SOUND);
		assertEquals(0, g.soundOn);
		// Turning sound off leaves the music player out of STARTED.
		assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(g.mediaGameSound).getState());
		Do(PAUSE_SOUND);
		assertEquals(1, g.soundOn);
		assertTrue(g.mediaGameSound.isPlaying());
		Do(MAIN_MENU, "frames 5");
		assertEquals(1, g.gameState);
		assertEquals(0, g.theGUI.currentSet);
	}

	@Test
	public void continueLoadsHighestLevelInLastMode() {
		Prefs().edit().putInt("highestLevel", 4).putInt("lastGameArcade", 1).commit();
		Run(CONTINUE, "frames 5");
		assertEquals(5, g.gameState);
		assertEquals(4, g.currentLevel);
		assertTrue(g.bQuickGame);
		Do(PAUSE_BUTTON, "frames 100", PAUSE_BUTTON, MAIN_MENU, "frames 40");
		// With the mode flag cleared, CONTINUE opens the same level in story mode.
		g.lastGameArcade = 0;
		Do(CONTINUE, "frames 5");
		assertEquals(4, g.currentLevel);
		assertFalse(g.bQuickGame);
	}

	@Test
	public void bestTimes() {
		Prefs().edit().putInt("highestLevel", 20).commit();
		Run(BEST_TIMES, "frames 2");
		assertEquals(g.MENUSTATE_SCORES, g.menuState);
		assertEquals(5, g.theGUI.currentSet);
		// The tap at the top switches the list from arcade to story times.
		Do("tap 240 40");
		assertFalse(g.bShowArcadeScores);
		// drag up, let go further up: the list follows, then keeps moving
		float y = g.scoresStartPosY;
		// The list follows the finger by the 20 units dragged, and after an upward release it
		// keeps moving more than 60 further.
		r.Touch(MotionEvent.ACTION_DOWN, 240, 450);
		r.Touch(MotionEvent.ACTION_MOVE, 240, 430);
		assertEquals(y - 20, g.scoresStartPosY, 0.01f);
		r.Touch(MotionEvent.ACTION_UP, 240, 420);
		Do("frames 5");
		assertTrue(g.scoresStartPosY < y - 60);
		Do(PANEL_BACK);
		assertEquals(g.MENUSTATE_MAIN, g.menuState);
	}

	@Test
	public void options() {
		Run(OPTIONS);
		assertEquals(g.MENUSTATE_OPTIONS, g.menuState);
		assertEquals(1, g.theGUI.currentSet);
		Do(SOUND);
		assertEquals(0, g.soundOn);
		Do(SOUND, LAYOUT);
		assertEquals(1, g.soundOn);
		assertEquals(g.LAYOUT_LANDSCAPE, g.currLayout);
		Do(LAYOUT);
		assertEquals(g.LAYOUT_AUTO, g.currLayout);
		Do(LAYOUT, CONTROL);
		assertEquals(g.LAYOUT_PORTRAIT, g.currLayout);
		assertEquals(g.CONTROL_TILT, g.currControlMode);
		Do(CONTROL, OPTIONS_BACK);
		assertEquals(g.CONTROL_SWIPE, g.currControlMode);
		assertEquals(g.MENUSTATE_MAIN, g.menuState);
	}

	@Test
	public void credits() {
		Run(INFO);
		assertEquals(g.MENUSTATE_CREDITS, g.menuState);
		assertEquals(3, g.theGUI.currentSet);
		Do(PANEL_BACK);
		assertEquals(g.MENUSTATE_MAIN, g.menuState);
		assertEquals(0, g.theGUI.currentSet);
	}

	@Test
	public void backKeyInMenuMapAndLevel() {
		Run(OPTIONS, "key back");
		assertEquals(g.MENUSTATE_MAIN, g.menuState);
		assertFalse(r.activity.isFinishing());
		Do(MAP, "frames 5");
		assertEquals(g.STATE_MAP, g.gameState);
		Do("frames 40", "key back", "frames 5");
		assertEquals(1, g.gameState);
		Do("frames 40", NEW_GAME, ARCADE, LEVEL, "key back");
		assertTrue(g.bPaused);
		assertEquals(2, g.theGUI.currentSet);
		assertFalse(r.activity.isFinishing());
	}

	@Test
	public void progressKeptAcrossRestart() {
		// Sound goes off, layout moves from portrait to landscape and control to tilt, all before
		// the restart.
		Run(NEW_GAME, ARCADE, LEVEL, PAUSE_BUTTON, MAIN_MENU, "frames 40", OPTIONS, SOUND, LAYOUT, CONTROL);
		g.highestLevel = 6;
		g.levelBestTimes[2] = 1234;
		g.levelBestTimes_Quick[3] = 4321;
		g.secretKeyWorldsState[4] = true;
		g.bMoonSaved = true;
		Do("restart");
		g = r.game;
		assertEquals(6, g.highestLevel);
		assertEquals(1234, g.levelBestTimes[2]);
		assertEquals(4321, g.levelBestTimes_Quick[3]);
		// A slot never set keeps its default.
		assertEquals(g.levelDefaultBestTimes[3], g.levelBestTimes[3]);
		assertEquals(0, g.soundOn);
		assertEquals(g.LAYOUT_LANDSCAPE, g.currLayout);
		assertEquals(g.CONTROL_TILT, g.currControlMode);
		assertTrue(g.secretKeyWorldsState[4]);
		assertFalse(g.secretKeyWorldsState[3]);
		assertTrue(g.bMoonSaved);
		assertEquals(1, g.lastGameArcade);
	}

	@Test
	public void levelReopensPausedWhereTheBallWas() {
		// Holding for 800 moves the ball. Pause and resume must reopen the level paused with the
		// ball within 1 unit of where it was.
		Run(NEW_GAME, ARCADE, LEVEL, "hold 240 400 800");
		int x = (int) g.theBall.posX, y = (int) g.theBall.posY;
		assertNotEquals(g.level.startPosY, y);
		Do("pause", "resume");
		assertEquals(5, g.gameState);
		assertEquals(1, g.currentLevel);
		assertTrue(g.bPaused);
		assertEquals(2, g.theGUI.currentSet);
		assertEquals(x, g.theBall.posX, 1);
		assertEquals(y, g.theBall.posY, 1);
		Do("frames 100", RESUME);
		assertFalse(g.bPaused);
	}

	@Test
	public void tapSoundAndWorldMusic() {
		Run(NEW_GAME);
		assertTrue(g.mediaMenuTapSound.isPlaying());
		Do(ARCADE, "frames 5");
		assertTrue(g.mediaGameSound.isPlaying());
		assertTrue(g.mediaGameSound.isLooping());
		// sound off: no tap sound, no music
		Prefs().edit().putInt("soundOn", 0).commit();
		Run(NEW_GAME, ARCADE, "frames 5");
		assertFalse(g.mediaMenuTapSound.isPlaying());
		assertNull(g.mediaGameSound);
	}

	@Test
	public void adShownOnlyInLevels() {
		Run();
		assertFalse(Ad());
		Do(NEW_GAME, ARCADE, LEVEL);
		assertTrue(Ad());
		Do(PAUSE_BUTTON, MAIN_MENU, "frames 40");
		assertFalse(Ad());
		Do(MAP, "frames 5");
		assertFalse(Ad());
		Do("frames 40", "key back", "frames 40", NEW_GAME, STORY, "frames 5");
		assertEquals(2, g.gameState);
		assertFalse(Ad());
	}

	// ---- rules ----

	@Test
	public void controlEasesAlphaToItsTarget() {
		GBounceCtrl c = new GBounceCtrl();
		c.Set(100, 100, 1f);
		// Easing alpha from 1 toward 0, one step of 16 leaves 0.84.
		c.Animate(c.pos, 0f, 10, false);
		c.Process(0, 16);
		assertEquals(0.84f, c.alpha, 1e-4);
	}

	@Test
	public void layoutCycleSkipsAutoUnderTilt() {
		// Under tilt, LAYOUT goes from landscape to portrait and skips AUTO.
		Run(OPTIONS, CONTROL, LAYOUT);
		assertEquals(g.LAYOUT_LANDSCAPE, g.currLayout);
		Do(LAYOUT);
		assertEquals(g.LAYOUT_PORTRAIT, g.currLayout);
		// AUTO chosen under swipe falls back to PORTRAIT when tilt is turned on
		Do(CONTROL, LAYOUT, LAYOUT);
		assertEquals(g.LAYOUT_AUTO, g.currLayout);
		Do(CONTROL);
		assertEquals(g.LAYOUT_PORTRAIT, g.currLayout);
	}

	@Test
	public void requestedOrientationAppliedAtLevelLoad() {
		// Landscape is chosen, yet menus stay portrait and only a level load applies it. AUTO then
		// gives USER on the next load.
		Run(OPTIONS, LAYOUT, OPTIONS_BACK);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, r.activity.getRequestedOrientation());
		Do(NEW_GAME, ARCADE, LEVEL);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, r.activity.getRequestedOrientation());
		Do(PAUSE_BUTTON, MAIN_MENU, "frames 40");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, r.activity.getRequestedOrientation());
		Do(OPTIONS, LAYOUT, OPTIONS_BACK, CONTINUE, "frames 5");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, r.activity.getRequestedOrientation());
	}

	@Test
	public void defaultsWhenNothingSaved() {
		Run();
		for (int i = 0; i < g.levelsCount; i++) {
			assertEquals(g.levelDefaultBestTimes[i], g.levelBestTimes[i]);
			assertEquals(g.levelDefaultBestTimes[i], g.levelBestTimes_Quick[i]);
		}
		assertEquals(1, g.highestLevel);
		assertEquals(1, g.soundOn);
		assertEquals(g.LAYOUT_PORTRAIT, g.currLayout);
		assertEquals(g.CONTROL_SWIPE, g.currControlMode);
		assertEquals(0, g.GetCollectedKeys());
		assertFalse(g.bMoonSaved);
		assertEquals(0, g.lastGameArcade);
	}

	@Test
	public void savedProgressRestored() {
		Prefs().edit().putInt("highestLevel", 12).putInt("levelBestTimes5", 777).putInt("levelBestTimes_Quick5", 888)
				.putInt("soundOn", 0).putInt("currLayout", 1).putInt("currControlMode", 1)
				.putBoolean("secretKey0", true).putBoolean("secretKey6", true).putBoolean("bMoonSaved", true)
				.putInt("lastGameArcade", 1).commit();
		Run();
		assertEquals(12, g.highestLevel);
		// The scores list covers levels up to highestLevel.
		assertEquals(12, g.scoresLevelsCount);
		assertEquals(777, g.levelBestTimes[5]);
		assertEquals(888, g.levelBestTimes_Quick[5]);
		assertEquals(g.levelDefaultBestTimes[6], g.levelBestTimes[6]);
		assertEquals(0, g.soundOn);
		assertEquals(1, g.currLayout);
		assertEquals(1, g.currControlMode);
		assertTrue(g.theBall.bUseSensor);
		// Two keys, from secretKey0 and secretKey6.
		assertEquals(2, g.GetCollectedKeys());
		assertTrue(g.bMoonSaved);
		assertEquals(1, g.lastGameArcade);
	}

	@Test
	public void newStoryResetsKeysAndMoonArcadeKeepsThem() {
		Run();
		for (int i = 0; i < 7; i++) g.secretKeyWorldsState[i] = true;
		g.bMoonSaved = true;
		Do(NEW_GAME, ARCADE, LEVEL);
		assertEquals(7, g.GetCollectedKeys());
		assertTrue(g.bMoonSaved);
		// A story game clears the keys and moon and also writes false to prefs, so the default
		// true in the checks below would show a missing write.
		Do(PAUSE_BUTTON, MAIN_MENU, "frames 40", NEW_GAME, STORY);
		assertEquals(0, g.GetCollectedKeys());
		assertFalse(g.bMoonSaved);
		assertFalse(Prefs().getBoolean("secretKey0", true));
		assertFalse(Prefs().getBoolean("bMoonSaved", true));
	}

	@Test
	public void backKeyTargetsFromEachMenu() {
		Run();
		// Back goes to each menu's parent. The main menu stays where it is, and the activity never
		// finishes.
		byte[][] cases = { // menu state, its set -> state, set after BACK
				{ g.MENUSTATE_NEW_GAME, 6, g.MENUSTATE_MAIN, 0 }, { g.MENUSTATE_OPTIONS, 1, g.MENUSTATE_MAIN, 0 },
				{ g.MENUSTATE_SCORES, 5, g.MENUSTATE_MAIN, 0 }, { g.MENUSTATE_CREDITS, 3, g.MENUSTATE_MAIN, 0 },
				{ g.MENUSTATE_MULTIPLAYER, 7, g.MENUSTATE_MAIN, 0 },
				{ g.MENUSTATE_MULTIPLAYER_NEWGAME, 8, g.MENUSTATE_MULTIPLAYER, 7 },
				{ g.MENUSTATE_MULTIPLAYER_JOINGAME, 9, g.MENUSTATE_MULTIPLAYER, 7 },
				{ g.MENUSTATE_MAIN, 0, g.MENUSTATE_MAIN, 0 } };
		for (byte[] c : cases) {
			g.menuState = c[0];
			g.theGUI.currentSet = c[1];
			Do("key back");
			assertEquals(c[2], g.menuState);
			assertEquals(c[3], g.theGUI.currentSet);
			assertEquals(1, g.gameState);
		}
		assertFalse(r.activity.isFinishing());
	}

	@Test
	public void scoresScrollClampedAtBothEnds() {
		Run(BEST_TIMES, "frames 2");
		float top = g.scoresWindowPosY;
		// Rows are 480/18 units tall, so 38 levels make a list about 1013 long. Twenty 100-unit
		// swipes exceed that, so each end's clamp is reached.
		float bottom = top - g.levelsCount * 480 / 18f + g.scoresWindowHeight;
		for (int i = 0; i < 20; i++) Do("swipe 240 450 240 350");
		assertEquals(bottom, g.scoresStartPosY, 0.01f);
		for (int i = 0; i < 20; i++) Do("swipe 240 350 240 450");
		assertEquals(top, g.scoresStartPosY, 0.01f);
	}
}
