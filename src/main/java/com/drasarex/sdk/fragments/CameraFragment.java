/*
 * Runs an augmented-reality camera screen: a GL camera view sits under an overlay with a scanner
 * animation, a loading ring, an album cover pager, a warning button and a share button. On start
 * it gets the album list, downloads each missing marker key file and each missing cover image one
 * request after another, then builds the pager. Choosing a page sets currAlumID; a single
 * RefreshKey thread sees the change, and the recognition thread is paused or the gallery rebuilt
 * so addKey loads that album's markers into the native gallery and resumes or starts the thread.
 * Recognition callbacks go through a weakly held handler to switch scanner, loader and share
 * button, and videos are fetched with FileDownloader, tracked by file name in downloadMap.
 */
package com.drasarex.sdk.fragments;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drasarex.sdk.R;
import com.drasarex.sdk.activity.MainActivity;
import com.drasarex.sdk.adapter.MultiplePagerAdapter;
import com.drasarex.sdk.animation.DepthPageTransformer;
import com.drasarex.sdk.base.BaseActivity;
import com.drasarex.sdk.base.BaseFragment;
import com.drasarex.sdk.camera.CameraSource;
import com.drasarex.sdk.core.HiarqLog;
import com.drasarex.sdk.core.HiarqVersion;
import com.drasarex.sdk.core.NativeInterface;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.entrty.AlbumList;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.sdk.net.NetUtils;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.RxApiManager;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.drasarex.sdk.thread.ProcessRunnable;
import com.drasarex.sdk.utils.AlbumNotifyHelper;
import com.drasarex.sdk.utils.FileUtil;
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
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import rx.Subscription;

public class CameraFragment extends BaseFragment implements MyGLSurfaceView.RecoStatueListener, MyGLSurfaceView.OpenCameraListener {
    private static final String TAG = "CameraFragment";
    /**
     * Message.what codes sent to myHandler by onLost and onReco, alongside the FileUtil codes that
     * handleMessage also accepts.
     */
    public static final int MSG_WHIT_SHOW_SCANNER = 1001;
    public static final int MSG_WHIT_HIDE_SCANNER = 1002;
    /**
     * Background recognition loop and its thread; the thread is created in initViews in the NEW
     * state and is first started by addKey once a gallery has been realized.
     */
    ProcessRunnable processRunnable;
    Thread processThread;
    HiarqLog log;
    private MainActivity activity;
    private MultiplePagerAdapter adapter;
    private AnimationDrawable animationDrawable;
    /**
     * Album whose markers were last scheduled for loading; RefreshKey compares it with currAlumID,
     * and setting it to -1 forces the current album to be reloaded even if unchanged.
     */
    private int beforeAlbumId;
    private ImageView btnShareToSystemAlbum;
    private RelativeLayout vpParent;
    private int loadNow = 0;
    /**
     * Album IDs whose cover image is missing on disk, downloaded in this order by the cover
     * subscribers.
     */
    private List<Integer> albumIDList = new ArrayList<>();
    private List<String> coverPhotoname = new ArrayList<>();
    /**
     * One "albumId-coverId" entry per album, in album-list order, which is the data the pager
     * adapter shows.
     */
    private List<String> pageDataList = new ArrayList<>();
    private AsyncTask refreshVPAsyncTask;
    /**
     * False only for the first onResume after initData, so the recognition thread is not resumed
     * before any markers are loaded.
     */
    private boolean needResumeRunnable = true;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.i(TAG, "onPageSelected: " + position + "---pageChangeListener:" + pageChangeListener);
            //改变key
            if (position != oldPosition) {
                oldPosition = position;
                changeKey(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    /**
     * Last pager position whose album key was requested; used by handleMessage to reload the
     * current page after a key download.
     */
    private int oldPosition = -1;
    public int oldAlbumID = 0;
    private ViewPager viewPager;
    /**
     * Set by changeKey and cleared by onRunnableSuspend; tells onRunnableSuspend that a rebuild is
     * wanted even when markers are already loaded.
     */
    private boolean changeKey = false;
    /**
     * True once addKey has realized a gallery with the current album's markers; changeKey resets
     * it to false.
     */
    private boolean isAddkey;
    private CicleLoaderView loaderView;
    private AlertDialog openCameraErrorDialog;
    private LinearLayout layoutWarn;
    private FrameLayout mRootView;
    MyGLSurfaceView glSurfaceView;
    private CircleAniSurfaceView ivScanner;
    private View infoLayout;
    /**
     * Shared index into keyIDs or albumIDList for the sequential download that is running, with
     * sum as that run's total; the key run and the cover run never overlap because covers start
     * only after keys end.
     */
    private int keySum = 0;
    private List<Integer> keyIDs = new ArrayList<>();
    private String keyPath;
    /**
     * Set when the album list or key files changed, so startaddkey resets the pager and reloads
     * the key once the downloads end.
     */
    private boolean needChangeKey = false;
    /**
     * Native recognizer handle and its gallery handle; 0 means not yet created, so the pair is
     * made once per fragment instance.
     */
    private long hiar, gallery;
    /**
     * Album whose markers should be in the gallery; -1 means pick the first album of the list.
     */
    private int currAlumID = -1;
    private int sum;
    /**
     * Loop flag of the RefreshKey thread, cleared in onDestroy so the thread can end.
     */
    private boolean refreshKey = true;
    private RefreshKey addKeyThread;
    /**
     * False while an addKey rebuild runs; RefreshKey polls and does not start another reload until
     * it is true again.
     */
    private boolean addKeyEnd = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is built once and returned again on later view creations, so the GL surface and
        // overlay keep their state across view re-creation.
        if (mRootView == null) {
            activity = (MainActivity) getActivity();
            glSurfaceView = new MyGLSurfaceView(getContext(), this);
            glSurfaceView.setOpenCameraListener(this);
            mRootView = new FrameLayout(getActivity());
            // The GL camera surface is added first and the inflated overlay after it, so the
            // overlay is drawn on top.
            mRootView.addView(glSurfaceView);
            infoLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_home, null);
            mRootView.addView(infoLayout);
        }
        return mRootView;
    }

