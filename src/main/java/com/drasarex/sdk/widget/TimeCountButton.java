/*
 * A button that disables itself and counts down 60 seconds, one tick per second, showing the
 * seconds left on each tick. When the timer finishes, or stopContDown is called, it restores the
 * text it had before and becomes clickable again. isRun blocks a second start while the countdown
 * runs and decides whether there is saved text to put back.
 */
package com.drasarex.sdk.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * 获取验证码按钮：点击后倒计时 60 秒，倒计时中按钮不可用，并显示剩余秒数
 */
public class TimeCountButton extends AppCompatButton {
    //倒计时总时长
    private static final long COUNT_DOWN_TIME = 60 * 1000;
    //间隔
    private static final long COUNT_DOWN_INTERVAL = 1000;
    private CountDownTimer timer;
    private boolean isRun = false;
    //倒计时前的文字，结束后恢复
    private CharSequence normalText;

    public TimeCountButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isRun() {
        return isRun;
    }

    /**
     * 开始倒计时，已在倒计时中则不重新开始
     */
    public void startCountDown() {
        if (isRun) {
            return;
        }
        isRun = true;
        // Saved before the text changes, so stopContDown can put it back.
        normalText = getText();
        setEnabled(false);
        setText(getCountText(COUNT_DOWN_TIME));
        timer = new CountDownTimer(COUNT_DOWN_TIME, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                setText(getCountText(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // Finishing goes through the same path as an early stop, so both end with the same
                // restored text and enabled state.
                stopContDown();
            }
        };
        timer.start();
    }

    /**
     * 停止倒计时（倒计时结束或请求失败），恢复原来的文字，按钮可再次点击
     */
    public void stopContDown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Only a running countdown restores the text, since normalText is only saved by
        // startCountDown.
        if (isRun) {
            isRun = false;
            setText(normalText);
        }
        // Enabled even when no countdown ran, so a call to stop also re-enables a button that was
        // disabled some other way.
        setEnabled(true);
    }

    // Rounds up, so the first tick shows 60s and the last one 1s.
    private String getCountText(long millisUntilFinished) {
        // For example, 59000 ms left gives (59000 + 999) / 1000 = 59, and 59001 ms gives 60.
        return (millisUntilFinished + 999) / 1000 + "s";
    }
}
