/*
 * Shared constants for the SDK: header names, preset content types, charsets and fixed header
 * values. Header names are lowercase apart from Connection, and API_X_LATENCY is the header
 * OkHttp3Client adds to each response it gets back, holding the measured milliseconds.
 */
package com.dorritor.gateway.constant;

import java.nio.charset.Charset;

public class SdkConstant {

	public static final String API_CA_VERSION_VALUE = "1.0.0";
	// header keys
	public static final String API_X_CA_TIMESTAMP = "x-ca-timestamp";

	/**
	 * signature header
	 */
	public static final String API_X_CA_SIGNATURE = "x-ca-signature";

	/**
	 * api key header
	 */
	public static final String API_X_CA_KEY = "x-ca-key";

	/**
	 * Both charsets are ones every Java platform must support, so these lookups at class load do
	 * not fail.
	 */
	public static final Charset UTF8_ENCODE = Charset.forName("UTF-8");

	public static final Charset ISO88591_ENCODE = Charset.forName("ISO-8859-1");

	// header keys
	public static final String API_X_CA_SIGNATURE_METHOD = "x-ca-signature-method";

	public static final String API_X_LATENCY = "x-latency";

	public static final String API_X_CA_VERSION = "x-ca-version";

	public static final String API_HEADER_CONNECTION = "Connection";

	/**
	 * OkHttp3Client reads this name both to choose the request media type and to set the content
	 * type of an ApiResponse.
	 */
	public static final String API_HTTP_HEADER_CONTENT_TYPE = "content-type";
	public static final String API_HTTP_HEADER_ACCEPT = "accept";
	public static final String API_HTTP_HEADER_USER_AGENT = "user-agent";
	public static final String API_HTTP_HEADER_HOST = "host";

	/**
	 * presets
	 */
	public static final String API_CONTENT_TYPE_FORM = "application/x-www-form-urlencoded;charset=utf-8";
	public static final String API_CONTENT_TYPE_STREAM = "application/octet-stream;charset=utf-8";
	public static final String API_CONTENT_TYPE_JSON = "application/json;charset=utf-8";
	public static final String API_CONTENT_TYPE_XML = "application/xml;charset=utf-8";
	public static final String API_CONTENT_TYPE_TEXT = "application/text;charset=utf-8";

	public static final String API_CONNECT_KEEP_ALIVE = "keep-alive";

	public static final String API_USER_AGENT = "SHIJI-GATEWAY-SDK";

	/**
	 * breakline
	 */
	public static final String LF = "\n";

}
