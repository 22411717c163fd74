// Stand-in for the Skiller service's user record: runs in-process, a name only.
package com.skiller.api.items;
public class SKUser {
	private final String userName;

	public SKUser(String userName) {
		this.userName = userName;
	}

	public String getUserName() { return userName; }
}
