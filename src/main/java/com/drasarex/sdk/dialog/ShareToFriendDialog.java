/*
 * Shows a dialog where the user types or picks a phone number and sends a request to share one
 * album with that number. The nested Builder inflates the layout, wires up the close, confirm and
 * contact-picker views, and keeps the only references to them, so create() must run before
 * setPhoneNumber or share can touch the input. Each request is registered with RxApiManager under
 * the tag "share", and the dialog's dismiss cancels that same tag, so closing the dialog also
 * stops a pending request. A contact chosen in the picker comes back through the host's activity
 * result, and the host passes it in with setPhoneNumber.
 */
package com.drasarex.sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasarex.sdk.R;
import com.drasarex.sdk.entrty.BaseResult;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.RxApiManager;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.drasarex.sdk.utils.ToastUtils;

import java.lang.ref.WeakReference;

import rx.Subscription;

/**
 * 分享给好友的dialog
 */
public class ShareToFriendDialog extends Dialog {
    public ShareToFriendDialog(@NonNull Context context) {
        super(context);
    }

    public ShareToFriendDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    /**
     * Dismissing also cancels any share request still registered under the "share" tag. This holds
     * when the success callback itself dismisses the dialog.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        RxApiManager.get().cancel("share");
    }

    public static class Builder {

        private ImageView ivClose;
        private EditText etSharePhone;
        private TextView tvOK;
        private ShareToFriendDialog dialog;

        /**
         * Request code passed to startActivityForResult for the contact picker; the host's
         * onActivityResult must match it to read the chosen number.
         */
        public static final int REQUEST_CODE_REQUEST_ADDRESS_LIST = 1000;
        /**
         * The activity and fragment are held weakly so an open dialog does not keep them alive;
         * each use checks get() first.
         */
        private WeakReference<Activity> wActivity;
        private WeakReference<Fragment> wFragment;
        /**
         * Application context, used for the inflater, the network client and the toasts, so it
         * outlives the activity.
         */
        private Context context;
        /**
         * Album to share; it stays 0 until setAblumID is called, and share reads it at call time.
         */
        private int ablumID;


        public Builder(Activity activity) {
            wActivity = new WeakReference<>(activity);
            this.context = activity.getApplicationContext();
        }

        public Builder(Activity activity, Fragment fragment) {
            wActivity = new WeakReference<>(activity);
            wFragment = new WeakReference<>(fragment);
            this.context = activity.getApplicationContext();
        }


        /**
         * Returns null when the activity has already been collected. The dialog itself is built on
         * the activity, not on the application context, and uses the Dialog style.
         */
        public ShareToFriendDialog create() {
            if(wActivity.get()!=null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                this.dialog = new ShareToFriendDialog(wActivity.get(), R.style.Dialog);
                View view = inflater.inflate(R.layout.dialog_share_to_friend, null);

                ivClose = (ImageView) view.findViewById(R.id.iv_close);
                etSharePhone = (EditText) view.findViewById(R.id.et_share_phone);
                View goAddressLayout = view.findViewById(R.id.layout_address_list);
                tvOK = (TextView) view.findViewById(R.id.tv_ok);

                ivClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Builder.this.dialog.dismiss();
                    }
                });

                tvOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        share(etSharePhone.getText().toString());

                    }
                });

                goAddressLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoAddress();
                    }
                });


                this.dialog.addContentView(view, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                this.dialog.setContentView(view);
                return this.dialog;
            }
            return null;
        }

        /**
         * 启动访问通讯录界面
         */
        private void gotoAddress() {
            Intent in = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // The fragment wins when one was given, so the picker result arrives in the fragment's
            // onActivityResult; otherwise it goes to the activity.
            if (wFragment != null && wFragment.get() != null) {
                wFragment.get().startActivityForResult(in, REQUEST_CODE_REQUEST_ADDRESS_LIST);
            } else if (wActivity.get() != null) {
                wActivity.get().startActivityForResult(in, REQUEST_CODE_REQUEST_ADDRESS_LIST);
            }
        }




        public void setAblumID(int ablumID) {
            this.ablumID = ablumID;
        }

        /**
         * 设置电话号码
         *
         * @param s 外部获取电话号码
         */
        public void setPhoneNumber(String s) {
            // The view fields are only filled by create(), so a call before that just logs and
            // leaves the input untouched.
            if (etSharePhone == null) {
                Log.e(this.getClass().getSimpleName(), "setPhoneNumber: 控件没有初始化");
            } else {
                etSharePhone.setText(s);
                // Moves the cursor to the end of the new text; s must be non-null because its
                // length is read.
                etSharePhone.setSelection(s.length()); // 设置光标
            }
        }

        /**
         * 分享给朋友
         *
         * @param phoneNumber 要分享给的手机号
         */
        public void share(String phoneNumber) {

            if (ablumID == 0) {
            }
            // With no live activity nothing is sent, because BaseSubscriber is built on the
            // activity.
            if (wActivity.get() != null) {
                Subscription sub = RetrofitClient.getInstance(context).createBaseApi().share(ablumID, phoneNumber,
                        new BaseSubscriber<BaseResult>(wActivity.get(), true) {
                            @Override
                            public void onError(ExceptionHandle.ResponeThrowable e) {
                                Log.i("Builder", "onError: " + e);
                                ToastUtils.showShort(Builder.this.context, "网络错误", false);
                            }

                            @Override
                            public void onNext(BaseResult baseResult) {
                                Log.i("Builder", "onNext: " + baseResult);
                                // A retCode of 0 counts as success: the dialog closes, which also
                                // cancels the "share" tag, and a success toast is shown. Any other
                                // code shows the server's comment text instead.
                                if (baseResult.getRetCode() == 0) {
                                    Builder.this.dialog.dismiss();
                                    ToastUtils.showShort(Builder.this.context, "分享成功", true);
                                    dismissProgressDialog();

                                } else {
                                    ToastUtils.showShort(Builder.this.context, baseResult.getComment(), false);
                                }

                            }
                        });
                // Registering under "share" is what lets dismiss cancel this request later.
                RxApiManager.get().add("share", sub);
            }

        }


    }
}
