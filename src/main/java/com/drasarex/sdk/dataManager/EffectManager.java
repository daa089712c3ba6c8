package com.drasarex.sdk.dataManager;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Effect pictures shown over a recognised photo: <external>/drasarex/effect/<effectId>.png.
 * NetUtils downloads them, Picture draws them.
 */
public class EffectManager {
    private static final String TAG = "EffectManager";

    private static File getEffectDir() {
        File dir = new File(Data.getInstance().getRoot(), "effect");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The file of one effect picture; its folder exists after the call, the file may not.
     */
    public static File getEffectFile(int effectId) {
        return new File(getEffectDir(), effectId + ".png");
    }

    /**
     * Deletes every downloaded effect picture (on sign-out).
     */
    public static void clear(Context context) {
        // listFiles gives null when the folder cannot be read. There is then nothing to delete.
        File[] files = getEffectDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only plain files are removed. A failed delete is logged and the loop goes on.
            if (file.isFile() && !file.delete()) {
                Log.i(TAG, "clear: cannot delete " + file);
            }
        }
    }
}
