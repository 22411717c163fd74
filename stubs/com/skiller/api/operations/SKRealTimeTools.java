// Stand-in for the Skiller service's real-time match server: runs in-process, shared by the clients
// of one process; it answers later, on the UI thread, as a server's answers arrive.
package com.skiller.api.operations;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.os.Handler;
import android.os.Looper;
import com.skiller.api.items.SKRTGame;
import com.skiller.api.items.SKUser;
import com.skiller.api.listeners.SKListenerInterface;
import com.skiller.api.responses.SKRTPayloadResponse;
import com.skiller.api.responses.SKRTPayloadResponse.PlayerState;
import com.skiller.api.responses.SKRTStartResponse;
import com.skiller.api.responses.SKStatusResponse;
public class SKRealTimeTools {
	// clients whose game waits for a guest
	private static final List<SKRealTimeTools> lobby = new ArrayList<SKRealTimeTools>();
	private static int gamesNo;
	// the claim sent (0 lose, 1 win, 2 tie) as the opponent receives it
	private static final PlayerState[] claimed = { PlayerState.OPPONENT_CLAIMED_LOSE, PlayerState.OPPONENT_CLAIMED_WIN, PlayerState.OPPONENT_CLAIMED_TIE };

	private final SKApplication app;
	private SKRTGame game;
	private SKListenerInterface<SKRTStartResponse> startListener;
	private SKListenerInterface<SKRTPayloadResponse> moveListener;
	// set while a match runs and is not settled
	private SKRealTimeTools opponent;
	private long startTime;
	private int claim;

	SKRealTimeTools(SKApplication app) {
		this.app = app;
	}

	public void createGame(int fee, String desc, String settings, SKListenerInterface<SKRTStartResponse> start, SKListenerInterface<SKRTPayloadResponse> move) {
		synchronized (lobby) {
			game = new SKRTGame(String.valueOf(++gamesNo), fee, desc, settings, new SKUser(app.getUserManager().getCurrentUsername()));
			startListener = start;
			moveListener = move;
			lobby.add(this);
		}
	}

	/** The open games of the other users. */
	public List<SKRTGame> getLobbyGames() {
		List<SKRTGame> games = new ArrayList<SKRTGame>();
		synchronized (lobby) {
			for (SKRealTimeTools owner : lobby)
				if (owner != this)
					games.add(owner.game);
		}
		return games;
	}

	/** Pairs this user with the game's owner and starts the match on both sides. */
	public void joinGame(String id, SKListenerInterface<SKRTStartResponse> start, SKListenerInterface<SKRTPayloadResponse> move) {
		SKRealTimeTools owner = null;
		synchronized (lobby) {
			for (SKRealTimeTools t : lobby)
				if (t != this && t.game.getGameId().equals(id))
					owner = t;
			if (owner == null || owner.game.getFee() > app.getUserManager().getCoins()) {
				call(start, null, owner == null ? "no such game" : "not enough coins");
				return;
			}
			lobby.remove(owner);
			game = owner.game;
			game.guest = new SKUser(app.getUserManager().getCurrentUsername());
			startListener = start;
			moveListener = move;
			opponent = owner;
			owner.opponent = this;
			startTime = owner.startTime = System.currentTimeMillis();
			claim = owner.claim = -1;
		}
		owner.call(owner.startListener, new SKRTStartResponse(game), null);
		call(startListener, new SKRTStartResponse(game), null);
	}

	public Long getTimeStampFromGameStart() {
		return System.currentTimeMillis() - startTime;
	}

	/** Relays a move payload to the opponent, keyed by its time stamp. */
	public void sendMove(String payload) {
		SKRealTimeTools to = opponent;
		if (to == null)
			return;
		Map<Long, List<String>> moves = new HashMap<Long, List<String>>();
		moves.put(getTimeStampFromGameStart(), Collections.singletonList(payload));
		to.call(to.moveListener, new SKRTPayloadResponse(PlayerState.MOVE, moves), null);
	}

	/** Relays a claim (0 lose, 1 win, 2 tie); once both sides have claimed, answers the result. */
	public void sendClaim(int c) {
		synchronized (lobby) {
			SKRealTimeTools to = opponent;
			if (to == null)
				return;
			claim = c;
			to.call(to.moveListener, new SKRTPayloadResponse(claimed[c], null), null);
			if (to.claim >= 0)
				settle(to);
		}
	}


	// both sides have claimed: a win against a loss, or a tie against a tie; anything else is an error
	private void settle(SKRealTimeTools to) {
		int c = claim;
		opponent = null;
		to.opponent = null;
		PlayerState mine = PlayerState.GAME_ERROR, theirs = PlayerState.GAME_ERROR;
		if (c == 1 && to.claim == 0) {
			mine = PlayerState.GAME_WON;
			theirs = PlayerState.GAME_LOST;
		} else if (c == 0 && to.claim == 1) {
			mine = PlayerState.GAME_LOST;
			theirs = PlayerState.GAME_WON;
		} else if (c == 2 && to.claim == 2) {
			mine = theirs = PlayerState.GAME_TIED;
		}
		call(moveListener, new SKRTPayloadResponse(mine, null), null);
		to.call(to.moveListener, new SKRTPayloadResponse(theirs, null), null);
	}

	/** Leaves the open game or the match; an opponent left behind wins. */
	public void quitGame() {
		synchronized (lobby) {
			SKRealTimeTools to = opponent;
			lobby.remove(this);
			opponent = null;
			if (to != null) {
				to.opponent = null;
				to.call(to.moveListener, new SKRTPayloadResponse(PlayerState.GAME_WON, null), null);
			}
		}
	}

	// calls one of this client's listeners on the UI thread, as this client (SKApplication.getInstance() answers it)
	private <T> void call(final SKListenerInterface<T> listener, final T response, final String error) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				SKApplication.receiver.set(app);
				try {
					if (error == null)
						listener.onResponse(response);
					else
						listener.onError(new SKStatusResponse(error));
				} finally {
					SKApplication.receiver.remove();
				}
			}
		});
	}
}
