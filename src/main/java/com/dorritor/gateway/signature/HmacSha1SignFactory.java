/*
 * Supplies a shared HMAC-SHA1 signer. getSign lazily creates one stateless HmacSha1Sign. Each sign
 * call builds a fresh Mac keyed with the secret's UTF-8 bytes, digests the UTF-8 bytes of the
 * string to sign, and returns the digest as Base64 text.
 */
package com.dorritor.gateway.signature;

import com.dorritor.gateway.constant.SdkConstant;
import com.dorritor.gateway.exception.SdkException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class HmacSha1SignFactory implements ISignFactory {

    /**
     * Created on the first getSign call and then returned by every later call on this factory.
     */
    ISigner iSign = null;

    @Override
    public ISigner getSign() throws SdkException {
        if (iSign == null) {
            // Locks on the nested class object, which is shared by all instances of this factory,
            // so the check and the creation happen under one lock.
            synchronized (HmacSha1Sign.class) {
                if (iSign == null) {
                    iSign = new HmacSha1Sign();
                }
            }
        }
        return iSign;
    }

    private static class HmacSha1Sign implements ISigner {

        @Override
        public String sign(String strToSign, String secret) throws NoSuchAlgorithmException, InvalidKeyException, SdkException {

            //  指定sha1算法
            Mac hmacSha1 = Mac.getInstance(ISignFactory.HMACSHA1);
            byte[] keyBytes = secret.getBytes(SdkConstant.UTF8_ENCODE);
            hmacSha1.init(new SecretKeySpec(keyBytes, 0, keyBytes.length, ISignFactory.HMACSHA1));

            //  对签名串编码
            byte[] bytes = hmacSha1.doFinal(strToSign.getBytes(SdkConstant.UTF8_ENCODE));

            // A SHA-1 digest is 20 bytes, so the Base64 result is always 28 characters.
            return new String(Base64.encodeBase64(bytes), SdkConstant.UTF8_ENCODE);
        }
    }
}
