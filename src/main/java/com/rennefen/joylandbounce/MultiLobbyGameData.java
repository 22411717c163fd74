/*
 * Holds one multiplayer lobby game listing: description, fee, pot, id, settings, level, and the
 * owner and guest users with their ranks. Strings start empty and users start null.
 */
package com.rennefen.joylandbounce;

import com.skiller.api.items.SKUser;

class MultiLobbyGameData {
	String szDescription;
	int fee;
	String gameID;
	int pot;
	
	String szSettings;
	String szLevel;
	SKUser guest;
	int guestRank;
	SKUser owner;
	int ownerRank;
	
	public MultiLobbyGameData()
	{
		szDescription = "";
		fee = 0;
		gameID = "";
		pot = 0;
		
		szSettings = "";
		szLevel = "";
		guest = null;
		guestRank = 0;
		owner = null;
		ownerRank = 0;
	}
}
