/*
 * Error codes, each with an English message and a Chinese description; callers build SdkException
 * from the code and message. Note the constant names and code strings differ, e.g. ER0001 carries
 * "ER001".
 */
package com.dorritor.gateway.exception;

public enum ExceptionEnum {

	ER0001("ER001", "APPID OR SECRET IS INVALID！", "appid 或者 secret 无效"),
	ER0002("ER002", "should initialize before use client！", "使用客户端前需要先初始化"),
	ER0003("ER003", "add params key or value can not be null ！", "添加参数 key 和 value 不允许为空"),
	ER004("ER004", "Anysc callback can not be null  ！", "异步请求回调与不允许为空"),
	ER005("ER005", "local Sign occur error  ！", "签名发生异常！"),
	ER500("ER500", "wait server response occur error  ！", "等待读取服务响应异常");

	private String code;
	private String message;
	private String desc;

	ExceptionEnum(String code, String message, String desc) {
		this.code = code;
		this.message = message;
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Each constant is a single instance, so these setters change it for every user in the JVM;
	 * they return the constant for chaining.
	 */
	public ExceptionEnum setCode(String code) {
		this.code = code;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public ExceptionEnum setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getDesc() {
		return desc;
	}

	public ExceptionEnum setDesc(String desc) {
		this.desc = desc;
		return this;
	}

}
