/*
 * Drives an AR scan from sign-in onwards through MainActivity, using the ArHost helpers to give
 * the GL view its surface and to feed camera frames until the scanner view hides and a video plays
 * over the photo. The first test then loses the photo, deletes one key of the second album and
 * checks the warning bar's retry. That retry first fails while the album's folder is replaced by a
 * plain file, then succeeds once the folder is back. The other tests cover an empty first album
 * followed by a loadable one, and a camera that cannot be opened, whose dialog leads either to the
 * app's settings page or to the activity finishing.
 */
package com.drasarex.sdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.drasarex.sdk.activity.MainActivity;
import com.drasarex.sdk.core.NativeInterface;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.widget.CicleLoaderView;
import com.drasarex.sdk.widget.Picture;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AR scan and camera failure, on the AR tab that MainActivity opens with. */
// a package name of no class: it only gives this class a sandbox of its own
@Config(instrumentedPackages = "com.drasarex.sdk.own_sandbox.ar")
public class ArScanJobsTest extends ArHost {

    @Test
    public void arScanPlaysThePhotosVideoAndFollowsThePager() throws Exception {
        // Registers a playable 3 s video for arsId 1002 before sign-in, since frames of photo
        // 101/1002 are later expected to start exactly that video.
        phoneWithCameras(1002);
        MainActivity main = signIn("13800000001", "123456");
        CicleLoaderView loader = main.findViewById(R.id.clv);
        ViewPager pager = main.findViewById(R.id.vp);
        TreeSet<Integer> loads = new TreeSet<>();
        // Samples the loader's percentage on every poll until the pager gets an adapter; the
        // TreeSet keeps each distinct value sorted, so first() and last() are the lowest and
        // highest seen.
        waitFor("keys and covers", () -> {
            loads.add(loader.getLoad());
            return pager.getAdapter() != null;
        });
        // Samples such as 20, 45 and 100 pass; if no value below 50 was ever sampled, the key
        // stage and the cover stage were not observed apart and the test fails.
        assertTrue("keys below 50 %, covers to 100 %: " + loads, loads.first() < 50 && loads.last() == 100);
        assertEquals(2, pager.getAdapter().getCount());

        showSurface(main);
        View scanner = main.findViewById(R.id.iv_scanner);
        View save = main.findViewById(R.id.iv_shared_to_system_album);
        // The frame is the bytes of key file 101/1002.db followed by zeros up to 640x480 NV21
        // size; recognise keeps showing it until the scanner is no longer visible.
        byte[] photo1002 = frameOf("101/1002");
        recognise(photo1002, scanner);
        List<Object> shown = videoPlaysOver(photo1002);
        // Two widgets are drawn: the playing Video at index 0, already checked by videoPlaysOver,
        // and a Picture at index 1 over it.
        assertTrue("effect picture over the video", shown.size() == 2 && shown.get(1) instanceof Picture);
        assertEquals(View.VISIBLE, save.getVisibility());
        saveVideo(1002);

        // A frame of the same length carrying no photo, so the tracked photo is lost, the widgets
        // go and the scanner shows again.
        byte[] nothing = new byte[photo1002.length];
        show(nothing);
        waitFor("lost", () -> scanner.getVisibility() == View.VISIBLE && widgets().isEmpty());
        assertEquals(View.GONE, save.getVisibility());

        // a key of the second album has gone from storage; that album is chosen on the pager
        File key1006 = new File(Data.getInstance().getKeyPath(), "102/1006.db");
        // With 1006.db gone, the second album's keys are incomplete, and selecting that album must
        // raise the warning bar.
        assertTrue(key1006.delete());
        pager.setCurrentItem(1);
        View warn = main.findViewById(R.id.layout_warn);
        waitFor("warning bar", () -> warn.getVisibility() == View.VISIBLE);
        // Photo 1005 of the same album still has its key, so it is recognised even while the
        // warning shows.
        recognise(frameOf("102/1005"), scanner);
        show(nothing);
        waitFor("lost", () -> scanner.getVisibility() == View.VISIBLE);

        // a first retry whose keys cannot be stored (the album's folder is a file meanwhile) fails
        File folder = key1006.getParentFile();
        // Moving the folder aside and creating a plain file at its path makes storing any key
        // under it fail; after the error toast the rename back restores the other keys.
        File aside = new File(folder.getPath() + ".aside");
        assertTrue(folder.renameTo(aside) && folder.createNewFile());
        warn.performClick();
        waitFor("the download error", () -> "下载出错".equals(lastToast()));
        assertTrue(folder.delete() && aside.renameTo(folder));

        // Clearing the recorded toasts lets the assertFalse below prove that the second retry
        // showed no download error.
        ShadowToast.reset();
        warn.performClick();
        // The second retry must store 1006.db again and hide the bar; recognising 102/1006
        // afterwards shows that the restored key is in use.
        waitFor("key again, bar gone", () -> key1006.exists() && warn.getVisibility() == View.GONE);
        assertFalse(ShadowToast.showedToast("下载出错"));
        recognise(frameOf("102/1006"), scanner);
    }

    @Test
    public void anEmptyAlbumOnThePagerDoesNotStopTheNextFromLoading() throws Exception {
        phoneWithCameras(4001);
        MainActivity main = signIn("13800000004", "222222");
        ViewPager pager = main.findViewById(R.id.vp);
        // Waits for both the pager adapter and the toast reporting the empty first album before
        // the surface is shown.
        waitFor("the first album, empty", () -> pager.getAdapter() != null && "相册为空".equals(lastToast()));
        showSurface(main);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        // the camera is pointed at a photo of the next album once its keys are loaded
        Object scanTab = main.getSupportFragmentManager().findFragmentByTag("2");
        waitFor("the next album's keys loaded", () -> ReflectionHelpers.<Boolean>getField(scanTab, "addKeyEnd")
                && ReflectionHelpers.<Thread>getField(scanTab, "processThread").getState() != Thread.State.NEW);
        // Recognising photo 4001 of album 402 proves that the empty album did not stop the next
        // one from loading.
        recognise(frameOf("402/4001"), main.findViewById(R.id.iv_scanner));
    }

    @Test
    public void cameraThatCannotOpenOffersQuitOrSettings() {
        // With no camera info registered, opening the camera fails and the app must show its error
        // dialog.
        ShadowCamera.clearCameraInfo(); // a phone with no camera the app may open
        MainActivity main = signIn("13800000003", "111111");
        showSurface(main);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.string_open_camera_error_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, so the dialog is dismissed and
        // the settings intent is recorded.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.drasarex.sdk"), settings.getData());

        // back from the settings page, the camera still refused: the surface comes again
        glView.surfaceDestroyed(glView.getHolder());
        // A destroyed then recreated surface opens the camera again; it still fails, so the same
        // dialog must show again.
        glView.surfaceCreated(glView.getHolder());
        shadowOf(getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // no album was ever scanned: the recogniser is freed all the same
        long hiar = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag("2"), "hiar");
        // The recogniser handle is read before ended(main) tears the activity down; a gallery of 0
        // afterwards shows the native side was freed although no album was scanned.
        ended(main);
        assertEquals(0, NativeInterface.hiarqGetGallery(hiar));
    }
}
