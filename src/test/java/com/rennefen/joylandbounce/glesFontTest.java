package com.rennefen.joylandbounce;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL10;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class glesFontTest {
	GBounceRenderer render;
	GBounceGame game;
	glesFont font;

	@Before
	public void SetUp() {
		Context ctx = RuntimeEnvironment.getApplication();
		render = new GBounceRenderer(ctx);
		game = render.theGame;
		font = render.theFont;
		font.GetWidthInfo(ctx, "font", game.szPackage);
		render.levelEndMsg = font.CreateNewText(64);
		game.levelBestTimes = new int[] { 99999 };
		game.playerTime = 12345;
	}

	// Left x and top y of the n-th drawn character
	float X(glesFontText t, int n) { return t.vertexBuffer.get(n * 12); }
	float Y(glesFontText t, int n) { return t.vertexBuffer.get(n * 12 + 1); }

	void FinishMessage(final float boxWidth) {
		game.atlasExtra2 = new GLAtlas() { public float GetWidth(int idx) { return boxWidth; } };
		game.UpdateLevelFinishMessage();
		font.chdx = 26;
	}

	@Test
	public void WrapsLevelFinishMessage() {
		glesFontText t = render.levelEndMsg;
		// Wide box: only the forced break, two lines of height 28 centred on y=30
		FinishMessage(400);
		// Advance from the width table: 'W' is 24 of the 32-pixel cell, plus spacing 2
		assertEquals(24 * 26 / 32f + 2, font.GetCharWidth('W'), 0.01f);
		assertEquals(19, t.nChars);
		assertEquals(2, Y(t, 0), 0.01f);
		assertEquals(30, Y(t, 12), 0.01f);
		assertEquals(-font.GetTextWidth("NEW BEST TIME!") / 2, X(t, 0), 0.01f);
		assertEquals(-font.GetTextWidth("12.3 SEC") / 2, X(t, 12), 0.01f);
		// Narrow box: "TIME!" goes to the next line
		FinishMessage(font.GetTextWidth("NEW BEST TIME!") - 1);
		assertEquals(30 - 42, Y(t, 0), 0.01f);
		assertEquals(30 - 14, Y(t, 7), 0.01f);
		assertEquals(-font.GetTextWidth("TIME!") / 2, X(t, 7), 0.01f);
		assertEquals(30 + 14, Y(t, 12), 0.01f);
		// Box narrower than any word: one word a line
		FinishMessage(10);
		assertEquals(30 - 70, Y(t, 0), 0.01f);
		assertEquals(30 - 42, Y(t, 3), 0.01f);
		assertEquals(-font.GetTextWidth("TIME!") / 2, X(t, 7), 0.01f);
		assertEquals(30 + 42, Y(t, 16), 0.01f);
	}

	@Test
	public void AlignsLeftRightCentred() {
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class }, (p, m, a) -> null);
		// Score row: name from the left, time ending at the right edge, both from the row top
		glesFontText name = font.CreateNewText(8);
		name.Update(40, 100, "GARDEN", 0);
		assertEquals(40, X(name, 0), 0.01f);
		assertEquals(100, Y(name, 0), 0.01f);
		font.Draw(gl, render, 400, 100, "12.3", 1);
		assertEquals(400 - font.GetCharWidth('3'), X(font.drawText, 3), 0.01f);
		assertEquals(100, Y(font.drawText, 3), 0.01f);
		// 24 centres both ways, 8 only across; UpdateText keeps place and alignment
		font.Draw(gl, render, 240, 400, "GO", 24);
		assertEquals(240 - font.GetTextWidth("GO") / 2, X(font.drawText, 0), 0.01f);
		assertEquals(400 - font.chdy / 2, Y(font.drawText, 0), 0.01f);
		glesFontText map = font.CreateNewText(64);
		map.Update(240, 120, "SELECT LEVEL", 8);
		map.UpdateText("GARDEN");
		assertEquals(240 - font.GetTextWidth("GARDEN") / 2, X(map, 0), 0.01f);
		assertEquals(120, Y(map, 0), 0.01f);
	}
}
