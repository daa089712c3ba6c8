/*
 * Hosts the three-tab home screen and, after login, polls the server for messages. initViews
 * builds the tabs. When the login flag is set, initData hands myHandler to NetUtils.getLastUUID,
 * and handleMessage answers messages 104 and 105 by calling getMessage. Each getMessage call saves
 * a non-empty result to meg.txt, updates the red dot and the stored maximum UUID through the Data
 * singleton, then re-posts GET_MESSAGE_CODE, so requests repeat every GET_MESSAGE_TIME
 * milliseconds until the handler is cleared. A full wake lock is held between onResume and
 * onPause.
 */
package com.drasarex.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drasarex.sdk.R;
import com.drasarex.sdk.base.BaseActivity;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.entrty.BaseResult;
import com.drasarex.sdk.entrty.MessageList;
import com.drasarex.sdk.entrty.TabInfo;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.sdk.fragments.AlbumFragment;
import com.drasarex.sdk.fragments.CameraFragment;
import com.drasarex.sdk.fragments.MyFragment;
import com.drasarex.sdk.net.NetUtils;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.RxApiManager;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.drasarex.sdk.utils.FileUtil;
import com.drasarex.sdk.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscription;

public class MainActivity extends BaseActivity {
    /**
     * Window for the double back press: a second press within this many milliseconds of the first
     * one finishes the activity.
     */
    private static final int TWO_SECOND = 2000;

    //退出定时器msgwhat
    private static final int EXIT_APP = 1;
    //请求消息msgwhat
    public static final int GET_MESSAGE_CODE = 2;
    // 请求消息定时器时间
    public static final int GET_MESSAGE_TIME = 5000;
    //intent传递 登录跳转到主页面
    public static final String INTENT_FLAG_IS_LOGIN_TO_MAIN = "LOGING2MAIN";
    private FragmentTabHost mTabHost;
    private MyHandler myHandler;
    /**
     * Time of the last back press that only showed the exit toast; it starts at 0, so the first
     * press after launch always shows the toast.
     */
    private long mExitTime;
    private List<TabInfo> tabInfos;
    /**
     * Red dot on the "我的" tab indicator; it is assigned in initViews, shown by setMessageCount and
     * hidden by hideRedDot.
     */
    private ImageView redDot;
    private Toast exitToast;
    PowerManager powerManager = null;
    /**
     * Full wake lock created in initViews; onResume acquires it and onPause releases it, so each
     * acquire is paired with one release.
     */
    PowerManager.WakeLock wakeLock = null;
    private MyFragment myFragment;
    /**
     * Only stored and returned here; other classes set and read it through setNeedrefresh and
     * isNeedrefresh.
     */
    private boolean needrefresh = false;

    @Override
    protected View getContentView() {
        View view = getLayoutInflater().inflate(R.layout.activity_home, null);
        Log.i("testMainActivity", "getContentView: create");
        return view;
    }

