/*
 * Initialises the FileDownloader library with the application context once per process, when the
 * application object is created.
 */
package com.drasarex.sdk;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;

/**
 * 应用入口：初始化 FileDownloader（视频下载在 CameraFragment 与 ShareCodeActivity 中使用）
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setup(this);
    }
}
