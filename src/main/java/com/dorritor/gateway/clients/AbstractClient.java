/*
 * Abstract base for gateway HTTP clients: a subclass fills the package-private key, secret and
 * base URL fields in init and then serves synchronous or callback-based requests.
 */
package com.dorritor.gateway.clients;

import com.dorritor.gateway.model.ApiAsyncCallback;
import com.dorritor.gateway.model.ApiRequest;
import com.dorritor.gateway.model.ApiResponse;
import com.dorritor.gateway.model.WebInitParams;

public abstract class AbstractClient {

	String appKey;

	String appSecret;

	String baseUrl;

	public abstract void init(WebInitParams initParams);

	public abstract ApiResponse doSyncRequest(ApiRequest apiRequest);

	public abstract void doAsyncRequest(ApiRequest apiRequest, ApiAsyncCallback apiAsyncCallback);
}
