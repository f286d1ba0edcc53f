package com.dorritor.gateway.utils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class MessageDigestUtil {

    /**
     * Base64 of the MD5 of the bytes, sent in the string to sign; a null body is digested as no
     * bytes.
     */
    public static String base64AndMD5(byte[] bytes) {
        // A null body and an empty body give the same digest.
        return Base64.encodeBase64String(DigestUtils.md5(bytes == null ? new byte[0] : bytes));
    }
}
