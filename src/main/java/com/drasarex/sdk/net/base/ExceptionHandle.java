/*
 * Converts any throwable from a request into a ResponeThrowable that carries a short message for
 * the user and keeps the original as its cause. The checks run in order and the first match wins.
 */
package com.drasarex.sdk.net.base;

import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;

import retrofit2.HttpException;

/**
 * 把请求中出现的异常(网络、HTTP、解析)统一转成 ResponeThrowable：一句中文提示
 */
public class ExceptionHandle {

    public static ResponeThrowable handleException(Throwable e) {
        // Values that are already converted are returned as they are, so handling an error twice
        // never wraps it twice.
        if (e instanceof ResponeThrowable) {
            return (ResponeThrowable) e;
        }
        // Gson's MalformedJsonException is an IOException, so this check has to come before the
        // IOException check below; otherwise a parse failure would be reported as a network error.
        if (e instanceof JsonParseException || e instanceof MalformedJsonException) {
            return new ResponeThrowable("数据解析错误", e);
        }
        // HttpException covers responses with a non-2xx status, and IOException covers timeouts
        // and failed connections.
        if (e instanceof HttpException || e instanceof IOException) {
            return new ResponeThrowable("网络错误", e);
        }
        // Anything else, for example a NullPointerException inside a converter, gets the generic
        // message.
        return new ResponeThrowable("未知错误", e);
    }

    /**
     * 交给订阅者的错误，message 是给用户看的中文提示
     */
    public static class ResponeThrowable extends Exception {

        public ResponeThrowable(String message) {
            super(message);
        }

        public ResponeThrowable(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
