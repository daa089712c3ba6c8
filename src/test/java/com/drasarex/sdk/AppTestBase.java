package com.drasarex.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
    private final List<Activity> screens = new ArrayList<>();

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(Uri.parse(app.getString(R.string.server_url)).getPort());
        // the device's shared storage is there (Robolectric's starts as removed)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // process-wide singletons outlive a test in the same sandbox
        UserInfoManager.getUserInfoManager().clear();
        Data.getInstance().clearData();
    }

    /** The system ends the test's screens (their requests and threads with them), then the server. */
    @After
    public void endScreensAndServer() {
        for (Activity screen : screens) {
            if (!screen.isDestroyed()) {
                ended(screen);
            }
        }
        server.stop();
    }

    /** What the system does to a screen that is closed: pause, stop, destroy. */
    protected static void ended(Activity activity) {
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        system.callActivityOnPause(activity);
        system.callActivityOnStop(activity);
        system.callActivityOnDestroy(activity);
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
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        screens.add(screen);
        return screen;
    }

    /** The launcher activity, its splash run out: the login screen it opens. */
    protected LoginActivity launch() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        screens.add(index);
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

    /**
     * Signed in, the home screen once its scan tab has loaded the albums, as a user waits for it
     * (leaving the scan tab while it loads ends in a crash of the first commit's CameraFragment).
     */
    protected MainActivity home(String mobile, String password) {
        return loaded(signIn(mobile, password));
    }

    protected MainActivity loaded(MainActivity main) {
        waitFor("the scan tab loaded", () -> main.findViewById(R.id.iv_scanner).getVisibility() == View.VISIBLE);
        return main;
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Registers a system content provider (contacts, media store) of the device under its authority. */
    protected static void deviceProvider(String authority, Object... row) {
        ShadowContentResolver.registerProviderInternal(authority, new DeviceProvider(row));
    }

    /**
     * A system content provider as far as the app uses it: a query answers one row (the given
     * values, in the asked columns' order), an insert gets a new row id, as on a device whose app
     * targets SDK 28 (the media store takes the _data column).
     */
    private static class DeviceProvider extends ContentProvider {
        private final Object[] row;
        private long rows;

        DeviceProvider(Object[] row) {
            this.row = row;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (row.length > 0) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
