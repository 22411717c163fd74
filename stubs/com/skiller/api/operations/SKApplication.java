// Stand-in for the Skiller service's client: runs in-process; one per signed-in user, no network.
package com.skiller.api.operations;
public class SKApplication {
	private static SKApplication instance;
	// the client whose listener is being called on this thread
	static final ThreadLocal<SKApplication> receiver = new ThreadLocal<SKApplication>();

	private final SKUserManager userManager = new SKUserManager();
	private final SKGameManager gameManager = new SKGameManager(this);
	public int pageOpens;

	/** The app's client; inside a listener, the client that receives the call. */
	public static synchronized SKApplication getInstance() {
		if (receiver.get() != null)
			return receiver.get();
		if (instance == null)
			instance = new SKApplication();
		return instance;
	}

	public boolean isLoggedIn() { return userManager.getCurrentUsername() != null; }
	public SKUserManager getUserManager() { return userManager; }
	public SKGameManager getGameManager() { return gameManager; }

	/** The service's own page (coins, account): counted here instead of opened. */
	public void openServicePage() { pageOpens++; }
}
