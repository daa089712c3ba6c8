/*
 * Robolectric tests that drive the app's account screens the way a user would, against a stub
 * server whose store the tests read back. They cover sign-in with a stored login, password reset
 * and change, renaming, the keep-alive alarm and token expiry, and the two ways of leaving the
 * app. The helpers at the end type text, tap views, read the last toast, and also act as the host:
 * they start the services the app asked for and report WebView page loads.
 */
package com.drasarex.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.drasarex.sdk.activity.AboutActivity;
import com.drasarex.sdk.activity.AgreementActivity;
import com.drasarex.sdk.activity.LoginActivity;
import com.drasarex.sdk.activity.MainActivity;
import com.drasarex.sdk.activity.ModifyPasswordActivity;
import com.drasarex.sdk.activity.RenameActivity;
import com.drasarex.sdk.activity.ResetPasswordActivity;
import com.drasarex.sdk.dataManager.SharedPreferencesManager;
import com.drasarex.sdk.entrty.ApiManager;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.sdk.service.KeepLiveService;
import com.drasarex.sdk.service.LoginService;
import com.drasarex.sdk.utils.GetTakenUtil;
import com.drasarex.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in and the account screens. */
public class AccountJobsTest extends AppTestBase {
    /**
     * Eleven digits; the ten-digit number in the reset test is refused as a wrong number.
     */
    private static final String MOBILE = "13800000001";


    @Test
    public void signInStoresTheLoginAndTheNextStartSignsInByItself() {
        MainActivity main = signIn(MOBILE, "123456");
        assertTrue(main.getIntent().getBooleanExtra(MainActivity.INTENT_FLAG_IS_LOGIN_TO_MAIN, false));
        // Signing in also asks for KeepLiveService, with its start extra set to true.
        assertTrue(startedService(KeepLiveService.class).getBooleanExtra("start", false));
        // The number and the plain password are kept in shared preferences, which is what the next
        // launch signs in with.
        assertEquals(MOBILE, SharedPreferencesManager.getUserNumberForShared(app));
        assertEquals("123456", SharedPreferencesManager.getUserPwdForShared(app));

        // A fresh launch that has a stored login must reach MainActivity without any typing.
        launch();
        next(MainActivity.class);
    }

    @Test
    public void anEmptyFieldOrARefusedPasswordOnlyToasts() {
        LoginActivity login = launch();
        // Each empty field is reported by a toast, checked one at a time.
        assertEquals("手机号不能为空", press(login, R.id.btn_login));
        type(login, R.id.et_mobile, MOBILE);
        assertEquals("密码不能为空", press(login, R.id.btn_login));
        refused(login, "654321");
        // None of the failures started another screen.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void resetWithTheServersCodeClearsTheStoredLoginAndRefusesTheOldPassword() {
        // Signs in, then presses back twice to end the main screen, so the launch below starts
        // from the stored login.
        ended(back(back(home(MOBILE, "123456"))));
        // offline at the next start: the stored login is not signed in, the login screen stays
        int port = Uri.parse(app.getString(R.string.server_url)).getPort();
        server.stop();
        LoginActivity login = launch();
        // With the server down, the automatic sign-in fails with the network error toast and the
        // login screen stays.
        waitFor("the offline toast", () -> "网络错误".equals(lastToast()));
        server = StubServer.start(port);

        ResetPasswordActivity reset = tap(login, R.id.tv_forget_password, ResetPasswordActivity.class);
        // Ten digits: refused before any code is requested.
        type(reset, R.id.phone_et, "1380000000");
        assertEquals("手机号错误", press(reset, R.id.get_verify_code));
        // a digit too many, then deleted: the field's number is what counts
        type(reset, R.id.phone_et, MOBILE + "9");
        ((EditText) reset.findViewById(R.id.phone_et)).getText().delete(11, 12);
        TextView codeButton = reset.findViewById(R.id.get_verify_code);
        assertTrue(codeButton.isEnabled());
        codeButton.performClick();
        waitFor("the code sent", () -> "发送成功".equals(lastToast()));
        // One second on the main looper moves the button's timer by one tick: about 59000 ms left
        // rounds up to 59s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s", codeButton.getText().toString());
        assertFalse(codeButton.isEnabled());

        // Both fields are still empty here.
        assertEquals("验证码和密码不能为空", press(reset, R.id.btn_reset));
        // The code the stub server sent for this number.
        type(reset, R.id.et_verify, server.store().lastVerifyCode(MOBILE));
        type(reset, R.id.et_password, "abc123");
        reset.findViewById(R.id.btn_reset).performClick();
        waitFor("the reset", reset::isFinishing);
        assertEquals("密码重置成功", lastToast());
        // The server keeps the MD5 of the new password, hashed as GetTakenUtil does.
        assertEquals(GetTakenUtil.toMD5("abc123"), server.store().user(MOBILE).getPasswordMd5());
        // The reset clears the stored login, so the next start cannot sign in with the old
        // password.
        assertNull(SharedPreferencesManager.getUserNumberForShared(app));

        // The login screen is still open underneath; the old password is now refused.
        refused(login, "123456");
        type(login, R.id.et_login_password, "abc123");
        login.findViewById(R.id.btn_login).performClick();
        next(MainActivity.class);
    }

