/*
 * Maps a signature method name to its signer factory and returns that factory's shared signer. A
 * blank name falls back to HmacSHA256, and an unknown name or a null signer raises SdkException.
 */
package com.dorritor.gateway.signature;

import com.dorritor.gateway.exception.SdkException;
import com.dorritor.gateway.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class SignatureManager {

    /**
     * Filled once in the static block and only read afterwards; the keys are the exact
     * algorithm-name constants.
     */
    private static final Map<String, ISignFactory> signerMap = new HashMap<>(2);

    static {
        signerMap.put(ISignFactory.HMACSHA256, new HmacSha256SignFactory());
        signerMap.put(ISignFactory.HMACSHA1, new HmacSha1SignFactory());
    }

    public static ISignFactory.ISigner getSigner(String signMethod) {
        if (CommonUtils.isBlank(signMethod)) {
            // For example, null, "" or "  " all select HmacSHA256.
            signMethod = ISignFactory.HMACSHA256;
        }

        ISignFactory iSignFactory = signerMap.get(signMethod);
        if (iSignFactory == null) {
            // The lookup is case-sensitive, so "hmacsha1" is not found and fails here.
            throw new SdkException("not found signature instance of " + signMethod);
        }
        ISignFactory.ISigner iSigner = iSignFactory.getSign();
        if (iSigner == null) {
            throw new SdkException("signature instance of " + signMethod + " initial failure");
        }
        return iSigner;
    }
}
