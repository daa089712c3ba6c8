/*
 * Draws a looping ripple on a transparent SurfaceView that sits on top of the window, using its
 * own render thread. The UI thread runs ValueAnimators that write the two circle radii, their
 * alphas and a rotation angle into fields. Once a surface exists, the thread in run() reads those
 * fields about every 50 ms and draws the two expanding gradient circles (one solid, one dashed)
 * and a rotating bitmap. surfaceCreated builds the paints and animators, then starts the thread.
 * surfaceDestroyed stops and joins that thread before it cancels the animators and recycles the
 * bitmap.
 */
package com.drasarex.sdk.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.drasarex.sdk.R;

public class CircleAniSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable{

    private SurfaceHolder mHolder;
    private Canvas mCanvas;
    // Read by the render thread, written by the UI thread.
    private volatile boolean isRunning = false;
    private Thread mThread;
    private Context mContext;
    private Paint mPaint1;
    private Paint mPaint2;
    private int width;
    private int height;
    private ValueAnimator valueAnimator1;
    private ValueAnimator valueAnimator2;
    private float radius1;
    private float radius2;
    private int alpha1 = 255;
    private int alpha2 = 255;
    private long start;
    private long end;
    private ValueAnimator alphaAnimator1;
    private ValueAnimator alphaAnimator2;
    private ValueAnimator valueAnimator3;
    private float angle;
    private DashPathEffect dashPathEffect;
    private Bitmap outBitmap;
    private Paint mOutPaint;
    private Rect bitmapRect;
    private Rect bgRect;

    public CircleAniSurfaceView(Context context) {
        this(context,null);
    }

    public CircleAniSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context.getApplicationContext();

