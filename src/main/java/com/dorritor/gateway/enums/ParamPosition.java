/*
 * Four places a parameter may go: a header, the URL path, the query string or the form body.
 */
package com.dorritor.gateway.enums;

/**
 * 请求参数的位置常量 <br>
 */
public enum ParamPosition {

	HEADER, PATH, QUERY, FORM;
}
