package com.dorritor.gateway;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorritor.gateway.clients.AbstractClient;
import com.dorritor.gateway.clients.HttpClientManager;
import com.dorritor.gateway.enums.HttpMethod;
import com.dorritor.gateway.enums.ParamPosition;
import com.dorritor.gateway.exception.ExceptionEnum;
import com.dorritor.gateway.exception.SdkException;
import com.dorritor.gateway.model.ApiAsyncCallback;
import com.dorritor.gateway.model.ApiRequest;
import com.dorritor.gateway.model.ApiResponse;
import com.dorritor.gateway.model.WebInitParams;
import com.dorritor.gateway.signature.ISignFactory;
import com.dorritor.gateway.utils.RequestSigner;

import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Runs each job through both clients that HttpClientManager hands out, with MockWebServer on
 * 127.0.0.1 as the gateway.
 */
class GatewaySdkTest {

    private static final String KEY = "test-key";
    private static final String SECRET = "test-secret";
    private static final byte[] JSON = "{\"n\":2}".getBytes(UTF_8);

    private final MockWebServer server = new MockWebServer();

    /**
     * Both clients run every parameterized test. Each test re-inits the client, since the server
     * gets a new port each time.
     */
    static Stream<AbstractClient> clients() {
        return Stream.of(HttpClientManager.getOkHttp3ClientInstance(), HttpClientManager.getApacheClientInstance());
    }

