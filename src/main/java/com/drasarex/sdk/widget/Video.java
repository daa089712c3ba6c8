package com.drasarex.sdk.widget;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.drasarex.sdk.camera.RendererController;
import android.view.Surface;

import java.io.IOException;

/**
 * Plays an mp4 file over the recognised photo: a MediaPlayer decodes into a SurfaceTexture on a
 * GL external texture, which is drawn as the photo's quad. The video loops until stop().
 * setDataSource, draw and stop run on the GL thread; the player's callbacks arrive on the main
 * thread, and surfaceDestroyed stops and releases from the UI thread, hence the locking.
 */
public class Video extends Widget {
    private static final String TAG = "Video";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    private MediaPlayer mediaPlayer;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int program;
    private int texture;
    private final float[] texMatrix = new float[16];
    /** set by the SurfaceTexture when the player delivered a new picture */
    private volatile boolean frameAvailable;
    /** whether the texture holds a picture yet */
    private boolean hasFrame;

    public Video() {
        // the video lies under any effect picture of the same photo
        depth = 0;
    }

    /**
     * Starts playing the file as soon as it is prepared.
     */
    public synchronized void setDataSource(String path) {
        // Frees any earlier player, surface and GL objects first. Calling this again replaces the
        // video rather than adding a second one.
        release();
        final MediaPlayer player = new MediaPlayer();
        // Assigned before prepareAsync, so onPrepared's identity check can recognise this player.
        mediaPlayer = player;
        try {
            player.setDataSource(path);
            player.setLooping(true);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Takes the same lock as setDataSource and release, so a release cannot slip
                    // in between the check and start().
                    synchronized (Video.this) {
                        // A player released meanwhile (stop) is not started.
                        if (mp == mediaPlayer) {
                            mp.start();
                            Log.i(TAG, "onPrepared: start");
                        }
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.i(TAG, "onError: what:" + what + "---extra:" + extra);
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call an OnCompletionListener.
                    return true;
                }
            });
            // Returns at once. Playback starts later in onPrepared, on the main thread.
            player.prepareAsync();
            Log.i(TAG, "setDataSource: " + path);
        } catch (IOException e) {
            Log.i(TAG, "setDataSource: " + path + " " + e);
            player.release();
            mediaPlayer = null;
        } catch (RuntimeException e) {
            Log.i(TAG, "setDataSource: " + path + " " + e);
            player.release();
            mediaPlayer = null;
        }
    }

    public synchronized boolean isPlaying() {
        try {
            // isPlaying can throw in some player states, for example after an error. That case is
            // reported as not playing.
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * The output texture is made on the first draw, where a GL context is sure to be current;
     * until the player has delivered a picture there is nothing to draw.
     */
    @Override
    public synchronized void draw() {
        // With no player, no texture or SurfaceTexture is created.
        if (mediaPlayer == null) {
            return;
        }
        // The GL objects and the surface are made once per player. release() nulls surfaceTexture,
        // so the next player gets fresh ones.
        if (surfaceTexture == null) {
            program = createProgram(FRAGMENT_SHADER);
            texture = RendererController.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            surfaceTexture = new SurfaceTexture(texture);
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture st) {
                    // This can arrive on any thread, so it only sets a volatile flag.
                    // updateTexImage must run on the GL thread, in draw.
                    frameAvailable = true;
                }
            });
            surface = new Surface(surfaceTexture);
            // The player can take its surface even after preparing has begun. Frames go to the
            // texture from then on.
            mediaPlayer.setSurface(surface);
        }
        if (frameAvailable) {
            frameAvailable = false;
            // Latches the player's picture into the external texture. It must run on the thread
            // whose context owns the texture.
            surfaceTexture.updateTexImage();
            // The SurfaceTexture's own transform (crop and flip) serves as the quad's texture
            // matrix.
            surfaceTexture.getTransformMatrix(texMatrix);
            hasFrame = true;
        }
        // Until the first picture is latched, the texture's content is undefined, so nothing is
        // drawn.
        if (hasFrame) {
            drawQuad(program, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture, texMatrix);
        }
    }

    /**
     * A stopped video is dropped by MyGLSurfaceView (onLost), so stopping frees everything.
     */
    @Override
    public void stop() {
        // Not synchronized itself, because release() takes the lock.
        release();
    }

    /**
     * Releases the player, its surface and, on the GL thread, the texture and program. Safe to
     * call more than once.
     */
    public synchronized void release() {
        // The player is released before its surface, so it stops writing into the surface before
        // the surface goes away.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            Log.i(TAG, "release: ");
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // A no-op off the GL thread, for example from surfaceDestroyed. Either way the ids are
        // reset, so a later draw creates new ones.
        deleteGL(texture, program);
        texture = 0;
        program = 0;
        // Both flags are cleared so a stale frame flag cannot make the next player's first draw
        // latch or draw too early.
        frameAvailable = false;
        hasFrame = false;
    }
}
