/*
 * Callback pair receiving either the response or the exception for an asynchronous request.
 */
package com.dorritor.gateway.model;

public interface ApiAsyncCallback {

    void onResponse(ApiRequest apiRequest, ApiResponse apiResponse);

    void onFailure(ApiRequest apiRequest, Exception e);
}