    @Test
    public void theAlarmRenewsTheSessionAndAnExpiredTokenSignsInAgain() throws ReflectiveOperationException {
        MainActivity main = home(MOBILE, "123456");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The returned time is read just before the service runs, so the alarm's offset from it
        // can be checked.
        long now = start(KeepLiveService.class);
        // half of the 7200 s token (other threads may move the clock a little meanwhile)
        assertEquals(3600 * 1000, alarms.peekNextScheduledAlarm().triggerAtTime - now, 500);

        // Saved to check that a renewal keeps this token and that a later sign-in gets a different
        // one.
        String token = token();
        // Firing the alarm makes the app ask for KeepLiveService again, and start runs it as the
        // host would.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        start(KeepLiveService.class);
        waitFor("the renewed alarm", () -> alarms.peekNextScheduledAlarm() != null);
        // A renewal keeps the same token.
        assertEquals(token, token());

        // the token lapses on the server: the next alarm's keepAlive fails
        serverCall("auth.expire", token);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        start(KeepLiveService.class);
        // The failed keepAlive drops the session's ApiManager, so token() gives null.
        waitFor("the token dropped", () -> token() == null);
        // meanwhile the agreement page has no session: its error layout
        AgreementActivity agreement = tap(tap(tab(main, "1"), R.id.layout_about, AboutActivity.class),
                R.id.tv_agreement, AgreementActivity.class);
        assertEquals(View.VISIBLE, agreement.findViewById(R.id.layout_net_error).getVisibility());

        // LoginService signs in again with the stored login.
        start(LoginService.class);
        waitFor("signed in again", () -> token() != null);
        assertNotEquals(token, token());
        // Keep-alive is asked for again, now for the new token.
        assertTrue(startedService(KeepLiveService.class).getBooleanExtra("start", false));
        // The server accepts the new token: retCode 0.
        assertTrue(serverCall("auth.keepAlive", token()).contains("\"retCode\":0"));

        // pull to refresh: the page loads now
        WebView web = agreement.findViewById(R.id.wv_agreement);
        pull(agreement.findViewById(R.id.refresh));
        waitFor("the page asked for", () -> shadowOf(web).getLastLoadedUrl() != null);
        // Robolectric loads nothing, so the page load is reported by hand; only then do the
        // WebView and the error layout swap visibility.
        pageLoads(web);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, agreement.findViewById(R.id.layout_net_error).getVisibility());
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsTheSession() {
        MainActivity main = home(MOBILE, "123456");
        String token = token();
        // The first back only shows the exit toast and keeps the main screen open.
        back(main);
        waitFor("the exit toast", () -> "再按一次退出程序".equals(lastToast()));
        assertFalse(main.isFinishing());

        // A second back within two seconds finishes the screen and drops the local token at once.
        back(main);
        assertTrue(main.isFinishing());
        assertNull(token());
        // The server may end the session after the screen has finished, hence the wait.
        waitFor("the session ended", () -> !serverCall("auth.keepAlive", token).contains("\"retCode\":0"));
        ended(main);
    }

