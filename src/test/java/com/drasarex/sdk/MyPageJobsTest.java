/*
 * Covers the my page's portrait, taken with the camera or picked from the album, and clearing of
 * the video cache. choose taps the portrait and a popup button and returns the intent the app
 * starts. The test then acts as that app, writing a PNG to the requested output URI or returning a
 * media store URI, and cropUploadAndCheck acts as the crop app the same way. The cropped image
 * must then appear in the icon, change the server's portrait name, be cached in the user's folder
 * and be downloadable from the server. A @Before hook clears FileProvider's static roots so each
 * test's new folders are used.
 */
package com.drasarex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drasarex.sdk.activity.MainActivity;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.entrty.UserInfoManager;

import org.junit.Before;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import okio.Okio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The portrait (from camera or album, cropped, uploaded, shown, cached) and clearing the video cache. */
public class MyPageJobsTest extends AppTestBase {
    private static final String MOBILE = "13800000001";
    /**
     * An opaque colour used only for the cropped image; the icon's centre pixel equal to it tells
     * the new portrait from the old one.
     */
    private static final int CROPPED_COLOR = 0xFF22AA55;

    /** Each test is a new process with new folders, but FileProvider keeps the roots of the first one it saw. */
    @Before
    public void newProcess() throws Exception {
        // The private static root cache is cleared by reflection; left filled, URIs in later tests
        // would resolve against the first test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void cameraPortraitIsCroppedUploadedShownAndCached() throws Exception {
        // u1-0.png is this user's existing server portrait, which must be cached before the popup
        // is used and is overwritten by the crop.
        cameraPortrait(MOBILE, "123456", "u1-0.png");
    }

    @Test
    public void aFirstPortraitIsCachedUnderTheServersNewName() throws Exception {
        // Null means this account has no portrait yet, so the cache file is looked up under the
        // name the server gives the new one.
        cameraPortrait("13800000004", "222222", null);
    }

    /** Signed in, a photo by the camera becomes the portrait; cached under the given name (null: the new portrait's). */
    private void cameraPortrait(String mobile, String password, String cached) throws Exception {
        MainActivity main = home(mobile, password);
        View page = tab(main, "1");
        Intent camera = choose(page, R.id.btn_camera, cached);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app saves its photo where the app asked, then returns
        byte[] photo = png(640, 480, 0xFF3366CC);
        // The photo is written to the app's EXTRA_OUTPUT URI through the content resolver, as a
        // camera app would.
        write(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT), photo);
        // A camera result carries no data intent; its photo is only in the output file.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        cropUploadAndCheck(main, page, photo, mobile, cached);
    }

    @Test
    public void albumPortraitIsCroppedUploadedShownAndCached() throws Exception {
        // a photo in the gallery, and the media store that knows its file
        final File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/pick.png");
        picked.getParentFile().mkdirs();
        byte[] photo = png(480, 640, 0xFFCC6633);
        Files.write(picked.toPath(), photo);
        // Registers a media provider that knows the picked file's path, so the app can resolve the
        // gallery's content URI to it.
        deviceProvider("media", picked.getPath());

        MainActivity main = home(MOBILE, "123456");
        View page = tab(main, "1");
        Intent pick = choose(page, R.id.btn_album, "u1-0.png");
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery's answer is a media store content URI, which the provider registered above
        // resolves to pick.png.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        cropUploadAndCheck(main, page, photo, MOBILE, "u1-0.png");
    }

    @Test
    public void clearDeletesVideosZeroesLabelAndReloadsAlbums() throws Exception {
        // a video left by an earlier scan: 1.5 MB
        File video = new File(Data.getInstance().getVideoPath(), "1002.mp4");
        // 3 × 512 × 1024 = 1,572,864 bytes, which is 1,572,864 / 1,048,576 = 1.5 MB, hence the
        // label "1.50MB" expected below.
        Files.write(video.toPath(), new byte[3 * 512 * 1024]);
        MainActivity main = home(MOBILE, "123456");
        // The album list must be loaded first, so the null asserted after clearing proves that the
        // clear dropped it.
        waitFor("album list of the AR tab", () -> Data.getInstance().getAlbumList() != null);

        View page = tab(main, "1");
        TextView label = page.findViewById(R.id.tv_cache_size);
        assertEquals("1.50MB", label.getText().toString());
        page.findViewById(R.id.layout_clear).performClick();
        assertEquals("清理成功", lastToast());
        assertEquals("0.00MB", label.getText().toString());
        assertFalse(video.exists());
        assertNull(Data.getInstance().getAlbumList());

        // Opening tab "2" must load the album list again, with its two albums.
        tab(main, "2");
        waitFor("album list loaded again", () -> Data.getInstance().getAlbumList() != null
                && Data.getInstance().getAlbumList().getItems().size() == 2);
    }

    /** Taps the portrait, once the server's portrait (if the user has one) shows, then a button of the popup: the intent it starts. */
    private Intent choose(View page, int button, String portrait) {
        final ImageView icon = page.findViewById(R.id.my_photo);
        // Waits until the server's portrait is cached, so a late download cannot overwrite the
        // cropped one; null skips this wait.
        waitFor("server portrait shown", () -> portrait == null || new File(Data.getInstance().getUserPath(app), portrait).exists());
        icon.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(button).performClick();
        // The popup button's click starts the camera or the gallery, returned here for the caller
        // to answer.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Plays the crop app on the intent the app starts next, then checks the upload, the icon and the cache. */
    private void cropUploadAndCheck(MainActivity main, View page, byte[] source, String mobile, String cached) throws Exception {
        Intent crop = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop intent's data must read back the very bytes of the chosen photo, from the
        // camera file or the gallery file.
        assertArrayEquals("the crop app reads the chosen photo", source, read(crop.getData()));
        byte[] cropped = png(200, 200, CROPPED_COLOR);
        write(crop.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT), cropped);
        // The portrait name is taken before the result, so a changed name afterwards shows that an
        // upload happened.
        final String before = server.store().user(mobile).getPortrait();
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);

        final ImageView icon = page.findViewById(R.id.my_photo);
        // Pixel (100, 100) is the centre of the 200x200 crop; matching CROPPED_COLOR tells the new
        // bitmap from the old portrait.
        waitFor("new portrait shown", () -> {
            Drawable d = icon.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(100, 100) == CROPPED_COLOR;
        });
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        String now = server.store().user(mobile).getPortrait();
        assertFalse(now.equals(before));
        // A null cached name falls back to the server's new portrait name, as for a user with no
        // earlier portrait.
        assertArrayEquals("cached in the user's folder", cropped,
                Files.readAllBytes(new File(Data.getInstance().getUserPath(app), cached == null ? now : cached).toPath()));
        String token = UserInfoManager.getUserInfoManager().getApiManager().getToken();
        // Downloading the portrait with the app's own token must return the cropped bytes
        // unchanged.
        try (InputStream in = new URL(app.getString(R.string.server_url) + "portrait/" + now + "?token=" + token).openStream()) {
            assertArrayEquals("the server's user has it", cropped, Okio.buffer(Okio.source(in)).readByteArray());
        }
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return Okio.buffer(Okio.source(in)).readByteArray();
        }
    }

    private void write(Uri uri, byte[] bytes) throws IOException {
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
    }

    private static byte[] png(int width, int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Fills every pixel with one colour; TYPE_INT_RGB has no alpha, and all colours passed
        // here are opaque, so decoded pixels compare equal.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO encodes the image as PNG into memory, giving the bytes that the tests write and
        // compare.
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
