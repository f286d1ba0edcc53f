/*
 * Holds either a reply read from the gateway or a code 500 with the exception when sending failed.
 * Repeated header names collect into one list, and body stays null unless set.
 */
package com.dorritor.gateway.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * What a client hands back: the gateway's answer, or code 500 with the exception when none came.
 */
@Data
public class ApiResponse {

    private int code;
    private String message;
    private String contentType;
    private Map<String, List<String>> headers = new LinkedHashMap<>();
    private byte[] body;
    private Exception exception;

    public ApiResponse(int code) {
        this.code = code;
    }

    /**
     * Used for failures, so headers stay empty and body and content type unset.
     */
    public ApiResponse(int code, String message, Exception exception) {
        this.code = code;
        this.message = message;
        this.exception = exception;
    }

    public void addHeader(String name, String value) {
        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }
}
