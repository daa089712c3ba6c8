/*
 * Holds a parsed configuration response: a result code, a comment, an access token with its
 * lifetime in seconds, and named strings grouped by area such as user, album and resource.
 * getToken is the only method with logic. It hands out the token only while less than 90% of its
 * lifetime has passed since the generation time; otherwise it clears the token and returns null.
 * Callers must therefore set both the token and tokenGeneratedTime, in milliseconds, whenever a
 * new token arrives. The nested ApisBean and its groups are plain holders with one string per
 * operation name.
 */
package com.drasarex.sdk.entrty;

/**
 * 接口管理
 * 是一个解析好的数据类
 */

public class ApiManager {

    private int retCode;
    /**
     * Token lifetime in seconds; getToken multiplies it by 1000 to compare it with milliseconds.
     */
    private int expire;
    private String token;
    /**
     * Typed with Apis.ApisBean, not the ApisBean nested below, so the groups read through getApis
     * come from that class.
     */
    private Apis.ApisBean apis;
    private String comment;

    /**
     * Milliseconds since the epoch, compared with System.currentTimeMillis in getToken; it stays 0
     * until set.
     */
    private long tokenGeneratedTime;//生成token的时间


    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public int getExpire() {
        return expire;
    }

    /**
     * Example: expire 7200 gives a limit of 7200 × 0.9 × 1000 = 6,480,000 ms, so a token generated
     * at time T is returned until T + 6480 s and null after that. If tokenGeneratedTime is left at
     * 0, the elapsed time is the whole clock value, so the token counts as stale. expire × 0.9 is
     * a double, so large expire values do not overflow int.
     */
    public String getToken() {
        if(System.currentTimeMillis()-getTokenGeneratedTime() < expire * 0.9 * 1000){//如果没有超过过期时间的90%就给他过去 否则给个空逼他重新获取
            return token;

        }
        // Clearing the field means later calls keep returning null until setToken stores a new
        // token.
        token = null;
        return token;



    }

    public long getTokenGeneratedTime() {
        return tokenGeneratedTime;
    }

    public void setTokenGeneratedTime(long tokenGeneratedTime) {
        this.tokenGeneratedTime = tokenGeneratedTime;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }

    /**
     * Does not update tokenGeneratedTime. Call setTokenGeneratedTime with the new time as well, or
     * getToken may clear the fresh token at once.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public Apis.ApisBean getApis() {
        return apis;
    }

    public void setApis(Apis.ApisBean apis) {
        this.apis = apis;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Groups the named strings by area. Each field here is typed from the matching Apis.ApisBean
     * group rather than from the classes nested below.
     */
    public static class ApisBean {

        private Apis.ApisBean.AuthBean auth;
        private Apis.ApisBean.UserBean user;
        private Apis.ApisBean.AlbumBean album;
        private Apis.ApisBean.ResourceBean resource;
        private Apis.ApisBean.ShareCodeResBean shareCodeRes;
        private Apis.ApisBean.MessageBean message;
        private Apis.ApisBean.EffectBean effect;
        private Apis.ApisBean.LegalBean legal;

        public Apis.ApisBean.AuthBean getAuth() {
            return auth;
        }

        public void setAuth(Apis.ApisBean.AuthBean auth) {
            this.auth = auth;
        }

        public Apis.ApisBean.UserBean getUser() {
            return user;
        }

        public void setUser(Apis.ApisBean.UserBean user) {
            this.user = user;
        }

        public Apis.ApisBean.AlbumBean getAlbum() {
            return album;
        }

        public void setAlbum(Apis.ApisBean.AlbumBean album) {
            this.album = album;
        }

        public Apis.ApisBean.ResourceBean getResource() {
            return resource;
        }

        public void setResource(Apis.ApisBean.ResourceBean resource) {
            this.resource = resource;
        }

        public Apis.ApisBean.ShareCodeResBean getShareCodeRes() {
            return shareCodeRes;
        }

