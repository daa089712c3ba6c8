package com.drasarex.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.drasarex.sdk.camera.RendererController;

import com.drasarex.sdk.dataManager.EffectManager;

import java.io.File;

/**
 * Draws a photo's effect picture (EffectManager's PNG) over the photo, above its video.
 * init, draw and stop run on the GL thread, except stop from surfaceDestroyed.
 */
public class Picture extends Widget {
    private static final String TAG = "Picture";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    /**
     * A bitmap's first row lands at texture t = 0, while the quad's t = 0 is its bottom edge, so
     * t is flipped: (s, t) -> (s, 1 - t).
     */
    private static final float[] FLIP_T = {
            1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 1f, 0f, 1f,
    };

    private Bitmap bitmap;
    private int program;
    private int texture;

    /**
     * The context is what the callers pass; the picture itself comes from a file.
     */
    public Picture(Context context) {
        // drawn after the video, over it
        depth = 1;
    }

    /**
     * Reads the effect picture; with no readable file there is nothing to draw.
     */
    public synchronized void init(int effectId) {
        // Synchronized with draw and stop, because init may come from a thread other than the GL
        // thread.
        File file = EffectManager.getEffectFile(effectId);
        // A bitmap not yet uploaded to a texture is freed before being replaced.
        if (bitmap != null) {
            bitmap.recycle();
        }
        // decodeFile gives null for a file it cannot decode, and a null bitmap leaves draw with
        // nothing to draw.
        bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        Log.i(TAG, "init: " + file + "---loaded:" + (bitmap != null));
    }

    /**
     * The texture is made on the first draw, where a GL context is sure to be current.
     */
    @Override
    public synchronized void draw() {
        // Texture 0 means none is made yet: after construction, or after stop has reset it.
        if (texture == 0) {
            if (bitmap == null) {
                return;
            }
            program = createProgram(FRAGMENT_SHADER);
            texture = RendererController.createTexture(GLES20.GL_TEXTURE_2D);
            // texImage2D fills whatever texture is bound to GL_TEXTURE_2D at this point.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // The texture keeps its own copy.
            bitmap.recycle();
            bitmap = null;
        }
        // FLIP_T maps (s, t) to (s, 1 - t): the quad's t = 0.25 samples the texture at 0.75.
        drawQuad(program, GLES20.GL_TEXTURE_2D, texture, FLIP_T);
    }

    /**
     * A stopped picture is dropped by MyGLSurfaceView, so stopping frees the bitmap and, on the GL
     * thread, the texture and program.
     */
    @Override
    public synchronized void stop() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        // Does nothing off the GL thread, where the context's end frees these objects.
        deleteGL(texture, program);
        texture = 0;
        program = 0;
    }
}
