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
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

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

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a job as a user would: the server stand-in on the address of the app's server_url setting,
 * the app started from its launcher, the main looper driven while replies arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected StubServer server;
    private final List<Activity> screens = new ArrayList<>();

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        // The stub listens on the port of the app's server_url setting, so the app's requests
        // reach it unchanged.
        server = StubServer.start(Uri.parse(app.getString(R.string.server_url)).getPort());
        // the device's shared storage is there (Robolectric's starts as removed)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // process-wide singletons outlive a test in the same sandbox
        UserInfoManager.getUserInfoManager().clear();
        // Without these clears, a user or data left by an earlier test would leak into this one.
        Data.getInstance().clearData();
    }

    /** The system ends the test's screens (their requests and threads with them), then the server. */
    @After
    public void endScreensAndServer() {
        for (Activity screen : screens) {
            // Screens already ended during the test are skipped, so their lifecycle is not driven
            // twice.
            if (!screen.isDestroyed()) {
                ended(screen);
            }
        }
        // The server is stopped last so that no screen is left waiting on it.
        server.stop();
    }

    /** What the system does to a screen that is closed: pause, hide its window, stop, destroy. */
    protected void ended(Activity activity) {
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        // The order follows the system's: pause, then hide the window, stop and destroy;
        // subclasses hook the hiding step through hidden().
        system.callActivityOnPause(activity);
        hidden(activity);
        system.callActivityOnStop(activity);
        system.callActivityOnDestroy(activity);
    }

    /** What else the system does when a closed screen's window is hidden: nothing for most screens. */
    protected void hidden(Activity activity) {
    }

    /** Runs the main looper (10 ms steps of its clock) until the condition holds, at most 15 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, because replies come from real threads, while the
        // looper's clock moves only in the 10 ms steps below.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The 5 ms sleep gives the server and background threads real time to answer
                // between looper steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Replies that have come are handled in the half second after. */
    protected void handled() {
        long end = System.currentTimeMillis() + 500;
        // This always waits the full 500 ms, driving the looper so that replies arriving in that
        // time get handled.
        waitFor("the replies handled", () -> System.currentTimeMillis() > end);
    }

    /** Waits for the next screen the app starts, checks its class and builds it from that intent. */
    protected <T extends Activity> T next(Class<T> type) {
        // Peek first, because getNextStartedActivity removes the intent and the assertion needs
        // it.
        waitFor(type.getSimpleName() + " started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // Every built screen is recorded so that the @After method can end it.
        screens.add(screen);
        return screen;
    }

    /** The launcher activity, its splash run out: the login screen it opens. */
    protected LoginActivity launch() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        screens.add(index);
        // Idling exactly the splash's show time lets its delayed start of the login screen run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(IndexActivity.INTENX_SHOW_TIME));
        return next(LoginActivity.class);
    }

    /** From the launcher: types the mobile and password and signs in; the home screen it opens. */
    protected MainActivity signIn(String mobile, String password) {
        pressSignIn(launch(), mobile, password);
        return next(MainActivity.class);
    }

    /** On the login screen: types the mobile and password and presses sign-in. */
    protected static void pressSignIn(LoginActivity login, String mobile, String password) {
        ((EditText) login.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Signed in, the home screen once its scan tab has loaded the albums, as a user waits for it. */
    protected MainActivity home(String mobile, String password) {
        return loaded(signIn(mobile, password));
    }

    protected MainActivity loaded(MainActivity main) {
        waitFor("the scan tab loaded", () -> main.findViewById(R.id.iv_scanner).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Shows a tab of the home screen as a tap on its indicator would, at once; the tab's page. */
    protected View tab(MainActivity main, String tag) {
        ((FragmentTabHost) main.findViewById(R.id.tabost_home)).setCurrentTabByTag(tag);
        // Without running the pending transactions, the tab's fragment would have no view yet and
        // getView() would return null.
        main.getSupportFragmentManager().executePendingTransactions();
        // Work the fragment posted while it was created runs before the page is returned.
        shadowOf(getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * The finger pulls the list down and lets go. SwipeRefreshLayout calls its listener when its
     * spinner's view animation ends, which only a drawn frame does and Robolectric never draws:
     * the host ends it as that frame would.
     */
    protected void pull(SwipeRefreshLayout refresh) throws ReflectiveOperationException {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 20 and moves in 40 px steps to 400 px, far enough to pass the
        // spinner's trigger distance.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 40) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, 100, 400, 0));
        // Refreshing already holds here, but the listener has not been called yet.
        assertTrue(refresh.isRefreshing());
        // onAnimationEnd is protected in View, so it can only be reached through reflection.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < refresh.getChildCount(); i++) {
            // Only the spinner is an ImageView child; the list's other children must not get the
            // call.
            if (refresh.getChildAt(i) instanceof ImageView) {
                animationEnd.invoke(refresh.getChildAt(i));
            }
        }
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
            // MatrixCursor.addRow throws IllegalArgumentException unless the row has one value per
            // projected column.
            MatrixCursor cursor = new MatrixCursor(projection);
            // An empty row gives an empty cursor, the answer for a provider with nothing to find.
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
            // Ids start at 1 and go up by one with each insert.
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
