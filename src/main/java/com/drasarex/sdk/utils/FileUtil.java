/*
 * Static helpers for moving files between assets, app storage and the network. The simple helpers
 * copy assets, read a JSON config, save bytes, bitmaps and JSON text, find cache folders, write
 * response bodies, unzip archives and recompress JPEGs. checkDB finds the key .db files missing on
 * disk, and downloadDB fetches them one at a time through chained subscribers. Those subscribers
 * share the static keySum and result, so only one download chain can run at a time. getAlbumList
 * always hands off to getShareAlbum, which merges shared albums into the Data singleton, saves the
 * merged list as JSON and reports END or ERROR to the handler.
 */
package com.drasarex.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.google.gson.Gson;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.entrty.AlbumList;
import com.drasarex.sdk.entrty.MessageList;
import com.drasarex.sdk.fragments.CameraFragment;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import rx.Subscription;

public class FileUtil {
    /**
     * Chunk size in bytes for asset copies, zip extraction and file copies; response bodies and
     * JSON reads use their own 4096-byte buffers.
     */
    private static final int BUFF_SIZE = 2048;

    /**
     * These are the what values that getShareAlbum and getAlbumList send to the album handler: END
     * after the shared step gets a zero return code, and ERROR for a failed request, a nonzero
     * code or a request that returned no Subscription.
     */
    public static final int MSG_GET_ALBUM_END = 100;
    public static final int MSG_GET_ALBUM_ERROR = 101;

    //根据id下载对应的key
    public static final int MSG_CODE_DOWNDB_RESULT = 1;
    public static final int MSG_CODE_DOWN_ONE_DB_RESULT = 2;
    //下载文件的数量
    private static int keySum = 0;
    /**
     * These strings travel in message.obj of a MSG_CODE_DOWNDB_RESULT message; END also stands for
     * an empty download list.
     */
    public static final String DOWNDB_RESULT_OK = "ok";
    public static final String DOWNDB_RESULT_ERROR = "error";
    public static final String DOWNDB_RESULT_END = "end";
    /**
     * Outcome of the running download chain, written by every callback and writer thread of that
     * chain. It is reset to END when a chain starts and set to the error string by any failed
     * request or missing file, and nothing here moves it back within the chain.
     */
    public static String result = DOWNDB_RESULT_END;

    /**
     * Copies an asset folder into destPath recursively. A name containing a dot is treated as a
     * file and copied byte for byte; any other name is a subfolder, copied into destPath plus that
     * name plus a slash, so destPath should end in a separator. If a target file exists and fForce
     * is false, the call returns true at once and leaves the later entries of that folder
     * uncopied; with fForce the file is deleted and rewritten.
     */
    public static boolean CopyAssets2SDcard(Context context, String path, String destPath, boolean fForce) {
        boolean res = false;
        try {
            String[] files = context.getResources().getAssets().list(path);

            // The result of mkdirs is not acted on, so a failure here only shows up later as an
            // IOException when a file is opened, making the method return false.
            File mWorkingPath = new File(destPath);
            if (!mWorkingPath.exists()) {
                if (!mWorkingPath.mkdirs())
                    ;
            }

            for (int i = 0; i < files.length; i++) {
                String fileName = files[i];
                if (fileName.contains(".")) {
                    File outfile = new File(mWorkingPath, fileName);
                    if (outfile.exists()) {
                        if (!fForce)
                            return true;
                        else
                            outfile.delete();
                    }
                    InputStream in = null;
                    // An empty path means the assets root, where entry names are opened as they
                    // are; otherwise the folder and a slash are prefixed.
                    if (path.length() != 0)
                        in = context.getAssets().open(path + "/" + fileName);
                    else
                        in = context.getAssets().open(fileName);

                    OutputStream out = new FileOutputStream(outfile);
                    byte[] buf = new byte[BUFF_SIZE];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                } else {
                    // Recursion keeps the same fForce rule. Its return value is not checked, so a
                    // failed subfolder still lets this level report true.
                    if (path.length() == 0)
                        CopyAssets2SDcard(context, fileName, destPath + fileName + "/", fForce);
                    else
                        CopyAssets2SDcard(context, path + "/" + fileName, destPath + fileName + "/", fForce);
                }
            }
            res = true;
        } catch (IOException e) {
            res = false;
        }
        return res;
    }


