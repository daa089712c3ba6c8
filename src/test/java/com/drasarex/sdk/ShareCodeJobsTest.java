/*
 * Tests scanning by share code from the login screen without signing in. The first test enters a
 * bad code and then a good one, waits for the album's key files, and plays the video of a
 * recognised photo. The second closes the share screen while its keys are still downloading. It
 * then checks that the recognition engine behind that screen was freed.
 */
package com.drasarex.sdk;

import android.view.View;
import android.widget.EditText;

import com.drasarex.sdk.activity.LoginActivity;
import com.drasarex.sdk.activity.ShareCodeActivity;
import com.drasarex.sdk.core.NativeInterface;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.widget.CicleLoaderView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scan by share code, from the login screen, without signing in. */
// a package name of no class: it only gives this class a sandbox of its own
@Config(instrumentedPackages = "com.drasarex.sdk.own_sandbox.share")
public class ShareCodeJobsTest extends ArHost {

    @Test
    public void shareCodeScanPlaysTheVideo() throws Exception {
        phoneWithCameras(1002);
        LoginActivity login = launch();
        EditText code = login.findViewById(R.id.et_share_code);
        code.setText("NOPE99");
        login.findViewById(R.id.btn_share_code).performClick();
        waitFor("the server's comment", () -> "分享码无效".equals(lastToast()));
        // A rejected code must leave the user on the login screen, so no activity may have been
        // started.
        assertNull(shadowOf(app).peekNextStartedActivity());

        code.setText("XH2019");
        login.findViewById(R.id.btn_share_code).performClick();
        ShareCodeActivity share = next(ShareCodeActivity.class);
        CicleLoaderView loader = share.findViewById(R.id.clv);
        // The download is finished only when the loader is hidden and reports 100.
        waitFor("keys by share code", () -> loader.getVisibility() != View.VISIBLE && loader.getLoad() == 100);
        // Each of the three ars ids 1001 to 1003 must have its own key file under share/.
        for (int ars = 1001; ars <= 1003; ars++) {
            assertTrue(new File(Data.getInstance().getKeyPath(), "share/" + ars + ".db").exists());
        }

        showSurface(share);
        byte[] photo = frameOf("share/1002");
        recognise(photo, share.findViewById(R.id.cv));
        // The recognised photo should bring up two views, one for the video and one for its effect
        // picture.
        assertEquals("the video and its effect picture", 2, videoPlaysOver(photo).size());
        saveVideo(1002);
    }

    @Test
    public void closingTheScreenWhileItsKeysDownloadFreesTheRecogniser() {
        LoginActivity login = launch();
        ((EditText) login.findViewById(R.id.et_share_code)).setText("XH2019");
        login.findViewById(R.id.btn_share_code).performClick();
        waitFor("the share screen started", () -> shadowOf(app).peekNextStartedActivity() != null);
        ShareCodeActivity share;
        // the server is slow: the screen is closed before its keys come
        synchronized (server.store()) {
            share = next(ShareCodeActivity.class);
            share.finish();
            ended(share);
        }
        waitFor("the keys", () -> new File(Data.getInstance().getKeyPath(), "share/1003.db").exists());
        handled();
        long hiar = ReflectionHelpers.getField(share, "hiar");
        // hiarqGetGallery returns 0 for an engine handle it no longer knows, so 0 shows the engine
        // was destroyed.
        assertEquals(0, NativeInterface.hiarqGetGallery(hiar));
    }
}
