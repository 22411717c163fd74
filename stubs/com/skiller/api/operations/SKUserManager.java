// Stand-in for the Skiller service's sign-in and coin balance: runs in-process.
package com.skiller.api.operations;
public class SKUserManager {
	private String currentUsername;
	// a billing service: nobody pays here, so the balance stays 0 unless a test sets it
	public int coins;

	public void login(String userName) { currentUsername = userName; }
	public void logout() { currentUsername = null; }
	public String getCurrentUsername() { return currentUsername; }
	public int getCoins() { return coins; }
}
