/*
 * Base of every reply type here. The fields have no setters, so other code only reads them, and
 * subclasses print the status themselves in toString.
 */
package com.drasarex.sdk.entrty;

/**
 * 服务器通用返回：retCode 为 0 表示成功，否则 comment 是要提示给用户的文字
 */
public class BaseResult {

    private int retCode;
    private String comment;

    public int getRetCode() {
        return retCode;
    }

    public String getComment() {
        return comment;
    }

    @Override
    public String toString() {
        return "BaseResult{" +
                "retCode=" + retCode +
                ", comment='" + comment + '\'' +
                '}';
    }
}
