package com.skiller.api.operations;
// SKELETON
public class SKGameManager {
	public SKRealTimeTools getRealTimeTools() { return null; }
}