    /**
     * Reads the asset hiarConfig.txt and parses it as one JSON object; returns null on any
     * failure, such as a missing asset or invalid JSON.
     */
    public static JSONObject getConfig(Context context) {
        JSONObject config = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open("hiarConfig.txt"));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            String result = "";
            // Lines are joined without newlines, which keeps JSON valid because line breaks
            // between tokens are only whitespace.
            while ((line = bufReader.readLine()) != null)
                result += line;
            bufReader.close();
            config = new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Writes the whole array to the path and replaces any file already there; failures are only
     * printed, so callers get no signal.
     */
    public static void saveByte(byte[] b, String filePathAndName) {

        try {
            OutputStream output = new FileOutputStream(filePathAndName);
            output.write(b);
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always encodes as JPEG at quality 100, whatever the file name's extension; the stream is
     * still closed in finally if compress throws.
     */
    public static void saveBitmap(String filePath, Bitmap bmp) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a path string under the app's external cache folder that ends in a separator, for
     * example .../cache/boot/ for bootName boot. It does not create that folder.
     */
    public static String getCacheDirectory(Context context, String bootName) {

        return context.getExternalCacheDir().getPath() + File.separator + bootName + File.separator;
    }

    /**
     * 获取Sd卡缓存文件
     *
     * @param context
     * @return
     */
    public static File getExternalCacheDirectory(Context context) {
        // Returns the app's external cache folder and creates it if needed, or returns null when
        // external storage is not mounted. If the context gives no external cache folder, the
        // usual Android/data/<package>/cache path is built by hand. A failed mkdirs is only
        // logged, so the returned folder may not exist.
        File appCacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            appCacheDir = context.getExternalCacheDir();
            if (appCacheDir == null) {
                appCacheDir = new File(Environment.getExternalStorageDirectory(),
                        "Android/data/" + context.getPackageName() + "/cache");
            }
            if (appCacheDir == null) {
                Log.e("getExternalDirectory", "getExternalDirectory fail ,the reason is sdCard unknown exception !");
            } else {
                if (!appCacheDir.exists()) {
                    if (!appCacheDir.mkdirs()) {
                        Log.e("getExternalDirectory", "getExternalDirectory fail ,the reason is make directory fail !");
                    }
                }
            }
        } else {
            Log.e("getExternalDirectory", "getExternalDirectory fail ,the reason is sdCard nonexistence or sdCard mount fail !");
        }

        return appCacheDir;
    }

    /**
     * 获取系统缓存文件
     *
     * @param context
     * @return
     */
    public static File getInternalCacheDirectory(Context context) {
        // Returns the app-private cache folder and recreates it if it was removed; a failed mkdirs
        // is only logged.
        File appCacheDir = context.getCacheDir();
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                Log.e("getInternalDirectory", "getInternalDirectory fail ,the reason is make directory fail !");
            }
        }
        return appCacheDir;
    }


    /**
     * Streams the body into the file after creating its parent folders, and always returns the
     * File object. Afterwards the file is deleted if it is shorter than 100 bytes or its length
     * differs from the body's declared length, so callers check file.exists() to learn whether the
     * write succeeded. A 2048-byte body that arrives whole is kept; if the stream breaks after
     * 1500 bytes, the IOException is printed and the 1500-byte file is removed.
     */
    public static File writeResponseBodyToDisk(ResponseBody body, String filePathAndName) {
        File file = new File(filePathAndName);
        String parent = file.getParent();
        makeDirs(parent);
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] buffer = new byte[4096];

            long fileSize = body.contentLength();
            long fileSizeDownloaded = 0;

            inputStream = body.byteStream();
            outputStream = new FileOutputStream(file);

            while (true) {
                int read = inputStream.read(buffer);

                if (read == -1) {
                    break;
                }

                outputStream.write(buffer, 0, read);

                fileSizeDownloaded += read;

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            try {
                if (outputStream != null) {
                    outputStream.flush();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                // OkHttp reports a contentLength of -1 when the length is unknown, so in that case
                // no written file can match and it is always removed.
                if (file.length() < 100 || body.contentLength() != file.length()) {
                    Log.i("FileUtil", "writeResponseBodyToDisk: delete" + file);
                    file.delete();
                }
                if (body != null && file.length() != body.contentLength()) {
                    Log.i("FileUtil", "writeResponseBodyToDisk: delete" + file);
                    file.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return file;
    }

    /**
     * Creates the folder and any missing parents; an existing folder is left alone, and a failed
     * mkdirs is ignored.
     */
    public static void makeDirs(String filepath) {
        File f = new File(filepath);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * On API 24 and above this returns a content Uri from the FileProvider registered under the
     * given authority, because file Uris passed to other apps are rejected there; below that the
     * plain file Uri is kept. The file must lie under a path that the provider's configuration
     * exposes, or getUriForFile throws.
     */
    public static Uri Android7GetUri(Context context, File file) {
        Uri newUri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= 24) {
            newUri = FileProvider.getUriForFile(context, "com.drasarex.miraclephoto.conch.fileprovider", file);
        }
        return newUri;
    }

    /**
     * Overwrites the file with the JSON text in the platform default charset, after creating the
     * parent folder. A null argument makes it a no-op, and write errors are only printed.
     */
    public static void saveJson(String json, File file) {
        if (file == null || json == null) {
            return;
        }
        File f = new File(file.getParent());
        if (!f.exists()) {
            f.mkdirs();
        }
        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(file);
            fos.write(json.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Works on a new thread and returns before that work is done. It reads the saved list, appends
     * the saved messages after the new ones, publishes the merged list to Data and writes it back
     * to the same file. For example, 2 new and 5 saved messages give a saved list of 7 with the
     * new ones first. The caller's messageList is changed in place.
     */
    public static void saveMessageJson(MessageList messageList, File file) {
        new Thread() {
            @Override
            public void run() {
                String str = readJson(file);
                Gson gson = new Gson();
                MessageList readMes;
                // readJson returns null for a missing file, so a first save stores only the new
                // messages.
                if (str != null) {
                    readMes = gson.fromJson(str, MessageList.class);
                    messageList.getMessages().addAll(readMes.getMessages());
                }
                Data.getInstance().setMessageList(messageList);
                saveJson(gson.toJson(messageList), file);
            }
        }.start();
    }

    /**
     * Returns the whole file as a string decoded with the platform default charset, matching
     * saveJson. Returns null when the file is null, missing or cannot be read.
     */
    public static String readJson(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        File f = new File(file.getParent());
        if (!f.exists()) {
            f.mkdirs();
        }
        BufferedInputStream bis = null;
        ByteArrayOutputStream bos = null;
        String s = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            bos = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int b;
            while ((b = bis.read(bytes)) != -1) {
                bos.write(bytes, 0, b);
            }
            s = bos.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                }
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return s;
    }


    /**
     * 按JPEG质量压缩图片，直到大小不超过fileSize(KB)，结果写入外部存储的a.jpg。
     */
    public static File compressImage(File file, int fileSize) {
        // Files under fileSize KB are returned unchanged. With fileSize 200, a 150 KB file comes
        // back as it is, while a 600 KB file is decoded and recompressed into a.jpg at the root of
        // external storage, which each call overwrites. Sizes are whole KB, so a file of exactly
        // 200 KB goes on to a quality-100 recompression, and output of 200.9 KB counts as 200 and
        // ends the loop.
        if (!file.exists()) {
            return null;
        }
        long length = file.length();
        if (length / 1024 < fileSize) {
            return file;
        }
        Bitmap image = BitmapFactory.decodeFile(file.getPath());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // Quality drops by 2 per pass, 100, 98, 96 and so on, until the JPEG fits within fileSize
        // KB or quality 0 is reached.
        while (baos.toByteArray().length / 1024 > fileSize && options > 0) { // 循环判断压缩后图片是否大于fileSize(KB),大于继续压缩
            baos.reset();// 重置baos即清空baos

            options -= 2;// 每次都减少2
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
        }
        // The file is written even when quality 0 could not reach the limit, and it is returned
        // even if writing it failed.
        File outfile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "a.jpg");

        try {
            FileOutputStream out = new FileOutputStream(outfile);
            baos.writeTo(out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        try {
            baos.flush();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Frees the decoded pixels, so the bitmap must not be used after this.
        image.recycle();
        return outfile;
    }


    /**
     * Extracts every entry of the zip at zipPath under unZipPath and overwrites files with the
     * same name. Entries that would resolve outside that folder are skipped rather than failing
     * the run. Returns true only when the end of the archive is reached without an IOException;
     * files written before an error stay on disk.
     */
    public static boolean unZipFile(String unZipPath, String zipPath) {

        boolean isUnzipSuccess = false;

        // Makes sure the folder exists and ends in a slash, because entry names are appended to it
        // by plain string concatenation.
        String savePath = createSeparator(unZipPath);

        ZipInputStream zis = null;

        BufferedOutputStream bos = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
            byte[] buffer = new byte[BUFF_SIZE];
            int count = 0;// 输出得到的字节数
            while (true) {
                ZipEntry ze = zis.getNextEntry();
                if (ze == null) {
                    isUnzipSuccess = true;
                    break;
                }
                String filename = ze.getName();

                // This check runs before any folder is created, so a name such as ../x creates
                // nothing. If resolving a path throws, that IOException ends the whole extraction
                // with false.
                if (!isInsideFolder(savePath, filename)) {
                    Log.e("upzip", "skip entry outside target folder: " + filename);
                    continue;
                }

                // Builds the entry's parent folders, which an archive may list without separate
                // directory entries.
                createSubFolders(filename, savePath);

                if (ze.isDirectory()) {
                    File fmd = new File(savePath + filename);
                    fmd.mkdirs();
                    continue;
                }
                // Each entry gets its own stream, closed before the next entry; zis.read returns
                // -1 at the end of the current entry, not of the archive.
                bos = new BufferedOutputStream(new FileOutputStream(savePath + filename));
                while ((count = zis.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                }
                bos.flush();
                bos.close();

            }
        } catch (IOException e) {
            Log.e("upzip", "error: " + e.toString());
            e.printStackTrace();
        } finally {
            try {
                if (zis != null) {
                    zis.closeEntry();
                    zis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return isUnzipSuccess;
    }

    /**
     * Compares canonical paths, which resolve .. parts, so traversal names are caught. For folder
     * /sd/out/ and entry ../etc/x, the target resolves to /sd/etc/x, which does not start with
     * /sd/out/ and is rejected. A separator is added before startsWith so that a sibling such as
     * /sd/outer does not count as inside /sd/out.
     */
    private static boolean isInsideFolder(String folder, String filename) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(folder + filename).getCanonicalPath();
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Creates each leading folder of a slash-separated entry name under path, one level at a time,
     * and skips the last part as the file name. For a/b/c.txt under /sd/out/ it creates /sd/out/a/
     * and then /sd/out/a/b/. For a directory entry a/b/, split drops the trailing empty part, so
     * only a/ is made here and the caller makes the entry itself.
     */
    private static void createSubFolders(String filename, String path) {
        String[] subFolders = filename.split("/");
        if (subFolders.length > 1) {
            String pathNow = path;
            int folderCount = subFolders.length - 1;
            for (int i = 0; i < folderCount; i++) {
                pathNow += subFolders[i] + "/";
                File fmd = new File(pathNow);
                if (!fmd.exists()) {
                    fmd.mkdirs();
                }

            }

        }
    }

    /**
     * Creates the folder if needed and returns the path with exactly one trailing slash added when
     * it lacks one.
     */
    private static String createSeparator(String path) {
        File fpath = new File(path);
        if (!fpath.exists()) {
            fpath.mkdirs();
        }
        if (!path.endsWith("/"))
            path += "/";

        return path;
    }


    /**
     * 取得文件大小
     */
    public static long getFileSize(File file) {
        // Returns the byte count that FileInputStream.available reports for a freshly opened file,
        // or 0 when the file is missing or cannot be opened.
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                size = fis.available();
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return size;
    }


    /**
     * 文件复制
     * @param srcFile 源文件
     * @param dstFile 目标文件
     */

    public static boolean copyFile(File srcFile, File dstFile) {
        // Copies srcFile over dstFile after creating the destination folder. Returns true only
        // when every byte was copied, and returns false without touching anything when the source
        // is missing. Errors while flushing or closing are printed but do not change the result.
        boolean isCopySuccess = false;
        if (srcFile.exists()) {
            File dstDirectory = new File(dstFile.getParent());
            if (!dstDirectory.exists()) {
                dstDirectory.mkdirs();
            }

            byte[] buffer = new byte[BUFF_SIZE];
            FileInputStream fin = null;
            FileOutputStream fos = null;
            try {

                fin = new FileInputStream(srcFile);
                fos = new FileOutputStream(dstFile);

                int len;
                while ((len = fin.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                isCopySuccess = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.flush();
                    }
                    if (fin != null) {
                        fin.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isCopySuccess;
    }

    /**
     * 根据集合中的key id判断本地缺少的key，并返回缺少的keyid的List
     * @param albumList  相册中的所有信息
     * @param albumID  待检查的相册ID
     * @return 本地缺少的keyIDList
     */
    public static List<Integer> checkDB(AlbumList albumList, int albumID) {
        // Builds each expected key path as keyPath/albumId/arId.db and collects the ids whose file
        // is absent, in the album's own order; the result is meant for downloadDB. An album 7 with
        // ars 3 and 4, where only 7/3.db exists, gives [4].
        List<Integer> list = new ArrayList<>();
        AlbumList.ItemsBean album = albumList.getAlbumByID(albumID);
        for (AlbumList.ItemsBean.ArsBean ars : album.getArs()) {
            //判断文件是否存在
            Log.i("FileUtil", "checkDB: " + Data.getInstance().getKeyPath() + File.separator + album.getId() + File.separator + ars.getId() + ".db");
            File file = new File(Data.getInstance().getKeyPath() + File.separator + album.getId() + File.separator + ars.getId() + ".db");
            if (!file.exists()) {
                //不存在，添加到list
                list.add(ars.getId());
            }
        }
        return list;
    }

    /**
     * @param downloadkeyID key的List
     * @param wFragment
     * @param handler
     */
    public static void downloadDB(List<Integer> downloadkeyID, WeakReference<Fragment> wFragment, Handler handler) {
        // Resetting the shared counter and result starts the chain at the first id, with no error
        // left from an earlier chain; a second chain running at the same time would share them.
        keySum = 0;
        // An empty list posts END at once, without touching the fragment or the network.
        result = DOWNDB_RESULT_END;
        if (downloadkeyID.size() == 0) {
            Message message = Message.obtain();
            message.what = MSG_CODE_DOWNDB_RESULT;
            message.obj = DOWNDB_RESULT_END;
            handler.sendMessage(message);
            return;
        }
        // If the fragment is already gone, no request is made and no message is ever posted. The
        // fragment must be a CameraFragment, since it is cast for the progress animation.
        if (wFragment.get() != null) {
            CameraFragment cameraFragment = (CameraFragment) wFragment.get();
            cameraFragment.startAnim(true, false);
            //开始下载第一个key，后续的key在回调中依次下载
            RetrofitClient.getInstance(wFragment.get().getActivity().getApplicationContext()).createBaseApi().getKey(downloadkeyID.get(keySum),
                    createDownloadKeySubcriber(downloadkeyID, wFragment, handler));
        }
    }

    /**
     * Each subscriber handles the key at index keySum and then starts the request for the next
     * index, so the keys download strictly one after another. Returns null when the fragment is
     * gone.
     */
    private static BaseSubscriber<ResponseBody> createDownloadKeySubcriber(final List<Integer> downloadkeyID, final WeakReference<Fragment> wFragment, final Handler handler) {
        return wFragment.get() != null ?
                new BaseSubscriber<ResponseBody>(wFragment.get().getActivity(), false) {
                    @Override
                    public void onNext(final ResponseBody responseBody) {
                        // The id is read before keySum is incremented, so keyid is the key this
                        // response belongs to. With three ids, the first response reads index 0,
                        // keySum becomes 1, progress shows 1*100/3 = 33, and index 1 is requested
                        // next.
                        final int keyid = downloadkeyID.get(keySum);
                        keySum++;
                        if (wFragment.get() != null) {
                            ((CameraFragment) wFragment.get()).setAnimText(keySum * 100 / downloadkeyID.size());
                            // The next request starts before this body is written, so the next key
                            // downloads while this one is being saved.
                            if (keySum < downloadkeyID.size()) {

                                RetrofitClient.getInstance(wFragment.get().getActivity().getApplicationContext()).createBaseApi()
                                        .getKey(downloadkeyID.get(keySum), createDownloadKeySubcriber(downloadkeyID, wFragment, handler));
                            }
                        }
                        // The body is written on a worker thread so that disk I/O stays off the
                        // callback thread. Only the last key's writer posts the final result.
                        final boolean last = keySum >= downloadkeyID.size();
                        new Thread() {
                            @Override
                            public void run() {
                                // The folder comes from the album that owns the key, which matches
                                // the keyPath/albumId/id.db layout that checkDB looks for.
                                String dirPath = Data.getInstance().getKeyPath() + File.separator + Data.getInstance().getAlbumList().getAlbumIDByArcID(keyid) + File.separator;
                                Log.i("FileUtil", "run: " + dirPath);
                                File file = FileUtil.writeResponseBodyToDisk(responseBody, dirPath + keyid + ".db");
                                // writeResponseBodyToDisk deletes short or incomplete files, so a
                                // missing file marks this key as failed.
                                if (!file.exists()) {
                                    result = "error";
                                }
                                // The final message also needs the fragment to still exist;
                                // without it the handler hears nothing from this chain.
                                if (wFragment.get() != null && last) {
                                    Message message = Message.obtain();
                                    message.what = MSG_CODE_DOWNDB_RESULT;
                                    message.obj = result;
                                    Log.i("FileUtil", "onNext: sendMessage");
                                    handler.sendMessage(message);
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable e) {
                        //通知用户下载失败
                        Log.i("CameraFragment", "onError: " + e);
                        // A failed request marks the whole chain as failed but still advances, so
                        // the remaining keys are tried. After the last key the result is posted
                        // straight away, since there is no body to write.
                        result = DOWNDB_RESULT_ERROR;
                        keySum++;
                        if (wFragment.get() != null) {
                            ((CameraFragment) wFragment.get()).setAnimText(keySum * 100 / downloadkeyID.size());
                            if (keySum < downloadkeyID.size()) {
                                RetrofitClient.getInstance(wFragment.get().getActivity().getApplicationContext()).createBaseApi().
                                        getKey(downloadkeyID.get(keySum), createDownloadKeySubcriber(downloadkeyID, wFragment, handler));
                            } else {
                                Message message = Message.obtain();
                                message.what = MSG_CODE_DOWNDB_RESULT;
                                message.obj = result;
                                Log.i("FileUtil", "onNext: sendMessage");
                                handler.sendMessage(message);
                            }
                        }
                    }
                } : null;
    }

    /**
     * Fetches the personal album list and stores it in Data when its return code is 0. In both
     * callbacks it then moves on to getShareAlbum while the context lives, so the handler's final
     * message comes from that second step.
     */
    public static void getAlbumList(final WeakReference<Context> context, int page, int size, final Handler handler, boolean isNeedProgressDialog) {
        RetrofitClient retrofitClient = RetrofitClient.getInstance(context.get().getApplicationContext());
        Subscription subcripe = retrofitClient.createBaseApi().getPhotoList(0, 20, new BaseSubscriber<AlbumList>(context.get(), isNeedProgressDialog) {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.i("FileUtil", "onError: " + e);
                if (context.get() != null) {
                    // A failed personal fetch does not stop the flow: shared albums are still
                    // requested and merged into whatever list Data already holds.
                    getShareAlbum(context, handler, isNeedProgressDialog);
                }
            }

            @Override
            public void onNext(AlbumList albumList) {
                if (albumList.getRetCode() == 0) {

                    Data.getInstance().setAlbumList(albumList);
                }
                if (context.get() != null) {
                    getShareAlbum(context, handler, isNeedProgressDialog);
                }
            }
        });
        //Subscription为null时通知获取失败
        if (subcripe == null) {
            if (handler != null) {
                handler.sendEmptyMessage(MSG_GET_ALBUM_ERROR);
            }
        }
    }

    /**
     * Second step of the album fetch. It requests all shared albums, tags them as shared and
     * merges them into the list Data holds. It then saves that list as JSON to the resource file
     * on a worker thread and sends END or ERROR to the handler.
     */
    private static void getShareAlbum(final WeakReference<Context> context, final Handler handler, boolean isNeedProgressDialog) {
        RetrofitClient retrofitClient = RetrofitClient.getInstance(context.get().getApplicationContext());
        Subscription subcripe = retrofitClient.createBaseApi().getAllShareAlbum(new BaseSubscriber<AlbumList>(context.get(), isNeedProgressDialog) {

            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.i("FileUtil", "onError: " + e);
                new Thread() {
                    @Override
                    public void run() {
                        // Even on failure, any list already held is saved so that it is kept for
                        // later, while the screen that asked is there.
                        if (Data.getInstance().getAlbumList() != null && context.get() != null) {
                            Gson gson = new Gson();
                            saveJson(gson.toJson(Data.getInstance().getAlbumList()),
                                    Data.getInstance().getResourceFile(context.get().getApplicationContext()));
                        }
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_GET_ALBUM_ERROR);
                        }
                    }
                }.start();
            }

            @Override
            public void onNext(AlbumList albumList) {
                int status = MSG_GET_ALBUM_END;
                if (albumList.getRetCode() == 0) {
                    // A zero return code with no items leaves the held list unchanged and still
                    // reports END.
                    if (albumList.getItems() != null) {
                        for (AlbumList.ItemsBean album : albumList.getItems()
                        ) {
                            // The tag lets a later merge find and replace these albums.
                            album.setAlbumType(AlbumList.ItemsBean.ALBUM_TYPE_SHARE);
                        }
                        if (Data.getInstance().getAlbumList() != null) {
                            // Shared albums replace those of an earlier merge in the list already
                            // held, or become the list when none is held.
                            List<AlbumList.ItemsBean> albums = Data.getInstance().getAlbumList().getItems();
                            for (Iterator<AlbumList.ItemsBean> it = albums.iterator(); it.hasNext(); ) {
                                if (it.next().getAlbumType() == AlbumList.ItemsBean.ALBUM_TYPE_SHARE) it.remove();
                            }
                            albums.addAll(albumList.getItems());
                        } else {
                            // When no personal list is held, the shared response object itself
                            // becomes Data's list, with its items already tagged.
                            Data.getInstance().setAlbumList(albumList);
                        }
                    }
                } else {
                    // A nonzero return code leaves Data unchanged, but the held list is still
                    // saved below.
                    status = MSG_GET_ALBUM_ERROR;
                }
                final int finalStatus = status;

                // Saving runs off the callback thread, and the handler is told only after the file
                // has been written.
                new Thread() {
                    @Override
                    public void run() {
                        if (Data.getInstance().getAlbumList() != null && context.get() != null) {
                            Gson gson = new Gson();
                            saveJson(gson.toJson(Data.getInstance().getAlbumList()),
                                    Data.getInstance().getResourceFile(context.get().getApplicationContext()));
                        }
                        if (handler != null) {
                            handler.sendEmptyMessage(finalStatus);
                        }
                    }
                }.start();
            }
        });
        //Subscription为null时通知获取失败
        if (subcripe == null) {
            if (handler != null) {
                handler.sendEmptyMessage(MSG_GET_ALBUM_ERROR);
            }
        }
    }

}
