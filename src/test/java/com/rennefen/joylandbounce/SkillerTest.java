package com.rennefen.joylandbounce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.skiller.api.items.SKRTGame;
import com.skiller.api.items.SKUser;
import com.skiller.api.listeners.SKListenerInterface;
import com.skiller.api.operations.SKApplication;
import com.skiller.api.operations.SKRealTimeTools;
import com.skiller.api.responses.SKRTPayloadResponse;
import com.skiller.api.responses.SKRTPayloadResponse.PlayerState;
import com.skiller.api.responses.SKRTStartResponse;
import com.skiller.api.responses.SKStatusResponse;

@RunWith(RobolectricTestRunner.class)
public class SkillerTest {

	/** Answers the service gives a user, in order. */
	static class Got<T> implements SKListenerInterface<T> {
		List<T> answers = new ArrayList<T>();
		List<String> errors = new ArrayList<String>();
		public void onResponse(T response) { answers.add(response); }
		public void onError(SKStatusResponse response) { errors.add(response.toString()); }
	}

	/** A second user of the same service, played by the test. */
	static class Rival {
		SKApplication app = new SKApplication();
		SKRealTimeTools tools = app.getGameManager().getRealTimeTools();
		Got<SKRTStartResponse> starts = new Got<SKRTStartResponse>();
		Got<SKRTPayloadResponse> moves = new Got<SKRTPayloadResponse>();
		Rival(String szName) { app.getUserManager().login(szName); }
		Rival Create(int fee, int level) { tools.createGame(fee, "Level " + level, "level:" + level + ";", starts, moves); return this; }
		PlayerState Last() { return moves.answers.get(moves.answers.size() - 1).getPlayerState(); }
	}

	List<Rival> rivals = new ArrayList<Rival>();
	SKApplication me = SKApplication.getInstance();

	Rival NewRival(String szName) {
		Rival r = new Rival(szName);
		rivals.add(r);
		return r;
	}

	@Before
	public void SignOut() {
		me.getUserManager().logout();
		me.getUserManager().coins = 0;
	}

	@After
	public void QuitAll() {
		me.getGameManager().getRealTimeTools().quitGame();
		for (Rival r : rivals) r.tools.quitGame();
	}

	gbounce Activity() {
		return Robolectric.buildActivity(gbounce.class).setup().get();
	}

	static void WaitGL(gbounce a) throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		a.mGLSurfaceView.queueEvent(latch::countDown);
		assertTrue(latch.await(10, TimeUnit.SECONDS));
	}

	static void Idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Signs the app in and joins the rival's game with the game's own listeners, as JOIN GAME does. */
	GBounceGame JoinRival(gbounce a, Rival r) {
		GBounceGame g = a.mGLSurfaceView.mRenderer.theGame;
		me.getUserManager().login(gbounce.szSkillerUser);
		g.InitMultiplayer();
		g.multi_joinGameId = me.getGameManager().getRealTimeTools().getLobbyGames().get(0).getGameId();
		g.JoinMultiplayerGame();
		g.ResetMultiPlayerGame();
		return g;
	}

	// ---- rules

	@Test
	public void LobbySettingsGiveTheLevelName() {
		GBounceGame g = new GBounceGame();
		g.levelName = new String[] { "Intro", "Garden", "Hill" };
		SKUser owner = new SKUser("Ann");
		String settings[] = { "level:2;", "level: 1 ;", "level:x;", "level:2", "2;level:", "level:9;", null };
		String levels[] = { "HILL", "GARDEN", "", "", "", "", "" };
		g.SetLobbyGamesNo(settings.length);
		for (int i = 0; i < settings.length; i++)
			g.AddNewLobbyGame(new SKRTGame("" + i, 1, "d", settings[i], owner));
		for (int i = 0; i < settings.length; i++)
			assertEquals(settings[i], levels[i], g.multi_lobbyGames[i].szLevel);
		assertEquals(2, g.multi_lobbyGames[0].pot);
	}

	@Test
	public void FeesOfferedAreThoseTheBalanceAllows() throws Exception {
		gbounce a = Activity();
		GBounceGame g = a.mGLSurfaceView.mRenderer.theGame;
		g.multi_localUserCoins = 7;
		a.GetFeeOptions();
		Idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, d.getListView().getCount());
		assertEquals("5 COINS", d.getListView().getItemAtPosition(3));
		shadowOf(d).clickOnItem(3);
		Idle();
		WaitGL(a);
		assertEquals(5, g.multi_fee);
		assertEquals(10, g.multi_prize);

		g.multi_localUserCoins = 0;
		a.GetFeeOptions();
		Idle();
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}

	@Test
	public void OpponentMovesReachTheSecondBallInTimeOrder() {
		GBounceGame g = new GBounceGame();
		g.secondBall.Multiplay_Init();
		g.multi_haveOpponent = true;
		g.InitMultiplayer();
		Map<Long, List<String>> moves = new HashMap<Long, List<String>>();
		moves.put(900L, Arrays.asList("2,30,31,800,40,41,900,"));
		moves.put(500L, Arrays.asList("1,10,11,500,", "1,20,21,600,"));
		moves.put(1000L, Arrays.asList("bad"));
		g.mOpponentMoveListener.onResponse(new SKRTPayloadResponse(PlayerState.MOVE, moves));
		assertEquals(4, g.secondBall.multi_buffSize);
		for (int i = 0; i < 4; i++) {
			assertEquals(10f * (i + 1), g.secondBall.multi_buffPx[i], 0f);
			assertEquals(10f * (i + 1) + 1, g.secondBall.multi_buffPy[i], 0f);
		}
		assertEquals(Long.valueOf(900), g.secondBall.multi_tstamp[3]);
	}

	@Test
	public void ClaimsAreAnsweredAndSettled() {
		gbounce a = Activity();
		// the rival claims the win: the app agrees it lost
		Rival r = NewRival("Ann").Create(0, 1);
		GBounceGame g = JoinRival(a, r);
		assertFalse(g.multi_iAmTheOwner);
		r.tools.sendClaim(1);
		Idle();
		assertEquals(PlayerState.GAME_WON, r.Last());
		assertFalse(g.multi_bGameWon);
		assertEquals(2000, g.multi_exitToMenuTimer);

		// the rival admits losing: the app claims the win
		r = NewRival("Bob").Create(0, 1);
		g = JoinRival(a, r);
		r.tools.sendClaim(0);
		Idle();
		assertEquals(PlayerState.GAME_LOST, r.Last());
		assertTrue(g.multi_bGameWon);

		// both claim a tie
		r = NewRival("Cid").Create(0, 1);
		g = JoinRival(a, r);
		r.tools.sendClaim(2);
		assertTrue(g.multi_bWaitingResult);
		a.SendMultiplayerClaim(2);
		Idle();
		assertEquals(PlayerState.GAME_TIED, r.Last());
		assertEquals(2000, g.multi_exitToMenuTimer);
	}
}
