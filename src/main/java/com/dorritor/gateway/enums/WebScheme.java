/*
 * Each scheme carries its lowercase URL text, without the "://" separator.
 */
package com.dorritor.gateway.enums;

public enum WebScheme {
	HTTP("http"), HTTPS("https");

	private String value;

	WebScheme(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
