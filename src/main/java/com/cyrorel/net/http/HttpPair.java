/*
 * Holds one name and one value, both set only by the constructor and never changed; nothing stops
 * either from being null.
 */
package com.cyrorel.net.http;

/**
 * A name and a value: a request param, a request header or a response header.
 */
public class HttpPair {
	
	private String name;
	private String value;
	
	
	public HttpPair(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	
	public String getName() {
		return name;
	}
	
	
	public String getValue() {
		return value;
	}

}
