/*
 * Draws a circular progress indicator over the image view's own content: a white ring, then a
 * gradient arc from the top that sweeps a share of the full circle equal to the load percentage,
 * then that percentage as centred text in the same gradient. onMeasure makes the view square, with
 * its side taken from the width spec. setLoad is the only setter here that calls invalidate, so
 * the arc and text follow the load at once.
 */
package com.drasarex.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class CicleLoaderView extends AppCompatImageView{

    private int circleWidth = 6;
    private int textSize = 40;

    private Paint fontPaint;
    private RectF arcRect;
    private Rect areaRect;
    private Paint bgPaint;
    private int canvasWidth;
    private Shader shader;
    private int center,radius,checkStartX,step;

    public CicleLoaderView(Context context) {
        this(context,null);
    }

    public CicleLoaderView(Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);
    }

    public CicleLoaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private int load = 0;
    private int line1X = 0;
    private int line1Y = 0;
    private int line2X = 0;
    private int line2Y = 0;
    private boolean needRefresh = true;
    private boolean secLineInited = false;

    private void init(){
        // Drawing happens in a software layer, so every frame is rendered on the CPU.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        fontPaint = new Paint();
        fontPaint.setAntiAlias(true);//抗锯齿
        fontPaint.setFilterBitmap(true);
        fontPaint.setDither(true);
        // The gradient runs diagonally over the first 500 by 500 pixels. CLAMP keeps the end
        // colour on any pixel past that, so the colours stay fixed whatever the view's size.
        shader = new LinearGradient(0,0,500,500,Color.parseColor("#ff6b95"),Color.parseColor("#f4ad62"), Shader.TileMode.CLAMP);
        fontPaint.setShader(shader);

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);//抗锯齿
        bgPaint.setFilterBitmap(true);
        bgPaint.setDither(true);

        arcRect = new RectF();
        areaRect = new Rect();

        step = 6;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //画背景
        bgPaint.setStrokeWidth(circleWidth);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setColor(Color.parseColor("#ffffff"));
        // The radius is half the height less the stroke width, so the whole stroke stays inside
        // the view.
        canvas.drawCircle(canvas.getWidth() / 2.0f,canvas.getHeight() / 2.0f, canvas.getHeight() / 2.0f - circleWidth,bgPaint);

        //画弧线
        arcRect.set(circleWidth - 0.5f,circleWidth - 0.5f,canvas.getWidth() - circleWidth + 0.5f,canvas.getHeight() - circleWidth + 0.5f);
        fontPaint.setStyle(Paint.Style.STROKE);
        // This stroke is 2px wider than the background ring, so it fully covers the white under
        // it.
        fontPaint.setStrokeWidth(circleWidth + 2);
        // Starting at -90 degrees puts the arc's start at 12 o'clock. The sweep uses integer
        // maths, so load 37 gives 37*360/100 = 13320/100 = 133 degrees, truncated.
        canvas.drawArc(arcRect,-90,load * 360 / 100,false,fontPaint);

        //draw text
        fontPaint.setStyle(Paint.Style.FILL);
        fontPaint.setTextSize(textSize);
        areaRect.set(0,0,getWidth(),getWidth());
        fontPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = fontPaint.getFontMetrics();
        float topY = fontMetrics.top;//基线到字体上边框的距离
        float bottomY = fontMetrics.bottom;//基线到字体下边框的距离
        // FontMetrics.top is negative, so this moves the baseline down far enough to centre the
        // glyphs vertically. For example, with top -40, bottom 10 and centerY 100, the baseline is
        // 100 + 20 - 5 = 115.
        int baseLineY = (int) (areaRect.centerY() - topY / 2 - bottomY / 2);
        canvas.drawText(load + "%", areaRect.centerX(), baseLineY, fontPaint);

        //记录中心点、起始位置和半径
        center = getWidth() / 2;
        checkStartX = center - getWidth() / 5;
        radius = getWidth() / 2 - circleWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored, so the view is always as tall as it is wide.
        setMeasuredDimension(width, width);
    }


    /**
     * This does not invalidate the view, so the new width shows on the next redraw.
     */
    public void setCircleWidth(int circleWidth) {
        this.circleWidth = circleWidth;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getCircleWidth() {
        return circleWidth;
    }

    public int getLoad() {
        return load;
    }

    /**
     * Values below 0 or above 100 are dropped without a word, and the previous load stays drawn.
     */
    public void setLoad(int load) {
        if(load < 0){
            return;
        }
        if(load > 100){
            return;
        }
        this.load = load;
        invalidate();
    }

    public int getTextSize() {
        return textSize;
    }
}
