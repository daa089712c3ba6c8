package com.drasarex.sdk.dataManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.drasarex.sdk.entrty.AlbumList;
import com.drasarex.sdk.entrty.MessageList;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.sdk.entrty.UserRes;

import java.io.File;

/**
 * 应用数据：本地文件夹、内存中的相册列表和消息列表、新消息数量、每个用户已读的最大消息 UUID。
 * Folders live under <external storage>/drasarex and are worked out again on every call (and
 * created if missing), so they follow the current external storage.
 */
public class Data {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static Data data = new Data();
    //根目录名
    private static final String ROOT_NAME = "drasarex";
    //识别key(.db)、视频、照片、封面的目录名
    private static final String KEY_DIR = "key";
    private static final String VIDEO_DIR = "video";
    private static final String PHOTO_DIR = "photo";
    private static final String COVER_DIR = "cover";
    //相册列表在用户目录下的缓存文件
    private static final String RESOURCE_FILE = "album.txt";
    //最大消息UUID按手机号保存
    private static final String SHARED_NAME = "message";
    private static final String KEY_MAX_UUID = "max_uuid_";

    /**
     * The fields are volatile, so a value set on a network thread is seen on the UI thread. Writes
     * to two fields, as in setAlbumList, are not atomic together.
     */
    private volatile AlbumList albumList;
    private volatile MessageList messageList;
    private volatile int newMesCount = 0;
    /**
     * Set whenever the album list is replaced, cleared by changeAlbumList once CameraFragment has
     * rebuilt its pager and keys for the new list.
     */
    private volatile boolean needUpdata = false;

    private Data() {
    }

    public static Data getInstance() {
        return data;
    }

    //相册列表，null 表示还未加载
    public AlbumList getAlbumList() {
        return albumList;
    }

    /**
     * 替换相册列表（null 表示清空，下次重新加载），并标记需要更新
     */
    public void setAlbumList(AlbumList albumList) {
        this.albumList = albumList;
        needUpdata = true;
    }

    //相册列表是否在上次 changeAlbumList 之后被替换过
    public boolean isNeedUpdata() {
        return needUpdata;
    }

    //已根据新的相册列表更新，清除标记
    public void changeAlbumList() {
        needUpdata = false;
    }

    public MessageList getMessageList() {
        return messageList;
    }

    public void setMessageList(MessageList messageList) {
        this.messageList = messageList;
    }

    public int getNewMesCount() {
        return newMesCount;
    }

    public void setNewMesCount(int newMesCount) {
        this.newMesCount = newMesCount;
    }

    /**
     * 该用户已收到的最大消息UUID，没有时为 null
     */
    public String getMaxUUid(Context context, String mobile) {
        // The key is the prefix plus the mobile: mobile "123" gives "max_uuid_123". A null mobile
        // gives the key "max_uuid_null".
        return getShared(context).getString(KEY_MAX_UUID + mobile, null);
    }

    public void setMaxUUid(Context context, String uuid, String mobile) {
        // apply() writes to disk in the background. getMaxUUid sees the new value at once.
        getShared(context).edit().putString(KEY_MAX_UUID + mobile, uuid).apply();
    }

    private SharedPreferences getShared(Context context) {
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 当前用户的目录 <root>/<手机号>（消息 meg.txt、头像、相册列表缓存）。
     * The mobile is the signed-in user's; without one, the root.
     */
    public String getUserPath(Context context) {
        String mobile = null;
        UserRes userRes = UserInfoManager.getUserInfoManager().getUserRes();
        if (userRes != null && userRes.getInfo() != null) {
            mobile = userRes.getInfo().getMobile();
        }
        // Without a signed-in mobile, album.txt and the other user files sit directly in the root.
        File dir = mobile == null ? getRoot() : new File(getRoot(), mobile);
        return makeDir(dir);
    }

    //相册列表 JSON 文件
    public File getResourceFile(Context context) {
        return new File(getUserPath(context), RESOURCE_FILE);
    }

    //识别key目录，<keyPath>/<albumId>/<arsId>.db
    public String getKeyPath() {
        return makeDir(new File(getRoot(), KEY_DIR));
    }

    //视频目录，<videoPath>/<arsId>.mp4
    public String getVideoPath() {
        return makeDir(new File(getRoot(), VIDEO_DIR));
    }

    //照片目录，<photoPath>/<arsId>.png
    public String getPhotoPath() {
        return makeDir(new File(getRoot(), PHOTO_DIR));
    }

    //封面目录，<coverPhotoPath>/<albumId>-<coverId>.png
    public String getCoverPhotoPath() {
        return makeDir(new File(getRoot(), COVER_DIR));
    }

    /**
     * 退出登录时清除内存中的数据（已读UUID保存在本地，不清除）
     */
    public void clearData() {
        albumList = null;
        messageList = null;
        newMesCount = 0;
        // The flag is reset too, so clearing alone does not ask for a rebuild.
        needUpdata = false;
    }

    /**
     * Package-private so EffectManager builds its folder under the same root.
     */
    File getRoot() {
        return new File(Environment.getExternalStorageDirectory(), ROOT_NAME);
    }

    private String makeDir(File dir) {
        // The result of mkdirs is not checked. The path comes back even if the folder could not be
        // made.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
