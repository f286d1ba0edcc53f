package com.dorritor.gateway.utils;

import com.dorritor.gateway.constant.SdkConstant;
import com.dorritor.gateway.exception.SdkException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class CommonUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Unlike isEmpty, whitespace alone counts as blank.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Epoch milliseconds, sent as x-ca-timestamp.
     */
    public static long currentTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * Gives "k1=v1&k2=v2" in the map's order, keys and values URL-encoded in UTF-8, or "" for no
     * params; used as the URL's query, as the form body and in the string to sign.
     */
    public static String buildParamToStr(Map<String, String> params) {
        if (isEmpty(params)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // '&' goes only between pairs, never first or last.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * Spaces become '+', not %20, so "x y" gives "x+y", as the tests expect.
     */
    private static String encode(String str) {
        try {
            return URLEncoder.encode(str, SdkConstant.UTF8_ENCODE.name());
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this is not reached in practice.
            throw new SdkException(e.getMessage());
        }
    }
}
