package com.skiller.api.items;
// SKELETON
public class SKUser {
	public String getUserName() { return null; }
}
