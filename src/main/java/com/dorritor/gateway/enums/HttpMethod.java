/*
 * Pairs each HTTP verb with a request body content type and a response accept type. Several
 * constants share a verb, e.g. POST_JSON, POST_FORM and POST_STREAM all send POST and differ only
 * in request content type, and every constant accepts JSON. The type strings equal SdkConstant's
 * presets but are written out here.
 */
package com.dorritor.gateway.enums;

public enum HttpMethod {
	GET("GET", "application/x-www-form-urlencoded;charset=utf-8", "application/json;charset=utf-8"),
	POST_JSON("POST", "application/json;charset=utf-8", "application/json;charset=utf-8"),
	POST_FORM("POST", "application/x-www-form-urlencoded;charset=utf-8", "application/json;charset=utf-8"),
	POST_STREAM("POST", "application/octet-stream;charset=utf-8", "application/json;charset=utf-8"),
	PUT_JSON("PUT", "application/json;charset=utf-8", "application/json;charset=utf-8"),
	PUT_FORM("PUT", "application/x-www-form-urlencoded;charset=utf-8", "application/json;charset=utf-8"),
	PUT_STREAM("PUT", "application/octet-stream;charset=utf-8", "application/json;charset=utf-8"),
	PATCH_JSON("PATCH", "application/json;charset=utf-8", "application/json;charset=utf-8"),
	PATCH_FORM("PATCH", "application/x-www-form-urlencoded;charset=utf-8", "application/json;charset=utf-8"),
	PATCH_STREAM("PATCH", "application/octet-stream;charset=utf-8", "application/json;charset=utf-8"),
	DELETE_FORM("DELETE", "application/x-www-form-urlencoded;charset=utf-8", "application/json;charset=utf-8");

	private String method;
	private String reqContentType;
	private String acceptContentType;

	HttpMethod(String method, String reqContentType, String acceptContentType) {
		this.method = method;
		this.reqContentType = reqContentType;
		this.acceptContentType = acceptContentType;
	}


	/**
	 * The bare verb, which OkHttp3Client passes both to Request.Builder.method and to OkHttp's
	 * check for whether a body is required.
	 */
	public String getMethod() {
		return method;
	}

	public String getReqContentType() {
		return reqContentType;
	}

	public String getAcceptContentType() {
		return acceptContentType;
	}
}
