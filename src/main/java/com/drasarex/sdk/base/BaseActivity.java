package com.drasarex.sdk.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * 所有页面的基类
 * onCreate 中依次调用 getContentView、initViews、initData、initListeners。
 * Listeners come last: some screens (ShowPhotoActivity) attach them only to what initData built.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is inflated without a parent, so setContentView gives it match_parent.
        setContentView(getContentView());
        initViews();
        initData();
        initListeners();
    }

    //页面视图
    protected abstract View getContentView();

    //查找控件
    protected abstract void initViews();

    //设置监听
    protected abstract void initListeners();

    //初始化数据
    protected abstract void initData();

    //处理MyHandler转发的消息
    protected abstract void handleMessage(Message msg);

    /**
     * 打开本应用的系统设置页面（权限设置）
     */
    public void startAppSettings() {
        // Opens this app's details page in the system settings, where permissions can be granted.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * 缺少权限（如相机）时的提示，由需要相机的页面实现
     */
    public void showMissingPermissionDialog() {
    }

    /**
     * Holds the activity weakly and runs on the main looper, so replies posted from other threads
     * reach handleMessage on the UI thread. Messages that arrive once the activity is destroyed
     * or gone are dropped.
     */
    public static class MyHandler extends Handler {
        private final WeakReference<BaseActivity> wActivity;

        public MyHandler(BaseActivity activity) {
            // Bound to the main looper whatever thread builds it, so handleMessage always runs on
            // the UI thread.
            super(Looper.getMainLooper());
            // Held weakly so that queued messages do not keep a finished activity in memory.
            wActivity = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = wActivity.get();
            // isDestroyed needs API level 17 or later.
            if (activity != null && !activity.isDestroyed()) {
                activity.handleMessage(msg);
            }
        }
    }
}
