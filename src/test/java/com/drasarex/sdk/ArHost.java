package com.drasarex.sdk;

import android.app.Activity;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.drasarex.sdk.camera.CameraSource;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.widget.MyGLSurfaceView;
import com.drasarex.sdk.widget.Video;
import com.drasarex.sdk.widget.Widget;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a scan: a phone with a back camera 0 and a front camera 1, the GL
 * view's surface and renderer calls, the media player knowing the video, FileDownloader's service,
 * free space, the media store, and the surface gone with the window of an ended screen.
 */
abstract class ArHost extends AppTestBase {
    /**
     * The activity last passed to showSurface; only its hidden window destroys the GL surface.
     */
    protected Activity screen;
    protected MyGLSurfaceView glView;

    /** The phone, its services, and a player that can open <videoPath>/<arsId>.mp4 (3 s long). */
    protected void phoneWithCameras(int arsIdOfVideo) {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id; // CAMERA_FACING_BACK, CAMERA_FACING_FRONT
            // The back sensor is mounted at 90 degrees and the front one at 270, as on a portrait
            // phone.
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Robolectric never runs a started service on its own, so FileDownloader's in-process
        // service is created and started here (flags 0, start id 1).
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
        // External storage reports 100000 blocks total, free and available, so free-space checks
        // do not see a full disk.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        deviceProvider(MediaStore.AUTHORITY);
        // ShadowMediaPlayer only prepares data sources it has info for, so this path must match
        // the app's string exactly. The info is a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Data.getInstance().getVideoPath() + "/" + arsIdOfVideo + ".mp4"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** What the system does for a shown GL view: the surface, then the renderer on the GL thread. */
    protected void showSurface(Activity activity) {
        screen = activity;
        glView = find(activity.getWindow().getDecorView(), MyGLSurfaceView.class);
        glView.surfaceCreated(glView.getHolder());
        onGlThread(r -> {
            // Null GL10 and EGLConfig, so the renderer must not use them. 480x640 is the portrait
            // view that the landscape 640x480 frames are drawn into.
            r.onSurfaceCreated(null, null);
            r.onSurfaceChanged(null, 480, 640);
        });
    }

    /** Runs renderer calls on the GL thread, as the system does, and waits for them. */
    protected void onGlThread(Consumer<GLSurfaceView.Renderer> calls) {
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) glView.getProcessListener();
        // An array because the lambda may only capture effectively final locals. It is set on the
        // GL thread and polled here.
        boolean[] done = {false};
        glView.queueEvent(() -> {
            calls.accept(renderer);
            done[0] = true;
        });
        waitFor("GL thread", () -> done[0]);
    }

    /** A hidden window takes the shown GL view's surface with it. */
    @Override
    protected void hidden(Activity activity) {
        if (activity == screen) {
            glView.surfaceDestroyed(glView.getHolder());
        }
    }

    /** The camera the app opened, which hands it the frames. */
    protected Camera camera() {
        // Read by reflection, so renaming CameraSource's "camera" field breaks this only at run
        // time.
        return ReflectionHelpers.getField(CameraSource.Instance(), "camera");
    }

    protected void show(byte[] frame) {
        shadowOf(camera()).invokePreviewCallback(frame);
    }

    /** A 640x480 NV21 frame showing the photo whose key file is <keyPath>/<path>.db. */
    protected byte[] frameOf(String path) throws Exception {
        byte[] key = Files.readAllBytes(new File(Data.getInstance().getKeyPath(), path + ".db").toPath());
        // 640 * 480 * 3 / 2 = 460800 bytes: a 307200-byte Y plane and a 153600-byte interleaved
        // chroma plane. The key file's bytes fill the start and the rest stays zero; a key longer
        // than 460800 bytes makes arraycopy throw.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        System.arraycopy(key, 0, frame, 0, key.length);
        return frame;
    }

    /** Shows the frame until the scanner hides: the photo is recognised. */
    protected void recognise(byte[] frame, View scanner) {
        waitFor("photo recognised", () -> {
            show(frame);
            return scanner.getVisibility() != View.VISIBLE;
        });
    }

    protected List<Object> widgets() {
        // A snapshot copy, so callers can index it while the GL thread keeps changing the list.
        return new ArrayList<>((List<?>) ReflectionHelpers.getField(glView, "widgetList"));
    }

    /** Keeps showing the frame until a video plays over the photo; the widgets drawn over it. */
    protected List<Object> videoPlaysOver(byte[] frame) {
        waitFor("video plays", () -> {
            show(frame);
            return !widgets().isEmpty() && widgets().get(0) instanceof Video && ((Video) widgets().get(0)).isPlaying();
        });
        // One frame is drawn before fitToDraw is asked.
        onGlThread(r -> r.onDrawFrame(null));
        for (Object widget : widgets()) {
            assertTrue(((Widget) widget).fitToDraw());
        }
        return widgets();
    }

    /** The save button copies the photo's video into DCIM. */
    protected void saveVideo(int arsId) throws Exception {
        screen.findViewById(R.id.iv_shared_to_system_album).performClick();
        waitFor("saved", () -> screen.getString(R.string.insert_ok).equals(lastToast()));
        // The copy's extension is upper-case ".MP4", unlike the source's ".mp4".
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/AmazingPhoto_" + arsId + ".MP4");
        File video = new File(Data.getInstance().getVideoPath(), arsId + ".mp4");
        // The 1024-byte minimum keeps two empty files from passing as an equal copy.
        assertTrue(video.length() >= 1024 && Arrays.equals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved.toPath())));
    }

    /**
     * Depth-first in child order; the first match wins, and null comes back when nothing matches.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
