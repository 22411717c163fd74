package com.skiller.api.listeners;
import com.skiller.api.responses.SKStatusResponse;
// Stand-in for the Skiller service's answer callback: runs in-process, called on the UI thread.
public interface SKListenerInterface<T> {
	void onResponse(T response);
	void onError(SKStatusResponse response);
}
