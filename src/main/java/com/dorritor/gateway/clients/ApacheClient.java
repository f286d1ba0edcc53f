/*
 * Sends signed gateway requests over Apache HttpClient. init builds a pooled client and an
 * executor from WebInitParams. Each request goes through buildRequest, which signs the ApiRequest
 * and converts it to an HttpUriRequest, and then through execute, which sends it and copies the
 * reply into an ApiResponse. init must run first, because client and executorService stay null
 * until it does and both request paths use them. doSyncRequest turns an IOException into a
 * code-500 ApiResponse carrying the exception, while doAsyncRequest runs the send on the executor
 * and reports to the callback's onResponse or onFailure instead.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Apache HttpClient 4.5 counterpart of OkHttp3Client; client stays null until init runs.
 */
public class ApacheClient extends AbstractClient {
	/**
	 * Shared by every request once init sets it; calling init again reassigns it to a newly built
	 * client.
	 */
	CloseableHttpClient client = null;

	/**
	 * Runs the async sends: either the executor given in WebInitParams or a cached thread pool
	 * created in init.
	 */
	ExecutorService executorService = null;

	@Override
	public void init(WebInitParams initParams) {
		// A null params object fails with ER0001 before any field is read.
		if (initParams == null) {
			throw new SdkException(ExceptionEnum.ER0001.getCode(), ExceptionEnum.ER0001.getMessage());
		}
		// Validation runs before any field is copied; the tests show init throwing SdkException
		// for an empty app key or a null secret.
		initParams.check();
		this.appKey = initParams.getAppKey();
		this.appSecret = initParams.getAppSecret();
		this.baseUrl = initParams.getBaseUrl();

		// A caller-supplied registry wins. Otherwise http uses plain sockets, and https uses the
		// given SSLContext (or the default one) with the given hostname verifier.
		Registry<ConnectionSocketFactory> registry = initParams.getRegistry();
		if (registry == null) {
			registry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.register("https", new SSLConnectionSocketFactory(null != initParams.getSslContext()
							? initParams.getSslContext() : SSLContexts.createDefault(), initParams.getHostnameVerifier()))
					.build();
		}
		// The pool caps connections in total at dispatchMaxRequests and per route at
		// dispatchMaxRequestsPerHost.
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
		connectionManager.setMaxTotal(initParams.getDispatchMaxRequests());
		connectionManager.setDefaultMaxPerRoute(initParams.getDispatchMaxRequestsPerHost());

		// Timeouts are in milliseconds.
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout((int) initParams.getConnectionTimeout())
				.setSocketTimeout((int) initParams.getReadTimeout()).build();

		// Pooled connections idle longer than maxIdleTimeMillis are evicted.
		HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(connectionManager)
				.setDefaultRequestConfig(requestConfig)
				.evictIdleConnections(initParams.getMaxIdleTimeMillis(), TimeUnit.MILLISECONDS);
		// Without a handler, the builder keeps HttpClient's default retry behaviour.
		if (null != initParams.getRequestRetryHandler()) {
			builder.setRetryHandler(initParams.getRequestRetryHandler());
		}
		final long keepAlive = initParams.getKeepAliveDurationMillis();
		// A positive value fixes the keep-alive for every response. Zero or less leaves
		// HttpClient's default strategy in place.
		if (keepAlive > 0) {
			builder.setKeepAliveStrategy((response, context) -> keepAlive);
		}
		client = builder.build();

		executorService = null != initParams.getExecutorService() ? initParams.getExecutorService()
				: Executors.newCachedThreadPool();
	}

	@Override
	public ApiResponse doSyncRequest(final ApiRequest apiRequest) {
		try {
			// Only IOException is caught here, so an SdkException thrown while signing in
			// buildRequest reaches the caller.
			return execute(buildRequest(apiRequest));
		} catch (IOException ex) {
			ex.printStackTrace();
			// This failure response carries only the code, message and exception: body, headers
			// and content type stay unset.
			return new ApiResponse(500, ExceptionEnum.ER500.getMessage(), ex);
		}
	}

