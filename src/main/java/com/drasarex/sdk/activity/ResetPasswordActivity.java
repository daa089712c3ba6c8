/*
 * Resets the account password in two steps. First the user enters an 11-digit phone number and
 * requests a verification code; a countdown button then blocks repeat requests until the code
 * request fails. After the code is sent successfully, the reset button is enabled. The typed code
 * and an MD5 hash of the new password are then sent together. On success, the saved login data is
 * cleared and the screen closes. Both requests are registered in RxApiManager under their own keys
 * and cancelled in onDestroy.
 */
package com.drasarex.sdk.activity;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.drasarex.sdk.R;
import com.drasarex.sdk.base.BaseActivity;
import com.drasarex.sdk.dataManager.SharedPreferencesManager;
import com.drasarex.sdk.entrty.BaseResult;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.RxApiManager;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.drasarex.sdk.utils.GetTakenUtil;
import com.drasarex.sdk.utils.ToastUtils;
import com.drasarex.sdk.widget.PasswordEditText;
import com.drasarex.sdk.widget.TimeCountButton;

import rx.Subscription;

public class ResetPasswordActivity extends BaseActivity {
    /**
     * Recorded when a code is requested; the reset request itself sends only the code and the
     * hashed password.
     */
    private String phoneNumber = null;
    /**
     * Holds the plain password typed at reset time; only its MD5 hash is sent.
     */
    private String pwd = null;
    private ImageView ivBack;
    private EditText etPhoneNumber,etVerifyCode;
    private TimeCountButton timeCountButton;
    private Button btnResetPwd;
    private PasswordEditText etPwd;


    @Override
    protected View getContentView() {
        return getLayoutInflater().inflate(R.layout.activity_resetpassword,null);
    }

    @Override
    protected void handleMessage(Message msg) {
    }

    @Override
    protected void initViews() {
        ivBack = (ImageView)findViewById(R.id.iv_back);
        timeCountButton = (TimeCountButton)findViewById(R.id.get_verify_code);
        // The code button starts disabled and is enabled by typing a phone number.
        timeCountButton.setEnabled(false);
        btnResetPwd = (Button)findViewById(R.id.btn_reset);
        // The reset button stays disabled until a verification code has been sent successfully.
        btnResetPwd.setEnabled(false);
        etPhoneNumber = (EditText)findViewById(R.id.phone_et);
        etVerifyCode = (EditText)findViewById(R.id.et_verify);
        etPwd = (PasswordEditText)findViewById(R.id.et_password);
    }

    @Override
    protected void initListeners() {
        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The code button is enabled only when the phone field is non-empty and no
                // countdown is running. Editing the number during a countdown therefore keeps it
                // disabled.
                if(s.length()>0&&!timeCountButton.isRun())
                    timeCountButton.setEnabled(true);
                else
                    timeCountButton.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        timeCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerifyCode();
            }
        });
        btnResetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPwd();
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {

    }
    private void resetPwd()
    {
        // Only emptiness is checked here; the password has no length or format rule in this code.
        if(etVerifyCode.getText().toString().isEmpty() || etPwd.getText().toString().isEmpty())
        {
            ToastUtils.showShort(getApplicationContext(),"验证码和密码不能为空",false);
            return;
        }
        pwd = etPwd.getText().toString();
        // The hash replaces the plain password in the request.
        String MD5pwd = GetTakenUtil.toMD5(pwd);
        Subscription sub = RetrofitClient.getInstance(getApplicationContext()).resetPassword(etVerifyCode.getText().toString(), MD5pwd,
                new BaseSubscriber<BaseResult>(this){
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable e) {
                        Log.i("ResetPasswordActivity", "onError: "+e);
                        ToastUtils.showShort(getApplicationContext(),"网络错误",false);
                    }

                    @Override
                    public void onNext(BaseResult baseResult) {
                        if(baseResult.getRetCode() == 0)
                        {
                            // Saved login data is dropped once the password has changed, then a
                            // success toast is shown and the screen closes.
                            SharedPreferencesManager.clearLogindata(ResetPasswordActivity.this);
                            ToastUtils.showShort(getApplicationContext(),getString(R.string.reset_pwd_success),true);
                            finish();
                        }else
                        {
                            ToastUtils.showShort(getApplicationContext(),baseResult.getComment(),false);
                        }
                    }
                });
        RxApiManager.get().add("resetPwd",sub);
    }

    private void getVerifyCode() {
        // Only the length is checked: "13800138000" (11 chars) passes, while a 10-char number
        // shows an error toast and sends nothing.
        if(etPhoneNumber.getText().toString().isEmpty())
        {
            ToastUtils.showShort(getApplicationContext(),"手机号不能为空",false);
            return;
        }else if(etPhoneNumber.getText().toString().length()!=11)
        {
            ToastUtils.showShort(getApplicationContext(),"手机号错误",false);
            return;
        }
        // The countdown starts before the request, so the button cannot be pressed again while it
        // is in flight. Both failure paths stop the countdown, which allows a retry.
        timeCountButton.startCountDown();
        phoneNumber = etPhoneNumber.getText().toString();
        Subscription sub = RetrofitClient.getInstance(getApplicationContext()).getVerifyCode(1, etPhoneNumber.getText().toString(), 3,
                new BaseSubscriber<BaseResult>(this){

                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable e) {
                        Log.i("ResetPasswordActivity", "onError: "+e);
                        ToastUtils.showShort(getApplicationContext(),"网络错误",false);
                        timeCountButton.stopContDown();
                    }

                    @Override
                    public void onNext(BaseResult result) {
                        if(result.getRetCode() == 0)
                        {
                            ToastUtils.showShort(getApplicationContext(),"发送成功",true);
                            // The only place that enables resetting, so resetPwd is reachable only
                            // after a successful code request.
                            btnResetPwd.setEnabled(true);
                        }
                        else
                        {
                            ToastUtils.showShort(getApplicationContext(),result.getComment(),false);
                            // A non-zero code shows the server's comment and stops the countdown.
                            timeCountButton.stopContDown();
                        }
                    }
                });
        RxApiManager.get().add("getVerifyCode",sub);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both pending requests so neither callback touches views of a destroyed activity.
        RxApiManager.get().cancel("resetPwd");
        RxApiManager.get().cancel("getVerifyCode");
    }
}
