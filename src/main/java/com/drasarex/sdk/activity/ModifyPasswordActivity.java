/*
 * Lets a logged-in user change their password. The modify button passes both fields to modifyPwd,
 * which checks them locally first. Only then does it send MD5 digests of the old and new password
 * through RetrofitClient's base API. On retCode 0 it saves the mobile number with the new password
 * in shared preferences and closes; otherwise it shows the server's comment. The request is kept
 * under the key "modifypwd", so onDestroy can cancel it.
 */
package com.drasarex.sdk.activity;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.drasarex.sdk.R;
import com.drasarex.sdk.base.BaseActivity;
import com.drasarex.sdk.dataManager.SharedPreferencesManager;
import com.drasarex.sdk.entrty.BaseResult;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.RxApiManager;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.drasarex.sdk.utils.GetTakenUtil;
import com.drasarex.sdk.utils.LogUtils;
import com.drasarex.sdk.utils.ToastUtils;

import rx.Subscription;

/**
 * 修改密码页面
 */
public class ModifyPasswordActivity extends BaseActivity {
    private static final String TAG = "ModifyPasswordActivity";
    //密码重置消息 回掉码，此页面不处理，处理展示流程requestcode
    public final static int INTENT_CODE_MODIFYPASSWORD_TO_RESTPASSWORD = 100;
    private View rootView;
    private EditText etNewPwd;
    private EditText etOldPwd;
    private Button btnModify;
    private ImageView ivBack;

    @Override
    protected View getContentView() {
        rootView = getLayoutInflater().inflate(R.layout.activity_modify_password, null);
        return rootView;
    }

    @Override
    protected void initViews() {
        etNewPwd = (EditText) findViewById(R.id.et_newpwd);
        etOldPwd = (EditText) findViewById(R.id.et_oldpwd);
        btnModify = (Button) findViewById(R.id.btn_modify);
        ivBack = (ImageView) findViewById(R.id.iv_back);
    }

    @Override
    protected void initListeners() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyPasswordActivity.this.finish();
            }
        });
        btnModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyPwd(etOldPwd.getText().toString(), etNewPwd.getText().toString());
            }
        });
    }

    private void modifyPwd(final String oldpwd, final String newpwd) {
        // The checks run in this order and stop at the first failure: empty old password, empty
        // new password, then identical passwords. Each has its own toast, and no request is sent
        // in those cases.
        if (oldpwd.isEmpty()) {
            ToastUtils.showShort(getApplicationContext(), getString(R.string.oldpwdnull), false);
        } else if (newpwd.isEmpty()) {
            ToastUtils.showShort(getApplicationContext(), getString(R.string.newpwdnull), false);
        } else if (oldpwd.equals(newpwd)) {
            ToastUtils.showShort(getApplicationContext(), getString(R.string.pwd_sameness), false);

        } else {
            // Both values go through GetTakenUtil.toMD5 first, so only their digests are placed in
            // the request.
            Subscription modifypwd = RetrofitClient.getInstance(getApplicationContext())
                    .createBaseApi()
                    .modifyPassword(GetTakenUtil.toMD5(oldpwd), GetTakenUtil.toMD5(newpwd), new BaseSubscriber<BaseResult>(this, true) {
                        @Override
                        public void onError(ExceptionHandle.ResponeThrowable e) {
                            LogUtils.info(TAG, "modifypwd error:" + e);
                            // Any failure reported here shows the generic network toast and keeps
                            // the page open for another try.
                            ToastUtils.showShort(getApplicationContext(), getString(R.string.net_error), false);
                        }

                        @Override
                        public void onNext(BaseResult baseResult) {
                            if (baseResult.getRetCode() == 0) {
                                // The plain new password, not its digest, is stored together with
                                // the user's mobile number.
                                SharedPreferencesManager.setUserNumberAndPwd2Shared(ModifyPasswordActivity.this, UserInfoManager.getUserInfoManager().getUserRes().getInfo().getMobile(), newpwd);
                                ToastUtils.showShort(getApplicationContext(), getString(R.string.modify_success), false);
                                ModifyPasswordActivity.this.finish();
                            } else {
                                // A non-zero retCode keeps the page open and shows the server's
                                // comment text.
                                ToastUtils.showShort(getApplicationContext(), baseResult.getComment(), false);
                            }
                        }
                    });
            RxApiManager.get().add("modifypwd", modifypwd);

        }

    }

    @Override
    protected void initData() {

    }


    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by key stops a late reply from acting on this finished page.
        RxApiManager.get().cancel("modifypwd");
    }
}
