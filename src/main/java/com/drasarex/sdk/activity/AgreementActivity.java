/*
 * Shows the legal agreement page in a WebView inside a pull-to-refresh layout, with a separate
 * error layout for failed loads. Both initData and each pull-down call loadDataForWeb. It gives up
 * and shows the error layout when no token is available; otherwise it loads the protocol URL plus
 * NetUtils query parameters and installs a fresh WebViewClient. That client's callbacks drive the
 * screen: a reported error detaches the WebView through showLoadError, and a finished page with no
 * error re-attaches and reveals it through showWebView. onDestroy empties, detaches and destroys
 * the WebView.
 */
package com.drasarex.sdk.activity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drasarex.sdk.R;
import com.drasarex.sdk.base.BaseActivity;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.sdk.net.NetUtils;

public class AgreementActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private View rootView;
    //返回
    private ImageView ivBack;
    //加载异常显示页面
    private RelativeLayout layoutNetError;
    //主体内容显示-web页面
    private WebView wvAgreenment;
    //下拉刷新
    private SwipeRefreshLayout refreshLayout;
    private WebViewClient webViewClient;


    @Override
    protected View getContentView() {
        rootView = getLayoutInflater().inflate(R.layout.activity_agreement, null);
        return rootView;
    }

    @Override
    protected void initViews() {
        ivBack = findViewById(R.id.iv_back);
        layoutNetError = findViewById(R.id.layout_net_error);
        layoutNetError.setVisibility(View.GONE);

        wvAgreenment = findViewById(R.id.wv_agreement);
        // The WebView stays invisible until a page finishes loading with no reported error, and
        // then showWebView makes it visible.
        wvAgreenment.setVisibility(View.INVISIBLE);

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_login_pressed));
        refreshLayout.setOnRefreshListener(this);
        // A pull starts a refresh only when the page is at its top. For example, scrollY 0 returns
        // false and lets the refresh begin, while scrollY 120 returns true and the pull scrolls
        // the page instead.
        refreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, @Nullable View child) {
                return wvAgreenment.getScrollY() > 0;
            }
        });
    }

    @Override
    protected void initListeners() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        //加载html,并对其异常情进行处理
        loadDataForWeb();
    }

    private void loadDataForWeb() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        //接口及账户异常
        if (UserInfoManager.getUserInfoManager() == null || UserInfoManager.getUserInfoManager().getApiManager() == null
                || UserInfoManager.getUserInfoManager().getApiManager().getToken() == null) {
            // Without a manager, an API manager or a token, nothing is loaded: the spinner stops,
            // the error layout appears and the WebView keeps its current state.
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            if (layoutNetError != null) {
                layoutNetError.setVisibility(View.VISIBLE);
            }
            return;
        }
        String protocol_url = "";
        //协议的URL
        if (UserInfoManager.getUserInfoManager().getApiManager() != null && UserInfoManager.getUserInfoManager().getApiManager().getApis() != null) {
            protocol_url = UserInfoManager.getUserInfoManager().getApiManager().getApis().getLegal().getProtocol();
        }
        //加载协议
        wvAgreenment.loadUrl(protocol_url + "?" + NetUtils.getGetProtocolParmString());
        //页面加载回调
        wvAgreenment.setWebViewClient(new WebViewClient() {
            // Each call builds a new client, so flag and isError start false on every refresh, and
            // a refresh after a failed load can still show the page.
            boolean flag = false;
            boolean isError = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links followed inside the page load in this same WebView; returning true marks
                // the URL as handled here.
                view.loadUrl(url);
                flag = false;
                return true;
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //证书校验失败时取消加载
                handler.cancel();
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                //链接失败（服务器挂掉或服务器地址错误）

                showLoadError();
                // Recording the error makes the following onPageFinished for this load keep the
                // error layout instead of showing the WebView.
                isError = true;
                Log.i("AgreementActivity", "onReceivedError: ");
                super.onReceivedError(view, request, error);
            }

            //页面开始加载
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                flag = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Here flag only records whether refreshLayout exists. When it does, the spinner
                // stops, and the page is shown only if no error was reported.
                flag = refreshLayout != null;
                if (flag) {
                    refreshLayout.setRefreshing(false);
                    if (!isError) {
                        showWebView();
                    }

                }
            }
        });
    }

    /**
     * 加载html页面异常时显示异常界面
     */
    private void showLoadError() {
        //显示异常界面
        if (refreshLayout != null) {
            refreshLayout.removeView(wvAgreenment);
            if (layoutNetError != null) {
                layoutNetError.setVisibility(View.VISIBLE);
            }
        }

    }

    private void showWebView() {
        if (refreshLayout != null && wvAgreenment != null) {
            if (layoutNetError != null) {
                layoutNetError.setVisibility(View.GONE);
            }
            // The WebView is added back only when a search of refreshLayout by its id finds
            // nothing, as after showLoadError removed it, so it is never added twice.
            if (refreshLayout instanceof ViewParent && refreshLayout.findViewById(R.id.wv_agreement) == null) {
                refreshLayout.addView(wvAgreenment);
            }
            wvAgreenment.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    //下拉刷新用
    @Override
    public void onRefresh() {
        loadDataForWeb();
    }

    @Override
    protected void onDestroy() {
        if (wvAgreenment != null) {
            // Loading empty HTML and clearing history replace the current page before destroy; the
            // field is then nulled so no later call reaches the WebView.
            wvAgreenment.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            wvAgreenment.clearHistory();
            //加载失败时web页面已被移除，此时没有父布局
            if (wvAgreenment.getParent() != null) {
                ((ViewGroup) wvAgreenment.getParent()).removeView(wvAgreenment);
            }
            wvAgreenment.destroy();
            wvAgreenment = null;
        }
        super.onDestroy();
    }
}
