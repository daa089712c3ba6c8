/*
 * Shows one album from the shared Data store as a two-column staggered grid of photos, and lets
 * each cell open the photo, download its key database, or copy it to the system album. loadAlbum
 * picks the album by the intent's position, stores its id in a static field, and builds
 * HomeAdapter. HomeAdapter sizes each cell from the cached photo, or fetches and caches the photo
 * first. Its holders send clicks to the activity's listener with the position stored in the view
 * tag. Network requests are registered with RxApiManager under string keys, and onDestroy cancels
 * them by the same keys.
 */
package com.drasarex.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasarex.sdk.R;
import com.drasarex.sdk.adapter.SpacesItemDecoration;
import com.drasarex.sdk.base.BaseActivity;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.entrty.AlbumList;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.RxApiManager;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.drasarex.sdk.utils.AlbumNotifyHelper;
import com.drasarex.sdk.utils.FileUtil;
import com.drasarex.sdk.utils.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import okhttp3.ResponseBody;

import rx.Subscription;

public class ShowPhotoActivity extends BaseActivity {

    /**
     * Extra keys sent to PhotoActivity. The album position is sent under the id key, and the
     * tapped item index under the position key.
     */
    public static final String INTENT_ABLUMDID = "ABLUMDID";
    public static final String INTENT_ABLUMD_POSITION = "ABLUMD_POSITION";
    /**
     * Index of the album in Data's album list, read from the launching intent in loadAlbum.
     */
    private int ablumPosition;
    private RecyclerView recyclerView;
    private HomeAdapter adapter;
    /**
     * Static so the static HomeAdapter can read it when it builds each item's key-database path;
     * it holds the id of the album shown last.
     */
    private static int albumID;
    private AlbumList.ItemsBean album;
    private List<Integer> testData;
    private RelativeLayout layoutAnim;
    private TextView tvAnim;
    private ImageView ivAnim, ivEmpty;
    private int screenWidth, screenHeight;
    private ImageView ivBack;
    private TextView tvTitle;
    private Context context;
    /**
     * Counts downloadDB calls, so request n is registered as "downloadDB" + n and onDestroy can
     * cancel keys 0 to downloadSum - 1.
     */
    private int downloadSum = 0;

