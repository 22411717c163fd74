package com.skiller.api.responses;
import java.util.List;
import java.util.Map;
// SKELETON
public class SKRTPayloadResponse {
	public enum PlayerState { MOVE, OPPONENT_CLAIMED_WIN, OPPONENT_CLAIMED_TIE, OPPONENT_CLAIMED_LOSE, GAME_WON, GAME_TIED, GAME_LOST, GAME_ERROR }
	public PlayerState getPlayerState() { return PlayerState.MOVE; }
	public Map<Long, List<String>> getOpponentMoves() { return null; }
}
