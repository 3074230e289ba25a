/*
 * Decodes the whole array at once; String's constructor replaces malformed UTF-8 sequences rather
 * than throwing.
 */
package com.cyrorel.net.http;

/**
 * The default handler: the body as a UTF-8 String.
 */
public class HttpResponseHandlerString implements HttpResponseHandler<String> {

	@Override
	public String handleResponse(byte[] data) throws Exception {
		return new String(data, "UTF-8");
	}

}