        public void setShareCodeRes(Apis.ApisBean.ShareCodeResBean shareCodeRes) {
            this.shareCodeRes = shareCodeRes;
        }

        public Apis.ApisBean.MessageBean getMessage() {
            return message;
        }

        public void setMessage(Apis.ApisBean.MessageBean message) {
            this.message = message;
        }

        public Apis.ApisBean.EffectBean getEffect() {
            return effect;
        }

        public void setEffect(Apis.ApisBean.EffectBean effect) {
            this.effect = effect;
        }

        public Apis.ApisBean.LegalBean getLegal() {
            return legal;
        }

        public void setLegal(Apis.ApisBean.LegalBean legal) {
            this.legal = legal;
        }

        /**
         * The auth group. Its expire is a String and is separate from ApiManager's int expire,
         * which getToken uses.
         */
        public static class AuthBean {

            private String keepAlive;
            private String expire;

            public String getKeepAlive() {
                return keepAlive;
            }

            public void setKeepAlive(String keepAlive) {
                this.keepAlive = keepAlive;
            }

            public String getExpire() {
                return expire;
            }

            public void setExpire(String expire) {
                this.expire = expire;
            }
        }

        /**
         * Ten strings for user operations. Fields whose names already start with get or set get a
         * doubled accessor prefix, for example getGetVerifyCode and getSetBasicInfo.
         */
        public static class UserBean {

            private String signup;
            private String getVerifyCode;
            private String verifyMobile;
            private String signin;
            private String signout;
            private String getInfo;
            private String setBasicInfo;
            private String modifyPassword;
            private String setPortrait;
            private String resetPassword;

            public String getSignup() {
                return signup;
            }

            public void setSignup(String signup) {
                this.signup = signup;
            }

            public String getGetVerifyCode() {
                return getVerifyCode;
            }

            public void setGetVerifyCode(String getVerifyCode) {
                this.getVerifyCode = getVerifyCode;
            }

            public String getVerifyMobile() {
                return verifyMobile;
            }

            public void setVerifyMobile(String verifyMobile) {
                this.verifyMobile = verifyMobile;
            }

            public String getSignin() {
                return signin;
            }

            public void setSignin(String signin) {
                this.signin = signin;
            }

            public String getSignout() {
                return signout;
            }

            public void setSignout(String signout) {
                this.signout = signout;
            }

            public String getGetInfo() {
                return getInfo;
            }

            public void setGetInfo(String getInfo) {
                this.getInfo = getInfo;
            }

            public String getSetBasicInfo() {
                return setBasicInfo;
            }

            public void setSetBasicInfo(String setBasicInfo) {
                this.setBasicInfo = setBasicInfo;
            }

            public String getModifyPassword() {
                return modifyPassword;
            }

            public void setModifyPassword(String modifyPassword) {
                this.modifyPassword = modifyPassword;
            }

            public String getSetPortrait() {
                return setPortrait;
            }

            public void setSetPortrait(String setPortrait) {
                this.setPortrait = setPortrait;
            }

            public String getResetPassword() {
                return resetPassword;
            }

            public void setResetPassword(String resetPassword) {
                this.resetPassword = resetPassword;
            }
        }

        /**
         * Six strings for album operations, from listing albums to deleting shared ones.
         */
        public static class AlbumBean {

            private String list;
            private String share;
            private String accept;
            private String getAllShared;
            private String getByShareCode;
            private String deleteShared;

            public String getList() {
                return list;
            }

            public void setList(String list) {
                this.list = list;
            }

            public String getShare() {
                return share;
            }

            public void setShare(String share) {
                this.share = share;
            }

            public String getAccept() {
                return accept;
            }

            public void setAccept(String accept) {
                this.accept = accept;
            }

            public String getGetAllShared() {
                return getAllShared;
            }

            public void setGetAllShared(String getAllShared) {
                this.getAllShared = getAllShared;
            }

