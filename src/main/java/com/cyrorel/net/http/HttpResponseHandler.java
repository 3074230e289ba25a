/*
 * Lets a caller pick the type of the decoded body; the tests pass lambdas that return an Integer
 * or throw.
 */
package com.cyrorel.net.http;

/**
 * Turns the body's bytes into the session's responseData. What it throws on a success body is
 * logged, and the request ends as ERROR.
 */
public interface HttpResponseHandler<T> {

	T handleResponse(byte[] data) throws Exception;

}
