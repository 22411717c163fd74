package com.skiller.api.operations;
// SKELETON
public class SKApplication {
	public static SKApplication getInstance() { return null; }
	public boolean isLoggedIn() { return false; }
	public SKUserManager getUserManager() { return null; }
	public SKGameManager getGameManager() { return null; }
}
