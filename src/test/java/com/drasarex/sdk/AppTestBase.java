package com.drasarex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.drasarex.sdk.activity.IndexActivity;
import com.drasarex.sdk.activity.LoginActivity;
import com.drasarex.sdk.activity.MainActivity;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a job as a user would: the server stand-in on the address of the app's server_url setting,
 * the app started from its launcher, the main looper driven while replies arrive (PLAN §6).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected StubServer server;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(Uri.parse(app.getString(R.string.server_url)).getPort());
        // process-wide singletons outlive a test in the same sandbox
        UserInfoManager.getUserInfoManager().clear();
        Data.getInstance().clearData();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (10 ms steps of its clock) until the condition holds, at most 15 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next screen the app starts, checks its class and builds it from that intent. */
    protected <T extends Activity> T next(Class<T> type) {
        waitFor(type.getSimpleName() + " started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The launcher activity, its splash run out: the login screen it opens. */
    protected LoginActivity launch() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(IndexActivity.INTENX_SHOW_TIME));
        assertNotNull(index);
        return next(LoginActivity.class);
    }

    /** From the launcher: types the mobile and password and signs in; the home screen it opens. */
    protected MainActivity signIn(String mobile, String password) {
        LoginActivity login = launch();
        ((EditText) login.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return next(MainActivity.class);
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
