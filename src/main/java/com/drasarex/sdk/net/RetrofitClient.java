/*
 * Builds one shared Retrofit service on one shared OkHttp client, and wraps every endpoint in a
 * method that returns an Rx Subscription. Except oauth and getPhoto, each method first looks up
 * its full address in the api table held by UserInfoManager through url(group, name). It then
 * hands that address and the not-yet-subscribed request Observable to call(url, ...). That call
 * subscribes on the io scheduler and delivers on the main thread, or delivers an error when the
 * address is null. TokenInterceptor appends the current token to any request without one, and the
 * api table must be filled before the other endpoints can reach the network.
 */
package com.drasarex.sdk.net;

import android.content.Context;
import android.util.Log;

import com.drasarex.sdk.R;
import com.drasarex.sdk.entrty.AlbumList;
import com.drasarex.sdk.entrty.ApiManager;
import com.drasarex.sdk.entrty.Apis;
import com.drasarex.sdk.entrty.BaseResult;
import com.drasarex.sdk.entrty.MessageList;
import com.drasarex.sdk.entrty.PortraitResult;
import com.drasarex.sdk.entrty.SimpleRes;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.sdk.entrty.UserRes;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 网络请求入口。服务器地址是字符串资源 server_url；除 oauth 外每个请求都用 oauth 返回的接口表里的完整地址，
 * token 由拦截器加在查询参数 token 上。请求在 io 线程执行，结果回到主线程交给 BaseSubscriber。
 * 接口表里还没有地址时(未 oauth)，不发请求，订阅者的 onError 收到错误。
 */
public class RetrofitClient {
    private static final String TAG = "RetrofitClient";
    /**
     * Connect timeout in seconds, used when httpClient() builds the shared client.
     */
    private static final int TIMEOUT_CONNECT = 15;
    /**
     * Read and write timeouts in seconds, both taken from this one value.
     */
    private static final int TIMEOUT_READ = 30;

    /**
     * Created by the first getInstance call; the Context given then fixes the base address for as
     * long as the instance lives, and Contexts passed later are ignored.
     */
    private static RetrofitClient instance;
    //不依赖 Context，NetUtils 的下载也用它(带 token 拦截器)
    private static OkHttpClient okHttpClient;

    /**
     * Retrofit proxy that every endpoint method below delegates to.
     */
    private final ApiService apiService;

    private RetrofitClient(Context context) {
        // The application context is used when one exists; otherwise the given context is used as
        // is, only to read the string resource.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Retrofit rejects a base address whose path does not end in '/', so server_url must end
        // with one; oauth's relative path is joined to it.
        String baseUrl = appContext.getString(R.string.server_url);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        apiService = retrofit.create(ApiService.class);
        Log.i(TAG, "RetrofitClient: " + baseUrl);
    }

    /**
     * Synchronized so that threads racing on the first call still create a single instance.
     */
    public static synchronized RetrofitClient getInstance(Context context) {
        if (instance == null) {
            instance = new RetrofitClient(context);
        }
        return instance;
    }

    /**
     * 所有接口都在 RetrofitClient 上
     */
    public RetrofitClient createBaseApi() {
        return this;
    }

