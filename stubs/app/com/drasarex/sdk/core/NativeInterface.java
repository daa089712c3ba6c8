package com.drasarex.sdk.core;

import android.hardware.Camera;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native recognition engine that the app binds through this class (no native
 * library exists here). It is plain Java and works from its inputs:
 * - a key file (.db) starts with the ASCII line "HIARQKEY <version> <width> <height>\n" (width and
 *   height of the printed photo in mm); the whole file is the marker's signature;
 * - markers are added to a gallery under a name; realizing the gallery makes its current markers
 *   recognizable (markers added later wait for the next realize);
 * - a frame shows a marker when the frame's bytes begin with the marker's signature;
 *   tracking holds while following frames still begin with it.
 * Handles are nonzero longs; 0 means none. Recognition runs on ProcessRunnable's thread while
 * markers are added from other threads, so every call holds one lock.
 */
public class NativeInterface {
    private static final String TAG = "NativeInterface";

    private static final String KEY_MAGIC = "HIARQKEY";

    /** preview size the engine works best with */
    private static final int PREFERRED_WIDTH = 640;
    private static final int PREFERRED_HEIGHT = 480;

    /** a recognized photo is placed so that its width spans this part of the screen width */
    private static final float SCREEN_SHARE = 0.8f;

    private static final Object LOCK = new Object();
    private static long nextHandle = 1;
    private static final Map<Long, Engine> engines = new HashMap<>();
    private static final Map<Long, Gallery> galleries = new HashMap<>();

    private static class Marker {
        String name;
        byte[] signature;
        int width;
        int height;
    }

    private static class Gallery {
        long handle;
        List<Marker> markers = new ArrayList<>();
        /** markers as of the last realize; null while unrealized */
        List<Marker> realized;
    }

    private static class Engine {
        long handle;
        Gallery gallery;
        int previewWidth;
        int previewHeight;
        float fy;
        /** marker being tracked, null when none */
        Marker tracked;
    }

    public static long hiarqCreate() {
        synchronized (LOCK) {
            Engine engine = new Engine();
            engine.handle = nextHandle++;
            engine.gallery = new Gallery();
            engine.gallery.handle = nextHandle++;
            engines.put(engine.handle, engine);
            galleries.put(engine.gallery.handle, engine.gallery);
            Log.i(TAG, "hiarqCreate: " + engine.handle + " gallery:" + engine.gallery.handle);
            return engine.handle;
        }
    }

    public static long hiarqGetGallery(long hiar) {
        synchronized (LOCK) {
            Engine engine = engines.get(hiar);
            return engine == null ? 0 : engine.gallery.handle;
        }
    }

    /**
     * Frees the engine and its gallery; both handles are invalid afterwards.
     */
    public static int hiarqDestroy(long hiar) {
        synchronized (LOCK) {
            Engine engine = engines.remove(hiar);
            if (engine == null) {
                return -1;
            }
            galleries.remove(engine.gallery.handle);
            Log.i(TAG, "hiarqDestroy: " + hiar);
            return 0;
        }
    }

    /**
     * @return 0 when added; -1 unknown gallery, -2 unreadable or malformed key. A marker of the
     * same name is replaced.
     */
    public static int hiarqAddMarker(long gallery, String name, String dbPath) {
        Marker marker = readKey(dbPath);
        synchronized (LOCK) {
            Gallery g = galleries.get(gallery);
            if (g == null) {
                return -1;
            }
            if (marker == null) {
                return -2;
            }
            marker.name = name;
            for (int i = 0; i < g.markers.size(); i++) {
                if (g.markers.get(i).name.equals(name)) {
                    g.markers.set(i, marker);
                    return 0;
                }
            }
            g.markers.add(marker);
            return 0;
        }
    }

    /**
     * Makes the gallery's current markers recognizable; realizing again takes in markers added
     * since.
     */
    public static int hiarqRealizeGallery(long gallery) {
        synchronized (LOCK) {
            Gallery g = galleries.get(gallery);
            if (g == null) {
                return -1;
            }
            g.realized = new ArrayList<>(g.markers);
            return 0;
        }
    }

    public static int hiarqUnrealizeGallery(long gallery) {
        synchronized (LOCK) {
            Gallery g = galleries.get(gallery);
            if (g == null) {
                return -1;
            }
            g.realized = null;
            return 0;
        }
    }

    /**
     * Removes every marker, realized ones included, so nothing is recognized or tracked until
     * new markers are added and realized.
     */
    public static int hiarqRemoveAllMarkers(long gallery) {
        synchronized (LOCK) {
            Gallery g = galleries.get(gallery);
            if (g == null) {
                return -1;
            }
            g.markers.clear();
            if (g.realized != null) {
                g.realized.clear();
            }
            return 0;
        }
    }

    public static int hiarqGetMarkerCount(long gallery) {
        synchronized (LOCK) {
            Gallery g = galleries.get(gallery);
            return g == null ? 0 : g.markers.size();
        }
    }

    public static boolean hiarqIsGalleryRealized(long gallery) {
        synchronized (LOCK) {
            Gallery g = galleries.get(gallery);
            return g != null && g.realized != null;
        }
    }

    public static int hiarqGetAlgorithmVersion(HiarqVersion[] out) {
        return 0;
    }

    /**
     * @return 0, or -2 when the file is unreadable or not a key
     */
    public static int hiarqGetKeyVersion(String dbPath, HiarqVersion[] out) {
        return readKey(dbPath) == null ? -2 : 0;
    }

