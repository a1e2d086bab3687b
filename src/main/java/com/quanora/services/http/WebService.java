/*
 * Sends GET and POST requests through one shared asynchronous client, setting its connect timeout
 * to 60000 ms before each request; responses arrive on the supplied handler.
 */
package com.quanora.services.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class WebService {

    private static AsyncHttpClient sClient = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        sClient.setConnectTimeout(60000);
        sClient.get(url, params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        sClient.setConnectTimeout(60000);
        sClient.post(url, params, responseHandler);
    }
}
