package com.selvero.base.http;

import com.selvero.base.utils.LogUtils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Logs each request's method and URL, and its response's code and time; bodies stay unread.
 */
public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        LogUtils.d(request.method() + " " + request.urlString());
        Response response = chain.proceed(request);
        LogUtils.d(response.code() + " " + request.urlString() + " " + (System.nanoTime() - start) / 1000000 + "ms");
        return response;
    }
}
