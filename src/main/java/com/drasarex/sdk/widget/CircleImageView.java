/*
 * Shows the drawable's bitmap as a round avatar. The bitmap is centre-cropped to a square and
 * masked into a circle inset from the view's edge. Behind it goes a pink disc with a dashed pink
 * ring at the rim, or a near-white disc when setDrawCircle(false) is used. getCroppedBitmap
 * composes this into an off-screen bitmap and caches it. onDraw reuses the cache until the source
 * bitmap or the width changes. The view is square, with its side taken from the height spec.
 */
package com.drasarex.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

public class CircleImageView extends AppCompatImageView{

    private boolean drawCircle = true;
    private Paint paint;
    private int circleSizeDP = 1;
    private int circleMarginDP = 4;
    private int circleSize;
    private int circleMargin;
    private Rect srcRect;
    private Rect dstRect;
    private int width;
    /**
     * Holds the cached composite that getCroppedBitmap returns. onDraw paints this instead of
     * composing again.
     */
    private Bitmap drawBitmap;
    /** The drawable's bitmap that drawBitmap was composed from. */
    private Bitmap drawnFrom;

    public CircleImageView(Context context) {
        this(context,null);
    }

    public CircleImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CircleImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Sizes in dp are turned into whole pixels once, here. The int cast truncates any
        // fraction.
        circleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, circleSizeDP, context.getResources().getDisplayMetrics());
        circleMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, circleMarginDP, context.getResources().getDisplayMetrics());
        srcRect = new Rect();
        dstRect = new Rect();
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // super.onDraw is not called, so only the composed bitmap is ever shown. Drawables that
        // are not BitmapDrawable draw nothing.
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0)
            return;
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        if (null != bitmap) {

            // The composed bitmap is cached in drawBitmap, and composed again for a new drawable
            // or a new size, or after setDrawCircle clears the cache.
            if(drawBitmap == null || drawnFrom != bitmap || drawBitmap.getWidth() != width) {
                // Centre crop to a square. A 300x500 bitmap gives a srcRect of (0,100,300,400),
                // and a 500x300 bitmap gives (100,0,400,300).
                if (bitmap.getHeight() > bitmap.getWidth()) {
                    srcRect.set(0, (bitmap.getHeight() - bitmap.getWidth()) / 2, bitmap.getWidth(), (bitmap.getWidth() + (bitmap.getHeight() - bitmap.getWidth()) / 2));
                } else {
                    srcRect.set((bitmap.getWidth() - bitmap.getHeight()) / 2, 0, (bitmap.getHeight() + (bitmap.getWidth() - bitmap.getHeight()) / 2), bitmap.getHeight());
                }
                // The inset equals the mask's margin, so dstRect is the square that bounds the
                // mask circle. For example, 1dp and 4dp at density 2 give 2*2 + 8 = 12px.
                int padding = circleSize * 2 + circleMargin;
                dstRect.set(padding,padding,width - padding,width - padding);
                // getCroppedBitmap also stores its result in drawBitmap and drawnFrom, which fills
                // the cache checked above.
                canvas.drawBitmap(getCroppedBitmap(bitmap, width), 0, 0, paint);
            }else{
                canvas.drawBitmap(drawBitmap,0,0,paint);
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Unlike the other square views here, this side comes from the height spec.
        width = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, width);
    }

    /**
     * size is the output's side length; circles use half of it.
     */
    private Bitmap getCroppedBitmap(Bitmap bmp, int size) {

        int margin = circleSize * 2 + circleMargin;
        Bitmap output = Bitmap.createBitmap(size,
                size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // The canvas starts fully transparent, so the SRC_IN step below keeps the image only where
        // the mask circle was painted.
        canvas.drawARGB(0, 0, 0, 0);

        //圆形遮罩
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(size / 2,
                size / 2, size / 2 - margin, paint);

        //头像
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, srcRect,dstRect,paint);

        //圈
        if(drawCircle){
            paint.setColor(Color.parseColor("#ff6392"));
            // DST_OVER paints only behind pixels already drawn, so this disc shows just as a band
            // around the avatar. With size 200, circleSize 2 and margin 8, the avatar reaches
            // radius 88 and the disc radius 90, leaving a 2px pink band.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvas.drawCircle(size / 2,
                    size / 2, size / 2 - circleSize - circleMargin, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circleSize);
            // The dashes and gaps are each one ring-width long. The ring's centreline sits at
            // radius size/2 - circleSize, so in the example above it covers 98 to 100.
            PathEffect effects = new DashPathEffect(new float[]{circleSize,circleSize},circleSize);
            paint.setPathEffect(effects);
            canvas.drawCircle(size / 2,
                    size / 2, size / 2 - circleSize, paint);
        }else{
            paint.setColor(Color.parseColor("#fdfdfd"));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvas.drawCircle(size / 2,
                    size / 2, size / 2 - circleSize - circleMargin, paint);
        }

        drawBitmap = output;
        drawnFrom = bmp;
        return output;
    }

    public void setDrawCircle(boolean drawCircle) {
        this.drawCircle = drawCircle;
        // Clearing the cache makes the next onDraw compose again with the new setting.
        drawBitmap = null;
        invalidate();
    }
}
