/*
 * Plays levels through GBounceRunner, which runs the real activity and renderer frame by frame,
 * and checks the game's fields afterwards. Input is either scripted screen input through r.Do, in
 * pixels of the 480x800 surface, or the ball placed directly with Put in the ball's own
 * coordinates. Each test begins with Start, which sets r and g afresh and resets the best times,
 * and most then call Load to enter a level. FramesUntil and Put are the two ways a test moves time
 * forward while watching for a condition.
 */
package com.rennefen.joylandbounce;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Levels and their data, played through the started app (480x800, 16 ms a frame). */
@RunWith(RobolectricTestRunner.class)
public class GBounceLevelTest {

	/**
	 * Set by Start and read by every helper below, so Start must run first in each test.
	 */
	GBounceRunner r;
	GBounceGame g;

	void Start() {
		// The runner's own Start already runs 120 frames, so the menus are up before the best
		// times are reset.
		r = new GBounceRunner();
		r.Start();
		g = r.game;
		// best times before any play
		g.levelBestTimes = g.levelDefaultBestTimes.clone();
	}

	/** Loads a level as the menus do and waits out the load delay. */
	void Load(int level, boolean story) {
		// bQuickGame is the inverse of story: story selects the rules checked in Rules and
		// FinishLevel, and arcade the ones in ArcadeFinishIsJudgedAgainstTheArcadeTimes.
		g.currentLevel = (byte)level;
		g.bQuickGame = !story;
		g.bLoadCurrentLevel = true;
		// 128 frames are 2048 ms of game clock; the two asserts fail if the level has not loaded
		// within that time.
		r.Frames(128);
		assertEquals(5, g.gameState);
		assertEquals(0, g.delayLoadTimer);
	}

	void Put(float x, float y) {
		// Zeroing the speed and then running exactly one frame means whatever the game does at
		// this spot happens before the caller asserts.
		g.theBall.posX = x;
		g.theBall.posY = y;
		g.theBall.velX = g.theBall.velY = 0;
		r.Frames(1);
	}

	void FramesUntil(int max, java.util.function.BooleanSupplier b) {
		// Steps one frame at a time, so it stops on the first frame where the condition holds; the
		// assert after it fails the test if max frames pass without it.
		for (int i = 0; i < max && !b.getAsBoolean(); i++) r.Frames(1);
		assertTrue(b.getAsBoolean());
	}

	GItemInst Item(int id) {
		// Linear search by item id over the level's current instances; it returns the first match,
		// or null when none has that id.
		for (int i = 0; i < g.level.gameItemsNo; i++)
			if (g.level.gameItems[i].id == id) return g.level.gameItems[i];
		return null;
	}

	@Test
	public void PlayWithSwipe() {
		Start();
		// The test expects these two taps to load level 1 within 128 frames, with the ball resting
		// at y 287.
		r.Do("tap 240 266");
		r.Do("tap 240 419");
		r.Frames(128);
		assertEquals(5, g.gameState);
		assertEquals(1, g.currentLevel);
		assertEquals(287, (int)g.theBall.posY); // resting on the start shelf
		// 800 ms is 50 frames of holding, and the ball must end up above y 240.
		r.Do("hold 240 400 800");
		assertTrue(g.theBall.posY < 240);
		r.Frames(250);
		// A 200-pixel swipe to the right must leave the ball with a horizontal speed above 8.
		r.Do("swipe 100 400 300 400");
		assertTrue(g.theBall.velX > 8);
		r.Frames(60);
		// 2 * 480 / 3 + 1 is 321, so the ball must sit within the left two thirds of the screen
		// once the camera has scrolled right.
		assertTrue(g.cameraPosX > 0 && g.theBall.posX - g.cameraPosX < 2 * 480 / 3 + 1);
		r.Frames(400);
		assertTrue(g.theBall.posX > 40 && g.theBall.posX < 1160 && g.theBall.posY < 1560);
		// The overlay in use must be the fourth atlas of the item library.
		assertSame(r.render.theItemLib.atlasses[3].pAtlas, g.overlayCurrAtlas);
		assertTrue(g.mediaGameSound.isPlaying());
	}

