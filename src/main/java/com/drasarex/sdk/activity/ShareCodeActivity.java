/*
 * Runs an AR viewer for one shared album: a camera GL surface with an info layout on top, driven
 * by a share code and album passed in the intent. initData asks NetUtils to fetch the share-code
 * key data and hands it myHandler. Result codes arriving on that handler start AddModelTask, which
 * registers each ars .db file as a marker in a native gallery and then starts the processing
 * thread. Recognition callbacks from the GL view switch the scanner and the progress loader and
 * start video downloads through FileDownloader. The finished video is played on the surface. The
 * native handles created in initViews are freed by the runnable's stop callback, or in onDestroy
 * if the thread never started.
 */
package com.drasarex.sdk.activity;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drasarex.sdk.R;
import com.drasarex.sdk.base.BaseActivity;
import com.drasarex.sdk.camera.CameraSource;
import com.drasarex.sdk.core.HiarqLog;
import com.drasarex.sdk.core.HiarqVersion;
import com.drasarex.sdk.core.NativeInterface;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.entrty.AlbumList;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.sdk.net.NetUtils;
import com.drasarex.sdk.thread.ProcessRunnable;
import com.drasarex.sdk.utils.AlbumNotifyHelper;
import com.drasarex.sdk.utils.ToastUtils;
import com.drasarex.sdk.utils.Util;
import com.drasarex.sdk.widget.CicleLoaderView;
import com.drasarex.sdk.widget.CircleAniSurfaceView;
import com.drasarex.sdk.widget.MyGLSurfaceView;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives recognition and camera-open events from the GL view, which gets this instance through
 * its constructor and setOpenCameraListener.
 */
public class ShareCodeActivity extends BaseActivity implements MyGLSurfaceView.RecoStatueListener, MyGLSurfaceView.OpenCameraListener {
    private CircleAniSurfaceView ivScanner;
    private AlertDialog openCameraErrorDialog;
    public final static String INTENT_SHARE_CODE = "SHARECODE";
    public final static String INTENT_SHARE_ALBUM = "SHAREALBUM";
    /**
     * Private message codes for handleMessage, chosen apart from the network result codes 0, -1,
     * 102 and 103 handled there.
     */
    public final static int MSG_WHIT_SHOW_SCANNER = 1001;
    public final static int MSG_WHIT_HIDE_SCANNER = 1002;
    private CicleLoaderView loaderView;
    private AlbumList.ItemsBean album;
    private ImageView btnShareToSystemAlbum;
    private AnimationDrawable animationDrawable;
    private String shareCode;
    /**
     * Created in initData and nulled in onDestroy; every view change from recognition callbacks
     * goes through it rather than touching views directly.
     */
    private BaseActivity.MyHandler myHandler;
    MyGLSurfaceView glSurfaceView;
    private FrameLayout mRootView;
    /**
     * Native handles: hiar comes from hiarqCreate and gallery is obtained from it, so gallery is
     * only valid while hiar lives.
     */
    private long gallery;
    private long hiar;

    @Override
    protected View getContentView() {
        // Builds the hierarchy only once. The GL surface is added first so the inflated layout
        // stacks above it. initViews depends on glSurfaceView being created here.
        if (mRootView == null) {
            glSurfaceView = new MyGLSurfaceView(this, this);
            glSurfaceView.setOpenCameraListener(this);
            mRootView = new FrameLayout(this);
            mRootView.addView(glSurfaceView);
            infoLayout = getLayoutInflater().inflate(R.layout.activity_command, null);
            mRootView.addView(infoLayout);
        }

        return mRootView;
    }

    private int loadNow = 0;
    private int sum;
    HiarqLog log;
    private String FileName;
    private int downloadId = 0;
    private int arsID = 0;
    /**
     * Maps a video file name to its FileDownloader id, so a repeated onLoadVideo for the same file
     * can reattach to or restart that download.
     */
    private Map<String, Integer> downloadMap = new HashMap<>();
    private View infoLayout;
    /**
     * Stays -1 until the first onReco; the share button builds its file name from it.
     */
    private int nowArsID = -1;

