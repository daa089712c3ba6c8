/*
 * Runs requests directly on RetrofitClient's OkHttp client, for results that go to a Handler, to
 * disk or into a URL string. The parameter builders percent-encode the token and share code.
 * getLastUUID posts exactly one result message per call. Effect pictures are fetched with one
 * request per missing file, and failures are only logged. downloadShareCodeKey fetches missing
 * keys one after another on a new thread, reporting progress and then a final result. A null
 * address from RetrofitClient.url is logged and counts as failure.
 */
package com.drasarex.sdk.net;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.dataManager.EffectManager;
import com.drasarex.sdk.entrty.AlbumList;
import com.drasarex.sdk.utils.FileUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 不走 BaseSubscriber 的网络工具：最新消息 uuid、协议页/视频地址的参数、效果图和分享码 key 的下载
 */
public class NetUtils {
    private static final String TAG = "NetUtils";

    // getLastUUID 的结果
    private static final int MSG_LAST_UUID_OK = 104;
    /**
     * Handlers passed to getLastUUID must match these exact numbers.
     */
    private static final int MSG_LAST_UUID_ERROR = 105;

    // downloadShareCodeKey 的结果
    private static final int MSG_SHARE_KEY_OK = 0;
    private static final int MSG_SHARE_KEY_ERROR = -1;
    private static final int MSG_SHARE_KEY_EMPTY = 102;
    private static final int MSG_SHARE_KEY_PROGRESS = 103;

    /**
     * 协议页的查询参数(不带 "?")
     */
    public static String getGetProtocolParmString() {
        // A null token gives "token=" with an empty value rather than the text null.
        return "token=" + encode(RetrofitClient.currentToken());
    }

    /**
     * resource.getVideo 的查询参数(不带 "?")
     */
    public static String getGetParmString(int arsId) {
        return "arsID=" + arsId + "&token=" + encode(RetrofitClient.currentToken());
    }

    /**
     * shareCodeRes.getVideo 的查询参数(不带 "?")
     */
    public static String getGetShareCodeParmString(int arsId, String shareCode) {
        // Uri.encode escapes characters such as '&' and '=' in the share code, so it cannot split
        // into extra parameters; arsId is a plain int and needs no escaping.
        return "arsID=" + arsId + "&shareCode=" + encode(shareCode) + "&token=" + encode(RetrofitClient.currentToken());
    }

    private static String encode(String value) {
        return value == null ? "" : Uri.encode(value);
    }

