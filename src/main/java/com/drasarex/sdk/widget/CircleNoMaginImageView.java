package com.drasarex.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Draws its bitmap as a centre-cropped circle that fills the view, with no ring and no margin
 * (unlike CircleImageView). Drawables that are not bitmaps are drawn as usual.
 */
public class CircleNoMaginImageView extends AppCompatImageView {

    private Paint paint;
    private Matrix shaderMatrix;
    private Bitmap shaderBitmap;
    private int shaderWidth;
    private int shaderHeight;

    public CircleNoMaginImageView(Context context) {
        this(context, null);
    }

    public CircleNoMaginImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleNoMaginImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setAntiAlias(true);
        // Filtering smooths the scaled bitmap, and anti-aliasing smooths the circle's edge.
        paint.setFilterBitmap(true);
        paint.setDither(true);
        shaderMatrix = new Matrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // A view not yet laid out has nothing to draw a circle in.
        if (drawable == null || getWidth() == 0 || getHeight() == 0)
            return;
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        // Non-bitmap drawables and empty bitmaps go to ImageView's own drawing, uncropped. This
        // also keeps the scale in updateShader from dividing by zero.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        // The shader is rebuilt only when the bitmap or the view size changes.
        if (bitmap != shaderBitmap || getWidth() != shaderWidth || getHeight() != shaderHeight) {
            updateShader(bitmap);
        }
        // The diameter is the shorter side: a 200x300 view gets a circle of radius 100 centred at
        // (100, 150).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }

    /**
     * Scales the bitmap so its shorter side covers the view and centres it: a 100x160 bitmap in a
     * 200x200 view is scaled by 2 and shifted up by 60.
     */
    private void updateShader(Bitmap bitmap) {
        // Recorded first, so onDraw's check skips the rebuild until the bitmap or size changes
        // again.
        shaderBitmap = bitmap;
        shaderWidth = getWidth();
        shaderHeight = getHeight();
        // CLAMP only matters at the edges. The scaled bitmap already covers the whole view.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The larger ratio makes the shorter side fill the view, and the longer side overflows and
        // is cropped evenly.
        float scale = Math.max((float) shaderWidth / bitmap.getWidth(), (float) shaderHeight / bitmap.getHeight());
        float dx = (shaderWidth - bitmap.getWidth() * scale) / 2f;
        float dy = (shaderHeight - bitmap.getHeight() * scale) / 2f;
        // setScale resets the reused matrix, so nothing carries over from the previous bitmap.
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(dx, dy);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);
    }
}