    @Override
    protected void initViews(View rootView) {
        ivScanner = (CircleAniSurfaceView) rootView.findViewById(R.id.iv_scanner);
        viewPager = (ViewPager) rootView.findViewById(R.id.vp);
        // Keeps the overlay above the GL surface view.
        infoLayout.bringToFront();
        loaderView = (CicleLoaderView) rootView.findViewById(R.id.clv);
        layoutWarn = (LinearLayout) rootView.findViewById(R.id.layout_warn);
        layoutWarn.setVisibility(View.GONE);
        btnShareToSystemAlbum = (ImageView) rootView.findViewById(R.id.iv_shared_to_system_album);
        btnShareToSystemAlbum.setVisibility(View.GONE);
        // Native handles are created only the first time; the thread is built here but started
        // later by addKey, after a gallery has markers.
        if (hiar == 0) {
            hiar = NativeInterface.hiarqCreate();
            gallery = NativeInterface.hiarqGetGallery(hiar);
            Log.i(TAG, "initViews: hiar:" + hiar + "---gallery:" + gallery);
            glSurfaceView.setHiarCPtr(hiar, gallery);

            processRunnable = new ProcessRunnable(hiar, gallery, glSurfaceView.getProcessListener(), callback);
            processThread = new Thread(processRunnable);
        }
        // Configures screen orientation for the hosting activity through the Util helper.
        Util.Instance().configOrientation(getActivity());
    }

