/*
 * Has a single method, so the tests pass it as a lambda that stores the result.
 */
package com.cyrorel.net.http;

/**
 * Receives the result of a request on the main thread.
 */
public interface OnHttpResultListener {

	void onHttpResult(HttpResult httpResult);

}
