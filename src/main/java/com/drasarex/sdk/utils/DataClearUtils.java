/*
 * Recursively deletes a folder's contents, and recursively adds up file sizes under a path to
 * report them in megabytes.
 */
package com.drasarex.sdk.utils;

import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * 缓存清理工具
 */
public class DataClearUtils {
    private static final String TAG = "DataClearUtils";

    /**
     * Deletes everything inside the folder, sub folders included. The folder itself stays.
     */
    public static void deleteDir(File dir) {
        // Null, a missing path or a plain file returns without deleting anything.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        // listFiles returns null on an I/O error, and then nothing is deleted.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The sub folder is emptied first, because File.delete fails on a directory that is
            // not empty.
            if (file.isDirectory()) {
                deleteDir(file);
            }
            // A failure is only logged, and the loop goes on with the remaining entries.
            if (!file.delete()) {
                Log.i(TAG, "deleteDir: 删除失败 " + file.getPath());
            }
        }
    }

    /**
     * 视频缓存大小, e.g. "12.35MB"; "0.00MB" for an empty or missing folder.
     */
    public static String getVideoCacheSize(String path) {
        long size = getFolderSize(new File(path));
        // For example, 12,950,000 bytes / 1024 / 1024 ≈ 12.3501 gives "12.35MB". Locale.US keeps
        // the decimal point as a dot.
        return String.format(Locale.US, "%.2fMB", size / 1024.0 / 1024.0);
    }

    private static long getFolderSize(File file) {
        // A missing file or folder counts as 0 bytes.
        if (!file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }
}
