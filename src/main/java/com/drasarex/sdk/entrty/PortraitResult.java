/*
 * Adds one field to the shared status; read portrait only after checking that getRetCode is 0.
 */
package com.drasarex.sdk.entrty;

/**
 * 上传头像(user.setPortrait)的返回，portrait 是新头像的地址
 */
public class PortraitResult extends BaseResult {

    private String portrait;

    public String getPortrait() {
        return portrait;
    }

    @Override
    public String toString() {
        return "PortraitResult{" +
                "retCode=" + getRetCode() +
                ", comment='" + getComment() + '\'' +
                ", portrait='" + portrait + '\'' +
                '}';
    }
}
