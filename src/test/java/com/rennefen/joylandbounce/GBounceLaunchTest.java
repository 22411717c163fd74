package com.rennefen.joylandbounce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GBounceLaunchTest {

	@Test
	public void launchReachesTheMainMenuWithTheDataRead() {
		GBounceRunner r = new GBounceRunner();
		r.Start();
		assertTrue(r.render.bGameLoaded);
		assertEquals(r.game.STATE_MENU, r.game.gameState);
		assertEquals(r.game.MENUSTATE_MAIN, r.game.menuState);
		assertEquals(0, r.game.theGUI.currentSet);
		for (int i = 0; i < 7; i++) assertNotNull(r.game.theGUI.ctrls[i].text1);
		assertEquals(8, r.game.worldsCount);
		assertEquals(38, r.game.levelsCount);
		assertEquals(38, r.game.levelBestTimes.length);
		assertNotNull(r.game.atlasMenu);
		assertTrue(r.game.menuInfoIcon >= 0);
	}
}
