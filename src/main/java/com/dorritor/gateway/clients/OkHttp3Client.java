/*
 * Sends signed gateway requests through OkHttp. init validates the settings, copies key, secret
 * and base URL, and builds one OkHttpClient with the given connection pool, dispatcher, TLS and
 * timeouts; both request methods use that client, so init must come first. Each request goes
 * through buildRequest, which applies the default base URL, signs the request and converts it,
 * then getApiResponse copies the reply into an ApiResponse, which gets an added latency header.
 * Sync failures come back as a status 500 ApiResponse, while async failures go to the caller's
 * callback.
 */
package com.dorritor.gateway.clients;

import com.dorritor.gateway.constant.SdkConstant;
import com.dorritor.gateway.exception.ExceptionEnum;
import com.dorritor.gateway.exception.SdkException;
import com.dorritor.gateway.model.ApiAsyncCallback;
import com.dorritor.gateway.model.ApiRequest;
import com.dorritor.gateway.model.ApiResponse;
import com.dorritor.gateway.model.WebInitParams;
import com.dorritor.gateway.utils.CommonUtils;
import com.dorritor.gateway.utils.RequestSigner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

public class OkHttp3Client extends AbstractClient {
	/**
	 * Null until init runs; the request methods use it without a null check.
	 */
	OkHttpClient client = null;

	@Override
	public void init(WebInitParams initParams) {
		// A null settings object is reported with the ER0001 code and message.
		if (initParams == null) {
			throw new SdkException(ExceptionEnum.ER0001.getCode(), ExceptionEnum.ER0001.getMessage());
		}
		initParams.check();
		this.appKey = initParams.getAppKey();
		this.appSecret = initParams.getAppSecret();
		this.baseUrl = initParams.getBaseUrl();

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// Custom TLS applies only when both the socket factory and the trust manager are given;
		// either one alone is ignored and OkHttp's defaults stay.
		if (null != initParams.getX509TrustManager() && null != initParams.getSslSocketFactory()) {
			builder.sslSocketFactory(initParams.getSslSocketFactory(), initParams.getX509TrustManager());
		}
		if (null != initParams.getHostnameVerifier()) {
			builder.hostnameVerifier(initParams.getHostnameVerifier());
		}
		// Keeps up to getMaxIdleConnections idle connections and evicts each after
		// getMaxIdleTimeMillis milliseconds.
		ConnectionPool connectionPool = new ConnectionPool(initParams.getMaxIdleConnections(),
				initParams.getMaxIdleTimeMillis(), TimeUnit.MILLISECONDS);

		final Dispatcher dispatcher;
		// A caller-supplied executor runs the enqueued calls; without one, OkHttp's Dispatcher
		// creates its own.
		if (null != initParams.getExecutorService()) {
			dispatcher = new Dispatcher(initParams.getExecutorService());
		} else {
			dispatcher = new Dispatcher();
		}
		if (null != initParams.getIdleCallback()) {
			dispatcher.setIdleCallback(initParams.getIdleCallback());
		}
		// These limits govern only enqueued calls, total and per host; execute in doSyncRequest is
		// not held back by them.
		dispatcher.setMaxRequests(initParams.getDispatchMaxRequests());
		dispatcher.setMaxRequestsPerHost(initParams.getDispatchMaxRequestsPerHost());

		// All three timeouts are read as milliseconds.
		client = builder.connectionPool(connectionPool).dispatcher(dispatcher)
				.readTimeout(initParams.getReadTimeout(), TimeUnit.MILLISECONDS)
				.writeTimeout(initParams.getWriteTimeout(), TimeUnit.MILLISECONDS)
				.connectTimeout(initParams.getConnectionTimeout(), TimeUnit.MILLISECONDS).build();
	}

	@Override
	public ApiResponse doSyncRequest(final ApiRequest apiRequest) {
		// 组装Request对象
		Request request = buildRequest(apiRequest);
		// Latency is taken after execute returns the headers, so it excludes both building and
		// signing the request and reading the body in getApiResponse.
		long start = System.currentTimeMillis();
		Call call = client.newCall(request);
		try {
			Response response = call.execute();
			long latency = System.currentTimeMillis() - start;
			ApiResponse apiResponse = getApiResponse(apiRequest, response);
			apiResponse.addHeader(SdkConstant.API_X_LATENCY, latency + "");
			return apiResponse;
		} catch (IOException ex) {
			ex.printStackTrace();
			return new ApiResponse(500, ExceptionEnum.ER500.getMessage(), ex);
		}
	}

