/*
 * Wraps the sign-in reply, with the user's info nested inside. Data.getUserPath reads the mobile
 * from it to name the user's folder, and falls back to the root folder when the info or the mobile
 * is null.
 */
package com.drasarex.sdk.entrty;

/**
 * 登录(user.signin)的返回，info 是登录用户的信息；未登录时 info 为 null
 */
public class UserRes extends BaseResult {

    private InfoBean info;

    public InfoBean getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return "UserRes{" +
                "retCode=" + getRetCode() +
                ", comment='" + getComment() + '\'' +
                ", info=" + info +
                '}';
    }

    /**
     * 用户信息：手机号、昵称、头像地址
     */
    public static class InfoBean {

        private String mobile;
        private String name;
        private String portrait;

        public String getMobile() {
            return mobile;
        }

        /**
         * Unlike the reply's status, the user's fields can be changed after the object is built,
         * so the held info can follow edits such as a new name or portrait.
         */
        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPortrait() {
            return portrait;
        }

        public void setPortrait(String portrait) {
            this.portrait = portrait;
        }

        @Override
        public String toString() {
            return "InfoBean{" +
                    "mobile='" + mobile + '\'' +
                    ", name='" + name + '\'' +
                    ", portrait='" + portrait + '\'' +
                    '}';
        }
    }
}
