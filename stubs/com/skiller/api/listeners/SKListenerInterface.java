package com.skiller.api.listeners;
import com.skiller.api.responses.SKStatusResponse;
// SKELETON
public interface SKListenerInterface<T> {
	void onResponse(T response);
	void onError(SKStatusResponse response);
}
