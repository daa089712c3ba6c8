/*
 * Drives the login screen's three flows, each a chain of request callbacks: a sign-in always
 * fetches a new token through oauth and then calls signin, while the share-code lookup and the
 * password-reset screen go through withToken, which skips oauth when UserInfoManager already holds
 * a token. The token table and the signed-in user are kept in the UserInfoManager singleton, which
 * later screens read after this one finishes. Each request is registered with RxApiManager under
 * its own key, and onDestroy cancels all five keys. A button is disabled while its chain runs and
 * is enabled again on every failure path.
 */
package com.drasarex.sdk.activity;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drasarex.sdk.R;
import com.drasarex.sdk.base.BaseActivity;
import com.drasarex.sdk.dataManager.SharedPreferencesManager;
import com.drasarex.sdk.entrty.AlbumList;
import com.drasarex.sdk.entrty.ApiManager;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.sdk.entrty.UserRes;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.RxApiManager;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.drasarex.sdk.service.KeepLiveService;
import com.drasarex.sdk.utils.GetTakenUtil;
import com.drasarex.sdk.utils.LoginUtil;
import com.drasarex.sdk.utils.ToastUtils;

import rx.Subscription;

/**
 * UI: 登录页
 * 1.手机号 + 密码登录：oauth 取得 token，再 signin（密码 MD5），成功后保存账号密码、启动 KeepLiveService、进入主页
 * 2.启动时本地有账号密码则自动登录；从"我的"退出登录进入（mytologin）时不自动登录
 * 3.忘记密码 → ResetPasswordActivity
 * 4.分享码：不登录，按分享码取得相册后进入 ShareCodeActivity 扫描
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";
    //从退出登录进入登录页
    public static final String INTENT_MY_TO_LOGIN = "mytologin";
    private EditText etMobile, etPassword, etShareCode;
    /**
     * Disabled while their request chains run; every error callback and every non-zero retCode
     * enables them again, and the share-code button is also re-enabled on success because this
     * screen stays open.
     */
    private Button btnLogin, btnShareCode;
    private TextView tvForgetPassword;

    @Override
    protected View getContentView() {
        return getLayoutInflater().inflate(R.layout.activity_login, null);
    }

    @Override
    protected void initViews() {
        etMobile = (EditText) findViewById(R.id.et_mobile);
        etPassword = (EditText) findViewById(R.id.et_login_password);
        btnLogin = (Button) findViewById(R.id.btn_login);
        tvForgetPassword = (TextView) findViewById(R.id.tv_forget_password);
        etShareCode = (EditText) findViewById(R.id.et_share_code);
        btnShareCode = (Button) findViewById(R.id.btn_share_code);
    }

    @Override
    protected void initData() {
        // Stored credentials sign in by themselves at app start, never after a logout.
        if (!getIntent().getBooleanExtra(INTENT_MY_TO_LOGIN, false)) {
            // Both stored values must be non-null; stored empty strings still call login, which
            // then stops at the empty-field toast.
            String number = SharedPreferencesManager.getUserNumberForShared(getApplicationContext());
            String pwd = SharedPreferencesManager.getUserPwdForShared(getApplicationContext());
            if (number != null && pwd != null) {
                etMobile.setText(number);
                etPassword.setText(pwd);
                // Runs inside onCreate before initListeners, which is fine because login only
                // reads the two fields and disables btnLogin.
                login();
            }
        }
    }

    @Override
    protected void initListeners() {
        //登录
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        //忘记密码
        tvForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset calls need the API table: oauth first when there is no token yet.
                withToken("resetOauth", tvForgetPassword, new Runnable() {
                    @Override
                    public void run() {
                        // This activity is not finished, so back returns to the login screen.
                        startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
                    }
                });
            }
        });
        //分享码
        btnShareCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShareCode();
            }
        });
    }

    @Override
    protected void handleMessage(Message msg) {
        // 登录页不使用 MyHandler，请求结果在订阅者中处理
    }

    /**
     * The mobile number is trimmed but the password is used exactly as typed, so leading or
     * trailing spaces are part of it.
     */
    private void login() {
        final String mobile = etMobile.getText().toString().trim();
        final String pwd = etPassword.getText().toString();
        if (mobile.isEmpty()) {
            ToastUtils.showShort(getApplicationContext(), "手机号不能为空", false);
            return;
        }
        if (pwd.isEmpty()) {
            ToastUtils.showShort(getApplicationContext(), "密码不能为空", false);
            return;
        }
        // Disabled until the sign-in ends, so one tap makes one request.
        btnLogin.setEnabled(false);
        // A fresh token for every sign-in.
        oauth("loginOauth", btnLogin, new Runnable() {
            @Override
            public void run() {
                // Runs only after oauth returned retCode 0 and stored its ApiManager; on any oauth
                // failure the oauth callback re-enables btnLogin instead.
                signin(mobile, pwd);
            }
        });
    }

    private void signin(final String mobile, final String pwd) {
        // The password goes out as its MD5 hash from GetTakenUtil.toMD5, together with the mobile
        // number.
        Subscription sub = RetrofitClient.getInstance(getApplicationContext()).createBaseApi().signin(GetTakenUtil.toMD5(pwd), mobile, new BaseSubscriber<UserRes>(this, true) {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.i(TAG, "signin onError: " + e);
                ToastUtils.showShort(getApplicationContext(), "网络错误", false);
                btnLogin.setEnabled(true);
            }

            @Override
            public void onNext(UserRes userRes) {
                Log.i(TAG, "signin onNext: " + userRes);
                // A retCode of 0 means success; any other value shows the server's comment and
                // leaves the user on this screen.
                if (userRes.getRetCode() == 0) {
                    // Stored in the shared UserInfoManager before MainActivity starts, so the next
                    // screen can read the signed-in user.
                    UserInfoManager.getUserInfoManager().setUserRes(userRes);
                    // The plain password is stored; LoginService hashes it when it signs in again.
                    SharedPreferencesManager.setUserNumberAndPwd2Shared(getApplicationContext(), mobile, pwd);
                    //保持登录
                    Intent serviceIntent = new Intent(getApplicationContext(), KeepLiveService.class);
                    // The "start" extra is true only here; KeepLiveReceiver restarts the same
                    // service with an intent that has no extras.
                    serviceIntent.putExtra("start", true);
                    startService(serviceIntent);
                    //进入主页
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.putExtra(MainActivity.INTENT_FLAG_IS_LOGIN_TO_MAIN, true);
                    startActivity(intent);
                    // Finishing removes the login screen from the back stack, so back from
                    // MainActivity does not return here.
                    finish();
                } else {
                    ToastUtils.showShort(getApplicationContext(), userRes.getComment(), false);
                    btnLogin.setEnabled(true);
                }
            }
        });
        // Kept under "login" so onDestroy can cancel a sign-in still in flight.
        RxApiManager.get().add("login", sub);
    }

    private void openShareCode() {
        // Trimmed, so a code of only spaces counts as empty.
        final String shareCode = etShareCode.getText().toString().trim();
        if (shareCode.isEmpty()) {
            ToastUtils.showShort(getApplicationContext(), "分享码不能为空", false);
            return;
        }
        btnShareCode.setEnabled(false);
        // Share-code calls need only an oauth token, so a signed-in token is reused.
        withToken("shareCodeOauth", btnShareCode, new Runnable() {
            @Override
            public void run() {
                getByShareCode(shareCode);
            }
        });
    }

    /**
     * Runs next at once when there is a token, else after oauth: for the calls that need no sign-in.
     */
    private void withToken(String key, View trigger, Runnable next) {
        // The token lives in the ApiManager held by UserInfoManager, set by oauth here or by an
        // earlier sign-in.
        ApiManager apiManager = UserInfoManager.getUserInfoManager().getApiManager();
        if (apiManager != null && apiManager.getToken() != null) {
            // With a token the next step runs synchronously, still inside the click handler on the
            // UI thread.
            next.run();
        } else {
            oauth(key, trigger, next);
        }
    }

    /**
     * A new token (UserInfoManager's API table), then next. On failure a toast, and trigger is
     * enabled again.
     */
    private void oauth(String key, final View trigger, final Runnable next) {
        // key names the subscription for RxApiManager so onDestroy can cancel it; trigger is the
        // view to enable again when the chain fails.
        Subscription sub = LoginUtil.getInstance().oauth(getApplicationContext(), new BaseSubscriber<ApiManager>(this, false) {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.i(TAG, "oauth onError: " + e);
                ToastUtils.showShort(getApplicationContext(), "网络错误", false);
                trigger.setEnabled(true);
            }

            @Override
            public void onNext(ApiManager apiManager) {
                if (apiManager.getRetCode() == 0) {
                    // Stored before next runs, so withToken finds this token on later taps and
                    // skips another oauth.
                    UserInfoManager.getUserInfoManager().setApiManager(apiManager);
                    next.run();
                } else {
                    ToastUtils.showShort(getApplicationContext(), apiManager.getComment(), false);
                    // A non-zero retCode is a failure too: the server's comment is shown and the
                    // chain stops without calling next.
                    trigger.setEnabled(true);
                }
            }
        });
        RxApiManager.get().add(key, sub);
    }

    private void getByShareCode(final String shareCode) {
        Subscription sub = RetrofitClient.getInstance(getApplicationContext()).createBaseApi().getByShareCode(shareCode, new BaseSubscriber<AlbumList.ItemsBean>(this, true) {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.i(TAG, "getByShareCode onError: " + e);
                ToastUtils.showShort(getApplicationContext(), "网络错误", false);
                btnShareCode.setEnabled(true);
            }

            @Override
            public void onNext(AlbumList.ItemsBean album) {
                // Re-enabled before the retCode check because this screen stays open in both cases
                // and the user may try another code.
                btnShareCode.setEnabled(true);
                if (album.getRetCode() == 0) {
                    Intent intent = new Intent(LoginActivity.this, ShareCodeActivity.class);
                    // ShareCodeActivity receives both the typed code and the album fetched for it.
                    intent.putExtra(ShareCodeActivity.INTENT_SHARE_CODE, shareCode);
                    intent.putExtra(ShareCodeActivity.INTENT_SHARE_ALBUM, album);
                    startActivity(intent);
                } else {
                    ToastUtils.showShort(getApplicationContext(), album.getComment(), false);
                }
            }
        });
        RxApiManager.get().add("getByShareCode", sub);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the subscriptions registered under the five keys this screen uses: loginOauth,
        // login, shareCodeOauth, resetOauth and getByShareCode.
        RxApiManager.get().cancel("loginOauth");
        RxApiManager.get().cancel("login");
        RxApiManager.get().cancel("shareCodeOauth");
        RxApiManager.get().cancel("resetOauth");
        RxApiManager.get().cancel("getByShareCode");
    }
}
