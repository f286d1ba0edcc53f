/*
 * Supplies a shared HMAC-SHA256 signer. getSign lazily creates one stateless HmacSha256Sign. Each
 * sign call creates its own Mac keyed with the secret's UTF-8 bytes, digests the UTF-8 string to
 * sign, and returns the Base64 of the digest.
 */
package com.dorritor.gateway.signature;

import com.dorritor.gateway.constant.SdkConstant;
import com.dorritor.gateway.exception.SdkException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class HmacSha256SignFactory implements ISignFactory {

    /**
     * volatile lets a thread that skips the lock on the first null check still see a fully
     * constructed signer.
     */
    volatile ISigner iSign = null;

    @Override
    public ISigner getSign() throws SdkException {
        if (iSign == null) {
            synchronized (HmacSha256Sign.class) {
                if (iSign == null) {
                    iSign = new HmacSha256Sign();
                }
            }
        }
        return iSign;
    }

    private static class HmacSha256Sign implements ISigner {

        @Override
        public String sign(String strToSign, String secret) throws NoSuchAlgorithmException, InvalidKeyException, SdkException {

            //  指定sha256算法
            Mac hmacSha256 = Mac.getInstance(ISignFactory.HMACSHA256);
            byte[] keyBytes = secret.getBytes(SdkConstant.UTF8_ENCODE);
            // The whole key byte array is used, so the secret's full UTF-8 encoding becomes the
            // HMAC key.
            hmacSha256.init(new SecretKeySpec(keyBytes, 0, keyBytes.length, ISignFactory.HMACSHA256));

            //  对签名串编码
            byte[] bytes = hmacSha256.doFinal(strToSign.getBytes(SdkConstant.UTF8_ENCODE));

            // A SHA-256 digest is 32 bytes, so the Base64 result is always 44 characters.
            return new String(Base64.encodeBase64(bytes), SdkConstant.UTF8_ENCODE);
        }
    }
}
