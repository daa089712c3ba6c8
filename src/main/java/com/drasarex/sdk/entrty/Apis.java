/*
 * Holds the reply of a call that lists available operations, together with a status code, a token
 * and the token's lifetime. The nested ApisBean groups string entries by area (auth, user, album,
 * resource, share code, message, effect, legal), and each area is a plain bean of string fields.
 * Only getToken has logic: it compares the time since setTokenGeneratedTime was called against 90%
 * of expire and discards the token once that window has passed. Callers are expected to store a
 * token and its generation time together, and to check each nested bean for null, because nothing
 * is filled in by default.
 */
package com.drasarex.sdk.entrty;

public class Apis {

    /**
     * Status code stored by the setter; nothing in this class reads it, so what counts as success
     * is up to callers.
     */
    private int retCode;
    /**
     * Token lifetime in seconds, because getToken multiplies it by 1000 to compare it with
     * millisecond timestamps. With zero or a negative value every read returns null, unless the
     * elapsed time is itself negative.
     */
    private int expire;
    /**
     * Set to null by getToken once the lifetime check fails. A new value must then be stored with
     * setToken, along with a new stamp, before it is handed out again.
     */
    private String token;
    /**
     * Epoch milliseconds, compared with System.currentTimeMillis(). Left at its default of 0, the
     * elapsed time is the whole clock value, so getToken returns null for any realistic expire.
     */
    private long tokenGeneratedTime;
    /**
     * Grouped entries; stays null until setApis is called.
     */
    private ApisBean apis;
    private String comment;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public int getExpire() {
        return expire;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }

    /**
     * Returns the token while it is within 90% of its lifetime, otherwise clears it and returns null.
     */
    public String getToken() {
        String tokenTemp = null;
        // The product is computed in double because 0.9 is a double, so a large expire cannot
        // overflow int. Example: expire 3600 gives a cutoff of 3,240,000 ms. At 3,000,000 ms after
        // the stamp the token is returned; at 3,300,000 ms the field is cleared. A stamp in the
        // future makes the elapsed time negative, so the check always passes.
        if ((System.currentTimeMillis() - getTokenGeneratedTime()) < 0.9 * expire * 1000){
            tokenTemp = token;
        }else {
            // This getter has a side effect: the stored token is discarded, not just hidden. Later
            // reads stay null even if expire or the stamp is changed afterwards.
            token = null;
        }
        return tokenTemp;
    }


    public long getTokenGeneratedTime() {
        return tokenGeneratedTime;
    }

    /**
     * Should be set together with setToken, so the lifetime check measures from when that token
     * was stored.
     */
    public void setTokenGeneratedTime(long tokenGeneratedTime) {
        this.tokenGeneratedTime = tokenGeneratedTime;

    }
    public void setToken(String token) {
        this.token = token;
    }

    public ApisBean getApis() {
        return apis;
    }

    public void setApis(ApisBean apis) {
        this.apis = apis;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Container with one nested bean per area. Each field stays null until its setter is called,
     * so callers must null-check an area before reaching into it.
     */
    public static class ApisBean {

        private AuthBean auth;
        private UserBean user;
        private AlbumBean album;
        private ResourceBean resource;
        private ShareCodeResBean shareCodeRes;
        private MessageBean message;
        private EffectBean effect;
        private LegalBean legal;

        public AuthBean getAuth() {
            return auth;
        }

        public void setAuth(AuthBean auth) {
            this.auth = auth;
        }

        public UserBean getUser() {
            return user;
        }

        public void setUser(UserBean user) {
            this.user = user;
        }

        public AlbumBean getAlbum() {
            return album;
        }

        public void setAlbum(AlbumBean album) {
            this.album = album;
        }

        public ResourceBean getResource() {
            return resource;
        }

        public void setResource(ResourceBean resource) {
            this.resource = resource;
        }

        public ShareCodeResBean getShareCodeRes() {
            return shareCodeRes;
        }

        public void setShareCodeRes(ShareCodeResBean shareCodeRes) {
            this.shareCodeRes = shareCodeRes;
        }

        public MessageBean getMessage() {
            return message;
        }

        public void setMessage(MessageBean message) {
            this.message = message;
        }

        public EffectBean getEffect() {
            return effect;
        }

        public void setEffect(EffectBean effect) {
            this.effect = effect;
        }

        public LegalBean getLegal() {
            return legal;
        }

        public void setLegal(LegalBean legal) {
            this.legal = legal;
        }

        /**
         * Both values are strings. Its expire is separate from the outer int expire that getToken
         * uses.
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
         * Ten string entries, one per user-account operation name. Getter names repeat the prefix
         * (getGetInfo, getSetBasicInfo) because the field names themselves start with get or set.
         */
        public static class UserBean {

            private String setBasicInfo;
            private String setPortrait;
            private String getInfo;
            private String resetPassword;
            private String modifyPassword;
            private String signin;
            private String signout;
            private String verifyMobile;
            private String getVerifyCode;
            private String signup;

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
         * Six string entries for album operations, with the same doubled get prefix on accessors
         * of fields that begin with get.
         */
        public static class AlbumBean {

            private String getAllShared;
            private String deleteShared;
            private String getByShareCode;
            private String list;
            private String share;
            private String accept;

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
         * Six string entries. The field named get gives the accessors getGet and setGet.
         */
        public static class ResourceBean {

            private String getCover;
            private String getRecoImage;
            private String get;
            private String getEffect;
            private String getKey;
            private String getVideo;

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
         * Carries four of ResourceBean's six field names (getKey, getCover, getRecoImage,
         * getVideo). As a separate class, it can hold values that differ from the resource group.
         */
        public static class ShareCodeResBean {

            private String getKey;
            private String getCover;
            private String getRecoImage;
            private String getVideo;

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
         * Four string entries. getSetLastUUID reads the field setLastUUID, which is distinct from
         * getLastUUID read by getGetLastUUID.
         */
        public static class MessageBean {

            private String getLastUUID;
            private String setLastUUID;
            private String getSharedAlbumCover;
            private String list;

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
         * Single string entry for the effect area.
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
         * Single string entry for the legal area.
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
