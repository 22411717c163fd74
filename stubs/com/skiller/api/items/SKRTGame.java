package com.skiller.api.items;
// SKELETON
public class SKRTGame {
	public String getGameId() { return null; }
	public int getFee() { return 0; }
	public int getPot() { return 0; }
	public String getDescription() { return null; }
	public String getSettings() { return null; }
	public SKUser getOwner() { return null; }
	public SKUser getGuest() { return null; }
	public int getOwnerRank() { return 0; }
	public int getGuestRank() { return 0; }
}
