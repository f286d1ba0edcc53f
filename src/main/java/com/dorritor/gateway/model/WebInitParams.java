/*
 * Mutable settings bag for the gateway client, grouping credentials, endpoint, timeouts, SSL
 * material, connection-pool tuning and dispatch limits. Lombok's @Data supplies the accessors, so
 * callers fill fields through setters and then call check(). Reference-typed settings without a
 * default start as null.
 */
package com.dorritor.gateway.model;

import com.dorritor.gateway.enums.WebScheme;
import com.dorritor.gateway.exception.SdkException;
import com.dorritor.gateway.utils.CommonUtils;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import lombok.Data;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.config.Registry;
import org.apache.http.conn.socket.ConnectionSocketFactory;

@Data
public class WebInitParams {

    private String appKey;
    private String appSecret;
    private String baseUrl;
    private String host;
    private WebScheme scheme;
    /**
     * The connection, read and write timeouts each default to 10 * 1000 = 10000.
     */
    private long connectionTimeout = 10 * 1000;
    private long readTimeout = 10 * 1000;
    private long writeTimeout = 10 * 1000;

    // ssl config
    private KeyManager[] keyManagers = null;
    private SSLSocketFactory sslSocketFactory = null;
    private SSLContext sslContext = null;
    private X509TrustManager x509TrustManager = null;
    private HostnameVerifier hostnameVerifier = null;
    private SecureRandom secureRandom = null;

    // httpclient management
    private HttpRequestRetryHandler requestRetryHandler = null;
    /**
     * Unlike the other reference fields, the registry has no explicit initializer, though it still
     * starts as null.
     */
    private Registry<ConnectionSocketFactory> registry;
    private int maxIdleConnections = 30;
    private long maxIdleTimeMillis = 30 * 1000; //default 30 seconds
    private long keepAliveDurationMillis = -1;

    /**
     * Dispatch defaults allow 64 requests overall and 10 per host.
     */
    private int dispatchMaxRequests = 64;
    private int dispatchMaxRequestsPerHost = 10;

    private Runnable idleCallback = null;
    private ExecutorService executorService = null;

    /**
     * Throws SdkException when the app key or the app secret is null or empty.
     */
    public void check() {
        // Only the credentials are validated, so baseUrl, host, scheme and every tuning value pass
        // through unchecked.
        if (CommonUtils.isEmpty(this.appKey)
                || CommonUtils.isEmpty(this.appSecret)) {
            throw new SdkException("app key or app secret must be initialed");
        }
    }
}
