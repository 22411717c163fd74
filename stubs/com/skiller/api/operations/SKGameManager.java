// Stand-in for the Skiller service's game tools: runs in-process.
package com.skiller.api.operations;
public class SKGameManager {
	private final SKRealTimeTools realTimeTools;

	SKGameManager(SKApplication app) {
		realTimeTools = new SKRealTimeTools(app);
	}

	public SKRealTimeTools getRealTimeTools() { return realTimeTools; }
}
