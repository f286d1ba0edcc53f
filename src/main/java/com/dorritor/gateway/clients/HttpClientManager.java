/*
 * Lazily creates one shared instance of each client type, using double-checked locking on volatile
 * fields; the instances are returned without init having been called on them.
 */
package com.dorritor.gateway.clients;

public class HttpClientManager {
	private volatile static OkHttp3Client okHttp3Client = null;
	private volatile static ApacheClient apacheClient=null;

	public static OkHttp3Client getOkHttp3ClientInstance() {
		if (okHttp3Client == null) {
			// Locks on the client class object, and the second null check inside the lock stops a
			// thread that waited here from building a second instance.
			synchronized (OkHttp3Client.class){
				if (okHttp3Client == null){
					okHttp3Client = new OkHttp3Client();
				}
			}
		}
		return okHttp3Client;
	}
	
	 public static ApacheClient getApacheClientInstance() {
			if (apacheClient == null) {
				synchronized (ApacheClient.class){
					if (apacheClient == null){
						apacheClient = new ApacheClient();
					}
				}
			}
		    return apacheClient;
	}
}
