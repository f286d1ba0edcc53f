/*
 * Runs one sync GET and one async POST_JSON per client against the gateway at args[0], with a
 * two-thread executor passed through WebInitParams. A CountDownLatch sized to the number of
 * clients holds main until every callback, success or failure, has counted down. Only then is the
 * executor shut down, so its threads no longer keep the JVM running.
 */
package com.dorritor.gateway.example;

import com.dorritor.gateway.clients.AbstractClient;
import com.dorritor.gateway.clients.HttpClientManager;
import com.dorritor.gateway.enums.HttpMethod;
import com.dorritor.gateway.enums.ParamPosition;
import com.dorritor.gateway.model.ApiAsyncCallback;
import com.dorritor.gateway.model.ApiRequest;
import com.dorritor.gateway.model.ApiResponse;
import com.dorritor.gateway.model.WebInitParams;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends a signed GET synchronously and a POST_JSON asynchronously through each client.
 * Arguments: base URL, app key, app secret.
 */
public class GatewayExample {

    public static void main(String[] args) throws InterruptedException {
        ExecutorService executor = Executors.newFixedThreadPool(2);
        WebInitParams params = new WebInitParams();
        params.setBaseUrl(args[0]);
        params.setAppKey(args[1]);
        params.setAppSecret(args[2]);
        params.setExecutorService(executor);

        AbstractClient[] clients = {HttpClientManager.getOkHttp3ClientInstance(), HttpClientManager.getApacheClientInstance()};
        CountDownLatch done = new CountDownLatch(clients.length);
        for (AbstractClient client : clients) {
            // The same params object initialises both clients; ApacheClient uses the supplied
            // executor instead of creating its own pool.
            client.init(params);
            String name = client.getClass().getSimpleName();

            ApiRequest get = new ApiRequest(HttpMethod.GET, "/users/{id}");
            get.addParam("id", "7", ParamPosition.PATH);
            get.addParam("lang", "en", ParamPosition.QUERY);
            // The sync call blocks, so its result is printed before the async POST is even queued.
            print(name + " sync GET", client.doSyncRequest(get));

            ApiRequest post = new ApiRequest(HttpMethod.POST_JSON, "/orders");
            post.setBody("{\"item\":1,\"count\":2}".getBytes(StandardCharsets.UTF_8));
            client.doAsyncRequest(post, new ApiAsyncCallback() {
                @Override
                public void onResponse(ApiRequest apiRequest, ApiResponse apiResponse) {
                    print(name + " async POST_JSON", apiResponse);
                    // Each callback branch must count down, or await in main would block forever.
                    done.countDown();
                }

                @Override
                public void onFailure(ApiRequest apiRequest, Exception e) {
                    System.out.println(name + " async POST_JSON failed: " + e);
                    done.countDown();
                }
            });
        }
        done.await();
        executor.shutdown();
    }

    /**
     * Synchronized so that output from main and from executor threads does not interleave within
     * one response.
     */
    private static synchronized void print(String title, ApiResponse response) {
        System.out.println("=== " + title + ": " + response.getCode() + " " + response.getMessage()
                + ", x-latency " + response.getHeaders().get("x-latency"));
        // A failure response from doSyncRequest can carry a null body, hence the check.
        if (response.getBody() != null) {
            System.out.println(new String(response.getBody(), StandardCharsets.UTF_8));
        }
    }
}