    @Override
    protected void initViews() {
        ivScanner = (CircleAniSurfaceView) findViewById(R.id.cv);
        loaderView = (CicleLoaderView) findViewById(R.id.clv);
        btnShareToSystemAlbum = (ImageView) findViewById(R.id.iv_shared_to_system_album);
        btnShareToSystemAlbum.setVisibility(View.GONE);
        // hiar must exist before the gallery can be fetched from it; both are then handed to the
        // GL view and the runnable.
        hiar = NativeInterface.hiarqCreate();
        gallery = NativeInterface.hiarqGetGallery(hiar);
        Log.i("ShareCodeActivity", "initViews: hiar:" + hiar + "---gallery:" + gallery);
        glSurfaceView.setHiarCPtr(hiar, gallery);
        processRunnable = new ProcessRunnable(hiar, gallery, glSurfaceView.getProcessListener(),callback);
        // Only created here; it is started in AddModelTask.onPostExecute, after the markers are
        // registered.
        processThread = new Thread(processRunnable);
        Util.Instance().configOrientation(this);
    }

    ProcessRunnable processRunnable;
    Thread processThread;
    /**
     * Frees in dependency order: unrealize the gallery, drop its markers, then destroy hiar, from
     * which the gallery was taken.
     */
    ProcessRunnable.RunnableSateCallback callback = new ProcessRunnable.RunnableSateCallback() {
        @Override
        public void onRunnableStop() {
            Log.i("ShareCodeActivity", " hiarqDestroy");
            NativeInterface.hiarqUnrealizeGallery(gallery);
            NativeInterface.hiarqRemoveAllMarkers(gallery);
            NativeInterface.hiarqDestroy(hiar);
        }

        @Override
        public void onRunnableSuspend() {

        }
    };