            public String getGetByShareCode() {
                return getByShareCode;
            }

            public void setGetByShareCode(String getByShareCode) {
                this.getByShareCode = getByShareCode;
            }

            public String getDeleteShared() {
                return deleteShared;
            }

            public void setDeleteShared(String deleteShared) {
                this.deleteShared = deleteShared;
            }
        }

        /**
         * Six strings for resource access; ShareCodeResBean below holds four of the same names,
         * leaving out get and getEffect.
         */
        public static class ResourceBean {

            /**
             * The field named get produces the accessor pair getGet and setGet.
             */
            private String get;
            private String getCover;
            private String getEffect;
            private String getRecoImage;
            private String getVideo;
            private String getKey;

            public String getGet() {
                return get;
            }

            public void setGet(String get) {
                this.get = get;
            }

            public String getGetCover() {
                return getCover;
            }

            public void setGetCover(String getCover) {
                this.getCover = getCover;
            }

            public String getGetRecoImage() {
                return getRecoImage;
            }

            public void setGetRecoImage(String getRecoImage) {
                this.getRecoImage = getRecoImage;
            }

            public String getGetVideo() {
                return getVideo;
            }

            public void setGetVideo(String getVideo) {
                this.getVideo = getVideo;
            }

            public String getGetKey() {
                return getKey;
            }

            public void setGetKey(String getKey) {
                this.getKey = getKey;
            }

            public String getGetEffect() {
                return getEffect;
            }

            public void setGetEffect(String getEffect) {
                this.getEffect = getEffect;
            }
        }

        /**
         * The same four names as in ResourceBean, for cover, reco image, video and key, kept as a
         * separate group.
         */
        public static class ShareCodeResBean {

            private String getCover;
            private String getRecoImage;
            private String getVideo;
            private String getKey;

            public String getGetCover() {
                return getCover;
            }

            public void setGetCover(String getCover) {
                this.getCover = getCover;
            }

            public String getGetRecoImage() {
                return getRecoImage;
            }

            public void setGetRecoImage(String getRecoImage) {
                this.getRecoImage = getRecoImage;
            }

            public String getGetVideo() {
                return getVideo;
            }

            public void setGetVideo(String getVideo) {
                this.getVideo = getVideo;
            }

            public String getGetKey() {
                return getKey;
            }

            public void setGetKey(String getKey) {
                this.getKey = getKey;
            }
        }

        /**
         * Four strings for message operations. getLastUUID and setLastUUID are field names, so
         * their accessors read getGetLastUUID, setGetLastUUID, getSetLastUUID and setSetLastUUID.
         */
        public static class MessageBean {

            private String list;
            private String getSharedAlbumCover;
            private String getLastUUID;
            private String setLastUUID;

            public String getList() {
                return list;
            }

            public void setList(String list) {
                this.list = list;
            }

            public String getGetSharedAlbumCover() {
                return getSharedAlbumCover;
            }

            public void setGetSharedAlbumCover(String getSharedAlbumCover) {
                this.getSharedAlbumCover = getSharedAlbumCover;
            }

            public String getGetLastUUID() {
                return getLastUUID;
            }

            public void setGetLastUUID(String getLastUUID) {
                this.getLastUUID = getLastUUID;
            }

            public String getSetLastUUID() {
                return setLastUUID;
            }

            public void setSetLastUUID(String setLastUUID) {
                this.setLastUUID = setLastUUID;
            }
        }

        /**
         * A single string under the name search.
         */
        public static class EffectBean {

            private String search;

            public String getSearch() {
                return search;
            }

            public void setSearch(String search) {
                this.search = search;
            }
        }

        /**
         * A single string under the name protocol.
         */
        public static class LegalBean {

            private String protocol;

            public String getProtocol() {
                return protocol;
            }

            public void setProtocol(String protocol) {
                this.protocol = protocol;
            }
        }
    }
}
