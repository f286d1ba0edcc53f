package com.dorritor.gateway.signature;

import com.dorritor.gateway.exception.SdkException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public interface ISignFactory {

    /**
     * These are Mac algorithm names and also the exact keys SignatureManager looks up.
     */
    String HMACSHA256 = "HmacSHA256";
    String HMACSHA1 = "HmacSHA1";

    ISigner getSign() throws SdkException;

    interface ISigner {

        /*
         * 通过密钥对编码串进行加密
         */
        String sign(String strToSign, String secret) throws NoSuchAlgorithmException, InvalidKeyException, SdkException;
    }
}
