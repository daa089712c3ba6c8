/*
 * Checks the launcher splash: Back is ignored, nothing starts before the delay runs out, and then
 * the splash finishes and starts the login screen.
 */
package com.drasarex.sdk;

import com.drasarex.sdk.activity.IndexActivity;
import com.drasarex.sdk.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The README's start command: the launcher's splash, then the login screen. */
public class AppStartTest extends AppTestBase {

    @Test
    public void splashOpensLoginAfterTwoSeconds() {
        // The activity is built directly, not through launch, so the clock can be moved in two
        // steps around the delay.
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        System.out.println("front: " + index.getClass().getSimpleName());
        index.onBackPressed();
        assertFalse("Back does nothing on the splash", index.isFinishing());
        // 1900 ms and then 100 more bring the clock to 2000 ms: nothing starts before that, and
        // the hand-over has happened by then.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(app).peekNextStartedActivity());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(index.isFinishing());
        LoginActivity login = next(LoginActivity.class);
        System.out.println("front: " + login.getClass().getSimpleName());
    }
}
