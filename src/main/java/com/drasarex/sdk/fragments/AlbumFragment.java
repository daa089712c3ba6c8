/*
 * Shows the user's albums in a pull-to-refresh list. On first load it copies a cached list from
 * the Data singleton, or asks FileUtil to fetch one; the result comes back as a message on
 * MyHandler, and handleMessage then rebuilds the list and the adapter. Each row loads its cover
 * from a file named after the album and cover ids, or downloads it through Retrofit and caches it.
 * Those downloads are registered under one key and cancelled in onDestroyView. The share button
 * opens a dialog whose builder is kept so that a contact picked in another activity can fill in
 * the phone number in onActivityResult.
 */
package com.drasarex.sdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drasarex.sdk.R;
import com.drasarex.sdk.activity.MainActivity;
import com.drasarex.sdk.activity.ShowPhotoActivity;
import com.drasarex.sdk.adapter.ComonAdapter;
import com.drasarex.sdk.adapter.ViewHolder;
import com.drasarex.sdk.base.BaseFragment;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.dialog.ShareToFriendDialog;
import com.drasarex.sdk.entrty.AlbumList;
import com.drasarex.sdk.net.NetUtils;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.RxApiManager;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.drasarex.sdk.utils.FileUtil;
import com.drasarex.sdk.utils.InputUtils;
import com.drasarex.sdk.utils.StringUtil;
import com.drasarex.sdk.utils.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import rx.Subscription;

