/*
 * Adds no fields; it only gives the sign-out reply its own type and toString.
 */
package com.drasarex.sdk.entrty;

/**
 * 退出登录(user.signout)的返回，只有 retCode 和 comment
 */
public class SimpleRes extends BaseResult {

    @Override
    public String toString() {
        return "SimpleRes{" +
                "retCode=" + getRetCode() +
                ", comment='" + getComment() + '\'' +
                '}';
    }
}
