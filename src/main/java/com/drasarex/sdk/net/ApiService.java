/*
 * Declares the server calls for Retrofit, grouped by auth, user, album, resource and message. Only
 * oauth uses a path relative to the base URL. Every other call takes its full address through
 * @Url, so the same interface works with whatever addresses the oauth reply lists. Each call
 * returns an rx Observable, and the calls that return ResponseBody hand back raw file bytes that
 * the caller must read and close.
 */
package com.drasarex.sdk.net;

import com.drasarex.sdk.entrty.AlbumList;
import com.drasarex.sdk.entrty.ApiManager;
import com.drasarex.sdk.entrty.BaseResult;
import com.drasarex.sdk.entrty.MessageList;
import com.drasarex.sdk.entrty.PortraitResult;
import com.drasarex.sdk.entrty.SimpleRes;
import com.drasarex.sdk.entrty.UserRes;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;
import rx.Observable;

/**
 * Retrofit 接口。除 oauth 外，地址都是 oauth 返回的接口表(ApiManager.getApis())里的完整地址，用 @Url 传入；
 * token 由 RetrofitClient 的拦截器加在查询参数里
 */
interface ApiService {

    // ---- auth ----
    @GET("oauth")
    Observable<ApiManager> oauth(@Query("appKey") String appKey, @Query("nonce") String nonce,
                                    @Query("timestamp") String timestamp, @Query("signature") String signature);

    /**
     * keepAlive and expire take the token as an explicit query parameter.
     */
    @GET
    Observable<BaseResult> keepAlive(@Url String url, @Query("token") String token);

    @GET
    Observable<BaseResult> expire(@Url String url, @Query("token") String token);

    // ---- user ----
    @FormUrlEncoded
    @POST
    Observable<UserRes> signin(@Url String url, @Field("password") String password, @Field("mobile") String mobile);

    /**
     * signOut mixes a token query parameter with a form body of appKey, nonce, timestamp and
     * signature, the same four values that oauth sends as query parameters.
     */
    @FormUrlEncoded
    @POST
    Observable<SimpleRes> signOut(@Url String url, @Query("token") String token, @Field("appKey") String appKey,
                                     @Field("nonce") String nonce, @Field("timestamp") String timestamp,
                                     @Field("signature") String signature);

    @FormUrlEncoded
    @POST
    Observable<BaseResult> getVerifyCode(@Url String url, @Field("type") int type, @Field("mobile") String mobile,
                                            @Field("usage") int usage);

    @FormUrlEncoded
    @POST
    Observable<BaseResult> resetPassword(@Url String url, @Field("verifyCode") String verifyCode,
                                            @Field("password") String password);

    @FormUrlEncoded
    @POST
    Observable<BaseResult> modifyPassword(@Url String url, @Field("oldPassword") String oldPassword,
                                             @Field("newPassword") String newPassword);

    @FormUrlEncoded
    @POST
    Observable<BaseResult> setName(@Url String url, @Field("name") String name);

    /**
     * A multipart request whose single part must already carry the field name and file body, built
     * by the caller.
     */
    @Multipart
    @POST
    Observable<PortraitResult> setPortrait(@Url String url, @Part MultipartBody.Part portrait);

    @GET
    Observable<ResponseBody> getPhoto(@Url String url);

    // ---- album ----
    @GET
    Observable<AlbumList> getPhotoList(@Url String url, @Query("page") int page, @Query("size") int size);

    @GET
    Observable<AlbumList> getAllShareAlbum(@Url String url);

    @FormUrlEncoded
    @POST
    Observable<BaseResult> share(@Url String url, @Field("albumID") int albumId, @Field("mobile") String mobile);

    @FormUrlEncoded
    @POST
    Observable<BaseResult> accept(@Url String url, @Field("uuid") String uuid);

    /**
     * Returns one album, not a list, for the given share code.
     */
    @GET
    Observable<AlbumList.ItemsBean> getByShareCode(@Url String url, @Query("shareCode") String shareCode);

    // ---- resource ----
    @GET
    Observable<ResponseBody> getCoverPhoto(@Url String url, @Query("albumID") int albumId);

    @GET
    Observable<ResponseBody> getKey(@Url String url, @Query("arsID") int arsId);

    @GET
    Observable<ResponseBody> getRecophoto(@Url String url, @Query("arsID") int arsId);

    // ---- message ----
    @GET
    Observable<MessageList> getMessage(@Url String url, @Query("uuid") String uuid, @Query("size") Integer size);

    @GET
    Observable<ResponseBody> getSharedAlbumCover(@Url String url, @Query("uuid") String uuid, @Query("size") int size);
}
