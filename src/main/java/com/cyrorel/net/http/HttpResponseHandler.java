package com.cyrorel.net.http;

/**
 * Turns the body's bytes into the session's responseData. HttpConnect logs what it throws.
 */
public interface HttpResponseHandler<T> {

	T handleResponse(byte[] data) throws Exception;

}
