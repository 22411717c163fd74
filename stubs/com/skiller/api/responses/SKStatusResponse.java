// Stand-in for the Skiller service's error answer: runs in-process, a message only.
package com.skiller.api.responses;
public class SKStatusResponse {
	private final String message;

	public SKStatusResponse(String message) {
		this.message = message;
	}

	@Override
	public String toString() { return message; }
}
