// Stand-in for Amazon GameCircle (com.amazon.ags.api): the handle of a request. Its result is handed
// to the callback later, on the main thread, as the service's answer would arrive.
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

public class AGResponseHandle<T> {
	private final T result;

	public AGResponseHandle(T result) {
		this.result = result;
	}

	public void setCallback(final AGResponseCallback<T> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onComplete(result);
			}
		});
	}
}
