/*
 * Mutable description of one request and holder of its response. The caller sets the address,
 * params or JSON, headers, method, SSL factory and handler. HttpConnect's worker thread then fills
 * in the response code, headers, data and error stream. Sessions compare equal by a random
 * per-instance id.
 */
package com.cyrorel.net.http;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

public class HttpSession {
	
	/**
	 * Random for each instance, and equals compares only this id, so two separate instances
	 * practically never compare equal.
	 */
	private final String sessionId = UUID.randomUUID().toString();
	private String address;
	private List<HttpPair> requestHeaders;
	private List<HttpPair> requestParams;
	private HttpMethod httpMethod;
	private ContentType contentType;
	private List<HttpPair> responseHeaders;
	private Object responseData;
	private int responseCode;
	private HttpResponseHandler<?> responseHandler;
	private SSLSocketFactory sslSocketFactory;
	private InputStream errorStream;
	private String requestJsonParams;
	
	
	public String getSessionId() {
		return sessionId;
	}


	public void setAddress(String address) {
		this.address = address;
	}
	
	
	public String getAddress() {
		return address;
	}
	
	
	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}
	
	
	public ContentType getContentType() {
		return contentType;
	}
	
	
	/**
	 * Replaces any earlier JSON rather than adding to it, and it is sent only when the content
	 * type is JSON.
	 */
	public void addJsonParam(String jsonString) {
		requestJsonParams = jsonString;
	}
	
	
	public String getJsonRequestParams() {
		return requestJsonParams;
	}


	/**
	 * A null name or value is silently skipped. Duplicate names are kept, in the order they were
	 * added.
	 */
	public void addParam(String name, String value) {
		if (name == null || value == null) return;
		if (requestParams == null) {
			requestParams = new ArrayList<HttpPair>();
		}
		requestParams.add(new HttpPair(name, value));
	}


	public List<HttpPair> getRequestParams() {
		return requestParams;
	}
	
	
	/**
	 * HttpConnect calls this just before choosing the method branch, and an explicitly set method
	 * is left alone.
	 */
	public void defaultHttpMethod() {
		if (getHttpMethod() == null) {
			if (getRequestParams() != null) {
				setHttpMethod(HttpMethod.POST);
			} else {
				setHttpMethod(HttpMethod.GET);
			}
		}
	}


	public void setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
	}


	public HttpMethod getHttpMethod() {
		return httpMethod;
	}


	public void addHeader(String name, String value) {
		if (name == null || value == null) return;
		if (requestHeaders == null) {
			requestHeaders = new ArrayList<HttpPair>();
		}
		requestHeaders.add(new HttpPair(name, value));
	}


	public List<HttpPair> getRequestHeaders() {
		return requestHeaders;
	}


	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	

	public int getResponseCode() {
		return responseCode;
	}
	

	/**
	 * Multi-valued headers arrive as one entry with the values joined, e.g. "a, b".
	 */
	public void addResponseHeaders(String name, String value) {
		if (name == null || value == null) return;
		if (responseHeaders == null) {
			responseHeaders = new ArrayList<HttpPair>();
		}
		responseHeaders.add(new HttpPair(name, value));
	}
	

	public List<HttpPair> getResponseHeaders() {
		return responseHeaders;
	}


	public void setResponseData(Object responseData) {
		this.responseData = responseData;
	}
	
	
	public Object getResponseData() {
		return responseData;
	}
	
	
	public void setResponseHandler(HttpResponseHandler<?> responseHandler) {
		this.responseHandler = responseHandler;
	}
	
	
	public HttpResponseHandler<?> getResponseHandler() {
		return responseHandler;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof HttpSession) {
			HttpSession httpSession = (HttpSession) obj;
			if (this.getSessionId().equals(httpSession.getSessionId())) {
				return true;
			}
		}
		return false;
	}


	public static enum HttpMethod {
		/**
		 * HttpConnect builds connections only for GET, POST and DELETE.
		 */
		GET, POST, @Deprecated HEAD, @Deprecated OPTIONS, @Deprecated PUT, DELETE, @Deprecated TARCE
	}
	
	
	public static enum ContentType {
		/**
		 * A null content type means form-encoded name=value params.
		 */
		JSON
	}
	
	
	/**
	 * A non-null factory makes HttpConnect open an HTTPS connection with it, whatever the address
	 * scheme.
	 */
	public void setHttps(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}
	
	
	public SSLSocketFactory getMySSLSocketFactory() {
		return sslSocketFactory;
	}
	
	
	public void setErrorInputStream(InputStream errorStream) {
		this.errorStream = errorStream;
	}
	
	
	public InputStream getErrorInputStream() {
		return errorStream;
	}
	
}
