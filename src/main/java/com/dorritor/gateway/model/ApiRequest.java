/*
 * Holds what the caller sets (method, path, params, body, signing choice) and what RequestSigner
 * fills in before a client sends it. addParam routes each param by position into one of four
 * insertion-ordered maps. Headers alone may hold several values per name.
 */
package com.dorritor.gateway.model;

import com.dorritor.gateway.enums.HttpMethod;
import com.dorritor.gateway.enums.ParamPosition;
import com.dorritor.gateway.exception.ExceptionEnum;
import com.dorritor.gateway.exception.SdkException;
import com.dorritor.gateway.signature.ISignFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A request to the gateway; RequestSigner fills url and the gateway headers before it is sent.
 * Header names are matched exactly, so they are given in lower case as in SdkConstant.
 */
@Data
public class ApiRequest {

    private HttpMethod method;
    private String baseUrl;
    private String path;
    private String url;
    private byte[] body;
    /**
     * When this is false, or signatureMethod is null, signing adds neither x-ca-signature nor
     * x-ca-signature-method, as the tests check.
     */
    private boolean signature = true;
    private String signatureMethod = ISignFactory.HMACSHA256;

    // params keep the order in which they were added
    private Map<String, List<String>> headers = new LinkedHashMap<>();
    /**
     * These values replace {name} placeholders in path; for example, /users/{id} with id=7 becomes
     * /users/7.
     */
    private Map<String, String> pathParams = new LinkedHashMap<>();
    /**
     * Putting a key twice keeps its first position and its last value.
     */
    private Map<String, String> queryParams = new LinkedHashMap<>();
    private Map<String, String> formParams = new LinkedHashMap<>();

    public ApiRequest(HttpMethod method, String path) {
        this.method = method;
        this.path = path;
    }

    public void addParam(String key, String value, ParamPosition position) {
        // Nulls are rejected with ER0003 whatever the position; a null position fails at the
        // switch instead.
        if (key == null || value == null) {
            throw new SdkException(ExceptionEnum.ER0003.getCode(), ExceptionEnum.ER0003.getMessage());
        }
        switch (position) {
            case HEADER:
                // HEADER params accumulate values, while the other three positions overwrite an
                // existing key.
                addHeader(key, value);
                break;
            case PATH:
                pathParams.put(key, value);
                break;
            case QUERY:
                queryParams.put(key, value);
                break;
            case FORM:
                formParams.put(key, value);
                break;
        }
    }

    public void addHeader(String name, String value) {
        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    /**
     * Returns null both for an absent name and for an empty list. The lookup is case-sensitive.
     */
    public String getFirstHeaderValue(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
