/*
 * Eagerly created singleton holding the current UserRes, ApiManager and SimpleRes, each freshly
 * constructed so the getters start out non-null.
 */
package com.drasarex.sdk.entrty;

public class UserInfoManager {
    private static UserInfoManager userInfoManager = new UserInfoManager();
    private UserRes userRes;
    private ApiManager apiManager;
    private SimpleRes simpleRes;

    private UserInfoManager(){
        userRes = new UserRes();
        apiManager = new ApiManager();
        simpleRes = new SimpleRes();

    }

    public static UserInfoManager getUserInfoManager() {
        return userInfoManager;
    }

    public UserRes getUserRes() {
        return userRes;
    }

    public void setUserRes(UserRes userRes) {
        this.userRes = userRes;
    }

    /**
     * Swaps the static instance for a new one. References obtained earlier still point at the old
     * object and its state.
     */
    public void clear(){
        userInfoManager = new UserInfoManager();
    }

    public ApiManager getApiManager() {
        return apiManager;
    }

    public void setApiManager(ApiManager apiManager) {
        // Records the moment of assignment as the token time. A null manager is stored without a
        // stamp.
        if (apiManager != null){
            apiManager.setTokenGeneratedTime(System.currentTimeMillis());
        }
        this.apiManager = apiManager;
    }

    public SimpleRes getSimpleRes() {
        return simpleRes;
    }

    public void setSimpleRes(SimpleRes simpleRes) {
        this.simpleRes = simpleRes;
    }
}