    @Test
    public void renameRefusesAnEmptyNameThenShowsTheNewOne() {
        MainActivity main = home(MOBILE, "123456");
        View my = tab(main, "1");
        RenameActivity rename = tap(my, R.id.rename, RenameActivity.class);
        // An empty name is refused with a toast.
        type(rename, R.id.rename_edit_text, "");
        assertEquals("名称不能为空", press(rename, R.id.makesure));

        type(rename, R.id.rename_edit_text, "小李");
        rename.findViewById(R.id.makesure).performClick();
        waitFor("the rename", rename::isFinishing);
        assertEquals("小李", server.store().user(MOBILE).getName());
        // Robolectric does not pass the finished rename's result back by itself, so it is handed
        // to MainActivity here; MainActivity then shows the new name on the My tab.
        shadowOf(main).receiveResult(rename.getIntent(), Activity.RESULT_OK, shadowOf(rename).getResultIntent());
        assertEquals("小李", ((TextView) my.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void changePasswordRefusesEqualPasswordsThenStoresTheNewOne() {
        MainActivity main = home(MOBILE, "123456");
        ModifyPasswordActivity modify = tap(tab(main, "1"), R.id.layout_modifyPassword, ModifyPasswordActivity.class);
        type(modify, R.id.et_oldpwd, "123456");
        type(modify, R.id.et_newpwd, "123456");
        // A new password equal to the old one is refused with a toast.
        assertEquals("新密码不能与原密码相同", press(modify, R.id.btn_modify));

        type(modify, R.id.et_newpwd, "222222");
        modify.findViewById(R.id.btn_modify).performClick();
        waitFor("the change", modify::isFinishing);
        assertEquals("密码修改成功", lastToast());
        // The stored login follows the change, so the next automatic sign-in uses the new
        // password.
        assertEquals("222222", SharedPreferencesManager.getUserPwdForShared(app));
        assertEquals(GetTakenUtil.toMD5("222222"), server.store().user(MOBILE).getPasswordMd5());
    }

    @Test
    public void aboutShowsTheVersionAndTheAgreementLoadsFromTheApiTable() {
        MainActivity main = home(MOBILE, "123456");
        AboutActivity about = tap(tab(main, "1"), R.id.layout_about, AboutActivity.class);
        // The version name shown on the About screen.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        AgreementActivity agreement = tap(about, R.id.tv_agreement, AgreementActivity.class);
        WebView web = agreement.findViewById(R.id.wv_agreement);
        // The page URL is server_url, the API path and the session token as a query parameter.
        String url = app.getString(R.string.server_url) + "api/legal.protocol?token=" + token();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Kept invisible until the page reports that it has finished loading.
        assertEquals(View.INVISIBLE, web.getVisibility());
        pageLoads(web);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The refresh spinner stops once the page has loaded.
        assertFalse(((SwipeRefreshLayout) agreement.findViewById(R.id.refresh)).isRefreshing());
    }

    @Test
    public void logOutEndsTheSessionAndTheLoginScreenDoesNotSignInByItself() {
        MainActivity main = home(MOBILE, "123456");
        String token = token();
        tab(main, "1").findViewById(R.id.btn_exit).performClick();
        assertTrue(main.isFinishing());
        assertNull(token());
        // Logging out also clears the stored number.
        assertNull(SharedPreferencesManager.getUserNumberForShared(app));
        waitFor("the session ended", () -> !serverCall("auth.keepAlive", token).contains("\"retCode\":0"));
        ended(main);
        LoginActivity login = next(LoginActivity.class);
        // The login screen is told it was opened from My. One second later it still has not
        // started anything, so it did not sign in by itself.
        assertTrue(login.getIntent().getBooleanExtra(LoginActivity.INTENT_MY_TO_LOGIN, false));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    // ---- the user's part: typing, tapping, pulling; the host's part: starting services

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the view; the toast then. */
    private String press(Activity activity, int id) {
        // The toast is read right after the click, so only checks that toast without waiting for a
        // reply use this.
        activity.findViewById(id).performClick();
        return lastToast();
    }

    private MainActivity back(MainActivity main) {
        // A single key-down for back. The screen is returned so presses can chain, as in
        // back(back(...)).
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return main;
    }

    private <T extends Activity> T tap(Activity from, int id, Class<T> type) {
        // Searches the whole window, so views inside the tabs are found too.
        return tap(from.getWindow().getDecorView(), id, type);
    }

    private <T extends Activity> T tap(View from, int id, Class<T> type) {
        // The tapped view must start an activity of the given type.
        from.findViewById(id).performClick();
        return next(type);
    }

    private void refused(LoginActivity login, String password) {
        type(login, R.id.et_mobile, MOBILE);
        type(login, R.id.et_login_password, password);
        login.findViewById(R.id.btn_login).performClick();
        // Waits until the login button is enabled again, taken as the request having ended, before
        // reading the toast.
        waitFor("the refusal", () -> login.findViewById(R.id.btn_login).isEnabled());
        assertEquals("手机号或密码错误", lastToast());
    }

    /** The next start of that service the app asked for (others, e.g. FileDownloader's, passed over). */
    private Intent startedService(Class<?> type) {
        // An array so the lambda can store what it found.
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            // Takes started services one at a time until one of the wanted class turns up; each
            // other service is consumed and not seen again.
            for (Intent intent; found[0] == null && (intent = shadowOf(app).getNextStartedService()) != null; ) {
                found[0] = intent.getComponent().getClassName().equals(type.getName()) ? intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The host starts the service the app asked for; the clock's time then. */
    private <T extends Service> long start(Class<T> type) {
        Intent intent = startedService(type);
        // Read before the service runs, so the alarm time minus this value is the period the
        // service chose.
        long now = SystemClock.elapsedRealtime();
        // Runs create, then onStartCommand with flags 0 and startId 1, as the system does when
        // starting a service.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        return now;
    }

    /** The host's part: WebView reports the page it was given as loaded (Robolectric loads nothing). */
    private static void pageLoads(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both callbacks are called in order, as a real load would call them.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    /** The session's token, none when signed out. */
    private static String token() {
        ApiManager apiManager = UserInfoManager.getUserInfoManager().getApiManager();
        // Null when the session's ApiManager has been dropped.
        return apiManager == null ? null : apiManager.getToken();
    }

    /** One call to the server as its API table names it, the reply's text. */
    private String serverCall(String api, String token) {
        // The token is sent as a query parameter, as the app's page URLs carry it.
        try (InputStream in = new URL(app.getString(R.string.server_url) + "api/" + api + "?token=" + token).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Unchecked, so the helper can be called inside waitFor's lambdas, which cannot throw
            // checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