	@Test
	public void StarsAndCheckpoints() {
		Start();
		Load(1, true);
		// Level 1 holds three stars: the swipe takes two within 100 frames and the third is taken
		// before the portal, which also moves lastCheckpoint from 0 to 1.
		assertEquals(3, g.totalStarsNo);
		r.Do("swipe 100 400 300 400");
		r.Frames(100);
		assertEquals(2, g.collectedStarsNo);
		assertEquals(0, g.level.lastCheckpoint);
		// checkpointItems[0] counts down as stars are taken; Rules sees it at 2 on load and at 1
		// after one star.
		assertEquals(0, g.level.checkpointItems[0]);
		FramesUntil(900, () -> g.theBall.bHasReachedTarget);
		assertEquals(3, g.collectedStarsNo);
		assertEquals(1, g.level.lastCheckpoint);
	}

	@Test
	public void FinishLevel() {
		Start();
		Load(1, true);
		r.Do("swipe 100 400 300 400");
		FramesUntil(1000, () -> g.theBall.bHasReachedTarget);
		// playerTime and the best-time tables are compared directly, so a finish below the default
		// becomes level 1's best.
		assertTrue(g.playerTime < g.levelDefaultBestTimes[1]);
		assertEquals(g.playerTime, g.levelBestTimes[1]);
		// The game must move on to level 2 by itself, which also raises highestLevel to 2.
		FramesUntil(900, () -> g.currentLevel == 2 && g.gameState == 5);
		assertEquals(2, g.highestLevel);
	}

	@Test
	public void ArcadeFinishIsJudgedAgainstTheArcadeTimes() {
		Start();
		Load(1, false);
		// A story best of 1 cannot be beaten, so only the arcade table may take the new time,
		// while the story table keeps 1.
		g.levelBestTimes[1] = 1;
		r.Do("swipe 100 400 300 400");
		FramesUntil(1000, () -> g.theBall.bHasReachedTarget);
		assertEquals(g.playerTime, g.levelBestTimes_Quick[1]);
		assertEquals(1, g.levelBestTimes[1]);
		// nChars counts only non-space characters, so the expected string has no spaces; for
		// example, playerTime 12345 gives NEWBESTTIME!12.3SEC, which is 19 quads.
		String sz = "NEWBESTTIME!" + g.playerTime / 1000 + "." + (g.playerTime % 1000) / 100 + "SEC";
		assertEquals(sz.length(), r.render.levelEndMsg.nChars);
	}

	@Test
	public void HowToPlay() {
		Start();
		// The tap at y 724 must open level 0; reaching its portal must return the game to state 1
		// with the main menu.
		r.Do("tap 240 724");
		r.Frames(128);
		assertEquals(0, g.currentLevel);
		r.Do("swipe 100 400 300 400");
		FramesUntil(900, () -> g.theBall.bHasReachedTarget);
		FramesUntil(900, () -> g.gameState == 1);
		assertEquals(g.MENUSTATE_MAIN, g.menuState);
	}

	@Test
	public void Map() {
		Start();
		// With highestLevel 7, the map must show exactly seven enabled items.
		g.highestLevel = 7;
		r.Do("tap 240 495");
		r.Frames(40);
		assertEquals(11, g.gameState);
		int shown = 0;
		for (int i = 0; i < g.level.gameItemsNo; i++)
			if (g.level.gameItems[i].bEnabled) shown++;
		assertEquals(7, shown);
		// The same tap selects level 1 here, and after a right-to-left swipe to map checkpoint 1
		// it selects level 6, five levels on.
		r.Do("tap 90 255");
		assertEquals(1, g.mapSelectedLevel);
		r.Do("swipe 400 400 100 400");
		r.Frames(40);
		assertEquals(1, g.mapCurrCheckpoint);
		r.Do("tap 90 255");
		assertEquals(6, g.mapSelectedLevel);
		// The tap near the top must start the selected level in story mode.
		r.Do("tap 240 90");
		r.Frames(5);
		assertEquals(5, g.gameState);
		assertEquals(6, g.currentLevel);
		assertFalse(g.bQuickGame);
	}

