package com.skiller.api.operations;
// Stand-in for the Skiller service's game tools: runs in-process.
public class SKGameManager {
	private final SKRealTimeTools realTimeTools;

	SKGameManager(SKApplication app) {
		realTimeTools = new SKRealTimeTools(app);
	}

	public SKRealTimeTools getRealTimeTools() { return realTimeTools; }
}