	@Override
	public void doAsyncRequest(final ApiRequest apiRequest, final ApiAsyncCallback apiCallback) {
		// Checked before signing or sending, so a missing callback throws on the caller's thread.
		if (apiCallback == null) {
			throw new SdkException(ExceptionEnum.ER004.getCode(), ExceptionEnum.ER004.getMessage());
		}
		// 组装Request对象
		Request request = buildRequest(apiRequest);
		// Final so the anonymous callback can capture it; the latency below is measured on the
		// dispatcher thread when the headers arrive.
		final long start = System.currentTimeMillis();
		Call call = client.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Transport failures go straight to the caller together with the original request.
				apiCallback.onFailure(apiRequest, e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				long latency = System.currentTimeMillis() - start;
				System.out.println("网关异步回调 latency："+latency);
				// 处理请求返回值; a body that fails to read is reported to onFailure
				ApiResponse apiResponse;
				try {
					apiResponse = getApiResponse(apiRequest, response);
				} catch (IOException e) {
					apiCallback.onFailure(apiRequest, e);
					return;
				}
				apiResponse.addHeader(SdkConstant.API_X_LATENCY, latency + "");
				apiCallback.onResponse(apiRequest, apiResponse);
			}
		});
	}

	/**
	 * convert ApiRequest to okhttp3.Request
	 *
	 * @param request
	 *            http request parameters
	 * @return okhttp3.Request
	 */
	private Request buildRequest(ApiRequest request) {
		// An empty base URL on the request falls back to the one from init, which changes the
		// caller's ApiRequest object.
		if (CommonUtils.isEmpty(request.getBaseUrl())) {
			request.setBaseUrl(this.baseUrl);
		}

		// Uses the key and secret from init; it runs after the base URL default is applied and
		// before the headers are copied into the OkHttp request below.
		RequestSigner.sign(request, this.appKey, this.appSecret);

		RequestBody requestBody = null;
		// form params
		if (null != request.getFormParams() && request.getFormParams().size() > 0) {
			// Form params become one encoded string via CommonUtils.buildParamToStr, with the
			// media type taken from the request's first content-type header.
			requestBody = RequestBody.create(MediaType.parse(request.getFirstHeaderValue(SdkConstant.API_HTTP_HEADER_CONTENT_TYPE)),
					CommonUtils.buildParamToStr(request.getFormParams()));

		}
		// A raw body replaces the form body built above, so when both are set the form params are
		// not sent.
		if (null != request.getBody() && request.getBody().length > 0) {
			requestBody = RequestBody.create(MediaType.parse(request.getFirstHeaderValue(SdkConstant.API_HTTP_HEADER_CONTENT_TYPE)),
					request.getBody());

		}
		// A null body is passed for GET; POST, PUT and PATCH with neither get an empty one, as
		// OkHttp rejects a null body for them.
		if (null == requestBody && HttpMethod.requiresRequestBody(request.getMethod().getMethod())) {
			requestBody = RequestBody.create(MediaType.parse(request.getFirstHeaderValue(SdkConstant.API_HTTP_HEADER_CONTENT_TYPE)),
					new byte[0]);
		}
		// The enum's verb is the method sent, e.g. POST_JSON and POST_FORM both send "POST".
		return new Request.Builder()
				.method(request.getMethod().getMethod(), requestBody)
				.url(request.getUrl())
				.headers(buildHeadersFromMap(request.getHeaders()))
				.build();
	}

	/**
	 * Flattens the multimap into alternating name and value strings for Headers.of, e.g. accept
	 * mapped to [a, b] becomes accept, a, accept, b, giving two header lines; a key with an empty
	 * list adds nothing.
	 */
	private Headers buildHeadersFromMap(Map<String, List<String>> map) {
		List<String> nameAndValues = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			for (String value : entry.getValue()) {
				nameAndValues.add(entry.getKey());
				nameAndValues.add(value);
			}
		}
		return Headers.of(nameAndValues.toArray(new String[nameAndValues.size()]));
	}

	/**
	 * convert Response to ApiResponse
	 *
	 * @param response
	 *            http return
	 * @return ApiResponse 网关中使用的返回对象
	 */
	private ApiResponse getApiResponse(ApiRequest apiRequest, Response response) throws IOException {
		// The body is read fully into a byte array before the response is closed; a reply with no
		// content-type header gets an empty string as its content type.
		ApiResponse apiResponse = new ApiResponse(response.code());
		apiResponse.setHeaders(response.headers().toMultimap());
		apiResponse.setBody(response.body().bytes());
		apiResponse.setMessage(response.message());
		apiResponse.setContentType(response.header(SdkConstant.API_HTTP_HEADER_CONTENT_TYPE, ""));
		response.close();
		return apiResponse;
	}

}
