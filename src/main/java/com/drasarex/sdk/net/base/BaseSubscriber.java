/*
 * Base for every request subscriber. On error it closes the progress dialog, converts the
 * throwable through ExceptionHandle.handleException, and passes the result to the abstract
 * onError(ResponeThrowable). onCompleted also closes the dialog, and onNext is left to subclasses.
 * Showing and dismissing both go through runOnMain, because onStart runs on the thread that
 * subscribes, while RetrofitClient delivers the other callbacks on the main thread.
 */
package com.drasarex.sdk.net.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import rx.Subscriber;

/**
 * 所有请求的订阅者：错误统一转成 ExceptionHandle.ResponeThrowable 交给 onError(ResponeThrowable)
 * showProgress 为 true 且 context 是 Activity 时，请求期间显示一个进度框
 */
public abstract class BaseSubscriber<T> extends Subscriber<T> {
    private static final String TAG = "BaseSubscriber";

    private final Context context;
    private final boolean showProgress;
    private ProgressDialog progressDialog;
    /**
     * Bound to the main looper, so runnables posted from any thread run on the main thread in the
     * order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseSubscriber(Context context) {
        this(context, false);
    }

    public BaseSubscriber(Context context, boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
    }

    /**
     * Subclasses get a message that is ready to show to the user, with the original exception kept
     * as its cause.
     */
    public abstract void onError(ExceptionHandle.ResponeThrowable e);

    @Override
    public void onStart() {
        super.onStart();
        // Rx calls onStart during subscribe, before the request is started.
        if (showProgress) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            });
        }
    }

    @Override
    public void onCompleted() {
        dismissProgressDialog();
    }

    @Override
    public void onError(Throwable e) {
        Log.i(TAG, "onError: " + e);
        dismissProgressDialog();
        // A ResponeThrowable from RetrofitClient.fail comes back unchanged, so its message reaches
        // the subclass as written.
        onError(ExceptionHandle.handleException(e));
    }

    private void showProgressDialog() {
        // Only an Activity context gets a dialog; any other context shows nothing.
        if (!(context instanceof Activity)) {
            return;
        }
        // The dialog is created once and reused until dismissProgressDialog clears it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("加载中...");
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 关掉进度框，可以在任何线程调用
     */
    public void dismissProgressDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Cleared so that the next show builds a new dialog.
                progressDialog = null;
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs at once; from any other thread it is posted and
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
