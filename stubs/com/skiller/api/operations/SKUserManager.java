package com.skiller.api.operations;
// SKELETON
public class SKUserManager {
	public String getCurrentUsername() { return null; }
}
