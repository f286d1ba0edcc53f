/*
 * Unchecked SDK error whose text reads "code:X,message:Y"; the one-argument constructor uses code
 * "error", and the cause is null unless given.
 */
package com.dorritor.gateway.exception;

import java.text.MessageFormat;

public class SdkException extends RuntimeException {
	private String code;
	private String message;
	
	public SdkException(String message) {
		this("error",message);
	}

	public SdkException(String code, String message) {
		this(code, message, null);
	}

	public SdkException(String code, String message, Throwable cause) {
		super(MessageFormat.format("code:{0},message:{1}", code, message), cause);
		this.code = code;
		this.message = message;
	}

}
