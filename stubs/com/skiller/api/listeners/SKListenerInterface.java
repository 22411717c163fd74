// Stand-in for the Skiller service's answer callback: runs in-process, called on the UI thread.
package com.skiller.api.listeners;
import com.skiller.api.responses.SKStatusResponse;
public interface SKListenerInterface<T> {
	void onResponse(T response);
	void onError(SKStatusResponse response);
}
