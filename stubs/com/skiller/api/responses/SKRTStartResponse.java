// Stand-in for the Skiller service's match start answer: runs in-process.
package com.skiller.api.responses;
import com.skiller.api.items.SKRTGame;
public class SKRTStartResponse {
	private final SKRTGame game;

	public SKRTStartResponse(SKRTGame game) {
		this.game = game;
	}

	public SKRTGame getGame() { return game; }
}