        mHolder = getHolder();
        // The surface sits above the window. With the TRANSLUCENT format, pixels cleared each
        // frame show whatever lies behind the view.
        setZOrderOnTop(true);
        mHolder.addCallback(this);
        mHolder.setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.width = getMeasuredWidth();
        this.height = getMeasuredHeight();
        // The side of the square is the measured width, and bgRect, the bitmap's destination,
        // covers all of it.
        setMeasuredDimension(this.width,this.width);
        bgRect = new Rect(0, 0,this.width,this.width);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("CircleAniView2", "surfaceCreated: ");
        init();
        mThread = new Thread(this);
        // The flag is raised before start, so the loop in run() does not exit on its first check.
        isRunning = true;
        mThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("CircleAniView2", "surfaceDestroyed: ");
        mThread.interrupt();
        // Clearing the flag ends the render loop; interrupt only cuts short a pending sleep, whose
        // exception is caught. The render thread is waited for, so it has finished its last frame
        // before the surface, the animators and the bitmap go.
        isRunning = false;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        stop();
        release();
    }


    private void init() {
        // A new bitmap is decoded on every surfaceCreated, because release() recycles the previous
        // one when the surface is destroyed.
        outBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.circle_ani_1);

        mPaint1 = new Paint();
        mPaint2 = new Paint();
        mOutPaint = new Paint();
        mPaint1.setAntiAlias(true);
        mPaint1.setColor(Color.parseColor("#ff6b95"));
        mPaint1.setStyle(Paint.Style.STROKE);
        mPaint1.setStrokeWidth(4);
        mPaint2.setAntiAlias(true);
        mPaint2.setColor(Color.parseColor("#ff6b95"));
        mPaint2.setStyle(Paint.Style.STROKE);
        mPaint2.setStrokeWidth(4);

        Shader shader = new LinearGradient(0,0,500,500,Color.parseColor("#ff6b95"),Color.parseColor("#f4ad62"), Shader.TileMode.CLAMP);
        mPaint1.setShader(shader);
        // Dashes of 10px are drawn with 5px gaps, offset by a phase of 5. Only the second circle
        // uses this effect, so the two alternating rings look different.
        dashPathEffect = new DashPathEffect(new float[]{10, 5}, 5);

        Shader shader2 = new LinearGradient(0,0,500,500,Color.parseColor("#ff6b95"),Color.parseColor("#f4ad62"), Shader.TileMode.CLAMP);
        mPaint2.setShader(shader2);
        mPaint2.setPathEffect(dashPathEffect);

        mOutPaint.setAntiAlias(true);

        // Radius values are in dp (50 to 135) and are converted to pixels only when drawn.
        // DecelerateInterpolator makes each ring grow fast at first, then slow down.
        valueAnimator1 = ValueAnimator.ofFloat(50, 135).setDuration(1500);
        valueAnimator1.setInterpolator(new DecelerateInterpolator());
        valueAnimator1.setRepeatCount(0);
        valueAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                radius1 = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                alphaAnimator1.start();
                valueAnimator2.start();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });

        valueAnimator2 = ValueAnimator.ofFloat(50, 135).setDuration(1500);
        valueAnimator2.setInterpolator(new DecelerateInterpolator());
        valueAnimator2.setRepeatCount(0);
        valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                radius2 = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                valueAnimator1.start();
                alphaAnimator2.start();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });

        alphaAnimator1 = ValueAnimator.ofInt(255, 0).setDuration(200);
        alphaAnimator1.setInterpolator(new LinearInterpolator());
        alphaAnimator1.setRepeatCount(0);
        alphaAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                alpha1 = (Integer) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        alphaAnimator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The alpha is reset to opaque for the ring's next growth. The ring stops being
                // drawn once both of its animators have stopped.
                alpha1 = 255;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });

        alphaAnimator2 = ValueAnimator.ofInt(255, 0).setDuration(200);
        alphaAnimator2.setInterpolator(new LinearInterpolator());
        alphaAnimator2.setRepeatCount(0);
        alphaAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                alpha2 = (Integer) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        alphaAnimator2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                alpha2 = 255;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });

        valueAnimator1.start();

        // The angle falls from 360 to 1 over 2.5 s and repeats with no end. Canvas.rotate turns
        // clockwise for positive angles, so a falling angle turns the bitmap counter-clockwise.
        valueAnimator3 = ValueAnimator.ofFloat(360, 1).setDuration(2500);
        valueAnimator3.setInterpolator(new LinearInterpolator());
        valueAnimator3.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
            }
        });
        valueAnimator3.start();

    }


    @Override
    public void run() {
        // The loop ends only when isRunning is cleared, or when lockCanvas returns null, in which
        // case the thread returns at once.
        while (true) {
            if (!isRunning) {
                break;
            }
            start = System.currentTimeMillis();

            try {
                mCanvas = mHolder.lockCanvas();
                if (mCanvas == null) {
                    return;
                }

                draw();
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                //防止锁屏和异常情况
                if (mCanvas != null) {
                    // The canvas is posted only if one was locked, so a failed draw still releases
                    // the surface for the next frame.
                    mHolder.unlockCanvasAndPost(mCanvas);
                }
            }
            end = System.currentTimeMillis();

            // Frames are paced to at most about 20 per second. A frame that took 12 ms is followed
            // by a sleep of 50 - 12 = 38 ms.
            if (end - start < 50) {
                try {
                    Thread.sleep(50 - (end - start));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    private void draw() {

        // The surface keeps the previous frame, so it is cleared to fully transparent before each
        // frame is drawn.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // A ring is drawn while it grows and while it fades. Once both of its animators have
        // stopped, it disappears.
        if(valueAnimator1.isRunning() || alphaAnimator1.isRunning()){
            mPaint1.setAlpha(alpha1);
            mCanvas.drawCircle(width/2,width/2,dp2px(radius1), mPaint1);
        }

        if(valueAnimator2.isRunning() || alphaAnimator2.isRunning()){
            mPaint2.setAlpha(alpha2);
            mCanvas.drawCircle(width/2,width/2,dp2px(radius2), mPaint2);
        }

        if(valueAnimator3.isRunning() && outBitmap != null){
            mCanvas.save();
            // Rotation is about the centre of the square: move the origin to the centre, rotate,
            // then move it back.
            mCanvas.translate(this.width / 2, this.width / 2);
            mCanvas.rotate(angle);
            mCanvas.translate(- this.width / 2, - this.width / 2);
            // bitmapRect is never assigned in this class, and a null source rect scales the whole
            // bitmap into the full square bgRect.
            mCanvas.drawBitmap(outBitmap,bitmapRect,bgRect,mOutPaint);
            mCanvas.restore();
        }

    }

    /**
     * Turns a dp value into pixels with the application's display density.
     */
    public float dp2px(float dpValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, mContext.getResources().getDisplayMetrics());
    }

    private void stop(){
        if(valueAnimator1 != null){
            // Listeners are removed before the animators are cancelled. Otherwise cancel would
            // fire onAnimationEnd, which starts the next animators in the chain.
            valueAnimator1.removeAllListeners();
        }
        if(valueAnimator2 != null){
            valueAnimator2.removeAllListeners();
        }
        if(valueAnimator1 != null) {
            valueAnimator1.cancel();
            valueAnimator1 = null;
        }
        if(valueAnimator2 != null) {
            valueAnimator2.cancel();
            valueAnimator2 = null;
        }
        if(alphaAnimator1 != null) {
            alphaAnimator1.cancel();
            alphaAnimator1 = null;
        }
        if(alphaAnimator2 != null) {
            alphaAnimator2.cancel();
            alphaAnimator2 = null;
        }

        if(valueAnimator3 != null){
            valueAnimator3.cancel();
            valueAnimator3 = null;
        }
    }

    private void release(){
        if(outBitmap != null){
            // A recycled bitmap can no longer be drawn, so it must happen only after the render
            // thread has stopped.
            outBitmap.recycle();
        }
    }

}
