package com.skiller.api.operations;
import com.skiller.api.listeners.SKListenerInterface;
import com.skiller.api.responses.SKRTPayloadResponse;
import com.skiller.api.responses.SKRTStartResponse;
// SKELETON
public class SKRealTimeTools {
	public void createGame(int fee, String desc, String settings, SKListenerInterface<SKRTStartResponse> start, SKListenerInterface<SKRTPayloadResponse> move) {}
	public void joinGame(String id, SKListenerInterface<SKRTStartResponse> start, SKListenerInterface<SKRTPayloadResponse> move) {}
	public Long getTimeStampFromGameStart() { return 0L; }
}
