// Stand-in for the Skiller service's real-time game record: runs in-process; no ranks are kept.
package com.skiller.api.items;
public class SKRTGame {
	private final String gameId;
	private final int fee;
	private final String description;
	private final String settings;
	private final SKUser owner;
	public SKUser guest;

	public SKRTGame(String gameId, int fee, String description, String settings, SKUser owner) {
		this.gameId = gameId;
		this.fee = fee;
		this.description = description;
		this.settings = settings;
		this.owner = owner;
	}

	public String getGameId() { return gameId; }
	public int getFee() { return fee; }
	// both players pay the fee; the winner takes the pot
	public int getPot() { return 2 * fee; }
	public String getDescription() { return description; }
	public String getSettings() { return settings; }
	public SKUser getOwner() { return owner; }
	public SKUser getGuest() { return guest; }
	public int getOwnerRank() { return 0; }
	public int getGuestRank() { return 0; }
}