public class AlbumFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Inflated once and reused on later onCreateView calls, so the same view tree is returned each
     * time.
     */
    private View mRootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    /**
     * The fragment's own copy of the items. initData and handleMessage copy into it from Data, and
     * share() and the row clicks index it by row position.
     */
    private AlbumList mAlbumList;
    private MyHandler myHandler;
    private Activity albumFragmentActivity;
    public static final String INTENT_ABLUM_POSITION = "ABLUM_POSITION";
    private ComonAdapter adapter;
    /**
     * Kept after share() so onActivityResult can pass the picked phone number to the open dialog.
     */
    private ShareToFriendDialog.Builder builder;
    private ImageView ivEmpty;
    private ShareToFriendDialog shareToFriendDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        albumFragmentActivity = getActivity();
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_album, container,
                    false);
        }
        return mRootView;
    }

    @Override
    protected void initViews(View rootView) {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        ivEmpty = (ImageView)rootView.findViewById(R.id.iv_empty);
        // Stays hidden until setAdapter finds an empty list.
        ivEmpty.setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void initData() {
        // Requires initViews to have run first, because swipeRefreshLayout is dereferenced below.
        // A cached list in Data is copied into a fresh ArrayList. Otherwise a request is started,
        // and its result arrives as a message on myHandler.
        mAlbumList = new AlbumList();
        myHandler = new MyHandler(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_login_pressed);
        if (Data.getInstance().getAlbumList() != null){
            mAlbumList.setItems(new ArrayList<AlbumList.ItemsBean>());
            mAlbumList.getItems().addAll(Data.getInstance().getAlbumList().getItems());
            setAdapter();
        }else {
            // The activity is passed through a WeakReference. This call matches onRefresh except
            // for the final flag, which is true here.
            FileUtil.getAlbumList(new WeakReference<>(getActivity()),0,20,myHandler,true);
        }

    }

    private void setAdapter(){
        // Only a non-null empty list shows the placeholder image, and then any previous adapter
        // stays in place. A null list falls through to building an adapter.
        if (mAlbumList.getItems() != null && mAlbumList.getItems().size() < 1){
            ivEmpty.setVisibility(View.VISIBLE);
        }else {
            if (ivEmpty.getVisibility() == View.VISIBLE){
                ivEmpty.setVisibility(View.GONE);
            }
            // A new adapter is built on every call, over mAlbumList's current items list.
            adapter = new ComonAdapter<AlbumList.ItemsBean>(getActivity().getApplicationContext(), mAlbumList.getItems(), R.layout.album_list_view) {
                @Override
                public void convert(ViewHolder viewHolder, final AlbumList.ItemsBean itemBeen, final int position) {
                    final ImageView cover = (ImageView) viewHolder.getConvertView().findViewById(R.id.album_image);
                    TextView name = (TextView) viewHolder.getConvertView().findViewById(R.id.album_name);
                    TextView date = (TextView) viewHolder.getConvertView().findViewById(R.id.album_data);
                    LinearLayout layoutShare = (LinearLayout) viewHolder.getConvertView().findViewById(R.id.layout_share);

                    // These ids name the cached cover file: album 7 with cover 12 gives "7-12.png"
                    // under the cover photo path.
                    final int ablumId = itemBeen.getId();
                    final int coverId = itemBeen.getCoverID();
                    // INVISIBLE rather than GONE keeps the row layout unchanged while hiding the
                    // share action for shared albums.
                    if (itemBeen.getAlbumType() == AlbumList.ItemsBean.ALBUM_TYPE_SHARE){
                        layoutShare.setVisibility(View.INVISIBLE);
                    }else {
                        layoutShare.setVisibility(View.VISIBLE);
                    }
                    final File coverPhoto = new File(Data.getInstance().getCoverPhotoPath() + File.separator + ablumId + "-" + coverId + ".png");
                    // share() reads this position tag back to pick the album.
                    layoutShare.setTag(position);
                    layoutShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            share(v);
                        }
                    });

                    cover.setTag(position);
                    cover.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ShowPhotoActivity.class);
                            // ShowPhotoActivity receives the row position, not the album id.
                            intent.putExtra(INTENT_ABLUM_POSITION, (int) v.getTag());
                            startActivity(intent);
                        }
                    });
                    cover.setTag(position);
                    // A cached file is decoded on the calling thread every time the row binds.
                    if (coverPhoto.exists()) {
                        Bitmap b = BitmapFactory.decodeFile(coverPhoto.getPath());
                        cover.setImageBitmap(b);
                    } else {
                        // With no file on disk, the cover is downloaded and written under the same
                        // name, so later binds of this album use the disk copy. The placeholder
                        // set below is shown meanwhile.
                        Subscription sub = RetrofitClient.getInstance(getActivity().getApplicationContext()).createBaseApi().getCoverPhoto(ablumId,
                                new BaseSubscriber<ResponseBody>(getActivity(),false) {
                            @Override
                            public void onError(ExceptionHandle.ResponeThrowable e) {
                                // Errors are only logged, so the placeholder stays in the row.
                                Log.i("AlbumFragment","onError: " + e);
                            }

                            @Override
                            public void onNext(ResponseBody body) {
                                File file = FileUtil.writeResponseBodyToDisk(body,Data.getInstance().getCoverPhotoPath() + File.separator + ablumId + "-" + coverId + ".png");
                                // A row recycled for another album meanwhile (its tag) keeps that album's cover.
                                if (file != null && file.exists() && (int) cover.getTag() == position){
                                    Bitmap b = BitmapFactory.decodeFile(file.getPath());
                                    cover.setImageBitmap(b);
                                }
                            }
                        });
                        cover.setImageResource(R.mipmap.perch);

                        // Every cover subscription is added under the one key getCoverPhoto, which
                        // onDestroyView cancels.
                        RxApiManager.get().add("getCoverPhoto", sub);
                    }

                    name.setText(itemBeen.getName());
                    // Keeps the first ten characters of the creation time. A shorter string throws
                    // StringIndexOutOfBoundsException.
                    date.setText(itemBeen.getCreateTime().substring(0, 10));
                }
            };
            listView.setAdapter(adapter);
        }

    }

    private void share(View v) {
        builder = new ShareToFriendDialog.Builder(getActivity(),this);
        // The tag holds the row position, so the album id comes from mAlbumList at that index.
        builder.setAblumID(mAlbumList.getItems().get((Integer) v.getTag()).getId());
        shareToFriendDialog = builder.create();
        shareToFriendDialog.show();
        // The keyboard request is posted 100 ms later on a Handler for the current thread, after
        // show() has returned.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputUtils.showInputMethod(getActivity());
            }
        }, 100);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // Stops pending cover downloads once the views they would update have been torn down.
        RxApiManager.get().cancel("getCoverPhoto");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ShareToFriendDialog.Builder.REQUEST_CODE_REQUEST_ADDRESS_LIST:
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();

                    // contacts[1] is taken as the phone number and formatted. A null result shows
                    // an error toast, while a result that arrives with no builder is dropped.
                    String[] contacts = StringUtil.getPhoneContacts(contactData ,getActivity());
                    if (builder != null && contacts != null){
                        builder.setPhoneNumber(StringUtil.formatPhoneNum(contacts[1]));
                    }
                    if (contacts == null){
                        ToastUtils.showShort(getActivity().getApplicationContext(),getString(R.string.get_phonenumber_erroe),false);
                    }
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog does not stay open after the fragment is destroyed.
        if (shareToFriendDialog != null){
            shareToFriendDialog.dismiss();
        }
    }

    @Override
    public void onRefresh() {
        // Same request as initData but with the final flag false. The result again arrives on
        // myHandler.
        FileUtil.getAlbumList(new WeakReference<>(getActivity()), 0, 20, myHandler,false);
    }

    /**
     * Static class holding only a weak reference, so queued messages do not keep the fragment
     * alive. Messages that arrive after the fragment is collected, or has left its activity, are
     * dropped.
     */
    static class MyHandler extends Handler {
        /**
         * Only a weak reference is held, and it is checked on every message.
         */
        private WeakReference<AlbumFragment> wFrament;

        public MyHandler(AlbumFragment frament) {
            this.wFrament = new WeakReference<AlbumFragment>(frament);
        }

        @Override
        public void handleMessage(Message msg) {
            if (wFrament.get() != null && wFrament.get().getActivity() != null) {
                wFrament.get().handleMessage(msg);
            }
        }
    }

    /**
     * Reached through MyHandler, which has already checked that getActivity() is non-null, so the
     * toasts and the MainActivity cast below can use it.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case FileUtil.MSG_GET_ALBUM_END:
                // Assumes Data's album list was set by the request; a retCode of 0 counts as
                // success.
                if (Data.getInstance().getAlbumList().getRetCode() == 0) {
                    mAlbumList.getItems().clear();
                    mAlbumList.getItems().addAll(Data.getInstance().getAlbumList().getItems());
                    ((MainActivity) getActivity()).setNeedrefresh(true);
                    setAdapter();
                    ToastUtils.showShort(getActivity().getApplicationContext(),"刷新成功",true);
                }else {
                    ToastUtils.showShort(getActivity().getApplicationContext(),Data.getInstance().getAlbumList().getComment(),false);
                }
                // Both outcomes stop the spinner and start effect downloads for whatever list Data
                // holds, even after a nonzero retCode.
                swipeRefreshLayout.setRefreshing(false);
                NetUtils.downloadEffectByAlbumList(Data.getInstance().getAlbumList());

                break;
            case FileUtil.MSG_GET_ALBUM_ERROR:
                ToastUtils.showShort(getActivity().getApplicationContext(),"网络错误",false);
                swipeRefreshLayout.setRefreshing(false);
                // On a network error, the list Data currently holds is used, which may be from an
                // earlier load.
                NetUtils.downloadEffectByAlbumList(Data.getInstance().getAlbumList());
                break;
            default:
                break;
        }
    }

}
