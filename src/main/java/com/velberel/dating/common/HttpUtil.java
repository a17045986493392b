/*
 * Sends an asynchronous GET to the given URL with a new OkHttpClient for each call; OkHttp
 * delivers the response or failure to the callback on its own worker thread.
 */
package com.velberel.dating.common;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUtil {

    public static void sendOkHttpRequest(String address, okhttp3.Callback callback){
                OkHttpClient client = new OkHttpClient();// OkHttpClient客户端
                Request request = new Request.Builder()// Request.Builder创建Request对象
                        .url(address)// 设置http的URL地址
                        .build();

                client.newCall(request).enqueue(callback); // 异步请求，Callback回调接口
    }
}