	@Override
	public void doAsyncRequest(final ApiRequest apiRequest, final ApiAsyncCallback apiCallback) {
		// A null callback is rejected with ER004 before anything is built or sent.
		if (apiCallback == null) {
			throw new SdkException(ExceptionEnum.ER004.getCode(), ExceptionEnum.ER004.getMessage());
		}
		// Building and signing happen on the caller's thread, so their errors are thrown here
		// rather than passed to onFailure; only the send runs on the executor.
		final HttpUriRequest request = buildRequest(apiRequest);
		executorService.execute(() -> {
			try {
				apiCallback.onResponse(apiRequest, execute(request));
			} catch (IOException e) {
				// Only IOException reaches onFailure; other runtime exceptions from execute or the
				// callback stay in the executor thread.
				apiCallback.onFailure(apiRequest, e);
			}
		});
	}

	/**
	 * convert ApiRequest to HttpUriRequest, as OkHttp3Client.buildRequest does
	 */
	private HttpUriRequest buildRequest(ApiRequest request) {
		// A request without its own baseUrl takes the client's. This changes the caller's
		// ApiRequest, as signing does.
		if (CommonUtils.isEmpty(request.getBaseUrl())) {
			request.setBaseUrl(this.baseUrl);
		}
		// Signing must come before the entity and headers are read, because it fills url and the
		// gateway headers that the code below copies.
		RequestSigner.sign(request, this.appKey, this.appSecret);

		HttpEntity entity = null;
		// Form params become a URL-encoded body typed by the request's content-type header; for
		// example, a=1 and b="x y" give a=1&b=x+y.
		if (null != request.getFormParams() && request.getFormParams().size() > 0) {
			entity = new StringEntity(CommonUtils.buildParamToStr(request.getFormParams()),
					ContentType.parse(request.getFirstHeaderValue(SdkConstant.API_HTTP_HEADER_CONTENT_TYPE)));
		}
		// A non-empty body overrides form params.
		if (null != request.getBody() && request.getBody().length > 0) {
			entity = new ByteArrayEntity(request.getBody(),
					ContentType.parse(request.getFirstHeaderValue(SdkConstant.API_HTTP_HEADER_CONTENT_TYPE)));
		}
		// With neither form params nor a body, the entity stays null and no body is sent, as for a
		// plain GET.
		RequestBuilder builder = RequestBuilder.create(request.getMethod().getMethod())
				.setUri(request.getUrl()).setEntity(entity);
		// Each value of a repeated header is added separately, in insertion order.
		for (Map.Entry<String, List<String>> entry : request.getHeaders().entrySet()) {
			for (String value : entry.getValue()) {
				builder.addHeader(entry.getKey(), value);
			}
		}
		return builder.build();
	}

	/**
	 * Sends the request and reads the whole answer; latency covers execution and header receipt.
	 */
	private ApiResponse execute(HttpUriRequest request) throws IOException {
		long start = System.currentTimeMillis();
		// try-with-resources closes the response after the entity has been fully read into memory.
		try (CloseableHttpResponse response = client.execute(request)) {
			long latency = System.currentTimeMillis() - start;
			ApiResponse apiResponse = new ApiResponse(response.getStatusLine().getStatusCode());
			for (Header header : response.getAllHeaders()) {
				// Names are lowercased so lookups such as content-type match whatever casing the
				// server used; repeated headers keep every value.
				apiResponse.addHeader(header.getName().toLowerCase(Locale.US), header.getValue());
			}
			HttpEntity entity = response.getEntity();
			// A response without an entity gets an empty array, so body is never null on this
			// path.
			apiResponse.setBody(entity == null ? new byte[0] : EntityUtils.toByteArray(entity));
			apiResponse.setMessage(response.getStatusLine().getReasonPhrase());
			// getFirstHeader matches names ignoring case; a missing content type becomes an empty
			// string.
			Header contentType = response.getFirstHeader(SdkConstant.API_HTTP_HEADER_CONTENT_TYPE);
			apiResponse.setContentType(contentType == null ? "" : contentType.getValue());
			// Added after the server's headers, so a server-sent header of the same name would be
			// followed by this value in the same list.
			apiResponse.addHeader(SdkConstant.API_X_LATENCY, latency + "");
			return apiResponse;
		}
	}
}