    /**
     * 服务器上当前用户最新的消息 uuid：成功 what=104，obj 是 uuid 字符串；失败 what=105
     */
    public static void getLastUUID(Context context, final Handler handler) {
        // A null address is reported to the handler as the error, so the handler still gets
        // exactly one message.
        String url = RetrofitClient.url("message", "getLastUUID");
        if (url == null) {
            Log.i(TAG, "getLastUUID: no api");
            handler.sendEmptyMessage(MSG_LAST_UUID_ERROR);
            return;
        }
        Request request = new Request.Builder().url(url).get().build();
        // enqueue runs the callback on an OkHttp worker thread; the Handler carries the result to
        // its own looper's thread.
        RetrofitClient.httpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "getLastUUID onFailure: " + e);
                handler.sendEmptyMessage(MSG_LAST_UUID_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String uuid = null;
                try {
                    ResponseBody body = response.body();
                    if (response.isSuccessful() && body != null) {
                        // body.string reads the whole body. A reply that is not a JSON object
                        // throws, is caught below and ends as the error message.
                        JsonObject json = new JsonParser().parse(body.string()).getAsJsonObject();
                        // Success needs retCode 0 and a non-null uuid; for example,
                        // {"retCode":0,"uuid":null} falls through to the log and the error
                        // message.
                        if (json.has("retCode") && json.get("retCode").getAsInt() == 0
                                && json.has("uuid") && !json.get("uuid").isJsonNull()) {
                            uuid = json.get("uuid").getAsString();
                        } else {
                            Log.i(TAG, "getLastUUID: " + json);
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "getLastUUID: " + e);
                } finally {
                    // Closing in finally frees the connection on every path, including a parse
                    // exception.
                    response.close();
                }
                if (uuid != null) {
                    Message message = Message.obtain();
                    message.what = MSG_LAST_UUID_OK;
                    message.obj = uuid;
                    handler.sendMessage(message);
                } else {
                    handler.sendEmptyMessage(MSG_LAST_UUID_ERROR);
                }
            }
        });
    }

    /**
     * 下载相册列表里所有照片的效果图，null 不处理
     */
    public static void downloadEffectByAlbumList(AlbumList albumList) {
        if (albumList == null || albumList.getItems() == null) {
            return;
        }
        for (AlbumList.ItemsBean album : albumList.getItems()) {
            downloadEffectByAlbum(album);
        }
    }

    /**
     * 下载一个相册里照片的效果图(effectID 不为 0 且本地还没有的)，存到 EffectManager.getEffectFile(effectId)
     */
    public static void downloadEffectByAlbum(AlbumList.ItemsBean album) {
        if (album == null || album.getArs() == null) {
            return;
        }
        String url = RetrofitClient.url("resource", "getEffect");
        // HttpUrl.parse returns null for an address it cannot parse, which is handled the same as
        // a missing address.
        HttpUrl effectUrl = url == null ? null : HttpUrl.parse(url);
        if (effectUrl == null) {
            Log.i(TAG, "downloadEffectByAlbum: no api");
            return;
        }
        for (AlbumList.ItemsBean.ArsBean ars : album.getArs()) {
            final int effectId = ars.getEffectID();
            if (effectId == 0) {
                continue;
            }
            final File file = EffectManager.getEffectFile(effectId);
            // A zero-length file is fetched again; any non-empty file is kept as it is.
            if (file.exists() && file.length() > 0) {
                continue;
            }
            Request request = new Request.Builder()
                    .url(effectUrl.newBuilder().addQueryParameter("effectID", String.valueOf(effectId)).build())
                    .get()
                    .build();
            // Requests run in parallel and this method returns at once. Failures are only logged,
            // so a missing picture is tried again on the next call.
            RetrofitClient.httpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "downloadEffect onFailure: " + effectId + " " + e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (response.isSuccessful() && response.body() != null) {
                            FileUtil.writeResponseBodyToDisk(response.body(), file.getPath());
                        } else {
                            Log.i(TAG, "downloadEffect: " + effectId + " code " + response.code());
                        }
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }

    /**
     * 按分享码下载相册里每张照片的 key，存到 <keyPath>/share/<arsId>.db。
     * handler 收到：103 进度(Integer，0 表示开始，之后是百分比)，全部 key 都在时 0，有下载失败的 -1；
     * 相册没有照片时 102 "相册为空"
     */
    public static void downloadShareCodeKey(final Context context, final String shareCode, final AlbumList.ItemsBean album, final Handler handler) {
        // A null album, a null list or an empty list all give 102 with the text and no progress at
        // all.
        if (album == null || album.getArs() == null || album.getArs().size() == 0) {
            Message message = Message.obtain();
            message.what = MSG_SHARE_KEY_EMPTY;
            message.obj = "相册为空";
            handler.sendMessage(message);
            return;
        }
        // Sent on the caller's thread before the worker starts, so 0 always arrives first.
        sendProgress(handler, 0);
        final List<AlbumList.ItemsBean.ArsBean> arsList = album.getArs();
        String url = RetrofitClient.url("shareCodeRes", "getKey");
        final HttpUrl keyUrl = url == null ? null : HttpUrl.parse(url);
        // downloadKey blocks on execute, so the loop runs on its own thread and fetches keys one
        // at a time.
        new Thread() {
            @Override
            public void run() {
                String dir = Data.getInstance().getKeyPath() + File.separator + "share";
                FileUtil.makeDirs(dir);
                int done = 0;
                boolean allPresent = true;
                for (AlbumList.ItemsBean.ArsBean ars : arsList) {
                    File file = new File(dir, ars.getId() + ".db");
                    // An existing file counts as present without a size check, and short-circuit
                    // evaluation skips the request for it. A failed download does not stop the
                    // loop.
                    if (!file.exists() && !downloadKey(keyUrl, shareCode, ars.getId(), file)) {
                        allPresent = false;
                    }
                    done++;
                    // 0 表示开始，所以进度至少是 1
                    sendProgress(handler, Math.max(1, done * 100 / arsList.size()));
                }
                // Sent after the last progress step; the result is -1 if any key failed, even when
                // the others were saved.
                handler.sendEmptyMessage(allPresent ? MSG_SHARE_KEY_OK : MSG_SHARE_KEY_ERROR);
            }
        }.start();
    }

    /**
     * Returns true only when the written file exists afterwards; a null address or any failed step
     * gives false.
     */
    private static boolean downloadKey(HttpUrl keyUrl, String shareCode, int arsId, File file) {
        if (keyUrl == null) {
            Log.i(TAG, "downloadKey: no api");
            return false;
        }
        Request request = new Request.Builder()
                .url(keyUrl.newBuilder()
                        .addQueryParameter("shareCode", shareCode)
                        .addQueryParameter("arsID", String.valueOf(arsId))
                        .build())
                .get()
                .build();
        Response response = null;
        try {
            response = RetrofitClient.httpClient().newCall(request).execute();
            if (!response.isSuccessful() || response.body() == null) {
                Log.i(TAG, "downloadKey: " + arsId + " code " + response.code());
                return false;
            }
            return FileUtil.writeResponseBodyToDisk(response.body(), file.getPath()).exists();
        } catch (IOException e) {
            Log.i(TAG, "downloadKey: " + arsId + " " + e);
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private static void sendProgress(Handler handler, int progress) {
        Message message = Message.obtain();
        message.what = MSG_SHARE_KEY_PROGRESS;
        message.obj = progress;
        handler.sendMessage(message);
    }
}