    @Override
    protected void initListeners() {
        layoutWarn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the key download result comes back as MSG_CODE_DOWNDB_RESULT,
                // which enables it again, so a second tap cannot start a duplicate download.
                layoutWarn.setEnabled(false);
                FileUtil.downloadDB(FileUtil.checkDB(Data.getInstance().getAlbumList(), currAlumID), new WeakReference<>(CameraFragment.this), myHandler);
            }
        });
        btnShareToSystemAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnShareToSystemAlbum.setEnabled(false);
                // Destination is DCIM/AmazingPhoto_<nowArsID>.MP4 on external storage, named after
                // the last recognized target; an existing file means it was already shared, so
                // nothing is copied.
                File videoDstFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "DCIM" + File.separator + "AmazingPhoto_" + nowArsID + ".MP4");
                if (videoDstFile.exists()) {
                    ToastUtils.showShort(getActivity().getApplicationContext(), getString(R.string.share_video_exists), false);
                    btnShareToSystemAlbum.setEnabled(true);
                    return;
                }
                // The copy runs off the UI thread and posts its outcome back to the UI thread,
                // where the button is enabled again whether it worked or not.
                new Thread() {
                    @Override
                    public void run() {
                        final boolean b = AlbumNotifyHelper.shareVideoToSystemPhoto(getActivity(), nowArsID);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (b) {
                                    ToastUtils.showShort(getActivity().getApplicationContext(), getString(R.string.insert_ok), true);
                                } else {
                                    ToastUtils.showShort(getActivity().getApplicationContext(), getString(R.string.insert_error), false);
                                }
                                btnShareToSystemAlbum.setEnabled(true);
                            }
                        });
                    }
                }.start();
            }
        });
    }

    @Override
    public void initData() {
        // The handler is created before downloadData because FileUtil.getAlbumList reports its
        // result through it.
        myHandler = new MyHandler(this);
        keyPath = Data.getInstance().getKeyPath();
        showScanner();
        downloadData();
        needResumeRunnable = false;
    }

    /**
     * Builds the album pager once both downloads are done; with a single album it skips the pager
     * and loads that album's key directly.
     */
    private void initViewpage() {
        if (currAlumID == -1) {
            currAlumID = Data.getInstance().getAlbumList().getItems().get(0).getId();
        }
        if (Data.getInstance().getAlbumList().getItems().size() == 1) {
            // beforeAlbumId of -1 makes RefreshKey treat this as a change even if currAlumID
            // already matches.
            changeKey(0);
            beforeAlbumId = -1;
            viewPager.setAdapter(null);
            return;
        }
        vpParent = (RelativeLayout) mRootView.findViewById(R.id.layout_vp_parent);
        vpParent.setOnTouchListener(new View.OnTouchListener() {
            // Touch start point, used to tell a tap from a swipe on ACTION_UP.
            private float downX;
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap means the finger moved less than 10 px on both axes; a tap in the left
                    // third goes to the previous page and one in the right third to the next. For
                    // a 900 px wide parent that is x in (0, 300) and x in (600, 900).
                    if (event.getX() > downX - 10 && event.getX() < downX + 10 && event.getY() > downY - 10 && event.getY() < downY + 10) {
                        if (event.getX() > 0 && event.getX() < vpParent.getWidth() / 3) {
                            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                        } else if (event.getX() > vpParent.getWidth() / 3 * 2 && event.getX() < vpParent.getWidth()) {
                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                        }
                    }
                }
                // Every event is also passed to the pager, so ordinary swipes keep working.
                return viewPager.dispatchTouchEvent(event);
            }
        });
        Log.i(TAG, "initViewpage: -------oldPosition:" + oldPosition);
        adapter = new MultiplePagerAdapter(pageDataList, getActivity());
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        // Keeps up to five pages on each side of the current one in memory.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // When markers are already loaded, the initial page is left to startaddkey, which sets it
        // after its short delay.
        if (!isAddkey) {
            setViewPagerInitPage();
        }
    }

    /**
     * Sets the first visible page and returns its position. With fewer than three albums it uses
     * page 0 and loads album 0 at once; otherwise it starts at size * 100, and onPageSelected
     * loads the key. For four albums that is page 400, and 400 % 4 = 0 selects the first album.
     */
    private int setViewPagerInitPage() {
        int i = 0;
        if (pageDataList.size() < 3) {
            viewPager.setCurrentItem(0); //当currItem==0时，是不执行onPageSelected的，所以直接切换key
            beforeAlbumId = -1;
            changeKey(0);
        } else {
            // The key for this page is loaded by onPageSelected, not here.
            viewPager.setCurrentItem(pageDataList.size() * 100);
            i = pageDataList.size() * 100;
        }
        return i;
    }

    public void changeKey(int position) {
        // Maps a pager position onto an album index by modulo; for example, position 403 with four
        // albums gives index 3.
        int i = position % Data.getInstance().getAlbumList().getItems().size();
        currAlumID = Data.getInstance().getAlbumList().getItems().get(i).getId();
        isAddkey = false;
        changeKey = true;
        // Only starts the RefreshKey thread the first time; after that the running thread notices
        // the new currAlumID by itself.
        refreshKey();
    }

    private void setProcessThreadResume() {
        // Resumes only a thread blocked in its paused wait; a NEW or running thread is left as it
        // is.
        if (processThread.getState() == Thread.State.WAITING) {
            processRunnable.onResume();
        }
    }

    /**
     * Lists every marker key of every album that is missing on disk and fetches them one at a
     * time, then moves on to cover photos; the key phase fills the loader from 0 to 50.
     */
    private void downLoadKeys() {
        File f = new File(keyPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        // A null or empty album list stops here with a toast, so neither covers nor the pager are
        // built.
        if (Data.getInstance().getAlbumList() == null || Data.getInstance().getAlbumList().getItems() == null || Data.getInstance().getAlbumList().getItems().size() <= 0) {
            ToastUtils.showShort(getActivity().getApplicationContext(), "相册数据为空", false);
            stopAnim(true);
            return;
        }
        keyIDs.clear();
        for (AlbumList.ItemsBean album : Data.getInstance().getAlbumList().getItems()) {
            for (AlbumList.ItemsBean.ArsBean arsBean : album.getArs()) {
                // Keys live at keyPath/<albumId>/<arsId>.db; the album folder is created even when
                // the key already exists.
                File keyFile = new File(keyPath + File.separator + album.getId() + File.separator + arsBean.getId() + ".db");
                FileUtil.makeDirs(keyFile.getParent());
                if (!keyFile.exists()) {
                    Log.i(TAG, "downLoadKeys: " + keyFile);
                    keyIDs.add(arsBean.getId());
                }
            }
        }
        if (keyIDs.size() == 0) {
            setAnimText(50);
            // No keys to fetch: the loader jumps to the halfway mark and covers start.
            downLoadCoverPhoto();
        } else {
            setAnimText(0);
            keySum = 0;
            sum = keyIDs.size();
            // New keys arrived, so the pager and gallery must be rebuilt once loading ends.
            needChangeKey = true;
            Subscription sub = RetrofitClient.getInstance(getActivity().getApplicationContext()).createBaseApi()
                    .getKey(keyIDs.get(keySum), createDownloadKeySubcriber());
            // A null subscription goes straight to the cover phase.
            if (sub == null)
                downLoadCoverPhoto();
            // Tagged so onDestroyView can cancel the running key request.
            RxApiManager.get().add("getKey", sub);
        }
    }

    /**
     * Each subscriber handles one key, keyIDs[keySum], then starts a new subscriber for the next,
     * so requests never run in parallel; after the last one, success or error, covers are fetched.
     */
    private BaseSubscriber<ResponseBody> createDownloadKeySubcriber() {
        return new BaseSubscriber<ResponseBody>(getActivity(), false) {
            @Override
            public void onNext(ResponseBody responseBody) {
                Log.i(TAG, "onNextDownloadKey: " + responseBody.contentType());
                int keyid = keyIDs.get(keySum);
                // The album folder is looked up from the key's ID, since keyIDs holds IDs from all
                // albums together.
                String dirPath = keyPath + File.separator + Data.getInstance().getAlbumList().getAlbumIDByArcID(keyid) + File.separator;
                FileUtil.writeResponseBodyToDisk(responseBody, dirPath + keyid + ".db");
                keySum++;
                // Key progress fills 0 to 50; for example, 3 of 4 keys gives (3 / 4) * 50 = 37
                // after the int cast.
                setAnimText((int) ((keySum / (float) sum) * 50));
                if (keySum < keyIDs.size()) {
                    Subscription sub = RetrofitClient.getInstance(getActivity().getApplicationContext()).createBaseApi()
                            .getKey(keyIDs.get(keySum), createDownloadKeySubcriber());
                    RxApiManager.get().add("getKey", sub);
                } else {
                    downLoadCoverPhoto();
                }

            }

            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.i(TAG, "onError: " + e);
                // A failed key is skipped so the chain still reaches the cover phase; the file
                // stays missing on disk.
                keySum++;
                setAnimText((int) ((keySum / (float) sum) * 50));
                if (keySum < keyIDs.size()) {
                    Subscription sub = RetrofitClient.getInstance(getActivity().getApplicationContext()).createBaseApi()
                            .getKey(keyIDs.get(keySum), createDownloadKeySubcriber());
                    RxApiManager.get().add("getKey", sub);
                } else {
                    downLoadCoverPhoto();
                }
            }
        };
    }

    /**
     * Entry point of loading: hides the scanner, detaches this screen from any video still
     * downloading, then gets the album list from the network or reuses the cached one and
     * continues with the key downloads.
     */
    private void downloadData() {
        startAnim(true, true);
        for (Map.Entry<String, Integer> entry : downloadMap.entrySet()) {
            // In-progress video downloads keep running, but their listener is removed so their
            // callbacks no longer drive this screen.
            if (FileDownloadStatus.progress == FileDownloader.getImpl().getStatus(entry.getValue(), Data.getInstance().getVideoPath() + File.separator + entry.getKey()))
                FileDownloader.getImpl().replaceListener(entry.getValue(), null);
        }
        if (Data.getInstance().getAlbumList() == null) {
            setAnimText(0);
            // Requests the first page of up to 20 albums; the outcome comes back to handleMessage
            // as MSG_GET_ALBUM_END or MSG_GET_ALBUM_ERROR.
            FileUtil.getAlbumList(new WeakReference<>(getActivity()), 0, 20, myHandler, true);
        } else {
            if (glSurfaceView != null)
                glSurfaceView.setAlbumList(Data.getInstance().getAlbumList());
            // A changed album list resets the current album to the first one and forces a pager
            // and key reset after downloading; the activity's refresh flag does the same and is
            // cleared here.
            if (Data.getInstance().isNeedUpdata()) {
                Data.getInstance().changeAlbumList();
                currAlumID = -1;
                needChangeKey = true;
            }
            if (((MainActivity) getActivity()).isNeedrefresh()) {
                currAlumID = -1;
                ((MainActivity) getActivity()).setNeedrefresh(false);
                needChangeKey = true;
            }
            downLoadKeys();
        }
    }

    /**
     * Called once covers are ready. Before any gallery has been realized it does nothing, as the
     * first key load comes from the pager or changeKey; afterwards it either resets pager and key,
     * when the data changed, or resumes a paused recognition thread.
     */
    private void startaddkey() {
        if (!isAddkey) {
            Log.i(TAG, "startaddkey: addKey 111");
        } else {
            if (needChangeKey) {
                Log.i(TAG, "startaddkey: change-----size:" + Data.getInstance().getAlbumList().getItems().size());
                Log.i(TAG, "startaddkey: viewpageCurrPage:" + viewPager.getCurrentItem() + "----oldpostion:" + oldPosition);
                // Waits 500 ms off the UI thread, then on the UI thread forces a reload of the
                // initial page's album; oldPosition is set to that page so its onPageSelected does
                // not load the key a second time.
                refreshVPAsyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Log.i(TAG, "onPostExecute: adapter:" + adapter);
                        beforeAlbumId = -1;
                        int pos = setViewPagerInitPage();
                        changeKey(pos);
                        oldPosition = pos;
                        Log.i(TAG, "onPostExecute: changeKey ");
                    }
                }.execute();
                // Cleared right away, so only one reset is scheduled for this data change.
                needChangeKey = false;
            } else {
                setProcessThreadResume();
            }
        }
    }

    public void hideScanner() {
        if (ivScanner != null) {
            // INVISIBLE keeps the scanner's layout space, so the overlay does not shift when it
            // hides.
            ivScanner.setVisibility(View.INVISIBLE);
            Log.i(TAG, "hideScanner: ");
        }
    }

    public void showScanner() {
        if (ivScanner != null) {
            ivScanner.setVisibility(View.VISIBLE);
            Log.i(TAG, "showScanner: ");
        }
    }

    private void refreshKey() {
        // The thread is created only once per fragment; addKeyThread is never cleared, so it is
        // never restarted.
        if (addKeyThread == null) {
            addKeyThread = new RefreshKey();
            addKeyThread.start();
        }
    }

    /**
     * Background loop that turns a change of currAlumID into a gallery rebuild: every 100 ms while
     * addKey runs, every 500 ms while the album is unchanged, and on a change it records the album
     * and, on the UI thread, starts the rebuild.
     */
    private class RefreshKey extends Thread {
        @Override
        public void run() {
            while (refreshKey) {
                if (!addKeyEnd) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (beforeAlbumId == currAlumID) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Recorded before the UI work, so the same album is not handled twice by
                        // the next loop pass.
                        beforeAlbumId = currAlumID;
                        Log.i(TAG, "run: state:" + processThread.getState());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Run after onDestroy (the loop's flag cleared), there is no
                                // recogniser left to suspend.
                                if (!refreshKey) {
                                    return;
                                }
                                // A waiting or never-started thread cannot be touching the
                                // gallery, so it is rebuilt at once; a running thread is only
                                // asked to pause here.
                                if (processThread.getState() == Thread.State.WAITING || processThread.getState() == Thread.State.NEW) {

                                    if (callback != null) {
                                        callback.onRunnableSuspend();
                                    }

                                } else {
                                    processRunnable.onPause();
                                }

                            }

                        });
                    }
                }
            }
        }
    }

    /**
     * Loads the markers of currAlumID into the gallery on a new thread; synchronized only covers
     * starting that thread. Expects the gallery to be emptied first, as onRunnableSuspend does.
     */
    private synchronized void addKey() {
        Log.i(TAG, "addKey: addKeyEnd" + addKeyEnd);
        new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "addKey start: addKeyEnd" + addKeyEnd);
                // Blocks RefreshKey until the end of the rebuild. It is set back to true on every
                // branch, so a later album change is still loaded.
                addKeyEnd = false;
                // Marker files for this album are read from keyPath/<albumId>/.
                String rootpath = keyPath + File.separator + currAlumID + File.separator;
                File f = new File(rootpath);
                if (Data.getInstance().getAlbumList().getAlbumByID(currAlumID) == null || Data.getInstance().getAlbumList().getAlbumByID(currAlumID).getArs().size() == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showShort(getActivity().getApplicationContext(), "相册为空", false);
                        }
                    });
                    addKeyEnd = true;
                    return;
                } else {
                    // A non-empty checkDB result shows the warning button that downloads the
                    // missing keys, but only when there is more than one album; otherwise the
                    // button is hidden.
                    if (FileUtil.checkDB(Data.getInstance().getAlbumList(), currAlumID).size() != 0) {
                        if (Data.getInstance().getAlbumList().getItems().size() != 1)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    layoutWarn.setVisibility(View.VISIBLE);
                                    layoutWarn.setEnabled(true);
                                }
                            });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutWarn.setVisibility(View.GONE);
                            }
                        });
                    }
                    // With no folder yet there are no keys to add, so the folder is made and the
                    // rebuild ends without realizing the gallery, leaving isAddkey false.
                    if (!f.exists()) {
                        f.mkdirs();
                        addKeyEnd = true;
                    } else {
                        AlbumList.ItemsBean album = Data.getInstance().getAlbumList().getAlbumById(currAlumID);
                        // Single-element array that the native call fills with the algorithm
                        // version, then passed to each key version query.
                        HiarqVersion[] version = new HiarqVersion[1];
                        version[0] = new HiarqVersion();
                        NativeInterface.hiarqGetAlgorithmVersion(version);
                        Log.i(TAG, "doInBackground: MarkerCount:" + NativeInterface.hiarqGetMarkerCount(gallery));

                        // Every key file on disk is added as a marker named by its ars ID; missing
                        // files are left out.
                        for (AlbumList.ItemsBean.ArsBean arsBean : album.getArs()) {
                            File file = new File(rootpath + arsBean.getId() + ".db");
                            if (file.exists()) {
                                int result = NativeInterface.hiarqGetKeyVersion(rootpath + file.getName(), version);
                                Log.i(TAG, "doInBackground: result:" + result);
                                result = NativeInterface.hiarqAddMarker(gallery, "" + arsBean.getId(), rootpath + file.getName());
                                Log.i(TAG, "doInBackground: " + rootpath + "----name:" + file.getName() + "---result:" + result);
                            }
                        }
                        Log.i(TAG, "doInBackground: MarkerCount:" + NativeInterface.hiarqGetMarkerCount(gallery));
                        Log.i(TAG, "onPostExecute: State：" + processThread.getState());
                        // The gallery must be realized after all markers are added for recognition
                        // to use them.
                        int result = NativeInterface.hiarqRealizeGallery(gallery);
                        Log.i(TAG, "RealizeGallery: result" + result);
                        isAddkey = true;
                        // Resumes recognition only if the album did not change during the rebuild
                        // (or no album was recorded yet, the field's default 0); if it did,
                        // RefreshKey will start another rebuild.
                        if (beforeAlbumId == 0 || beforeAlbumId == currAlumID) {
                            // A thread paused for this rebuild may not have reached wait() yet;
                            // the synchronized onResume waits for it there and wakes it.
                            if (processThread.getState() != Thread.State.NEW && processRunnable.isPause()) {
                                processRunnable.onResume();
                            } else if (processThread.getState() == Thread.State.NEW) {
                                // A NEW thread is marked as resumed before being started for the
                                // first time.
                                processRunnable.onResume();
                                processThread.start();
                            }
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showScanner();
                            }
                        });
                        addKeyEnd = true;
                    }
                }

            }

            ;
        }.start();
    }

    /**
     * Hooks for the recognition loop: stop frees the native objects, suspend empties the gallery
     * and reloads the current album.
     */
    private ProcessRunnable.RunnableSateCallback callback = new ProcessRunnable.RunnableSateCallback() {
        @Override
        public void onRunnableStop() {
            // Gallery is unrealized and emptied before the recognizer handle that owns it is
            // destroyed.
            NativeInterface.hiarqUnrealizeGallery(gallery);
            NativeInterface.hiarqRemoveAllMarkers(gallery);
            NativeInterface.hiarqDestroy(hiar);
            Log.i(TAG, ": hiarqDestroy");
        }

        @Override
        public void onRunnableSuspend() {
            Log.i(TAG, "onRunnableSuspend: ");
            // With markers loaded and no album change asked for, nothing is rebuilt.
            if (isAddkey && !changeKey) {
                return;
            }
            if (processThread.getState() == Thread.State.RUNNABLE) {
                processRunnable.onPause();
            }
            // Consumed here, so a later suspend without a new changeKey call leaves the loaded
            // markers in place.
            changeKey = false;
            NativeInterface.hiarqUnrealizeGallery(gallery);

            NativeInterface.hiarqRemoveAllMarkers(gallery);
            int count = NativeInterface.hiarqGetMarkerCount(gallery);
            Log.i(TAG, "run: RemoveAllMarkers count: " + count);

            // The gallery is now empty; addKey fills and realizes it again for currAlumID.
            addKey();
        }
    };

    @Override
    public void onResume() {
        glSurfaceView.onResume();
        // Skipped once right after initData; every later resume wakes the recognition thread if it
        // was waiting.
        if (needResumeRunnable) {
            setProcessThreadResume();
        }
        needResumeRunnable = true;
        super.onResume();
        Log.i(TAG, "onResume: ");

    }

    @Override
    public void onPause() {
        super.onPause();
        glSurfaceView.onPause();
        // Recognition is paused with the camera view.
        processRunnable.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "onDestroyView: ");
        // Pauses video downloads and cancels the delayed pager reset and all tagged network
        // requests, so no callback reaches the destroyed views.
        FileDownloader.getImpl().pauseAll();
        if (refreshVPAsyncTask != null)
            refreshVPAsyncTask.cancel(false);
        viewPager.removeOnPageChangeListener(pageChangeListener);
        RxApiManager.get().cancel("getKey");
        RxApiManager.get().cancel("getPhotoList");
        RxApiManager.get().cancel("getCoverPhoto");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter = null;
        }
        CameraSource.Instance().setNewFrameListener(null);
        FileDownloader.getImpl().clearAllTaskData();
        glSurfaceView.setRecoStatueListener(null);
        glSurfaceView.setOpenCameraListener(null);
        if (processRunnable != null) {
            processRunnable.setProcessListener(null);
            // A thread never started (no album ever scanned) cannot free the recogniser itself.
            if (processThread.getState() == Thread.State.NEW) {
                callback.onRunnableStop();
            }
            processThread.interrupt();
            processThread = null;
        }
        downloadMap.clear();
        stopAnim(false);
        // Nulling the callback and clearing the loop flag end RefreshKey; its pending UI work also
        // checks the flag before touching the recognizer.
        callback = null;
        refreshKey = false;
        if (addKeyThread != null) {
            // Wakes the RefreshKey thread from its sleep so it can see the cleared flag and leave
            // its loop.
            addKeyThread.interrupt();
        }
        if (myHandler != null) {
            // Drops queued messages so handleMessage is not called after destroy.
            myHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Rebuilds the pager data for all albums and fetches each missing cover one at a time, then
     * builds the pager, starts the key load and hides the loader; this phase fills the loader from
     * 50 to 100.
     */
    private void downLoadCoverPhoto() {
        pageDataList.clear();
        albumIDList.clear();
        for (AlbumList.ItemsBean album : Data.getInstance().getAlbumList().getItems()) {
            // Covers are stored as <coverPhotoPath>/<albumId>-<coverId>.png.
            File file = new File(Data.getInstance().getCoverPhotoPath() + File.separator + album.getId() + "-" + album.getCoverID() + ".png");
            if (!file.exists()) {
                Log.i(TAG, "downLoadCoverPhoto: " + file);
                albumIDList.add(album.getId());
                coverPhotoname.add("" + album.getId() + album.getCoverID());
            }
            pageDataList.add(album.getId() + "-" + album.getCoverID());
        }
        if (albumIDList.size() == 0) {
            initViewpage();
            startaddkey();
            stopAnim(true);
        } else {
            keySum = 0;
            sum = albumIDList.size();
            // keySum and sum are reused from the key phase, which has ended by now.
            Subscription sub = RetrofitClient.getInstance(getActivity().getApplicationContext()).createBaseApi()
                    .getCoverPhoto(albumIDList.get(keySum), createDownloadPhotoSubcriber());
            RxApiManager.get().add("getCoverPhoto", sub);
            // A null subscription builds the pager at once with the covers already on disk.
            if (sub == null) {
                initViewpage();
                startaddkey();
                stopAnim(true);
            }
        }
    }

    /**
     * Handles one cover, albumIDList[keySum], and chains the next request at once; the file write
     * happens on its own thread so the next request does not wait for disk.
     */
    private BaseSubscriber<ResponseBody> createDownloadPhotoSubcriber() {
        return new BaseSubscriber<ResponseBody>(getActivity(), false) {
            @Override
            public void onNext(ResponseBody responseBody) {
                // The name is taken before keySum advances, since the index then points at the
                // next album.
                final String name = albumIDList.get(keySum) + "-" + Data.getInstance().getAlbumList().getCoverIDByAlbumID(albumIDList.get(keySum));
                keySum++;

                // Cover progress fills 50 to 100; for example, 1 of 2 covers gives (1 / 2) * 50 +
                // 50 = 75.
                setAnimText((int) ((keySum / (float) sum) * 50 + 50));
                if (keySum < albumIDList.size()) {
                    Subscription sub = RetrofitClient.getInstance(getActivity().getApplicationContext()).createBaseApi()
                            .getCoverPhoto(albumIDList.get(keySum), createDownloadPhotoSubcriber());
                    RxApiManager.get().add("getCoverPhoto", sub);
                }
                // Only the last cover's writer builds the pager, after its write.
                final boolean last = keySum >= albumIDList.size();
                new Thread() {
                    @Override
                    public void run() {
                        FileUtil.writeResponseBodyToDisk(responseBody, Data.getInstance().getCoverPhotoPath() + File.separator + name + ".png");
                        if (last) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initViewpage();
                                    startaddkey();
                                    stopAnim(true);
                                }
                            });
                        }
                    }
                }.start();


            }

            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.i(TAG, "onError: " + e);
                // A failed cover is skipped; if it was the last, the pager is built at once on the
                // calling thread.
                keySum++;
                setAnimText((int) ((keySum / (float) sum) * 50 + 50));
                if (keySum < albumIDList.size()) {
                    Subscription sub = RetrofitClient.getInstance(getActivity().getApplicationContext()).createBaseApi()
                            .getCoverPhoto(albumIDList.get(keySum), createDownloadPhotoSubcriber());
                    RxApiManager.get().add("getCoverPhoto", sub);
                } else {
                    initViewpage();
                    startaddkey();
                    stopAnim(true);
                }
            }
        };
    }

    /**
     * Shows no loader by itself; setAnimText makes the ring visible. Only the scanner flag has an
     * effect here.
     */
    public void startAnim(boolean showText, boolean hideScanner) {
        Log.i(TAG, "startAnim: ");
        if (hideScanner)
            hideScanner();
    }

    /**
     * Makes the loading ring visible if needed and sets its value; expected range is 0 to 100.
     */
    public void setAnimText(int progress) {
        Log.i(TAG, "setAnimText: ");
        if (loaderView != null) {
            if (loaderView.getVisibility() != View.VISIBLE)
                loaderView.setVisibility(View.VISIBLE);
            loaderView.setLoad(progress);
        }
    }

    /**
     * Hides the loading ring and, if asked, shows the scanner again.
     */
    public void stopAnim(boolean showScanner) {
        Log.i(TAG, "stopAnim: ");
        if (loaderView != null)
            loaderView.setVisibility(View.INVISIBLE);
        if (showScanner)
            showScanner();
    }

    /**
     * Last recognized target ID, -1 until a target is recognized; names the shared video file.
     */
    private int nowArsID = -1;

    @Override
    public void onReco(boolean hideLoad, int arsID) {
        Log.i(TAG, "onReco: hideLoad:" + hideLoad);
        nowArsID = arsID;
        Message mes = Message.obtain();
        mes.obj = hideLoad;
        mes.what = MSG_WHIT_HIDE_SCANNER;
        myHandler.sendMessage(mes);
    }

    @Override
    public void onTark() {
    }

    @Override
    public void onLost() {
        Message mes = Message.obtain();
        mes.what = MSG_WHIT_SHOW_SCANNER;
        myHandler.sendMessage(mes);
        Log.i(TAG, "onLost: ");
    }

    @Override
    public void onLoadVideo(int arsID, String fileName) {
        String parms = NetUtils.getGetParmString(arsID);
        this.fileName = fileName;
        this.arsID = arsID;
        // Detaches this screen from the other running downloads, so only the newly requested video
        // reports progress.
        if (downloadId != 0) {
            for (Map.Entry<String, Integer> entry : downloadMap.entrySet()) {
                if (FileDownloadStatus.progress == FileDownloader.getImpl().getStatus(entry.getValue(), Data.getInstance().getVideoPath() + File.separator + entry.getKey()))
                    FileDownloader.getImpl().replaceListener(entry.getValue(), null);
            }
        }
        // Without the API config there is no download URL, so the screen only reports failure on
        // the UI thread.
        if (UserInfoManager.getUserInfoManager().getApiManager() != null && UserInfoManager.getUserInfoManager().getApiManager().getApis() != null) {
            String loadUrl = UserInfoManager.getUserInfoManager().getApiManager().getApis().getResource().getGetVideo() + "?" + parms;
            Integer loadid = downloadMap.get(fileName);
            if (loadid != null) {
                int status = FileDownloader.getImpl().getStatus(loadid, Data.getInstance().getVideoPath() + File.separator + fileName);
                // A task still running for this file gets the listener back and becomes the
                // tracked download.
                if (FileDownloadStatus.isIng(status)) {
                    FileDownloader.getImpl().replaceListener(loadid, listener);
                    downloadId = loadid;
                } else if (status == FileDownloadStatus.completed) {
                    FileDownloader.getImpl().replaceListener(downloadId, null);
                } else {
                    // For a task that is neither running nor complete, a new task replaces the old
                    // ID in downloadMap.
                    downloadId = FileDownloader.getImpl().create(loadUrl).setPath(Data.getInstance().getVideoPath() + File.separator + fileName).setListener(listener).start();
                    downloadMap.put(fileName, downloadId);
                }
            } else {
                downloadId = FileDownloader.getImpl().create(loadUrl).setPath(Data.getInstance().getVideoPath() + File.separator + fileName).setListener(listener).start();
                downloadMap.put(fileName, downloadId);
            }
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopAnim(false);
                    ToastUtils.showShort(getActivity().getApplicationContext(), "下载失败", false);
                }
            });
        }
    }

    /**
     * Runs on the handler's thread for album list results, key download results and scanner show
     * or hide requests.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case FileUtil.MSG_GET_ALBUM_END:
                // A non-zero return code shows the server comment and stops loading; either way
                // the GL view gets the list and effects are fetched.
                if (Data.getInstance().getAlbumList().getRetCode() == 0) {
                    downLoadKeys();
                } else {
                    ToastUtils.showShort(getActivity().getApplicationContext(), Data.getInstance().getAlbumList().getComment(), false);
                    stopAnim(true);
                }
                if (glSurfaceView != null)
                    glSurfaceView.setAlbumList(Data.getInstance().getAlbumList());
                NetUtils.downloadEffectByAlbumList(Data.getInstance().getAlbumList());
                break;
            case FileUtil.MSG_GET_ALBUM_ERROR:
                ToastUtils.showShort(getActivity().getApplicationContext(), "网络错误", false);
                // On network failure the album list is read from the locally stored JSON resource;
                // if it fails to parse, the list held in Data is kept, and downLoadKeys handles a
                // missing list with a toast.
                Gson gson = new Gson();
                Type type = new TypeToken<AlbumList>() {
                }.getType();
                AlbumList albumList = gson.fromJson(FileUtil.readJson(Data.getInstance().getResourceFile(getActivity().getApplicationContext())), type);
                if (albumList != null)
                    Data.getInstance().setAlbumList(albumList);
                downLoadKeys();
                stopAnim(true);
                if (glSurfaceView != null)
                    glSurfaceView.setAlbumList(Data.getInstance().getAlbumList());
                NetUtils.downloadEffectByAlbumList(Data.getInstance().getAlbumList());
                break;
            case FileUtil.MSG_CODE_DOWNDB_RESULT:
                if (msg.obj.equals("error"))
                    ToastUtils.showShort(getActivity().getApplicationContext(), "下载出错", false);
                stopAnim(false);
                beforeAlbumId = -1;
                // beforeAlbumId = -1 and changeKey reload the current page's key so newly downloaded
                // markers are added.
                changeKey(oldPosition != -1 ? oldPosition : 0);
                if (layoutWarn != null) {
                    layoutWarn.setEnabled(true);
                }
                break;
            case MSG_WHIT_HIDE_SCANNER:
                boolean hideLoad = false;
                // hideLoad defaults to false when obj is missing or not a Boolean.
                if (null != msg.obj && msg.obj instanceof Boolean) {
                    hideLoad = (Boolean) msg.obj;
                }
                hideScanner();
                // True means the video is ready: the loader hides, the tracked download stops
                // reporting and sharing is offered; false shows the loader while the video loads.
                if (hideLoad) {
                    stopAnim(false);
                    if (downloadId != 0)
                        FileDownloader.getImpl().replaceListener(downloadId, null);
                    if (null != btnShareToSystemAlbum) {
                        btnShareToSystemAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    startAnim(true, false);
                }
                break;
            case MSG_WHIT_SHOW_SCANNER:
                showScanner();
                if (null != btnShareToSystemAlbum) {
                    btnShareToSystemAlbum.setVisibility(View.GONE);
                }
                break;
        }
    }

    private MyHandler myHandler;
    /**
     * FileDownloader task ID whose progress the UI tracks; 0 means none started yet.
     */
    private int downloadId = 0;
    private int arsID = 0;
    /**
     * Video file name to FileDownloader task ID, emptied in onDestroy.
     */
    private Map<String, Integer> downloadMap = new HashMap<String, Integer>();
    /**
     * Shared by every video download; progress and completion apply only to the tracked download
     * where checked.
     */
    FileDownloadListener listener = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            startAnim(true, false);
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Computed in long so large byte counts do not overflow int; for example, 5,000,000 of
            // 20,000,000 bytes gives 25.
            setAnimText((int) (100L * soFarBytes / totalBytes));
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // Only the download the UI is tracking plays its video, the one named last.
            if (task.getId() == downloadId) {
                stopAnim(false);
                glSurfaceView.loadEndPlayVideos(Data.getInstance().getVideoPath() + File.separator + fileName);
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            e.printStackTrace();
            Log.i(TAG, "error: " + e.toString());
            // The failure toast is shown for any task, but the loader hides only for the tracked
            // one.
            ToastUtils.showShort(getActivity().getApplicationContext(), "下载失败", false);
            if (task.getId() == downloadId) {
                stopAnim(false);
            }
        }

        @Override
        protected void warn(BaseDownloadTask task) {

        }
    };
    /**
     * Name of the video requested last; completed plays it from the video folder.
     */
    private String fileName;

    @Override
    public void onOpenSucceed() {
        // 重新打开相机成功后 关闭 重新尝试打开相机的 按钮提示Dialog
        getActivity().runOnUiThread(new Runnable() {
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
        //打开相机失败 弹出提示Dialog
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMissingPermissionDialog();
            }
        });
    }

    public void showMissingPermissionDialog() {

        // The dialog is built once and shown again on later camera failures.
        if (openCameraErrorDialog != null) {
            openCameraErrorDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.help);
            builder.setMessage(R.string.string_open_camera_error_text);
            // 拒绝, 退出应用
            builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Quitting finishes the hosting activity.
                    getActivity().finish();
                }
            });
            builder.setPositiveButton(R.string.settings,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ((BaseActivity) getActivity()).startAppSettings();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
            openCameraErrorDialog = builder.show();
        }
    }

    /**
     * Static handler with a weak reference, so queued messages do not keep the fragment alive;
     * messages are dropped once the fragment has been collected.
     */
    static class MyHandler extends Handler {
        WeakReference<CameraFragment> wCameraFragment;

        public MyHandler(CameraFragment cameraFragment) {
            wCameraFragment = new WeakReference<CameraFragment>(cameraFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (wCameraFragment.get() != null) {
                wCameraFragment.get().handleMessage(msg);
            }
        }
    }

}