    @Override
    protected void initListeners() {
        btnShareToSystemAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabled until the result is known, so repeated taps can't start parallel
                // copies; every branch below re-enables it.
                btnShareToSystemAlbum.setEnabled(false);
                // The name follows the last recognized id, e.g. nowArsID 7 gives
                // DCIM/AmazingPhoto_7.MP4. If that file already exists, only a toast is shown.
                File videoDstFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "DCIM" + File.separator + "AmazingPhoto_" + nowArsID + ".MP4");
                if (videoDstFile.exists()) {
                    ToastUtils.showShort(getApplicationContext().getApplicationContext(), getString(R.string.share_video_exists), false);
                    btnShareToSystemAlbum.setEnabled(true);
                } else {
                    new Thread() {
                        @Override
                        public void run() {
                            // The copy runs on a plain thread; its result is posted back with
                            // runOnUiThread because toasts and button state belong to the main
                            // thread.
                            final boolean b = AlbumNotifyHelper.shareVideoToSystemPhoto(getApplicationContext(), nowArsID);

                            ShareCodeActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (b) {
                                        ToastUtils.showShort(getApplicationContext().getApplicationContext(), getString(R.string.insert_ok), true);
                                    } else {
                                        ToastUtils.showShort(getApplicationContext().getApplicationContext(), getString(R.string.insert_error), false);
                                    }
                                    btnShareToSystemAlbum.setEnabled(true);
                                }
                            });
                        }
                    }.start();
                }

            }
        });
    }

    /**
     * Registers markers off the main thread, then starts processThread from onPostExecute on the
     * main thread. Executed from handleMessage for codes 0 and -1.
     */
    class AddModelTask extends AsyncTask {
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            processThread.start();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // For example "<keyPath>/share/", with the trailing separator so ids can be appended
            // directly.
            String rootpath = Data.getInstance().getKeyPath() + File.separator + "share" + File.separator;
            Log.i("ShareCodeActivity", "doInBackground: " + rootpath);
            File f = new File(rootpath);

            // Needs both the directory and at least one ars. Otherwise the directory is created
            // and no gallery is realized, but onPostExecute still starts the thread.
            if (f.exists() && album.getArs().size() >= 1) {
                int result;
                // One-element array used as an out parameter filled by the native version calls.
                HiarqVersion[] version = new HiarqVersion[]{new HiarqVersion()};
                NativeInterface.hiarqGetAlgorithmVersion(version);
                Log.i("ShareCodeActivity", "doInBackground: MarkerCount:" + NativeInterface
                        .hiarqGetMarkerCount(ShareCodeActivity.this.gallery));
                for (AlbumList.ItemsBean.ArsBean arsBean : album.getArs()) {
                    // Each ars id maps to "<id>.db", e.g. id 12 gives share/12.db. Ids without a
                    // file are skipped silently.
                    File file = new File(rootpath + arsBean.getId() + ".db");
                    if (file.exists()) {
                        result = NativeInterface.hiarqGetKeyVersion(rootpath + file.getName(), version);
                        Log.i("CameraFragment", "doInBackground: result:" + result);
                        //注册marker
                        result = NativeInterface.hiarqAddMarker(ShareCodeActivity.this.gallery, arsBean.getId() + "", rootpath + file.getName());
                        Log.i("CameraFragment", "doInBackground: " + rootpath + "----name:" + file.getName() + "---result:" + result);
                    }
                }
                Log.i("ShareCodeActivity", "doInBackground: MarkerCount:" + NativeInterface
                        .hiarqGetMarkerCount(ShareCodeActivity.this.gallery));
                // Realized once, after every available marker has been added.
                result = NativeInterface.hiarqRealizeGallery(ShareCodeActivity.this.gallery);
                Log.i("ShareCodeActivity", "RealizeGallery: result" + result);

            } else {
                f.mkdirs();
                Log.e("AddModelTask", "doInBackground: db文件为空");
            }
            return null;
        }
    }


    @Override
    protected void initData() {
        // Must exist before downloadData, which passes it to downloadShareCodeKey.
        myHandler = new BaseActivity.MyHandler(this);
        downloadData();
    }

    private void downloadData() {
        // The album is also wrapped in a one-item AlbumList for the GL view.
        album = getIntent().getParcelableExtra(INTENT_SHARE_ALBUM);
        NetUtils.downloadEffectByAlbum(album);
        AlbumList albumlist = new AlbumList();
        ArrayList<AlbumList.ItemsBean> albums = new ArrayList<>();
        albums.add(album);
        albumlist.setItems(albums);
        glSurfaceView.setAlbumList(albumlist);

        shareCode = getIntent().getStringExtra(INTENT_SHARE_CODE);
        // Only with both an album and a share code is the key download started; otherwise a toast
        // is shown and AddModelTask is never run.
        if (album == null) {
            ToastUtils.showShort(getApplicationContext(), "相册为空", false);
        } else if (shareCode != null) {
            NetUtils.downloadShareCodeKey(getApplicationContext(), shareCode, album, myHandler);
        } else {
            ToastUtils.showShort(getApplicationContext(), "数据错误", false);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        // Codes -1 and 0 both hide the loader, show the scanner and start marker registration; -1
        // also warns that data is incomplete. Code 103 carries a percentage: 0 opens the loader
        // and hides the scanner, any other value updates it.
        switch (msg.what) {
            case 102:
                if (((String) msg.obj).equals("相册为空")) {
                    ToastUtils.showShort(getApplicationContext(), "相册为空", false);
                }
                break;
            case -1:
                stopAnim(true);
                ToastUtils.showShort(getApplicationContext(), "数据不完整", false);
                new AddModelTask().execute();
                break;
            case 103:
                int progress = (int) msg.obj;
                if (progress == 0) {
                    this.startAnim(true, true);
                } else {
                    this.setAnimText(progress);
                }
                break;
            case 0:
                setAnimText(100);
                stopAnim(true);
                new AddModelTask().execute();
                break;
            case MSG_WHIT_SHOW_SCANNER:
                if (btnShareToSystemAlbum != null) {
                    btnShareToSystemAlbum.setVisibility(View.GONE);
                }
                showScanner();
                break;
            case MSG_WHIT_HIDE_SCANNER:
                boolean hideLoad = false;
                // Defaults to false, so a missing or non-Boolean obj leads to showing the loader.
                if(msg.obj!=null&&msg.obj instanceof Boolean){
                    hideLoad= (boolean) msg.obj;
                }
                hideScanner();
                // True means the video for the recognized target is ready. The current download's
                // listener is detached so its later callbacks no longer reach this screen, and the
                // share button appears. False shows the loader while the video loads.
                if(hideLoad){
                    //隐藏
                    stopAnim(false);
                    if (downloadId != 0) {
                        FileDownloader.getImpl().replaceListener(downloadId, null);
                    }
                    if (btnShareToSystemAlbum != null) {
                        btnShareToSystemAlbum.setVisibility(View.VISIBLE);
                    }
                }else{
                    //显示进度条
                    startAnim(true,false);
                }
                break;
        }
    }

    @Override
    public void showMissingPermissionDialog() {
        // Built once and kept, so later camera failures reshow the same dialog; builder.show both
        // creates and displays it.
        if (openCameraErrorDialog != null) {
            openCameraErrorDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.help);
            builder.setMessage(R.string.string_open_camera_error_text);

            builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShareCodeActivity.this.finish();
                }
            });

            builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startAppSettings();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            openCameraErrorDialog = builder.show();
        }

    }

    @Override
    public void onOpenSucceed() {
        // runOnUiThread lets the camera callbacks be invoked from any thread while dialogs are
        // touched only on the main thread.
        ShareCodeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (openCameraErrorDialog != null) {
                    openCameraErrorDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onOpenError() {
        ShareCodeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMissingPermissionDialog();
            }
        });
    }
    //去掉后缀名
    public static String getFileNameNoDB(String filename) {
        // Cuts at the last dot, e.g. "a.b.db" gives "a.b" and ".db" gives "". Names without a dot,
        // empty names and null are returned unchanged.
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    public void hideScanner() {
        Log.i("ShareCodeActivity", "hideScanner: ");
        if (ivScanner != null) {
            ivScanner.setVisibility(View.GONE);
        }
    }


    public void showScanner() {
        Log.i("ShareCodeActivity", "showScanner: " + ivScanner);
        if (ivScanner != null) {
            ivScanner.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Every start resets the shown progress to 0.
     */
    public void startAnim(boolean isLoad, boolean hideScanner) {
        Log.i("ShareCodeActivity", "startAnim: ");
        loaderView.setVisibility(View.VISIBLE);
        if (hideScanner) {
            hideScanner();
        }
        setAnimText(0);
    }

    public void setAnimText(int progress) {
        Log.i("ShareCodeActivity", "setAnimText: ");
        if (loaderView != null) {
            loaderView.setLoad(progress);
        }
    }


    /**
     * INVISIBLE keeps the loader's layout space.
     */
    public void stopAnim(boolean showScanner) {
        Log.i("ShareCodeActivity", "stopAnim: ");
        if (showScanner) {
            showScanner();
        }
        if (loaderView != null) {
            loaderView.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    public void onReco(boolean hideLoad,int arsID) {
        // Stored before posting, so the share button uses the id of the latest recognition.
        nowArsID = arsID;
        Message mes = Message.obtain();
        mes.obj=hideLoad;
        mes.what = MSG_WHIT_HIDE_SCANNER;
        myHandler.sendMessage(mes);
    }

    @Override
    public void onTark() {

    }

    @Override
    public void onLost() {
        // Through handleMessage this also hides the share button before the scanner reappears.
        Message mes = Message.obtain();
        mes.what = MSG_WHIT_SHOW_SCANNER;
        myHandler.sendMessage(mes);
    }

    @Override
    public void onLoadVideo(final int arsID, String fileName) {
        // Query string built from the ars id and the share code, appended to the video endpoint
        // below.
        String parms = NetUtils.getGetShareCodeParmString(arsID, shareCode);

        FileName = fileName;
        this.arsID = arsID;
        //停止下载
        if (downloadId != 0) {
            for (Map.Entry<String, Integer> entry : downloadMap.entrySet()) {
                if (FileDownloadStatus.progress == FileDownloader.getImpl().getStatus(entry.getValue(), Data.getInstance().getVideoPath() + File.separator + entry.getKey())) {
                    FileDownloader.getImpl().replaceListener(entry.getValue(), null);
                }
            }
        }
        //启动新的下载
        String loadUrl = "";
        // Without the API configuration the failure is reported to the user and nothing is
        // downloaded.
        if (UserInfoManager.getUserInfoManager().getApiManager() != null &&
                UserInfoManager.getUserInfoManager().getApiManager().getApis() != null) {
            loadUrl = UserInfoManager.getUserInfoManager().getApiManager().getApis().getShareCodeRes().getGetVideo() + "?" + parms;
        } else {
            ShareCodeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopAnim(false);
                    ToastUtils.showShort(getApplicationContext(), "下载失败", false);
                }
            });
            return;
        }
        // A known file is reattached if still running, left alone if completed, and otherwise
        // restarted under a new id that replaces its map entry. An unknown file simply starts.
        Integer loadid = downloadMap.get(fileName);
        if (loadid != null) {
            int status = FileDownloader.getImpl().getStatus(loadid, Data.getInstance().getVideoPath() + File.separator + fileName);
            if (FileDownloadStatus.isIng(status)) {
                FileDownloader.getImpl().replaceListener(loadid, listener);
                downloadId = loadid;
            } else if (status == FileDownloadStatus.completed) {
                FileDownloader.getImpl().replaceListener(downloadId, null);
            } else {
                downloadId = FileDownloader.getImpl().create(loadUrl)
                        .setPath(Data.getInstance().getVideoPath() + File.separator + fileName)
                        .setListener(listener)
                        .start();
                downloadMap.put(fileName, downloadId);
            }
        } else {
            downloadId = FileDownloader.getImpl().create(loadUrl)
                    .setPath(Data.getInstance().getVideoPath() + File.separator + fileName)
                    .setListener(listener)
                    .start();
            downloadMap.put(fileName, downloadId);
        }

    }

    /**
     * One listener is shared by all downloads; downloadId decides which task may touch the loader
     * and player.
     */
    FileDownloadListener listener = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Opens the loader at 0 without hiding the scanner.
            startAnim(true, false);
            Log.i("ShareCodeActivity", "pending: ID:" + task.getId() + "  id:" + downloadId);
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // total size can be unknown (non-positive) for chunked transfers
            if (totalBytes > 0) {
                // For example 3,000,000 of 12,000,000 bytes gives 25. Multiplying as long keeps
                // soFarBytes * 100 from overflowing int once more than about 21 MB has arrived.
                setAnimText((int) (soFarBytes * 100L / totalBytes));
            }
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            Log.i("ShareCodeActivity", "completed: ");
            // As for errors, only the current download plays its video, the one named last.
            if (task.getId() == ShareCodeActivity.this.downloadId) {
                stopAnim(false);
                // FileName is the name from the latest onLoadVideo, so it matches the file of the
                // current downloadId.
                glSurfaceView.loadEndPlayVideos(Data.getInstance().getVideoPath() + File.separator + FileName);
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            // The toast appears for any failed task; the loader closes only for the current one.
            e.printStackTrace();
            Log.i("ShareCodeActivity", "error: " + e.toString());
            ToastUtils.showShort(getApplicationContext(), "下载失败", false);
            if (task.getId() == ShareCodeActivity.this.downloadId) {
                stopAnim(false);
            }
        }

        @Override
        protected void warn(BaseDownloadTask task) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Scanner shown first, then the processing runnable resumed before the GL surface.
        showScanner();
        processRunnable.onResume();
        glSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause runs in the reverse order of resume.
        glSurfaceView.onPause();
        processRunnable.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are cleared first so late recognition, camera and frame callbacks can't reach
        // the finished activity.
        glSurfaceView.setRecoStatueListener(null);
        glSurfaceView.setOpenCameraListener(null);
        CameraSource.Instance().setNewFrameListener(null);
        downloadMap.clear();
        if (processRunnable != null) {
            processRunnable.setProcessListener(null);
            // Interrupting the processing thread lets the runnable exit and fire onRunnableStop,
            // which frees the native handles; a thread never started frees them here.
            if (processThread.getState() == Thread.State.NEW) {
                callback.onRunnableStop();
            }
            processThread.interrupt();
            processThread = null;
        }
        if (myHandler != null) {
            // Pending messages are dropped so handleMessage doesn't run against torn-down views.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        // Running downloads stop with the screen, and data for all download tasks is cleared,
        // including entries whose listeners were already detached.
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().clearAllTaskData();
        // Leaves the loader hidden without bringing the scanner back.
        stopAnim(false);
    }





}
