package com.skiller.api.responses;
import com.skiller.api.items.SKRTGame;
// SKELETON
public class SKRTStartResponse {
	public SKRTGame getGame() { return null; }
}
