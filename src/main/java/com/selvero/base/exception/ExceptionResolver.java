/*
 * Maps a failed request to a short Chinese text for the user. getExceptionComment works from the
 * exception's type, and getHttpCodeComment works from an HTTP status code.
 */
package com.selvero.base.exception;

import com.squareup.okhttp.internal.http.RequestException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Short texts for a person about a failed request.
 */
public class ExceptionResolver {

    /**
     * The checks run in order and the first match wins. Any other exception, and null as well
     * (instanceof is false for null), falls through to the generic network text.
     */
    public static String getExceptionComment(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return "连接服务器超时";
        } else if (e instanceof UnknownHostException) {
            return "找不到服务器";
        } else if (e instanceof ConnectException) {
            return "无法连接服务器";
        } else if (e instanceof RequestException) {
            return "请求失败";
        }
        return "网络错误";
    }

    /**
     * 401 and 403 share one text, and every code of 500 or more gets the server text. Anything
     * else, such as 400 or 302, gets the generic text with the code appended, e.g. 请求失败(400).
     */
    public static String getHttpCodeComment(int code) {
        if (code == 401 || code == 403) {
            return "没有访问权限(" + code + ")";
        } else if (code == 404) {
            return "请求的内容不存在(404)";
        } else if (code >= 500) {
            return "服务器错误(" + code + ")";
        }
        return "请求失败(" + code + ")";
    }
}