    /**
     * Built on the first call, whether that comes from the constructor or from another caller in
     * the package. Later calls return the same object, so changing a timeout here changes it for
     * every user of the client.
     */
    static synchronized OkHttpClient httpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new TokenInterceptor())
                    .connectTimeout(TIMEOUT_CONNECT, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT_READ, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT_READ, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    /**
     * 当前 token，没有或已过期时为 null
     */
    static String currentToken() {
        // Read fresh on every call, so a token set after login or cleared on logout is seen by the
        // next request without rebuilding the client.
        ApiManager apiManager = UserInfoManager.getUserInfoManager().getApiManager();
        return apiManager == null ? null : apiManager.getToken();
    }

    /**
     * The request runs when it is subscribed, so subscribeOn(io) keeps the network work off the
     * caller's thread. observeOn(main) delivers onNext, onError and onCompleted on the main
     * thread. BaseSubscriber.onStart still runs on the subscribing thread, which is why it posts
     * its dialog work to the main thread.
     */
    private <T> Subscription call(Observable<T> observable, BaseSubscriber<T> subscriber) {
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * 接口表里 group 组 name 的地址，如 url("user", "signin")；还没有接口表(未 oauth)或表里没有时为 null
     */
    static String url(String group, String name) {
        ApiManager apiManager = UserInfoManager.getUserInfoManager().getApiManager();
        // A null api manager or api table means no lookup is possible, and the method falls
        // through to the null result below.
        Apis.ApisBean apis = apiManager == null ? null : apiManager.getApis();
        // Gson turns the table bean into a JSON tree so that a group can be picked by a string
        // name. getAsJsonObject(group) returns null when the group is absent, and throws if the
        // member is present but not an object. A new Gson and a new tree are built on every
        // lookup.
        JsonObject entries = apis == null ? null : new Gson().toJsonTree(apis).getAsJsonObject().getAsJsonObject(group);
        // Gson leaves out null fields by default when building the tree, so an entry whose value
        // is null is treated the same as a missing one. For example, url("user", "signin") with a
        // null signin field logs noApi and returns null.
        JsonElement url = entries == null ? null : entries.get(name);
        if (url == null) {
            Log.i(TAG, "noApi: " + group + "." + name);
            return null;
        }
        return url.getAsString();
    }

    /**
     * url 为 null 时不发请求(request 只在订阅时才发出)，同样在主线程把错误交给订阅者
     */
    private <T> Subscription call(String url, Observable<T> request, BaseSubscriber<T> subscriber) {
        if (url == null) {
            // The returned Subscription belongs to the error Observable, and it can still be
            // registered with RxApiManager like a real request.
            return fail("无法连接服务器，请重新登录", subscriber);
        }
        return call(request, subscriber);
    }

    private <T> Subscription fail(String message, BaseSubscriber<T> subscriber) {
        // Wrapping the message in ResponeThrowable makes ExceptionHandle.handleException pass it
        // through unchanged, so the subscriber sees exactly this text. Because it goes through
        // call, onError arrives later on the main thread, not inside this method.
        return call(Observable.<T>error(new ExceptionHandle.ResponeThrowable(message)), subscriber);
    }

    // ---------------- auth ----------------

    /**
     * GET <server_url>oauth，由 LoginUtil 调用
     */
    public Subscription oauth(String appKey, String nonce, String timestamp, String signature, BaseSubscriber<ApiManager> subscriber) {
        // No table lookup is made here, because the api table is filled from the oauth response
        // itself. If a token is already held, the interceptor still appends it.
        return call(apiService.oauth(appKey, nonce, timestamp, signature), subscriber);
    }

    public Subscription keepAlive(String token, BaseSubscriber<BaseResult> subscriber) {
        // The token comes from the caller rather than from currentToken().
        String url = url("auth", "keepAlive");
        return call(url, apiService.keepAlive(url, token), subscriber);
    }

    /**
     * 结束 token。调用后界面会马上清掉登录信息，所以 token 在这里就取好
     */
    public Subscription expire(BaseSubscriber<BaseResult> subscriber) {
        String url = url("auth", "expire");
        return call(url, apiService.expire(url, currentToken()), subscriber);
    }

    // ---------------- user ----------------

    public Subscription signin(String md5Password, String mobile, BaseSubscriber<UserRes> subscriber) {
        String url = url("user", "signin");
        return call(url, apiService.signin(url, md5Password, mobile), subscriber);
    }

    public Subscription signOut(String appKey, String nonce, String timestamp, String signature, String token,
                                BaseSubscriber<SimpleRes> subscriber) {
        String url = url("user", "signout");
        return call(url, apiService.signOut(url, token, appKey, nonce, timestamp, signature), subscriber);
    }

    public Subscription getVerifyCode(int type, String mobile, int usage, BaseSubscriber<BaseResult> subscriber) {
        String url = url("user", "getVerifyCode");
        return call(url, apiService.getVerifyCode(url, type, mobile, usage), subscriber);
    }

    public Subscription resetPassword(String verifyCode, String md5Password, BaseSubscriber<BaseResult> subscriber) {
        String url = url("user", "resetPassword");
        return call(url, apiService.resetPassword(url, verifyCode, md5Password), subscriber);
    }

    public Subscription modifyPassword(String md5OldPassword, String md5NewPassword, BaseSubscriber<BaseResult> subscriber) {
        String url = url("user", "modifyPassword");
        return call(url, apiService.modifyPassword(url, md5OldPassword, md5NewPassword), subscriber);
    }

    /**
     * 修改昵称(user.setBasicInfo)
     */
    public Subscription setName(String name, BaseSubscriber<BaseResult> subscriber) {
        String url = url("user", "setBasicInfo");
        return call(url, apiService.setName(url, name), subscriber);
    }

    /**
     * 上传头像，文件放在 multipart 的 portrait 字段
     */
    public Subscription setPortrait(File file, BaseSubscriber<PortraitResult> subscriber) {
        String url = url("user", "setPortrait");
        // The file check comes before the null-address check, so a missing file fails with its own
        // message even when the table lookup also failed.
        if (file == null || !file.exists()) {
            return fail("图片不存在", subscriber);
        }
        // Only the extension picks the type. For example, "Me.PNG" becomes "me.png" and gets
        // image/png, while "a.jpg", "a.webp" or a name without an extension all get image/jpeg.
        String type = file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
        // OkHttp reads a File body when the request is written, so the file has to still exist
        // when the request runs on the io thread, not only when this check passes.
        MultipartBody.Part part = MultipartBody.Part.createFormData("portrait", file.getName(),
                RequestBody.create(MediaType.parse(type), file));
        return call(url, apiService.setPortrait(url, part), subscriber);
    }

    /**
     * 下载头像，url 是用户信息里的头像地址
     */
    public Subscription getPhoto(String url, BaseSubscriber<ResponseBody> subscriber) {
        // The address is used directly, with no table lookup, and an empty string is rejected the
        // same way as null.
        if (url == null || url.isEmpty()) {
            return fail("头像地址为空", subscriber);
        }
        return call(apiService.getPhoto(url), subscriber);
    }

    // ---------------- album ----------------

    /**
     * 自己的相册(album.list)
     */
    public Subscription getPhotoList(int page, int size, BaseSubscriber<AlbumList> subscriber) {
        String url = url("album", "list");
        return call(url, apiService.getPhotoList(url, page, size), subscriber);
    }

    /**
     * 好友分享给我并已接收的相册(album.getAllShared)
     */
    public Subscription getAllShareAlbum(BaseSubscriber<AlbumList> subscriber) {
        String url = url("album", "getAllShared");
        return call(url, apiService.getAllShareAlbum(url), subscriber);
    }

    public Subscription share(int albumId, String phone, BaseSubscriber<BaseResult> subscriber) {
        String url = url("album", "share");
        return call(url, apiService.share(url, albumId, phone), subscriber);
    }

    /**
     * 接收好友分享的相册，uuid 是分享消息的 uuid
     */
    public Subscription accept(String uuid, BaseSubscriber<BaseResult> subscriber) {
        String url = url("album", "accept");
        return call(url, apiService.accept(url, uuid), subscriber);
    }

    /**
     * 按分享码取相册(只需要 oauth 的 token)
     */
    public Subscription getByShareCode(String shareCode, BaseSubscriber<AlbumList.ItemsBean> subscriber) {
        String url = url("album", "getByShareCode");
        return call(url, apiService.getByShareCode(url, shareCode), subscriber);
    }

    // ---------------- resource ----------------

    public Subscription getCoverPhoto(int albumId, BaseSubscriber<ResponseBody> subscriber) {
        String url = url("resource", "getCover");
        return call(url, apiService.getCoverPhoto(url, albumId), subscriber);
    }

    public Subscription getKey(int arsId, BaseSubscriber<ResponseBody> subscriber) {
        String url = url("resource", "getKey");
        return call(url, apiService.getKey(url, arsId), subscriber);
    }

    /**
     * 照片(识别图)
     */
    public Subscription getRecophoto(int arsId, BaseSubscriber<ResponseBody> subscriber) {
        String url = url("resource", "getRecoImage");
        return call(url, apiService.getRecophoto(url, arsId), subscriber);
    }

    // ---------------- message ----------------

    /**
     * uuid 之后的新消息，uuid 为 null 时取全部；size 为 null 时不限条数
     */
    public Subscription getMessage(String uuid, Integer size, BaseSubscriber<MessageList> subscriber) {
        String url = url("message", "list");
        return call(url, apiService.getMessage(url, uuid, size), subscriber);
    }

    /**
     * 分享消息里相册的封面，size 是图片宽度(像素)
     */
    public Subscription getSharedAlbumCover(String uuid, int size, BaseSubscriber<ResponseBody> subscriber) {
        String url = url("message", "getSharedAlbumCover");
        return call(url, apiService.getSharedAlbumCover(url, uuid, size), subscriber);
    }

    /**
     * 请求没有带 token 时，把当前 token 加到查询参数里
     */
    private static class TokenInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl url = request.url();
            // A request that already carries a token parameter is left alone. Otherwise, for
            // example, ".../list?page=1" becomes ".../list?page=1&token=<current>". With no
            // current token, the request goes out unchanged.
            if (url.queryParameter("token") == null) {
                String token = currentToken();
                if (token != null) {
                    request = request.newBuilder()
                            .url(url.newBuilder().addQueryParameter("token", token).build())
                            .build();
                }
            }
            return chain.proceed(request);
        }
    }
}