	@Test
	public void SecretKeys() {
		Start();
		// Keys for worlds 1 to 6 and the moon are marked done beforehand, and level 5 must then
		// hold a key that the hold and 60 frames find.
		for (int w = 1; w < 7; w++) g.secretKeyWorldsState[w] = true;
		g.bMoonSaved = true;
		Load(5, true);
		assertTrue(g.bSecretKeyInCurrlevel);
		r.Do("hold 240 400 800");
		r.Frames(60);
		assertTrue(g.bSecretKeyFoundCurrLevel);
		r.Frames(190);
		r.Do("swipe 100 400 300 400");
		// The finish must lead to state 9 with world 0's key stored, and a tap must then load
		// level 37.
		FramesUntil(1500, () -> g.gameState == 9);
		assertTrue(g.secretKeyWorldsState[0]);
		r.Do("tap 240 400");
		r.Frames(5);
		assertEquals(37, g.currentLevel);
		assertEquals(5, g.gameState);
	}

	@Test
	public void RescueTheMoon() {
		Start();
		Load(36, true);
		r.Do("swipe 100 400 300 400");
		// The rescue starts during play, and once the moon is saved its item (id 258) is disabled.
		FramesUntil(800, () -> g.bRescuingMoon);
		FramesUntil(1000, () -> g.bMoonSaved);
		GItemInst moon = Item(258);
		assertFalse(moon.bEnabled);
		r.Frames(200);
		// 2560 ms is a hold of 160 frames; after it and a second swipe the ball must reach the
		// portal, and states 7 and then 9 must follow.
		r.Do("hold 240 400 2560");
		r.Frames(96);
		r.Do("swipe 100 400 300 400");
		FramesUntil(800, () -> g.theBall.bHasReachedTarget);
		FramesUntil(900, () -> g.gameState == 7);
		r.Frames(70);
		r.Do("tap 240 400");
		r.Frames(2);
		assertEquals(9, g.gameState);
	}

	@Test
	public void FinishTheGame() {
		Start();
		// Level 35 in arcade must reach state 10 within 2000 frames without any input, and a tap
		// must return the game to state 1.
		Load(35, false);
		FramesUntil(2000, () -> g.gameState == 10);
		r.Do("tap 240 400");
		r.Frames(2);
		assertEquals(1, g.gameState);
	}

	@Test
	public void Rules() {
		Start();
		Load(1, true);
		// The asserts after the later Load calls read this same reference.
		GBounceLevel lvl = g.level;
		// a line: the ball falls onto the shelf and rests on it
		Put(300, 200);
		// On every one of the 200 frames the ball must stay above y 288 while it settles at 287 on
		// the shelf at y 300.
		for (int i = 0; i < 200; i++) {
			r.Frames(1);
			assertTrue(g.theBall.posY < 288);
		}
		assertEquals(287, (int)g.theBall.posY);
		// a line end: dropped just past the shelf's corner (700,300), it is pushed off to the right
		Put(708, 270);
		r.Frames(80);
		assertTrue(g.theBall.velX > 0 && g.theBall.posY > 300);

		// stars and checkpointItems; passing checkpoint 0 with a star left behind
		Load(1, true);
		assertEquals(2, lvl.checkpointItems[0]);
		assertFalse(lvl.StarsLeftBehind());
		// Putting the ball at x 300 takes a star, leaving item 256 disabled and one star in
		// checkpoint 0's count.
		Put(300, 287);
		assertEquals(1, g.collectedStarsNo);
		assertEquals(1, lvl.checkpointItems[0]);
		assertFalse(Item(256).bEnabled);
		// At x 650 StarsLeftBehind turns true and at x 500 false again, while lastCheckpoint stays
		// 0 throughout.
		Put(650, 287);
		assertEquals(0, lvl.lastCheckpoint);
		assertTrue(lvl.StarsLeftBehind());
		Put(500, 287);
		assertFalse(lvl.StarsLeftBehind());

		// the portal refuses the ball while a star is left (story)
		Put(lvl.targetX + 4, lvl.targetY + 4);
		assertFalse(g.theBall.bHasReachedTarget);
		assertTrue(g.inGameShowCollectMsg > 0);
		// and takes it in arcade
		Load(1, false);
		Put(lvl.targetX + 4, lvl.targetY + 4);
		assertTrue(g.theBall.bHasReachedTarget);
	}

