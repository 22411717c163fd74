/*
 * Plays the game's multiplayer flow against an in-process service. The app signs in through its
 * own menus. Each Rival is a separate SKApplication client under another name that creates or
 * joins games and sends moves and claims. Got listeners record every answer with the user current
 * when it came, so a test can check who was told what. Tests either script taps and frame steps
 * through a GBounceRunner, or drive the Activity and game directly and pump the main looper with
 * Idle. SignOut resets the shared client before each test, and QuitAll quits the app's game and
 * every rival's game after it.
 */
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
import org.robolectric.shadows.ShadowToast;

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
		/**
		 * Filled in arrival order and kept parallel with names, so entry i of both belongs to the
		 * same answer.
		 */
		List<T> answers = new ArrayList<T>();
		List<String> names = new ArrayList<String>();
		public void onResponse(T response) {
			answers.add(response);
			// getInstance returns the thread's receiver client when one is set, so this records
			// the user whose listener was called, not always the app's user.
			names.add(SKApplication.getInstance().getUserManager().getCurrentUsername());
		}
		/**
		 * Errors are dropped, so a failed call shows up in a test only as a missing entry in
		 * answers.
		 */
		public void onError(SKStatusResponse response) {}
	}

	/** A second user of the same service, played by the test. */
	static class Rival {
		/**
		 * A fresh client rather than getInstance, so the rival has its own user and game manager
		 * apart from the shared app client.
		 */
		SKApplication app = new SKApplication();
		SKRealTimeTools tools = app.getGameManager().getRealTimeTools();
		Got<SKRTStartResponse> starts = new Got<SKRTStartResponse>();
		Got<SKRTPayloadResponse> moves = new Got<SKRTPayloadResponse>();
		Rival(String szName) { app.getUserManager().login(szName); }
		/**
		 * For example, Create(0, 3) lists a free game described "Level 3" with settings
		 * "level:3;", the form the lobby parses back into a level name. Returning this allows
		 * NewRival("Ann").Create(0, 2).
		 */
		Rival Create(int fee, int level) { tools.createGame(fee, "Level " + level, "level:" + level + ";", starts, moves); return this; }
		/**
		 * Throws IndexOutOfBoundsException if no move answer has arrived yet.
		 */
		PlayerState Last() { return moves.answers.get(moves.answers.size() - 1).getPlayerState(); }
	}

	/**
	 * Every rival is made through NewRival, so QuitAll can reach it.
	 */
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
		// Coins start at zero in every test, so a test that needs a balance sets one, as
		// CreateGame sets 20.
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

	/**
	 * Queues a countdown on the GL thread behind anything already queued there, so when it fires
	 * those events have run. The assertion fails if that takes more than 10 seconds.
	 */
	static void WaitGL(gbounce a) throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		a.mGLSurfaceView.queueEvent(latch::countDown);
		assertTrue(latch.await(10, TimeUnit.SECONDS));
	}

	/**
	 * Runs everything posted to the main looper, which includes listener answers and dialog
	 * results.
	 */
	static void Idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Signs the app in and joins the rival's game with the game's own listeners, as JOIN GAME does. */
	GBounceGame JoinRival(gbounce a, Rival r) {
		GBounceGame g = a.mGLSurfaceView.mRenderer.theGame;
		me.getUserManager().login(gbounce.szSkillerUser);
		g.InitMultiplayer();
		// get(0) takes the first open game, so the rival's game must head the lobby.
		g.multi_joinGameId = me.getGameManager().getRealTimeTools().getLobbyGames().get(0).getGameId();
		g.JoinMultiplayerGame();
		// Delivers the join's answers before the game is reset.
		Idle();
		g.ResetMultiPlayerGame();
		return g;
	}

	// ---- played from the started app

	GBounceRunner Start() {
		GBounceRunner r = new GBounceRunner();
		r.Start();
		return r;
	}

	/**
	 * Reads the control's position from the GUI rather than a fixed point, then gives the menu
	 * five frames to react.
	 */
	static void Tap(GBounceRunner r, int nCtrl) {
		GLPoint p = r.game.theGUI.ctrls[nCtrl].pos;
		r.Do("tap " + p.x + " " + p.y);
		r.Frames(5);
	}

	static final String MULTI_PLAYER = "tap 240 419";

	@Test
	public void MultiplayerEntry() {
		GBounceRunner r = Start();
		GBounceGame g = r.game;
		// The shared client keeps its count across tests, so only the increase is checked.
		int nOpens = me.pageOpens;
		assertFalse(me.isLoggedIn());
		r.Do(MULTI_PLAYER);
		r.Frames(2);
		assertTrue(me.isLoggedIn());
		assertEquals(g.MENUSTATE_MULTIPLAYER, g.menuState);
		assertEquals(7, g.theGUI.currentSet);
		// SignOut set the balance to zero.
		assertEquals(0, g.multi_localUserCoins);
		Tap(r, 32);
		assertEquals(nOpens + 1, me.pageOpens);
		Tap(r, 29);
		assertEquals(g.MENUSTATE_MAIN, g.menuState);
		// signed in: straight to the menu
		r.Do(MULTI_PLAYER);
		assertEquals(g.MENUSTATE_MULTIPLAYER, g.menuState);
	}

	@Test
	public void CreateGame() {
		me.getUserManager().coins = 20;
		GBounceRunner r = Start();
		GBounceGame g = r.game;
		r.Do(MULTI_PLAYER);
		Tap(r, 30);
		assertEquals(10, g.multi_fee);
		Tap(r, 34);
		r.Do("dialog 2");
		// The prize is twice the fee, matching the pot both players pay into: fee 2 gives 4.
		assertEquals(2, g.multi_fee);
		assertEquals(4, g.multi_prize);
		// The level dialog's item 2 gives level 3.
		Tap(r, 35);
		r.Do("dialog 2");
		assertEquals(3, g.multi_currLevel);
		Tap(r, 36);
		// Two hundred frames carry the game past the loading screen into play.
		r.Frames(200);
		assertEquals(g.STATE_GAME, g.gameState);
		assertEquals(3, g.currentLevel);
		assertTrue(g.multi_bMultiplay && !g.multi_haveOpponent);

		Rival rv = NewRival("Ann");
		SKRTGame open = rv.tools.getLobbyGames().get(0);
		assertEquals("level:3;", open.getSettings());
		assertEquals(2, open.getFee());
		assertEquals(gbounce.szSkillerUser, open.getOwner().getUserName());
		// The rival holds exactly the fee of 2.
		rv.app.getUserManager().coins = 2;
		rv.tools.joinGame(open.getGameId(), rv.starts, rv.moves);
		r.Frames(1);
		assertTrue(g.multi_iAmTheOwner);
		assertEquals(Arrays.asList("Ann"), rv.starts.names);
		// the owner's ball starts with the opponent's first move
		rv.tools.sendMove("1,100,200,50,");
		r.Frames(1);
		assertTrue(g.multi_haveOpponent);
	}

	@Test
	public void JoinGameFromTheLobbyPages() {
		for (int i = 1; i <= 7; i++)
			NewRival("Rival" + i).Create(0, i);
		GBounceRunner r = Start();
		GBounceGame g = r.game;
		r.Do(MULTI_PLAYER);
		Tap(r, 31);
		assertEquals(g.MENUSTATE_MULTIPLAYER_JOINGAME, g.menuState);
		assertEquals(7, g.multi_lobbyGamesNo);
		assertEquals("RIVAL1", g.multi_lobbyGames[0].owner.getUserName().toUpperCase());
		assertEquals(g.levelName[2].toUpperCase(), g.multi_lobbyGames[1].szLevel);
		// Pages show three rows, so NEXT moves the start from 0 to 3 to 6 and then stays at 6,
		// since seven games leave 6 as the last page. BACK returns 3, then 0, and stays at 0.
		int starts[] = { 3, 6, 6 };
		for (int i : starts) {
			Tap(r, 39);
			assertEquals(i, g.multi_lobbyGamesStartIdx);
		}
		int back[] = { 3, 0, 0 };
		for (int i : back) {
			Tap(r, 38);
			assertEquals(i, g.multi_lobbyGamesStartIdx);
		}
		Tap(r, 39);
		// the second row of page 2: game 5
		TapLobbyRow(r, 1);
		// Page 2 starts at 3, so row 1 is index 4, the rival created with level 5.
		Rival rv = rivals.get(4);
		assertEquals(1, rv.starts.answers.size());
		assertFalse(g.multi_iAmTheOwner);
		r.Frames(200);
		assertEquals(g.STATE_GAME, g.gameState);
		assertEquals(5, g.currentLevel);
		assertTrue(g.multi_bMultiplay);
		assertEquals(gbounce.szSkillerUser, rv.starts.answers.get(0).getGame().getGuest().getUserName());
	}

	@Test
	public void PlayAMatch() {
		GBounceRunner r = Start();
		GBounceGame g = r.game;
		Rival rv = NewRival("Ann").Create(0, 2);
		JoinFromLobby(r, 0);
		r.Frames(250);
		// the app's positions, every 500 ms: "n,x,y,t,..."
		assertTrue(rv.moves.answers.size() >= 2);
		for (List<String> sz : rv.moves.answers.get(1).getOpponentMoves().values()) {
			String a[] = sz.get(0).split(",");
			assertEquals(1 + 3 * Integer.parseInt(a[0]), a.length);
		}
		// the opponent's ball follows the rival's moves
		long t = rv.tools.getTimeStampFromGameStart();
		// Two positions at t and t+100, so after 20 frames the second ball has reached the later x
		// of 310.
		rv.tools.sendMove("2,300,400," + t + ",310,410," + (t + 100) + ",");
		r.Frames(20);
		assertEquals(310f, g.secondBall.posX, 0.01f);
		// the portal reached: the app claims the win, the rival admits
		g.theBall.posX = g.level.targetX;
		g.theBall.posY = g.level.targetY;
		r.Frames(60);
		assertEquals(PlayerState.OPPONENT_CLAIMED_WIN, rv.Last());
		// Claim codes as used here: 0 admits losing, 1 claims the win, 2 claims a tie.
		rv.tools.sendClaim(0);
		r.Frames(1);
		assertTrue(g.multi_bGameWon);
		assertEquals(PlayerState.GAME_LOST, rv.Last());
		r.Frames(300);
		assertEquals(g.MENUSTATE_MAIN, g.menuState);
		// Game state 1 is the menu.
		assertEquals(1, g.gameState);

		// MAIN MENU in the pause menu quits the match: the rival wins
		rv = NewRival("Bob").Create(0, 2);
		JoinFromLobby(r, 0);
		r.Frames(250);
		r.Do("tap 475 5");
		assertTrue(g.bPaused);
		Tap(r, 23);
		assertEquals(PlayerState.GAME_WON, rv.Last());
		assertFalse(g.multi_bMultiplay);
	}

	/** MULTI PLAYER, JOIN GAME, then a tap on a row of the lobby page. */
	static void JoinFromLobby(GBounceRunner r, int nRow) {
		r.Do(MULTI_PLAYER);
		Tap(r, 31);
		TapLobbyRow(r, nRow);
		r.Frames(200);
	}

	static void TapLobbyRow(GBounceRunner r, int nRow) {
		// A row is h tall, 0.3 of the info panel scaled by globalScale, and rows sit h + h/5
		// apart. Row 0 is one step above centre: with h = 50, rows land at centre-60, centre and
		// centre+60.
		float h = r.game.atlasMenu.GetHeight(r.game.menuInfoPanelIdx) * 0.3f * r.render.globalScale;
		r.Do("tap 240 " + (r.render.screenHeight / 2 - h - h / 5 + nRow * (h + h / 5)));
	}

	// ---- rules

	@Test
	public void LobbySettingsGiveTheLevelName() {
		GBounceGame g = new GBounceGame();
		g.levelName = new String[] { "Intro", "Garden", "Hill" };
		SKUser owner = new SKUser("Ann");
		// Only "level:N;" with N inside levelName gives a name, and spaces around N are allowed. A
		// non-number, a missing ";", the wrong order, 9 out of range and null each give "".
		String settings[] = { "level:2;", "level: 1 ;", "level:x;", "level:2", "2;level:", "level:9;", null };
		String levels[] = { "HILL", "GARDEN", "", "", "", "", "" };
		// Sizes the lobby array before games are added.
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
		// Seven coins give four fee options, the fourth being "5 COINS".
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

		// Even with no coins one option stays.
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
		// The HashMap gives no order. The listener sorts by time: 10,11@500, 20,21@600, 30,31@800
		// and 40,41@900, and "bad" adds nothing. That leaves four entries with x 10..40 and y
		// 11..41.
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
		// The app joins, so it is the guest.
		GBounceGame g = JoinRival(a, r);
		assertFalse(g.multi_iAmTheOwner);
		r.tools.sendClaim(1);
		// Two passes: one delivers the claim and the second delivers what the app's answer posts.
		Idle();
		Idle();
		assertEquals(PlayerState.GAME_WON, r.Last());
		assertFalse(g.multi_bGameWon);
		assertEquals(2000, g.multi_exitToMenuTimer);

		// the rival admits losing: the app claims the win
		r = NewRival("Bob").Create(0, 1);
		g = JoinRival(a, r);
		r.tools.sendClaim(0);
		Idle();
		Idle();
		assertEquals(PlayerState.GAME_LOST, r.Last());
		assertTrue(g.multi_bGameWon);

		// both claim a tie
		r = NewRival("Cid").Create(0, 1);
		g = JoinRival(a, r);
		r.tools.sendClaim(2);
		Idle();
		// The rival's tie claim alone leaves the app waiting until the app also claims a tie.
		assertTrue(g.multi_bWaitingResult);
		a.SendMultiplayerClaim(2);
		Idle();
		assertEquals(PlayerState.GAME_TIED, r.Last());
		assertEquals("TIE", ShadowToast.getTextOfLatestToast());
		assertEquals(2000, g.multi_exitToMenuTimer);
	}
}
