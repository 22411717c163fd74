// Stand-in for the Skiller service's match payload (opponent moves, claims, results): runs in-process.
package com.skiller.api.responses;
import java.util.List;
import java.util.Map;
public class SKRTPayloadResponse {
	public enum PlayerState { MOVE, OPPONENT_CLAIMED_WIN, OPPONENT_CLAIMED_TIE, OPPONENT_CLAIMED_LOSE, GAME_WON, GAME_TIED, GAME_LOST, GAME_ERROR }

	private final PlayerState playerState;
	private final Map<Long, List<String>> opponentMoves;

	public SKRTPayloadResponse(PlayerState playerState, Map<Long, List<String>> opponentMoves) {
		this.playerState = playerState;
		this.opponentMoves = opponentMoves;
	}

	public PlayerState getPlayerState() { return playerState; }
	// moves keyed by the sender's time stamp from the match start
	public Map<Long, List<String>> getOpponentMoves() { return opponentMoves; }
}
