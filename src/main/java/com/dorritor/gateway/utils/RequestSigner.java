/*
 * Prepares an ApiRequest for sending and signs it. Any query string written into the path is moved
 * into the query params, and {name} placeholders are replaced. The full URL is then built and the
 * standard headers and a timestamp are added. When signing is enabled, it adds the method and
 * signature headers. The order matters: the URL, the signed path and urlParams are all derived
 * from the path and params after they have been cleaned.
 */
package com.dorritor.gateway.utils;

import com.dorritor.gateway.constant.SdkConstant;
import com.dorritor.gateway.enums.ParamPosition;
import com.dorritor.gateway.model.ApiRequest;

import java.util.Map;

public class RequestSigner {

    public static void sign(ApiRequest request, String appId, String secret) {
        // This must run first so that query pairs written into the path are counted in urlParams
        // and removed from the path that gets signed.
        splitPathParam(request);
        if (!CommonUtils.isEmpty(request.getPathParams())) {
            request.setPath(replacePathPlaceHolder(request.getPath(), request.getPathParams()));
        }
        // The same parameter string is used both in the URL and in the string to sign, so the two
        // cannot drift apart.
        String urlParams = CommonUtils.buildParamToStr(request.getQueryParams());
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(request.getBaseUrl()).append(request.getPath());
        if (!CommonUtils.isEmpty(request.getQueryParams())) {
            urlBuilder.append("?").append(urlParams);
        }
        request.setUrl(urlBuilder.toString());

        // 初始化一些Header头信息
        request.addHeader(SdkConstant.API_HTTP_HEADER_USER_AGENT, SdkConstant.API_USER_AGENT);
        request.addHeader(SdkConstant.API_X_CA_KEY, appId);
        request.addHeader(SdkConstant.API_X_CA_VERSION, SdkConstant.API_CA_VERSION_VALUE);

        // A Content-Type the caller set is kept; otherwise it defaults from the HTTP method. The
        // value read back below is part of the signed string.
        if (null == request.getFirstHeaderValue(SdkConstant.API_HTTP_HEADER_CONTENT_TYPE)) {
            request.addHeader(SdkConstant.API_HTTP_HEADER_CONTENT_TYPE, request.getMethod().getReqContentType());
        }
        if (null == request.getFirstHeaderValue(SdkConstant.API_HTTP_HEADER_ACCEPT)) {
            request.addHeader(SdkConstant.API_HTTP_HEADER_ACCEPT, request.getMethod().getAcceptContentType());
        }
        // 时间戳
        String currentTimeStamp = String.valueOf(CommonUtils.currentTimeStamp());
        // The same timestamp string goes into both the header and the string to sign.
        request.addHeader(SdkConstant.API_X_CA_TIMESTAMP, currentTimeStamp);

        // 签名算法选择，生成header的签名
        if (request.isSignature() && !CommonUtils.isEmpty(request.getSignatureMethod())) {
            request.addHeader(SdkConstant.API_X_CA_SIGNATURE_METHOD, request.getSignatureMethod());
            String base64Md5Str = MessageDigestUtil.base64AndMD5(request.getBody());
            System.out.println("contentMd5 = " + base64Md5Str);
            String strToSign = SignUtil.getSignStr(appId, request.getPath(), request.getMethod().getMethod(),
                    request.getFirstHeaderValue(SdkConstant.API_HTTP_HEADER_CONTENT_TYPE), urlParams, currentTimeStamp, base64Md5Str);
            String ciphertext = SignUtil.sign(request.getSignatureMethod(), strToSign, secret);
            System.out.println("signature = " + ciphertext);
            // 签名后密文
            request.addHeader(SdkConstant.API_X_CA_SIGNATURE, ciphertext);
        }
    }

    private static void splitPathParam(ApiRequest request) {
        // For example, "/users/{id}?page=2&size" gives the pair "page=2", which is added, and
        // "size", which is skipped because it has no value.
        String[] paths = request.getPath().split("\\?");
        if (paths != null && paths.length > 1) {
            String[] args = paths[1].split("&");
            for (String param : args) {
                String[] keyVals = param.split("=");
                // A query param already set with the same key wins. Only the text between the
                // first and second "=" is taken as the value.
                if (keyVals != null && keyVals.length > 1 &&
                        !request.getQueryParams().containsKey(keyVals[0]))
                    request.addParam(keyVals[0], keyVals[1], ParamPosition.QUERY);
            }
            request.setPath(paths[0]);
        }
    }

    private static String replacePathPlaceHolder(String path, Map<String, String> pathParams) {
        for (Map.Entry<String, String> entry : pathParams.entrySet()) {
            // For example, "/users/{id}" with id=7 becomes "/users/7". Placeholders without a
            // matching entry stay as they are.
            path = path.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return path;
    }
}