    @Override
    protected void initViews() {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Creating the lock does not hold it; holding starts in onResume.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

        mTabHost = (FragmentTabHost) findViewById(R.id.tabost_home);
        // setup must run before any addTab call; the tab fragments are placed in the content_home
        // container.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.content_home);
        mTabHost.getTabWidget().setDividerDrawable(null);
        //清空tab
        mTabHost.clearAllTabs();
        tabInfos = new ArrayList<>();
        //生成TabInfo对象
        TabInfo tabMy = new TabInfo();
        tabMy.clss = MyFragment.class;
        tabMy.drawableId = R.drawable.tab_my;
        tabMy.label = "我的";
        tabMy.tag = "1";

        TabInfo tabCamera = new TabInfo();
        tabCamera.clss = CameraFragment.class;
        tabCamera.drawableId = R.drawable.tab_camera;
        tabCamera.label = "AR扫一扫";
        tabCamera.tag = "2";

        TabInfo tabAlbum = new TabInfo();
        tabAlbum.clss = AlbumFragment.class;
        tabAlbum.drawableId = R.drawable.tab_photo;
        tabAlbum.label = "相册";
        tabAlbum.tag = "3";
        // The add order fixes the tab positions: album is index 0, camera 1 and "我的" 2.
        tabInfos.add(tabAlbum);
        tabInfos.add(tabCamera);
        tabInfos.add(tabMy);
        for (TabInfo info : tabInfos) {
            RelativeLayout mainTab = (RelativeLayout) getLayoutInflater().inflate(R.layout.main_tab, null);
            ImageView img = (ImageView) mainTab.findViewById(R.id.main_img);
            TextView tv = (TextView) mainTab.findViewById(R.id.main_tv);
            img.setImageResource(info.drawableId);
            tv.setText(info.label);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.weight = 1;
            mainTab.setLayoutParams(layoutParams);
            // Only the tab tagged "1" (MyFragment) carries the message dot; setMessageCount uses
            // the same tag to find that fragment.
            if (info.tag == "1") {
                redDot = (ImageView) mainTab.findViewById(R.id.iv_msg);
            }
            //注册tab
            mTabHost.addTab(mTabHost.newTabSpec(info.tag).setIndicator(mainTab), info.clss, null);
        }
        //默认选中AR扫一扫
        mTabHost.setCurrentTab(1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a later getIntent sees the newest extras rather than the
        // launch intent.
        setIntent(intent);
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initData() {
        myHandler = new MyHandler(this);
        Intent intent = getIntent();
        // Message polling is set in motion only on the login-to-main path; other launches leave
        // the handler with back-press work only.
        if (intent.getBooleanExtra(INTENT_FLAG_IS_LOGIN_TO_MAIN, false)) {
            NetUtils.getLastUUID(getApplication(), myHandler);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        Log.i("MainActivity", "handleMessage: " + msg.obj);
        switch (msg.what) {
            case GET_MESSAGE_CODE:
                // Periodic tick queued by getMessage; it asks again from the locally stored
                // maximum UUID, which may be null.
                getMessage(getMaxUUID());
                break;
            // Posted on the first back press; it shows the toast asking for a second press.
            case EXIT_APP:
                //关闭应用 弹出toast 提示再次点击关闭应用
                exitToast = ToastUtils.showShort(this, getString(R.string.exit_app), false);
                break;
            // msg.obj is read as a String UUID and checked against the stored maximum.
            case 104:
                // 本地存储的最大UUID
                String msgMaxUUid = getMaxUUID();
                // With nothing stored yet, the received UUID is requested and saved as the new
                // maximum.
                if (null == msgMaxUUid) {// 请求所有message
                    getMessage((String) msg.obj);
                    // 存储 最大UUID信息
                    Data.getInstance().setMaxUUid(getApplicationContext(), (String) msg.obj, UserInfoManager.getUserInfoManager().getUserRes().getInfo().getMobile());
                } else {//根据msgMaxUUid请求查询消息
                    // 新消息maxUuid 大于请求msgMaxUUid
                    if (((String) msg.obj).compareTo(msgMaxUUid) > 0) {
                        // 存储 最大UUID信息
                        Data.getInstance().setMaxUUid(getApplicationContext(), (String) msg.obj, UserInfoManager.getUserInfoManager().getUserRes().getInfo().getMobile());
                        // The received UUID counts as newer by String.compareTo, which is
                        // lexicographic: "0010" > "0009", but "9" > "10". A newer UUID is saved
                        // and requested; otherwise the stored maximum is requested.
                        getMessage((String) msg.obj);
                    } else {
                        getMessage(msgMaxUUid);
                    }
                }
                break;
            // Handled like the periodic tick: the stored maximum UUID is requested.
            case 105:
                //请求网络消息失败根据本地maxuuid 请求消息
                getMessage(getMaxUUID());
                break;

        }
    }

    // 获取最大消息id
    private String getMaxUUID() {
        // Any exception in the lookup, including from the user info chain, is swallowed and leaves
        // null.
        String msgMaxUUid = null;
        try {
            msgMaxUUid = Data.getInstance().getMaxUUid(getApplicationContext(), UserInfoManager.getUserInfoManager().getUserRes().getInfo().getMobile());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgMaxUUid;
    }

    // 请求数据
    private void getMessage(String msgUuid) {
        try {
            Subscription getMessage = RetrofitClient.getInstance(getApplicationContext())
                    .getMessage(msgUuid,
                            null,
                            new BaseSubscriber<MessageList>(this, false) {
                                @Override
                                public void onError(ExceptionHandle.ResponeThrowable e) {
                                    Log.i("MainActivity", "onError: " + e);
                                }

                                @Override
                                public void onNext(MessageList messageList) {
                                    // Only a retCode of 0 with at least one message changes
                                    // anything; an empty list leaves the file, the dot and the
                                    // stored maximum as they were.
                                    if (messageList.getRetCode() == 0 && messageList.getMessages() != null && messageList.getMessages().size() > 0) {
                                        // The sort uses MessagesBean's own ordering; element 0
                                        // afterwards is what is stored as the maximum UUID below.
                                        Collections.sort(messageList.getMessages());

                                        // 保存消息列表
                                        String messageListPath = Data.getInstance().getUserPath(MainActivity.this.getApplicationContext()) + File.separator + "meg.txt";
                                        File file = new File(messageListPath);
                                        // This is the file MsgActivity reads when Data holds no
                                        // message list.
                                        FileUtil.saveMessageJson(messageList, file);
                                        // 设置显示小红点数量
                                        setMessageCount(messageList.getMessages().size());

                                        // 设置最大uuid值
                                        String maxUUidString = messageList.getMessages().get(0).getUuid();
                                        Data.getInstance().setMaxUUid(getApplicationContext(), maxUUidString, UserInfoManager.getUserInfoManager().getUserRes().getInfo().getMobile());
                                    }
                                }
                            });
            RxApiManager.get().add("getMessage", getMessage);
        } catch (Exception e) {
            // A failure while building the request is only printed; the next tick below is still
            // scheduled, so polling goes on.
            e.printStackTrace();
        }
        // 请求所有信息后发送 定时信息
        myHandler.sendEmptyMessageDelayed(GET_MESSAGE_CODE, GET_MESSAGE_TIME);
    }

    private void setMaxUUid(MessageList messageList) {
    }

    // 设置小红点显示消息数量
    private void setMessageCount(int msgCount) {
        // A count of zero does nothing, so the dot is hidden only through hideRedDot.
        if (msgCount > 0) {
            redDot.setVisibility(View.VISIBLE);
            Data.getInstance().setNewMesCount(msgCount);
            // FragmentTabHost tags each fragment with its tab tag, so "1" finds the MyFragment
            // instance; it is null until that tab has been created.
            myFragment = (MyFragment) getSupportFragmentManager().findFragmentByTag("1");
            if (myFragment != null) {
                myFragment.setMessageCount(msgCount);
            }
        }
    }

    // 隐藏小红点
    public void hideRedDot() {
        // The null check covers calls made before initViews has run.
        if (redDot != null) redDot.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != wakeLock)
            wakeLock.acquire();
        Log.i("testMainActivity", "onResume: ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != wakeLock)
            wakeLock.release();
        Log.i("testMainActivity", "onPause: ");
    }

    @Override
    protected void onDestroy() {
        myFragment = null;
        super.onDestroy();
        if (myHandler != null) {
            // Removing every pending message stops the GET_MESSAGE_CODE loop and any queued exit
            // toast.
            myHandler.removeCallbacksAndMessages(null);
        }
        Log.i("testMainActivity", "onDestroy: ");
        // Both keyed requests are cancelled, so their callbacks do not reach a destroyed activity.
        RxApiManager.get().cancel(Expire);
        RxApiManager.get().cancel("getMessage");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a first press at 10000 ms with mExitTime 0 gives 10000 > 2000, so the toast
            // shows and mExitTime becomes 10000. A press at 11500 then gives 1500 and takes the
            // exit branch.
            if (System.currentTimeMillis() - mExitTime > TWO_SECOND) {
                myHandler.sendEmptyMessage(EXIT_APP);
                mExitTime = System.currentTimeMillis();
            } else {
                // 请求server退出请求
                expire();
                // The logout request has already started. Dropping all handler messages stops
                // polling before user info and Data are cleared and the activity finishes.
                myHandler.removeCallbacksAndMessages(null);
                //退出登录
                UserInfoManager.getUserInfoManager().clear();
                Data.getInstance().clearData();
                if (exitToast != null) {
                    exitToast.cancel();
                }
                finish();
            }
            // Back is consumed in both branches, so the default back handling does not run for
            // this key.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Key under which the logout subscription is registered and later cancelled in onDestroy.
     */
    private static final String Expire = "expire";

    // 登出请求
    private void expire() {
        Subscription expire = RetrofitClient.getInstance(getApplicationContext())
                .expire(new BaseSubscriber<BaseResult>(this, false) {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable e) {
                        Log.i("MainActivity", "onError: " + e);
                    }

                    @Override
                    public void onNext(BaseResult baseResult) {
                        Log.i("MainActivity", "onNext: " + baseResult);
                    }
                });
        // Registered under the key so that onDestroy can cancel it; its result is only logged.
        RxApiManager.get().add(Expire, expire);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("MainActivity", "onActivityResult: ");
    }

    /**
     * intent传递 重命名相册 回掉code
     */
    public static final int INTENT_CALL_BACK_CODE_RENAME = 1;

    public boolean isNeedrefresh() {
        return needrefresh;
    }

    public void setNeedrefresh(boolean needrefresh) {
        this.needrefresh = needrefresh;
    }
}