	@Test
	public void OcclusionAtZoneBorder() {
		Start();
		Load(1, true);
		GBounceLevel lvl = g.level;
		// the shelf's top line (40,300)-(700,300) lies in zones 0..2, the frame's inner left line x=40 in zone 0
		lvl.ComputeOcclusion(r.gl, 200, 280, 56, 40, g);
		int both = lvl.visibleLinesNo;
		lvl.ComputeOcclusion(r.gl, 256, 280, 56, 40, g);
		assertEquals(1, lvl.visibleLinesNo);
		assertEquals(both, 1);
		// A window 256 wide from x 0 must list no line twice, list at least three lines, record
		// 256 as occWidth and leave bMustUpdateOcclusion false.
		lvl.ComputeOcclusion(r.gl, 0, 280, 256, 40, g);
		for (int i = 0; i < lvl.visibleLinesNo; i++)
			for (int j = 0; j < i; j++) assertNotEquals(lvl.visibleLines[i], lvl.visibleLines[j]);
		assertTrue(lvl.visibleLinesNo >= 3);
		assertEquals(256, lvl.occWidth);
		assertFalse(r.render.bMustUpdateOcclusion);
	}

	@Test
	public void KeyStoredOnlyWhenFound() {
		Start();
		Load(1, true);
		// Level 1 holds key item 517 but disabled, so touching it finds nothing; level 5 holds an
		// active key.
		assertFalse(g.bSecretKeyInCurrlevel);
		GItemInst key = Item(517);
		assertFalse(key.bEnabled);
		Put(key.posX, key.posY);
		assertFalse(g.bSecretKeyFoundCurrLevel);
		Load(5, true);
		assertTrue(g.bSecretKeyInCurrlevel);
		// Finishing without the key leaves world 0 unmarked, and the second run stores it only
		// because the key was touched first.
		Finish();
		assertFalse(g.secretKeyWorldsState[0]);
		Load(5, true);
		key = Item(517);
		Put(key.posX, key.posY);
		assertTrue(g.bSecretKeyFoundCurrLevel);
		Finish();
		assertTrue(g.secretKeyWorldsState[0]);
	}

	/** Collects every star and enters the portal, then waits for the next level. */
	void Finish() {
		// Each star gets one frame under the ball so the story portal will accept it; STAR_ITEM_ID
		// is read through the game instance.
		for (int i = 0; i < g.level.gameItemsNo; i++)
			if (g.level.gameItems[i].id == g.STAR_ITEM_ID) Put(g.level.gameItems[i].posX, g.level.gameItems[i].posY);
		Put(g.level.targetX + 4, g.level.targetY + 4);
		assertTrue(g.theBall.bHasReachedTarget);
		int next = g.currentLevel + 1;
		// next is fixed before waiting; the wait ends only when the level number has advanced and
		// the ball's target flag is clear again.
		FramesUntil(900, () -> g.currentLevel == next && !g.theBall.bHasReachedTarget);
	}

	@Test
	public void MoonRescue() {
		Start();
		Load(36, true);
		GItemInst moon = Item(258);
		// The game's moonItem must be this same instance, and touching it starts the rescue with
		// the camera timer within 16 of one 16 ms frame below MS_TRANSLATE_CAM_TIME.
		assertSame(moon, g.moonItem);
		Put(moon.posX, moon.posY);
		assertTrue(g.bRescuingMoon);
		assertEquals(g.MS_TRANSLATE_CAM_TIME - 16, g.msTranslateCameraTimer, 16);
		FramesUntil(1000, () -> g.bMoonSaved);
		assertFalse(g.bRescuingMoon);
		assertFalse(moon.bEnabled);
		// Once saved, the moon must be disabled and lie within 10 of the portal's targetY.
		assertTrue(Math.abs(moon.posY - g.level.targetY) < 10);
	}
}
