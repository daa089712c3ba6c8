/*
 * Shows the about screen, built from the activity_about layout. initViews looks up a back icon, a
 * version label and an agreement link by id. initListeners then makes the back icon close the
 * screen and the agreement link open AgreementActivity; it uses those views, so initViews must run
 * first. initData fills the version label with the name returned by
 * AppVersionUtil.getAPPVersionName for the application context.
 */
package com.drasarex.sdk.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasarex.sdk.R;
import com.drasarex.sdk.base.BaseActivity;
import com.drasarex.sdk.utils.AppVersionUtil;

/**
 * UI:关于页面
 */

public class AboutActivity extends BaseActivity {
    private View rootView;
    private ImageView ivBack;
    private TextView tvVersion, tvAgreement;

    @Override
    protected View getContentView() {
        rootView = getLayoutInflater().inflate(R.layout.activity_about, null);
        return rootView;
    }

    @Override
    protected void initViews() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        tvAgreement = (TextView) findViewById(R.id.tv_agreement);
    }

    @Override
    protected void initListeners() {
        //返回
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //协议
        tvAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, AgreementActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initData() {
        //设置版本号
        if (tvVersion != null) {
            tvVersion.setText(AppVersionUtil.getAPPVersionName(getApplicationContext()));
        }
    }

    /**
     * No messages are handled on this screen, so the override is left empty.
     */
    @Override
    protected void handleMessage(Message msg) {

    }

}
