package com.drasarex.sdk.net.base;

import android.net.ParseException;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.MalformedJsonException;

import org.json.JSONException;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * 把请求中出现的异常(网络、HTTP、解析)统一转成 ResponeThrowable：一个错误码和一句中文提示
 */
public class ExceptionHandle {
    private static final String TAG = "ExceptionHandle";

    /**
     * 错误码
     */
    public static class ERROR {
        /** 未知错误 */
        public static final int UNKNOWN = 1000;
        /** 解析错误 */
        public static final int PARSE_ERROR = 1001;
        /** 网络错误 */
        public static final int NETWORK_ERROR = 1002;
        /** HTTP 错误 */
        public static final int HTTP_ERROR = 1003;
        /** 还没有接口地址(未 oauth) */
        public static final int NO_API = 1007;
        /** 请求参数错误 */
        public static final int PARAM_ERROR = 1008;
    }

    public static ResponeThrowable handleException(Throwable e) {
        if (e instanceof ResponeThrowable) {
            return (ResponeThrowable) e;
        }
        ResponeThrowable ex;
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            ex = new ResponeThrowable(e, ERROR.HTTP_ERROR, httpMessage(httpException));
        } else if (e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof ParseException
                || e instanceof MalformedJsonException) {
            ex = new ResponeThrowable(e, ERROR.PARSE_ERROR, "数据解析错误");
        } else if (e instanceof IOException) {
            ex = new ResponeThrowable(e, ERROR.NETWORK_ERROR, "网络错误");
        } else {
            ex = new ResponeThrowable(e, ERROR.UNKNOWN, "未知错误");
        }
        Log.i(TAG, "handleException: " + ex + " <- " + e);
        return ex;
    }

    /**
     * HTTP 错误：服务器在错误体里给了 comment 就用它
     */
    private static String httpMessage(HttpException e) {
        try {
            ResponseBody errorBody = e.response() == null ? null : e.response().errorBody();
            if (errorBody != null) {
                JsonObject json = new JsonParser().parse(errorBody.string()).getAsJsonObject();
                if (json.has("comment") && !json.get("comment").isJsonNull()) {
                    return json.get("comment").getAsString();
                }
            }
        } catch (Exception ignored) {
            // 错误体不是 JSON
        }
        return "网络错误";
    }

    /**
     * 交给订阅者的错误：code 是上面的错误码，message 是给用户看的中文提示
     */
    public static class ResponeThrowable extends Exception {
        public int code;
        public String message;

        public ResponeThrowable(int code, String message) {
            super(message);
            this.code = code;
            this.message = message;
        }

        public ResponeThrowable(Throwable throwable, int code, String message) {
            super(message, throwable);
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "ResponeThrowable{" +
                    "code=" + code +
                    ", message='" + message + '\'' +
                    '}';
        }
    }
}