    @Override
    protected View getContentView() {
        return getLayoutInflater().inflate(R.layout.activity_show_photo, null);
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_show_photo);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivEmpty = (ImageView) findViewById(R.id.iv_empty);
        ivEmpty.setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The adapter is only built in loadAlbum, and only when the album has items. With no
        // adapter, the grid gets no item listeners.
        if (adapter != null) {
            adapter.setOnItemClickListener(new HomeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, View v) {
                    // The PhotoActivity extras are the album position and the tapped index, so
                    // PhotoActivity can find the same item in Data.
                    Intent intent = new Intent(ShowPhotoActivity.this, PhotoActivity.class);
                    intent.putExtra(INTENT_ABLUMDID, ablumPosition);
                    intent.putExtra(INTENT_ABLUMD_POSITION, position);
                    startActivity(intent);
                }

                @Override
                public void onRefreshLayoutClick(int position, View view) {
                    // The view passed in is the refresh overlay, whose tag HomeAdapter set to the
                    // item position, so its text child is found inside it.
                    TextView tvRefresh = (TextView) view.findViewById(R.id.tv_refresh);
                    tvRefresh.setText("加载中");
                    // Disabled until the download fails, so repeated taps start no parallel downloads.
                    view.setEnabled(false);
                    // Only a weak reference to the overlay is passed, so a pending download does
                    // not keep the view alive. downloadDB updates the overlay only if it still
                    // exists.
                    downloadDB(album.getArs().get(position).getId(), getApplicationContext(), new WeakReference<View>(view));
                }

                @Override
                public void onShareToSystemAlbumClick(final int position, final View view) {
                    view.setEnabled(false);
                    // The destination is DCIM/AmazingPhoto_<item id>.png under external storage.
                    // If a file is already there, the click ends with a notice and no thread is
                    // started.
                    final File photoDstFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                            + "DCIM" + File.separator + "AmazingPhoto_" + album.getArs().get(position).getId() + ".png");
                    if (photoDstFile.exists()) {
                        ToastUtils.showShort(getApplicationContext(), getString(R.string.share_photo_exists), false);
                        view.setEnabled(true);
                        return;
                    }
                    // The share runs on a new thread, and its result is posted back with
                    // runOnUiThread because toasts and setEnabled must run on the UI thread. The
                    // button is enabled again whether the share succeeds or fails.
                    new Thread() {
                        @Override
                        public void run() {
                            final boolean b = AlbumNotifyHelper.sharePhotoToSystemPhoto(getApplicationContext(), album.getArs().get(position).getId());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (b) {
                                        ToastUtils.showShort(getApplicationContext().getApplicationContext(), getString(R.string.insert_ok), true);
                                    } else {
                                        ToastUtils.showShort(getApplicationContext().getApplicationContext(), getString(R.string.insert_error), false);

                                    }
                                    view.setEnabled(true);
                                }
                            });
                        }
                    }.start();

                }
            });
        }
    }

    @Override
    protected void initData() {
        final WindowManager wm = this.getWindowManager();
        // Read before loadAlbum, because the adapter gets screenWidth and makes each column half
        // of it.
        screenWidth = wm.getDefaultDisplay().getWidth(); //取得当前屏幕的宽度数值
        screenHeight = wm.getDefaultDisplay().getHeight(); // 取得高度
        context = this.getApplicationContext();
        loadAlbum();
    }

    /**
     * 下载数据库
     *
     * @param keyID
     */
    public void downloadDB(final int keyID, final Context context, final WeakReference<View> wView) {
        // The response body is written to keyPath/<album id of the item>/<keyID>.db. On success
        // the overlay is hidden. On an error or a missing file, the overlay gets the failure text
        // and is enabled again so it can be tapped again.
        Subscription sub = RetrofitClient.getInstance(context.getApplicationContext())
                .createBaseApi()
                .getKey(
                        keyID,
                        new BaseSubscriber<ResponseBody>(context, false) {
                            @Override
                            public void onError(ExceptionHandle.ResponeThrowable e) {
                                if (wView.get() != null) {
                                    TextView tvRefresh = (TextView) wView.get().findViewById(R.id.tv_refresh);
                                    tvRefresh.setText("加载失败");
                                    wView.get().setEnabled(true);
                                }
                            }

                            @Override
                            public void onNext(ResponseBody responseBody) {
                                // The directory uses the album found from the item id through
                                // Data, not the activity's albumID field.
                                String dirPath = Data.getInstance().getKeyPath()
                                        + File.separator + Data.getInstance().getAlbumList().getAlbumIDByArcID(keyID) + File.separator;
                                File file = FileUtil.writeResponseBodyToDisk(responseBody, dirPath + keyID + ".db");
                                if (file == null || !file.exists()) {
                                    if (wView.get() != null) {
                                        TextView tvRefresh = (TextView) wView.get().findViewById(R.id.tv_refresh);
                                        tvRefresh.setText("加载失败");
                                        wView.get().setEnabled(true);
                                    }

                                } else {
                                    // 成功下载数据库
                                    if (wView.get() != null) {
                                        wView.get().setVisibility(View.GONE);
                                    }
                                }

                            }
                        });

        // Each call gets its own key, so several downloads can run at once and each one stays
        // cancellable. The counter goes up only after the key is used, so it starts at 0.
        RxApiManager.get().add("downloadDB" + downloadSum,sub);
        downloadSum++;
    }

    private void loadAlbum(){
        Intent intent = getIntent();
        try {
            // Reads the literal key "ABLUM_POSITION", which is neither of the INTENT_ constants,
            // and defaults to 0. If the lookup throws, album keeps its previous value, which is
            // null on a first load, and the empty image is shown below.
            ablumPosition = intent.getIntExtra("ABLUM_POSITION", 0);
            album = Data.getInstance().getAlbumList().getItems().get(ablumPosition);
            albumID = album.getId();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(getApplicationContext(), "数据出错", false);

        }

        // A null album or one with no items shows the empty image and returns before any adapter
        // is built.
        if (album == null || album.getArs().size() == 0) {
            ivEmpty.setVisibility(View.VISIBLE);
            return;
        } else {
            if (ivEmpty.getVisibility() == View.VISIBLE) {
                ivEmpty.setVisibility(View.GONE);
            }
        }

        tvTitle.setText(album.getName());
        // Two vertical columns. Each cell is screenWidth / 2 wide, and its height follows the
        // photo's aspect ratio.
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        SpacesItemDecoration decoration = new SpacesItemDecoration(8);
        recyclerView.addItemDecoration(decoration);
        // The adapter shares the album's item list directly, and getItemCount returns that list's
        // size.
        adapter = new HomeAdapter(this, album.getArs(), screenWidth);
        recyclerView.setAdapter(adapter);
    }

    private void test() {
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new TestAdapter(this, testData, screenWidth));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // All photo requests share the single key "getRecophoto", and each key-database download
        // is cancelled by its own numbered key.
        RxApiManager.get().cancel("getRecophoto");
        for (int i=0; i<downloadSum; i++){
            RxApiManager.get().cancel("downloadDB"+i);
        }

        if (adapter != null) {
            adapter = null;
        }
    }

    /**
     * Static nested class that holds the activity only through a WeakReference, so bound holders
     * and pending requests do not keep a destroyed activity alive. Clicks go to one
     * OnItemClickListener set by setOnItemClickListener.
     */
    static class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {
        private WeakReference<ShowPhotoActivity> wActivity;
        private List<AlbumList.ItemsBean.ArsBean> data;
        private int screenW;
        private OnItemClickListener listener;

        public HomeAdapter(ShowPhotoActivity activity, List<AlbumList.ItemsBean.ArsBean> data, int screenW) {
            this.wActivity = new WeakReference<ShowPhotoActivity>(activity);
            this.data = data;
            this.screenW = screenW;
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Returns null once the activity has been collected.
            if (wActivity.get() != null) {
                return new MyViewHolder(LayoutInflater.from(wActivity.get()).inflate(R.layout.recycle_item, parent, false));
            } else {
                return null;
            }


        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {

            // Tags are set before the activity check, so a recycled holder always carries its
            // current position. Clicks and late downloads read this tag.
            holder.iv.setTag(position);
            holder.layoutRefresh.setTag(position);
            holder.ivShareToSystemAlbum.setTag(position);

            if (wActivity.get() == null) {
                return;
            }

            // The cached photo is stored under the photo path as <item id>.png. The fetch branch
            // below writes to the same file.
            String path = Data.getInstance().getPhotoPath() + File.separator + data.get(position).getId() + ".png";
            File file = new File(path);

            Log.i("HomeAdapter", "onBindViewHolder:path: " + Data.getInstance().getKeyPath()
                    + File.separator + albumID + File.separator + data.get(position).getId() + ".db");
            File fileDB = new File(Data.getInstance().getKeyPath() + File.separator
                    + albumID + File.separator + data.get(position).getId() + ".db");
            // A missing key database shows the refresh overlay, and an existing one hides it, also
            // in a recycled holder. The path uses the static albumID set in loadAlbum, while
            // downloadDB builds its path from the album looked up by item id.
            if (!fileDB.exists()) {
                holder.layoutRefresh.setVisibility(View.VISIBLE);
                holder.tvRefresh.setText("刷新");
                holder.layoutRefresh.setEnabled(true);
            } else {
                holder.layoutRefresh.setVisibility(View.GONE);
            }

            // A cached file that does not decode (partly written) is fetched again.
            Bitmap b = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (b != null) {
                // 如果图片已经下载好
                ViewGroup.LayoutParams param = holder.iv.getLayoutParams();
                // Worked example: screenW 1080, photo 600 wide and 900 tall gives width 540 and
                // height 540 * 900 / 600 = 810. The division by 2 runs first, so an odd screenW of
                // 1081 also gives 540.
                param.height = screenW / 2 * b.getHeight() / b.getWidth();
                param.width = screenW / 2;
                holder.iv.setLayoutParams(param);
                // The iv's LayoutParams object is given to both overlays, so the refresh and
                // download layers cover exactly the photo area.
                holder.layoutRefresh.setLayoutParams(param);
                holder.layoutDownLoad.setLayoutParams(param);
                holder.iv.setImageBitmap(b);
            } else {
                // The photo is not cached yet, so it is fetched and written to the photo path,
                // then the cell is resized, unless the holder has been rebound to another position
                // meanwhile (its tag).
                Subscription sub = RetrofitClient.getInstance(wActivity.get()).getRecophoto(data.get(position).getId(), new BaseSubscriber<ResponseBody>(wActivity.get()) {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable e) {
                        Log.i("HomeAdapter", "onError: " + e);
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        String photoPath = Data.getInstance().getPhotoPath() + File.separator + data.get(position).getId() + ".png";
                        File f = FileUtil.writeResponseBodyToDisk(responseBody, photoPath);
                        Bitmap b = f != null && f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
                        // The photo is still written to disk even when the holder now shows
                        // another position, so that position finds the cached file when it is
                        // bound again.
                        if (b != null && (int) holder.iv.getTag() == position) {
                            ViewGroup.LayoutParams param = holder.iv.getLayoutParams();
                            param.height = screenW / 2 * b.getHeight() / b.getWidth();
                            param.width = screenW / 2;
                            holder.iv.setLayoutParams(param);
                            holder.layoutRefresh.setLayoutParams(param);
                            holder.layoutDownLoad.setLayoutParams(param);


                            holder.iv.setImageBitmap(BitmapFactory.decodeFile(photoPath));
                        }
                    }
                });
                // Until the photo arrives, only the width is set to half the screen, and the
                // height stays as the layout gave it.
                ViewGroup.LayoutParams param = holder.iv.getLayoutParams();
                param.width = screenW / 2;
                holder.layoutRefresh.setLayoutParams(param);
                holder.layoutDownLoad.setLayoutParams(param);

                // Every photo request in the grid is registered under this same key.
                RxApiManager.get().add("getRecophoto",sub);
            }

        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Inner (not static) class, so it reads the adapter's current listener at click time.
         * Clicks are ignored while no listener is set.
         */
        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView iv, ivRefresh, ivShareToSystemAlbum;
            TextView tvRefresh;
            RelativeLayout layoutRefresh, layoutDownLoad;

            public MyViewHolder(View view) {
                super(view);
                iv = (ImageView) view.findViewById(R.id.iv_show_photo);
                iv.setOnClickListener(this);
                layoutRefresh = (RelativeLayout) view.findViewById(R.id.layout_refresh);
                layoutRefresh.setOnClickListener(this);
                ivRefresh = (ImageView) view.findViewById(R.id.iv_refresh);
                tvRefresh = (TextView) view.findViewById(R.id.tv_refresh);
                ivShareToSystemAlbum = (ImageView) view.findViewById(R.id.iv_share_system_album);
                ivShareToSystemAlbum.setOnClickListener(this);
                layoutDownLoad = (RelativeLayout) view.findViewById(R.id.layout_download);
            }

            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }

                // The action is chosen by the clicked view's id, and the position comes from the
                // tag set in onBindViewHolder.
                if (v.getId() == R.id.iv_show_photo) {
                    listener.onItemClick((int) v.getTag(), v);
                } else if (v.getId() == R.id.layout_refresh) {
                    listener.onRefreshLayoutClick((int) v.getTag(), v);
                } else if (v.getId() == R.id.iv_share_system_album) {
                    listener.onShareToSystemAlbumClick((int) v.getTag(), v);
                }

            }
        }

        /**
         * Callbacks for the three clickable parts of a cell. Each one receives the item position
         * and the clicked view.
         */
        interface OnItemClickListener {
            void onItemClick(int position, View view);

            void onRefreshLayoutClick(int position, View view);

            void onShareToSystemAlbumClick(int position, View view);
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            listener = onItemClickListener;
        }

    }


    /**
     * Grid adapter over a list of drawable resource ids. It uses the same item layout and the same
     * half-screen width rule as HomeAdapter, with no network or file access.
     */
    static class TestAdapter extends RecyclerView.Adapter<TestAdapter.MyViewHolder> {
        private WeakReference<ShowPhotoActivity> wActivity;
        private List<Integer> data;
        private int screenW;

        public TestAdapter(ShowPhotoActivity activity, List<Integer> data, int screenW) {
            this.wActivity = new WeakReference<ShowPhotoActivity>(activity);
            this.data = data;
            this.screenW = screenW;
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (wActivity.get() != null) {
                return new MyViewHolder(LayoutInflater.from(wActivity.get()).inflate(R.layout.recycle_item, parent, false));
            } else {
                return null;
            }

        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // 根据宽计算图片高
            Bitmap b = BitmapFactory.decodeResource(wActivity.get().getResources(), data.get(position));
            // The resource is decoded only to get its size. The height is screenW / 2 scaled by
            // height over width, and the width is left as the layout gives it.
            ViewGroup.LayoutParams param = holder.iv.getLayoutParams();
            param.height = screenW / 2 * b.getHeight() / b.getWidth();
            holder.iv.setLayoutParams(param);
            holder.iv.setImageResource(data.get(position));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Static holder that only binds the photo ImageView and attaches no click handlers. The tv
         * field is never looked up.
         */
        static class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView iv;
            TextView tv;

            public MyViewHolder(View view) {
                super(view);
                iv = (ImageView) view.findViewById(R.id.iv_show_photo);
            }
        }
    }

}
