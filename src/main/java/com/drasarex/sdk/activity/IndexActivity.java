/*
 * Shows the splash image and then moves on by a delayed message. initData creates MyHandler with
 * this activity, then showIndex reveals the image and posts MSG_HIDE_INDEX with a 2000 ms delay.
 * When handleMessage receives that code, hideIndex hides the image, opens LoginActivity and
 * finishes this screen.
 */
package com.drasarex.sdk.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.drasarex.sdk.R;
import com.drasarex.sdk.base.BaseActivity;

/**
 * UI: 作为用户的第一入口，显示宣传图片
 * 1.设置显示2s，2s后跳转至登录页
 * 2.禁用返回键
 */

public class IndexActivity extends BaseActivity {
    //常量
    //宣传页面显示时间
    public static final int INTENX_SHOW_TIME = 2000;
    //隐藏宣传页面MSG
    public static final int MSG_HIDE_INDEX = 1002;
    //主题视图
    private ImageView ivIndex;
    /**
     * myHandler is created in initData before showIndex runs, because showIndex posts through it.
     */
    private MyHandler myHandler;


    @Override
    protected View getContentView() {
        return getLayoutInflater().inflate(R.layout.activity_index, null);
    }

    @Override
    protected void initViews() {
        ivIndex = findViewById(R.id.iv_index);
        // The image starts hidden, and showIndex reveals it only once the handler exists.
        ivIndex.setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initData() {
        myHandler = new MyHandler(this);
        showIndex();
    }

    @Override
    public void handleMessage(Message msg) {
        // Any what value other than MSG_HIDE_INDEX is ignored.
        switch (msg.what) {
            //隐藏宣传页面
            case MSG_HIDE_INDEX:
                hideIndex();
                break;
            default:
                break;
        }
    }

    //用户第一页面显示
    private void showIndex() {
        ivIndex.setVisibility(View.VISIBLE);
        myHandler.sendEmptyMessageDelayed(MSG_HIDE_INDEX, INTENX_SHOW_TIME);

    }

    //隐藏首页面，显示登录页面
    private void hideIndex() {
        ivIndex.setVisibility(View.GONE);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing after starting LoginActivity takes this screen off the back stack, so pressing
        // back on the login page does not return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        //禁用返回键
    }
}