    @BeforeEach
    void startGateway() throws IOException {
        // Port 0 lets the system pick a free port, which params() reads back through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @AfterEach
    void stopGateway() throws IOException {
        server.shutdown();
    }

    @ParameterizedTest
    @MethodSource("clients")
    void syncRequestsAreSignedAndAnswered(AbstractClient client) throws Exception {
        client.init(params());
        // Responses are served in enqueue order: the first to the GET, the second to the POST.
        server.enqueue(new MockResponse().setBody("{\"ok\":1}").setHeader("Content-Type", "application/json"));
        server.enqueue(new MockResponse().setBody("created"));

        // The path carries its own query. The expected request has the path param substituted, the
        // added query param before lang=en, and "a b" encoded as a+b.
        ApiRequest get = new ApiRequest(HttpMethod.GET, "/users/{id}?lang=en");
        get.addParam("id", "7", ParamPosition.PATH);
        get.addParam("q", "a b", ParamPosition.QUERY);
        ApiResponse response = client.doSyncRequest(get);
        assertEquals(200, response.getCode());
        assertEquals("{\"ok\":1}", new String(response.getBody(), UTF_8));
        assertEquals("application/json", response.getContentType());
        // The lower-case name works because the clients store response header names lowercased.
        assertEquals(Collections.singletonList("application/json"), response.getHeaders().get("content-type"));
        assertNotNull(response.getHeaders().get("x-latency"));
        // GET sends no body, so the MD5 of zero bytes goes into the signature.
        assertSigned(server.takeRequest(), HttpMethod.GET, "/users/7", "q=a+b&lang=en", new byte[0]);

        ApiRequest post = new ApiRequest(HttpMethod.POST_JSON, "/orders");
        post.setBody(JSON);
        assertEquals("created", new String(client.doSyncRequest(post).getBody(), UTF_8));
        RecordedRequest recorded = server.takeRequest();
        // With no query params, the signed string holds an empty line for the query.
        assertSigned(recorded, HttpMethod.POST_JSON, "/orders", "", JSON);
        assertEquals("{\"n\":2}", recorded.getBody().readUtf8());
    }

    @ParameterizedTest
    @MethodSource("clients")
    void asyncRequestReachesOnResponse(AbstractClient client) throws Exception {
        client.init(params());
        server.enqueue(new MockResponse().setResponseCode(201).setBody("done"));
        ApiRequest post = new ApiRequest(HttpMethod.POST_JSON, "/orders");
        post.setBody(JSON);

        // The cast fails the test if the callback delivered an exception instead of an
        // ApiResponse.
        ApiResponse response = (ApiResponse) sendAsync(client, post);
        assertEquals(201, response.getCode());
        assertEquals("done", new String(response.getBody(), UTF_8));
        assertNotNull(response.getHeaders().get("x-latency"));
        assertSigned(server.takeRequest(), HttpMethod.POST_JSON, "/orders", "", JSON);
    }

    @ParameterizedTest
    @MethodSource("clients")
    void failuresAndMissingCallbackAreReported(AbstractClient client) throws Exception {
        client.init(params());
        // The server sends headers and then drops the connection mid-body, so reading the entity
        // throws an IOException that reaches onFailure.
        server.enqueue(new MockResponse().setBody("cut short").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        assertInstanceOf(IOException.class, sendAsync(client, new ApiRequest(HttpMethod.GET, "/cut")));
        // After shutdown, connections are refused. The sync path turns that into code 500 with the
        // ER500 message, and the async path into onFailure.
        server.shutdown();

        ApiResponse down = client.doSyncRequest(new ApiRequest(HttpMethod.GET, "/down"));
        assertEquals(500, down.getCode());
        assertEquals(ExceptionEnum.ER500.getMessage(), down.getMessage());
        assertInstanceOf(IOException.class, sendAsync(client, new ApiRequest(HttpMethod.GET, "/down")));
        // The null callback is checked before sending, so this throws even with the server down.
        assertSdkError(ExceptionEnum.ER004, () -> client.doAsyncRequest(new ApiRequest(HttpMethod.GET, "/down"), null));
    }

    @ParameterizedTest
    @MethodSource("clients")
    void initRejectsMissingCredentials(AbstractClient client) {
        // Only the null case pins the exact error; the empty key and null secret just have to
        // throw SdkException.
        assertSdkError(ExceptionEnum.ER0001, () -> client.init(null));
        WebInitParams noKey = params();
        noKey.setAppKey("");
        assertThrows(SdkException.class, () -> client.init(noKey));
        WebInitParams noSecret = params();
        noSecret.setAppSecret(null);
        assertThrows(SdkException.class, () -> client.init(noSecret));
    }

    @ParameterizedTest
    @MethodSource("clients")
    void formParamsGoIntoTheBody(AbstractClient client) throws Exception {
        client.init(params());
        // An empty MockResponse answers 200 with no body; only the recorded request matters here.
        server.enqueue(new MockResponse());
        ApiRequest form = new ApiRequest(HttpMethod.POST_FORM, "/forms");
        form.addParam("a", "1", ParamPosition.FORM);
        form.addParam("b", "x y", ParamPosition.FORM);
        client.doSyncRequest(form);

        RecordedRequest recorded = server.takeRequest();
        // Form params count as neither query nor body in the signature: the query is empty and the
        // MD5 is of zero bytes, even though a=1&b=x+y is sent as the body.
        assertSigned(recorded, HttpMethod.POST_FORM, "/forms", "", new byte[0]);
        assertEquals("a=1&b=x+y", recorded.getBody().readUtf8());
    }

    @Test
    void signerBuildsUrlHeadersAndSignature() throws Exception {
        // Calls the signer alone with no server, so baseUrl is set on the request itself.
        ApiRequest request = new ApiRequest(HttpMethod.POST_JSON, "/users/{id}");
        request.setBaseUrl("http://gateway.test");
        request.setBody(JSON);
        request.addParam("id", "7", ParamPosition.PATH);
        request.addParam("q", "1", ParamPosition.QUERY);
        request.addParam("x-tag", "t", ParamPosition.HEADER);
        request.addHeader("accept", "text/plain");
        RequestSigner.sign(request, KEY, SECRET);

        assertEquals("http://gateway.test/users/7?q=1", request.getUrl());
        assertEquals("t", request.getFirstHeaderValue("x-tag"));
        assertEquals("text/plain", request.getFirstHeaderValue("accept"));
        // HMAC-SHA256 comes from ApiRequest's field default, since nothing here sets the method.
        assertEquals(ISignFactory.HMACSHA256, request.getFirstHeaderValue("x-ca-signature-method"));
        // The timestamp is read back from the header so the expected signature uses the same
        // value.
        assertEquals(expectedSignature(ISignFactory.HMACSHA256, HttpMethod.POST_JSON, "/users/7", "q=1",
                request.getFirstHeaderValue("x-ca-timestamp"), JSON), request.getFirstHeaderValue("x-ca-signature"));
    }

    @Test
    void signatureMethodRules() throws Exception {
        // The algorithm is chosen per request, and the expectation is computed with the same one.
        ApiRequest sha1 = new ApiRequest(HttpMethod.GET, "/items");
        sha1.setSignatureMethod(ISignFactory.HMACSHA1);
        RequestSigner.sign(sha1, KEY, SECRET);
        assertEquals(expectedSignature(ISignFactory.HMACSHA1, HttpMethod.GET, "/items", "",
                sha1.getFirstHeaderValue("x-ca-timestamp"), new byte[0]), sha1.getFirstHeaderValue("x-ca-signature"));

        ApiRequest off = new ApiRequest(HttpMethod.GET, "/items");
        off.setSignature(false);
        ApiRequest noMethod = new ApiRequest(HttpMethod.GET, "/items");
        noMethod.setSignatureMethod(null);
        // Both a disabled flag and a null method skip signing entirely.
        for (ApiRequest unsigned : new ApiRequest[] {off, noMethod}) {
            RequestSigner.sign(unsigned, KEY, SECRET);
            assertNull(unsigned.getFirstHeaderValue("x-ca-signature"));
            assertNull(unsigned.getFirstHeaderValue("x-ca-signature-method"));
        }

        ApiRequest unknown = new ApiRequest(HttpMethod.GET, "/items");
        unknown.setSignatureMethod("HmacMD5");
        // An algorithm name the signers do not support makes sign throw SdkException.
        assertThrows(SdkException.class, () -> RequestSigner.sign(unknown, KEY, SECRET));
        // Also checks that addParam rejects a null value with ER0003, separately from signing.
        assertSdkError(ExceptionEnum.ER0003, () -> unknown.addParam("k", null, ParamPosition.QUERY));
    }

    private WebInitParams params() {
        WebInitParams params = new WebInitParams();
        params.setAppKey(KEY);
        params.setAppSecret(SECRET);
        params.setBaseUrl("http://127.0.0.1:" + server.getPort());
        return params;
    }

    /**
     * Sends asynchronously and gives what the callback received: the ApiResponse or the exception.
     */
    private static Object sendAsync(AbstractClient client, ApiRequest request) throws Exception {
        // Completed once, by whichever callback fires, with either the response or the exception.
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        client.doAsyncRequest(request, new ApiAsyncCallback() {
            @Override
            public void onResponse(ApiRequest apiRequest, ApiResponse apiResponse) {
                outcome.complete(apiResponse);
            }

            @Override
            public void onFailure(ApiRequest apiRequest, Exception e) {
                outcome.complete(e);
            }
        });
        // Waits at most ten seconds, so a callback that never fires fails the test with a timeout
        // instead of hanging it.
        return outcome.get(10, TimeUnit.SECONDS);
    }

    private static void assertSigned(RecordedRequest recorded, HttpMethod method, String path, String query,
                                     byte[] body) throws Exception {
        assertEquals(method.getMethod(), recorded.getMethod());
        // The recorded path includes the query, for example /users/7?q=a+b&lang=en.
        assertEquals(query.isEmpty() ? path : path + "?" + query, recorded.getPath());
        assertEquals(KEY, recorded.getHeader("x-ca-key"));
        assertEquals("1.0.0", recorded.getHeader("x-ca-version"));
        assertEquals(method.getReqContentType(), recorded.getHeader("content-type"));
        assertEquals(method.getAcceptContentType(), recorded.getHeader("accept"));
        assertEquals("SHIJI-GATEWAY-SDK", recorded.getHeader("user-agent"));
        // Every request the clients send in these tests uses the default HMAC-SHA256.
        assertEquals(expectedSignature(ISignFactory.HMACSHA256, method, path, query,
                recorded.getHeader("x-ca-timestamp"), body), recorded.getHeader("x-ca-signature"));
    }

    /**
     * The signature the gateway expects, computed here without the SDK's signers.
     */
    private static String expectedSignature(String algorithm, HttpMethod method, String path, String query,
                                            String timestamp, byte[] body) throws Exception {
        // Base64 of the body's MD5, then the seven values joined by newlines, then the HMAC of
        // their UTF-8 bytes keyed by the secret, Base64-encoded.
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
        String strToSign = String.join("\n", KEY, path, method.getMethod(), method.getReqContentType(), query,
                timestamp, md5);
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(SECRET.getBytes(UTF_8), algorithm));
        return Base64.getEncoder().encodeToString(mac.doFinal(strToSign.getBytes(UTF_8)));
    }

    private static void assertSdkError(ExceptionEnum error, Executable executable) {
        SdkException ex = assertThrows(SdkException.class, executable);
        // SdkException messages take the form code:<code>,message:<message>, so comparing the
        // whole string pins both parts.
        assertEquals("code:" + error.getCode() + ",message:" + error.getMessage(), ex.getMessage());
    }
}
