package com.drasarex.sdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * 拍照、相册选图后的裁剪与路径工具
 */
public class CameraPhotoUtils {
    private static final String TAG = "CameraPhotoUtils";

    /**
     * 裁剪图片. Started through the fragment, so the result comes back to its onActivityResult
     * under requestCode. The crop app writes a PNG to outUri.
     */
    public static void cropImageUri(Fragment fragment, Uri orgUri, Uri outUri, int aspectX, int aspectY,
                                    int width, int height, int requestCode) {
        // An implicit intent for a crop activity. With no app handling it, startActivityForResult
        // throws ActivityNotFoundException.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(orgUri, "image/*");
        // The source may be a FileProvider uri (Android 7+), which the crop app may only read
        // with a grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        // Aspect ratio of the crop box, e.g. 1 and 1 for a square.
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        // Size in pixels of the output picture.
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        // The picture goes to outUri instead of coming back in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // toString() of the enum gives "PNG".
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 获取相册所选图片的文件路径. Handles file: uris and content: uris of the media store. Null
     * when no path is known.
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        // Schemes are compared case-insensitively.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            // Content uris that are not backed by a file may have no _data column; they give null.
            return getDataColumn(context, uri);
        }
        return null;
    }

    /**
     * The _data column (the file path) of the first row, or null.
     */
    private static String getDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex returns -1 when the column is absent.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "getDataColumn: " + e);
        } finally {
            // Runs on every path, including the early return.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
