// Stand-in for Amazon GameCircle (com.amazon.ags.api): the callback a request's result is handed to.
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
	void onComplete(T result);
}
