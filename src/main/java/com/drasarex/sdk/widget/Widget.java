package com.drasarex.sdk.widget;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.drasarex.sdk.camera.CameraSource;
import com.drasarex.sdk.camera.RendererController;
import com.drasarex.sdk.core.HiarqCameraCalib;

import java.nio.FloatBuffer;

/**
 * Something drawn over a recognised photo: a quad of the photo's size (mm, from the marker)
 * placed by the tracked pose. MyGLSurfaceView draws the widgets in ascending depth, so a widget
 * of greater depth is drawn later, over the others. draw() runs on the GL thread; stop() too,
 * except from surfaceDestroyed, where the GL context goes away with everything in it.
 */
public abstract class Widget {

    /** near and far planes in mm */
    private static final float NEAR = 10f;
    /**
     * Photos farther than 10 m or nearer than 10 mm from the camera are clipped.
     */
    private static final float FAR = 10000f;

    protected static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /** unit quad centred on the origin, triangle strip: bottom-left, bottom-right, top-left, top-right */
    private static final float[] QUAD = {
            -0.5f, -0.5f,
            0.5f, -0.5f,
            -0.5f, 0.5f,
            0.5f, 0.5f,
    };
    private static final float[] QUAD_TEX = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f,
    };
    /**
     * Shared by every widget. They are only read, by glVertexAttribPointer.
     */
    private static final FloatBuffer quadBuffer = RendererController.floatBuffer(QUAD);
    private static final FloatBuffer quadTexBuffer = RendererController.floatBuffer(QUAD_TEX);

    private boolean fitToDraw;
    protected int width;
    protected int height;
    /** drawing order, ascending */
    protected int depth;
    /**
     * Identity until the first pose arrives through setParentMVMatirx.
     */
    private final float[] parentMVMatrix = new float[16];
    private final float[] projection = new float[16];
    private final float[] model = new float[16];
    private final float[] modelView = new float[16];

    public Widget() {
        Matrix.setIdentityM(parentMVMatrix, 0);
    }

    public abstract void draw();

    public abstract void stop();

    /**
     * @return whether the widget has a pose to be drawn at
     */
    public boolean fitToDraw() {
        return fitToDraw;
    }

    public void setFitToDraw(boolean fitToDraw) {
        this.fitToDraw = fitToDraw;
    }

    /** in mm, the photo's width */
    public void setWidth(int width) {
        this.width = width;
    }

    /** in mm, the photo's height */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @param pose the photo's model-view matrix (column-major, 16 values), copied
     */
    public void setParentMVMatirx(float[] pose) {
        // Copied, so later changes to the caller's array do not move the widget. An array shorter
        // than 16 throws.
        System.arraycopy(pose, 0, parentMVMatrix, 0, 16);
    }

    public int getDepth() {
        return depth;
    }

    /**
     * projection * pose * scale(width, height): the unit quad becomes the photo on screen. The
     * projection follows the camera calibration, turned for the portrait screen as the camera
     * background is (the screen's width runs along the preview's height).
     *
     * @return false while there is no calibration yet
     */
    protected boolean computeMVPMatrix(float[] mvp) {
        HiarqCameraCalib calib = CameraSource.Instance().getCalibInfo();
        // With no calibration yet, or a zero focal length, the frustum below would divide by zero,
        // so nothing is drawn.
        if (calib == null || calib.fx <= 0 || calib.fy <= 0) {
            return false;
        }
        // principal point taken at the centre of the preview
        float right = calib.height / 2f / calib.fy * NEAR;
        float top = calib.width / 2f / calib.fx * NEAR;
        Matrix.frustumM(projection, 0, -right, right, -top, top, NEAR, FAR);
        Matrix.setIdentityM(model, 0);
        // The unit quad becomes the photo in mm: a 150x100 photo has its corners at ±75, ±50.
        Matrix.scaleM(model, 0, width, height, 1f);
        // pose * model, so the scale applies in the photo's own plane before the pose places it.
        Matrix.multiplyMM(modelView, 0, parentMVMatrix, 0, model, 0);
        Matrix.multiplyMM(mvp, 0, projection, 0, modelView, 0);
        return true;
    }

    /**
     * Draws the quad with a program built on VERTEX_SHADER; texMatrix maps the quad's texture
     * coordinates (0..1, origin bottom-left) into the texture.
     */
    protected void drawQuad(int program, int textureTarget, int texture, float[] texMatrix) {
        float[] mvp = new float[16];
        // Program 0 means the shader failed to build. In that case, as with no calibration, the
        // frame is skipped.
        if (program == 0 || !computeMVPMatrix(mvp)) {
            return;
        }
        GLES20.glUseProgram(program);
        int positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // Unit 0 here matches the uTexture = 0 set just below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        // Effect pictures carry transparency (premultiplied by the bitmap upload).
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, quadBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, quadTexBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The attribute arrays, blending and binding are all undone, so later drawing such as the
        // camera background is not affected.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindTexture(textureTarget, 0);
    }

    /**
     * @return a linked program of VERTEX_SHADER and the given fragment shader, 0 on failure
     */
    protected static int createProgram(String fragmentSource) {
        // Both shaders share the attribute and uniform names that drawQuad looks up.
        return RendererController.createProgram(VERTEX_SHADER, fragmentSource);
    }

    /**
     * GL objects may only be deleted on the thread whose context made them; stop() called from
     * elsewhere leaves them to the context's own end.
     */
    protected static void deleteGL(int texture, int program) {
        // eglGetCurrentContext gives EGL_NO_CONTEXT off the GL thread. This check is what lets
        // stop() run from surfaceDestroyed.
        if (EGL14.eglGetCurrentContext() == null || EGL14.eglGetCurrentContext().equals(EGL14.EGL_NO_CONTEXT)) {
            return;
        }
        if (texture != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
    }
}
