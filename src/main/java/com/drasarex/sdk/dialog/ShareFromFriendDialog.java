/*
 * Shows one friend's album share and lets the user accept it. The Builder collects the album name,
 * sender, message uuid and cover, then create inflates the layout and returns the dialog; the
 * cover may be supplied before or after create. Accepting sends the uuid through RetrofitClient
 * and registers the request with RxApiManager under a fixed tag, which the dialog's dismiss
 * cancels. A successful accept drops Data's cached album list, which also marks that list as
 * needing an update.
 */
package com.drasarex.sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasarex.sdk.R;
import com.drasarex.sdk.activity.MainActivity;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.entrty.BaseResult;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.RxApiManager;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.drasarex.sdk.utils.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import rx.Subscription;

/**
 * 好友分享相册的dialog: shows the shared album's name, sender and cover, and accepts the share.
 */
public class ShareFromFriendDialog extends Dialog {
    private static final String TAG = "ShareFromFriendDialog";
    /**
     * The accept request is added to RxApiManager and cancelled from it under this tag, so both
     * sides must use the same string.
     */
    private static final String ACCEPT = "accept";

    public ShareFromFriendDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    /**
     * Dismissing cancels an accept request still in flight, so it gets no callback after the
     * dialog closes.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        // This runs on every dismiss, including the close button and a successful accept, so a
        // pending accept is cancelled whichever way the dialog closes.
        RxApiManager.get().cancel(ACCEPT);
    }

    /**
     * Builds the dialog. The Activity is held weakly; toasts go through the application context.
     */
    public static class Builder {

        private ImageView ivClose;
        private ImageView ivShareCover;
        private TextView tvAlbumName;
        private TextView tvShareFrom;
        private TextView tvAccept;
        /**
         * Set by create; setShareCover uses it to tell whether the views exist yet.
         */
        private ShareFromFriendDialog dialog;

        private WeakReference<Activity> wActivity;
        private Context context;
        private String albumName;
        private String shareFrom;
        private String uuid;
        private File shareCover;

        public Builder(Activity activity) {
            wActivity = new WeakReference<>(activity);
            // The application context does not keep the activity alive, so the Builder can outlive
            // the activity.
            this.context = activity.getApplicationContext();
        }

        public Builder setAlbumName(String albumName) {
            this.albumName = albumName;
            return this;
        }

        public Builder setShareFrom(String shareFrom) {
            this.shareFrom = shareFrom;
            return this;
        }

        /**
         * @param uuid 分享消息的uuid, sent with the accept request
         */
        public Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        /**
         * The cover may arrive after create (it is downloaded asynchronously): with the dialog
         * built it is shown at once, otherwise it is kept for create.
         */
        public void setShareCover(File shareCover) {
            this.shareCover = shareCover;
            // Before create the views are null, so the cover is only stored here.
            if (dialog != null && ivShareCover != null) {
                showCover();
            }
        }

        private void showCover() {
            // A null or missing file leaves the image from the layout in place.
            if (shareCover != null && shareCover.exists()) {
                Bitmap b = BitmapFactory.decodeFile(shareCover.getPath());
                if (b != null) {
                    ivShareCover.setImageBitmap(b);
                } else {
                    Log.i(TAG, "showCover: 封面解析失败 " + shareCover.getPath());
                }
            }
        }

        /**
         * Returns null when the activity has already been collected.
         */
        public ShareFromFriendDialog create() {
            if (wActivity.get() != null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The dialog itself is built on the activity, since a dialog window cannot be
                // shown from an application context; the strong reference is taken only for this
                // call.
                this.dialog = new ShareFromFriendDialog(wActivity.get(), R.style.Dialog);
                View view = inflater.inflate(R.layout.dialog_share_from_friend, null);

                ivClose = (ImageView) view.findViewById(R.id.iv_close);
                ivShareCover = (ImageView) view.findViewById(R.id.iv_share_cover);
                tvAlbumName = (TextView) view.findViewById(R.id.tv_album_name);
                tvShareFrom = (TextView) view.findViewById(R.id.tv_share_from);
                tvAccept = (TextView) view.findViewById(R.id.tv_accept);

                // Values never set on the Builder are null here, which shows as empty text.
                tvAlbumName.setText(albumName);
                tvShareFrom.setText(shareFrom);
                // This shows a cover set before create; covers that arrive later go through
                // setShareCover.
                showCover();

                ivClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This goes through the overridden dismiss, so it also cancels a pending
                        // accept.
                        Builder.this.dialog.dismiss();
                    }
                });

                tvAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        accept();
                    }
                });

                this.dialog.addContentView(view, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                this.dialog.setContentView(view);
                return this.dialog;
            }
            // Callers must check for null before calling show.
            return null;
        }

        /**
         * 接受分享: the album joins the user's shared albums. On success the cached album list is
         * dropped, so the album and AR tabs load it again with the new album.
         */
        private void accept() {
            // BaseSubscriber needs the activity for its progress display.
            if (wActivity.get() != null) {
                // Only the uuid identifies the share; the name, sender and cover are for display
                // only.
                Subscription sub = RetrofitClient.getInstance(context).createBaseApi().accept(uuid,
                        new BaseSubscriber<BaseResult>(wActivity.get(), true) {
                            @Override
                            public void onError(ExceptionHandle.ResponeThrowable e) {
                                // Errors only show a toast; the dialog stays open, so the user can
                                // try again.
                                Log.i(TAG, "onError: " + e);
                                ToastUtils.showShort(Builder.this.context, "网络错误", false);
                            }

                            @Override
                            public void onNext(BaseResult baseResult) {
                                Log.i(TAG, "onNext: " + baseResult);
                                // retCode 0 means success; any other code shows the server's
                                // comment and leaves the dialog open.
                                if (baseResult.getRetCode() == 0) {
                                    Builder.this.dialog.dismiss();
                                    ToastUtils.showShort(Builder.this.context, "接受成功", true);
                                    dismissProgressDialog();
                                    // Setting null both empties the cache and sets Data's update
                                    // flag, so the next load fetches the list that includes the
                                    // new album.
                                    Data.getInstance().setAlbumList(null);
                                    Activity activity = wActivity.get();
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).setNeedrefresh(true);
                                    }
                                } else {
                                    ToastUtils.showShort(Builder.this.context, baseResult.getComment(), false);
                                }
                            }
                        });
                // Registered under "accept" so that ShareFromFriendDialog.dismiss can cancel it.
                RxApiManager.get().add(ACCEPT, sub);
            }
        }
    }
}
