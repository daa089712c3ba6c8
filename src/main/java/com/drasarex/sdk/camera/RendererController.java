package com.drasarex.sdk.camera;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera picture behind the widgets: the latest preview frame's luminance (Y) plane as
 * a grey full-screen texture. onFrame runs on the camera callback thread, the rest on the GL
 * thread.
 */
public class RendererController {
    private static final String TAG = "RendererController";

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    /**
     * A luminance texture repeats Y in r, g and b, so the red channel alone is the grey value.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    float y = texture2D(uTexture, vTexCoord).r;\n" +
            "    gl_FragColor = vec4(y, y, y, 1.0);\n" +
            "}\n";

    /** full-screen quad, triangle strip */
    private static final float[] POSITIONS = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };

    /**
     * The screen is portrait and the camera image landscape (sensor mounted at 90 degrees), so
     * the frame is turned a quarter clockwise: its first line (texture t = 0) runs down the
     * screen's right edge, its left column along the top.
     */
    private static final float[] TEX_COORDS = {
            1f, 1f,
            1f, 0f,
            0f, 1f,
            0f, 0f,
    };

    private static RendererController instance;

    /**
     * The direct buffers are built once; GL reads them on every draw.
     */
    private final FloatBuffer positionBuffer = floatBuffer(POSITIONS);
    private final FloatBuffer texCoordBuffer = floatBuffer(TEX_COORDS);

    private int program;
    private int texture;
    private int positionHandle;
    private int texCoordHandle;
    private int textureHandle;
    private int screenWidth;
    private int screenHeight;

    /** latest frame's Y plane, written by onFrame under the lock */
    private final Object frameLock = new Object();
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;
    private boolean frameChanged;
    private ByteBuffer uploadBuffer;

    private RendererController() {
    }

    public static synchronized RendererController Instance() {
        if (instance == null) {
            instance = new RendererController();
        }
        return instance;
    }

    /**
     * Builds the shader program and the frame texture; called from onSurfaceCreated, i.e. for
     * every new GL context.
     */
    public void init() {
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
        texture = createTexture(GLES20.GL_TEXTURE_2D);
        // A new context has no copy of the frame yet.
        synchronized (frameLock) {
            frameChanged = frame != null;
        }
        Log.i(TAG, "init: program:" + program + "---texture:" + texture);
    }

    public void configScreen(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Keeps a copy of the frame's Y plane (the first width*height bytes of an NV21 frame); a frame
     * shorter than that is not drawn.
     */
    public void onFrame(byte[] data, int width, int height) {
        int size = width * height;
        if (data == null || width <= 0 || height <= 0 || data.length < size) {
            return;
        }
        synchronized (frameLock) {
            // The array is reused while the frame size stays the same and replaced when it
            // changes.
            if (frame == null || frame.length != size) {
                frame = new byte[size];
            }
            // A copy, so that CameraSource can hand the camera's buffer straight back for a later
            // frame.
            System.arraycopy(data, 0, frame, 0, size);
            frameWidth = width;
            frameHeight = height;
            frameChanged = true;
        }
    }

    /**
     * Uploads the latest frame if it changed and draws it over the whole screen.
     */
    public void drawVideoBackground() {
        // A program of 0 means init has not run or the link failed, so nothing is drawn.
        if (program == 0) {
            return;
        }
        int width;
        int height;
        boolean upload;
        synchronized (frameLock) {
            // Nothing is drawn before the first frame arrives.
            if (frame == null) {
                return;
            }
            width = frameWidth;
            height = frameHeight;
            upload = frameChanged;
            if (upload) {
                if (uploadBuffer == null || uploadBuffer.capacity() != frame.length) {
                    uploadBuffer = ByteBuffer.allocateDirect(frame.length);
                }
                uploadBuffer.clear();
                uploadBuffer.put(frame);
                // The position is reset so that glTexImage2D reads from the first byte.
                uploadBuffer.position(0);
                // The copy is made inside the lock so onFrame cannot change the frame halfway; the
                // GL calls run outside it, so the camera thread does not wait on an upload.
                frameChanged = false;
            }
        }
        // The viewport is 0x0 until configScreen has run.
        GLES20.glViewport(0, 0, screenWidth, screenHeight);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        if (upload) {
            // Rows of a luminance frame are not 4-byte aligned for every width.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            // The texture is the frame's landscape size, for example 640x480; TEX_COORDS turns it
            // to portrait.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, uploadBuffer);
        }
        // Sampler unit 0 matches the glActiveTexture(GL_TEXTURE0) call above.
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // A stride of 0 means tightly packed (x, y) pairs.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        // Four vertices in a strip make two triangles: bottom-left, bottom-right, top-left,
        // top-right.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabled again so that other draws in this context do not read these pointers.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    /**
     * A new texture of the target (2D, or a video's external texture), bound, linear and clamped.
     */
    public static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        // A non-mipmap minifying filter is needed: the default filter expects mipmaps, and without
        // them the texture samples black.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // OpenGL ES 2.0 samples a non-power-of-two texture, such as 640x480, only with
        // clamp-to-edge wrapping.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float, in native order, so that GL reads the values as they were written.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    /**
     * @return a linked program of the two shaders, 0 on failure
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On a failed link the caller gets 0, which drawVideoBackground treats as nothing to draw.
        if (status[0] != GLES20.GL_TRUE) {
            Log.i(TAG, "createProgram: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        // The program keeps what it needs; the shaders go with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A compile failure is only logged here; the link then fails and createProgram returns 0.
        if (status[0] != GLES20.GL_TRUE) {
            Log.i(TAG, "loadShader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
