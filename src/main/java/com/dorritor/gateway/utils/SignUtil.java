/*
 * Builds the newline-joined string to sign and signs it with the algorithm named by
 * signatureMethod through SignatureManager. Algorithm or key errors become SdkException ER005.
 */
package com.dorritor.gateway.utils;

import com.dorritor.gateway.constant.SdkConstant;
import com.dorritor.gateway.exception.ExceptionEnum;
import com.dorritor.gateway.exception.SdkException;
import com.dorritor.gateway.signature.SignatureManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class SignUtil {

    /**
     * The string to sign: the seven values in this order, one a line.
     */
    public static String getSignStr(String appId, String path, String method, String contentType,
                                     String urlParams, String timestamp, String contentMd5) {
        // The order is fixed: the tests recompute the same join, for example key, /users/7, POST,
        // content type, q=1, timestamp, body MD5. An empty query still leaves its empty line.
        return String.join(SdkConstant.LF, appId, path, method, contentType, urlParams, timestamp, contentMd5);
    }

    public static String sign(String signatureMethod, String strToSign, String secret) {
        try {
            return SignatureManager.getSigner(signatureMethod).sign(strToSign, secret);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new SdkException(ExceptionEnum.ER005.getCode(), ExceptionEnum.ER005.getMessage(), e);
        }
    }
}