    /**
     * Looks for a realized marker whose signature the frame begins with.
     *
     * @return 1 with out[0] in state RECOGNIZED, otherwise 0 (state NONE)
     */
    public static int hiarqRecognize(long hiar, byte[] frame, HiarqTargetInfo[] out) {
        synchronized (LOCK) {
            Engine engine = engines.get(hiar);
            HiarqTargetInfo info = out[0];
            if (engine != null) {
                engine.tracked = null;
            }
            if (engine == null || frame == null || engine.gallery.realized == null) {
                info.state = HiarqTargetInfo.STATE_NONE;
                return 0;
            }
            Marker found = null;
            for (Marker marker : engine.gallery.realized) {
                if (startsWith(frame, marker.signature)) {
                    found = marker;
                    break;
                }
            }
            if (found == null) {
                info.state = HiarqTargetInfo.STATE_NONE;
                return 0;
            }
            engine.tracked = found;
            fillTarget(engine, found, info, HiarqTargetInfo.STATE_RECOGNIZED);
            Log.i(TAG, "hiarqRecognize: " + found.name);
            return 1;
        }
    }

    /**
     * Follows the marker found by the last recognition.
     *
     * @return 1 with out[0] in state TRACKING while the frame still begins with its signature,
     * otherwise 0 (state NONE) and the marker is dropped
     */
    public static int hiarqTrack(long hiar, byte[] frame, HiarqTargetInfo[] out) {
        synchronized (LOCK) {
            Engine engine = engines.get(hiar);
            HiarqTargetInfo info = out[0];
            if (engine == null || engine.tracked == null || frame == null
                    || engine.gallery.realized == null
                    || !engine.gallery.realized.contains(engine.tracked)
                    || !startsWith(frame, engine.tracked.signature)) {
                if (engine != null) {
                    engine.tracked = null;
                }
                info.state = HiarqTargetInfo.STATE_NONE;
                return 0;
            }
            fillTarget(engine, engine.tracked, info, HiarqTargetInfo.STATE_TRACKING);
            return 1;
        }
    }

    public static int hiarqGetMarkerInfo(long gallery, int markerIndex, HiarqMarkerInfo out) {
        synchronized (LOCK) {
            Gallery g = galleries.get(gallery);
            if (g == null || out == null || markerIndex < 0 || markerIndex >= g.markers.size()) {
                return -1;
            }
            Marker marker = g.markers.get(markerIndex);
            out.name = marker.name;
            out.width = marker.width;
            out.height = marker.height;
            return 0;
        }
    }

    /**
     * Chooses the preview size nearest 640x480 (index is not read). Fills calib for
     * that size (focal length = width in pixels).
     *
     * @return the chosen index into sizes, -1 when there is none
     */
    public static int hiarqGetPreferredCameraInfo(List<Camera.Size> sizes, Integer index, HiarqCameraCalib calib) {
        if (sizes == null || sizes.isEmpty()) {
            return -1;
        }
        int chosen = -1;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            int distance = Math.abs(size.width - PREFERRED_WIDTH) + Math.abs(size.height - PREFERRED_HEIGHT);
            if (distance < best) {
                best = distance;
                chosen = i;
            }
        }
        if (calib != null) {
            Camera.Size size = sizes.get(chosen);
            calib.width = size.width;
            calib.height = size.height;
            calib.fx = size.width;
            calib.fy = size.width;
        }
        return chosen;
    }

    /**
     * Keeps the preview size and calibration the poses are computed with.
     */
    public static int hiarqSetCameraInfo(long hiar, Camera.Size size, HiarqCameraCalib calib) {
        synchronized (LOCK) {
            Engine engine = engines.get(hiar);
            if (engine == null || size == null || calib == null) {
                return -1;
            }
            engine.previewWidth = size.width;
            engine.previewHeight = size.height;
            engine.fy = calib.fy;
            return 0;
        }
    }

    private static void fillTarget(Engine engine, Marker marker, HiarqTargetInfo info, int state) {
        info.state = state;
        info.markerIndex = engine.gallery.markers.indexOf(marker);
        // The frame carries no position, so the photo is placed facing the camera, centred, at
        // the distance where its width spans SCREEN_SHARE of the portrait screen's width (the
        // preview's shorter side, seen with focal length fy).
        int shortSide = Math.min(engine.previewWidth, engine.previewHeight);
        float distance;
        if (shortSide > 0 && engine.fy > 0) {
            distance = engine.fy * marker.width / (SCREEN_SHARE * shortSide);
        } else {
            distance = marker.width / SCREEN_SHARE;
        }
        float[] pose = info.pose;
        for (int i = 0; i < 16; i++) {
            pose[i] = (i % 5 == 0) ? 1f : 0f;
        }
        pose[14] = -distance;
    }

    private static boolean startsWith(byte[] frame, byte[] signature) {
        if (signature.length == 0 || frame.length < signature.length) {
            return false;
        }
        for (int i = 0; i < signature.length; i++) {
            if (frame[i] != signature[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a key file: the whole file is the signature, its first line the header.
     *
     * @return null when unreadable or without a valid header
     */
    private static Marker readKey(String dbPath) {
        if (dbPath == null) {
            return null;
        }
        byte[] bytes;
        InputStream in = null;
        try {
            in = new FileInputStream(dbPath);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            bytes = buffer.toByteArray();
        } catch (IOException e) {
            Log.i(TAG, "readKey: " + dbPath + " " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        int end = -1;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '\n') {
                end = i;
                break;
            }
        }
        if (end <= 0) {
            return null;
        }
        String[] header = new String(bytes, 0, end, StandardCharsets.US_ASCII).trim().split(" +");
        if (header.length != 4 || !KEY_MAGIC.equals(header[0])) {
            return null;
        }
        Marker marker = new Marker();
        try {
            marker.width = Integer.parseInt(header[2]);
            marker.height = Integer.parseInt(header[3]);
        } catch (NumberFormatException e) {
            return null;
        }
        marker.signature = bytes;
        return marker;
    }
}
