/*
 * Shows the user's message list and opens a share dialog for a tapped message or for a newly
 * arrived one. initData fills the list from the Data singleton, or else reads meg.txt, the file
 * MainActivity saves, on a background task. It also starts a handler loop that checks Data's
 * new-message count every 5000 ms. When that count is positive, the list is replaced with Data's
 * messages, a dialog for the first message opens, and the count is reset to 0. downloadCover puts
 * the cover into the dialog from a cached file or from the server.
 */
package com.drasarex.sdk.activity;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.drasarex.sdk.R;
import com.drasarex.sdk.adapter.ComonAdapter;
import com.drasarex.sdk.adapter.ViewHolder;
import com.drasarex.sdk.base.BaseActivity;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.dialog.ShareFromFriendDialog;
import com.drasarex.sdk.entrty.MessageList;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.RxApiManager;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.drasarex.sdk.utils.FileUtil;
import com.drasarex.sdk.utils.StringUtil;

import java.io.File;
import java.util.List;

import okhttp3.ResponseBody;

import rx.Subscription;

public class MsgActivity extends BaseActivity {
    private static final int MSG_CODE_GET_MESSAGE = 100;
    private static final int MSG_CODE_GET_MESSAGE_TIME = 5000;
    /**
     * The adapter is built on this same list object, so in-place changes made with clear and
     * addAll show up after notifyDataSetChanged.
     */
    private List<MessageList.MessagesBean> data;
    private ListView lvMsg;
    private ImageView ivBack;
    private ImageView ivEmpty;
    private ComonAdapter<MessageList.MessagesBean> adapter;
    private MyHandler myHandler;
    /**
     * Builder of the newest dialog; downloadCover sets the cover on whichever builder is current
     * when it finishes.
     */
    private ShareFromFriendDialog.Builder builder;
    private ShareFromFriendDialog dialog;
    private AsyncTask readMesDataTask;

    @Override
    protected View getContentView() {
        return getLayoutInflater().inflate(R.layout.activity_msg, null);
    }

    @Override
    protected void initViews() {
        lvMsg = (ListView) findViewById(R.id.lv_msg);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivEmpty = (ImageView) findViewById(R.id.iv_empty);
        ivEmpty.setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {
        lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A fresh builder per tap, so a cover that arrives later lands on the dialog of
                // the latest tap.
                builder = new ShareFromFriendDialog.Builder(MsgActivity.this);

                dialog = builder.setAlbumName("《" + data.get(position).getContent().getAlbumName() + "》")
                        .setShareFrom(data.get(position).getContent().getSrcUserName())
                        .setUuid(data.get(position).getUuid())
                        .create();

                dialog.show();
                // The cover file name is albumID-coverID.png; for example, album 12 with cover 3
                // gives "12-3.png".
                downloadCover(data.get(position).getUuid(), data.get(position).getContent().getAlbumID() + "-" + data.get(position).getContent().getCoverID() + ".png");
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgActivity.this.finish();
            }
        });
    }

    public void downloadCover(String uuid, final String name) {
        // Covers are cached under Data's cover photo path with that name, and a present file is
        // used without a request.
        String pathName = Data.getInstance().getCoverPhotoPath() + File.separator + name;
        File file = new File(pathName);
        // Both conditions are needed for the shortcut; with a null builder the cover is fetched
        // even when the file exists.
        if (file.exists() && builder != null) {
            builder.setShareCover(new File(pathName));
        } else {
            final String path = Data.getInstance().getCoverPhotoPath() + File.separator + name;
            // The request is stored as "downloadCover", so onDestroy can cancel it.
            Subscription downloadCover = RetrofitClient.getInstance(getApplicationContext())
                    .createBaseApi()
                    .getSharedAlbumCover(uuid, 500, new BaseSubscriber<ResponseBody>(this, false) {
                        @Override
                        public void onError(ExceptionHandle.ResponeThrowable e) {
                            Log.i("MsgActivity", "onError: " + e);
                        }

                        @Override
                        public void onNext(ResponseBody responseBody) {
                            // Only JPEG or PNG responses are written, and the file keeps the .png
                            // name in both cases; any other content type is dropped without a
                            // file.
                            if ("image/jpeg".equals(responseBody.contentType().toString()) || ("image/png".equals(responseBody.contentType().toString()))) {
                                File file = FileUtil.writeResponseBodyToDisk(responseBody, path);
                                // The cover is set only after the write has produced a file.
                                if (builder != null && file.exists()) {
                                    builder.setShareCover(new File(path));
                                }
                            }
                        }
                    });
            RxApiManager.get().add("downloadCover", downloadCover);
        }
    }

    @Override
    protected void initData() {
        myHandler = new MyHandler(this);
        // Starts the polling loop before the list is filled; each tick re-posts itself in
        // handleMessage.
        myHandler.sendEmptyMessageDelayed(MSG_CODE_GET_MESSAGE, MSG_CODE_GET_MESSAGE_TIME);
        // Data's in-memory list takes precedence over the saved file.
        if (Data.getInstance().getMessageList() != null) {
            data = Data.getInstance().getMessageList().getMessages();
            setLvAdapeter();
        } else {
            readMesDataTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    String messageListPath = Data.getInstance().getUserPath(MsgActivity.this.getApplicationContext()) + File.separator + "meg.txt";
                    File file = new File(messageListPath);
                    // Runs off the main thread. If the file's JSON parses to null, data stays null
                    // and onPostExecute shows the empty image.
                    String messageListJson = FileUtil.readJson(file);
                    Gson gson = new Gson();
                    MessageList messageList = gson.fromJson(messageListJson, MessageList.class);
                    if (messageList != null) data = messageList.getMessages();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the main thread, so the views can be changed here.
                    if (data != null) setLvAdapeter();
                    else ivEmpty.setVisibility(View.VISIBLE);
                }
            }.execute();
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CODE_GET_MESSAGE:
                //新消息  msgMaxUUid 最大UUID 头部消息 newMesCount消息数量
                if (Data.getInstance().getNewMesCount() > 0 && Data.getInstance().getMessageList() != null) {
                    List<MessageList.MessagesBean> newMessageList = Data.getInstance().getMessageList().getMessages();
                    // Filling the existing list in place keeps the adapter, which holds this list,
                    // in step with the new data.
                    if (data != null) {
                        data.clear();
                        data.addAll(newMessageList);
                    } else data = newMessageList;

                    // A dialog still open from an earlier message goes first, so none is left behind.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    builder = new ShareFromFriendDialog.Builder(MsgActivity.this);
                    // The dialog is built for element 0, the first message of the new list.
                    dialog = builder.setAlbumName("《" + data.get(0).getContent().getAlbumName() + "》")
                            .setShareFrom(data.get(0).getContent().getSrcUserName())
                            .setUuid(data.get(0).getUuid())
                            .create();
                    dialog.show();
                    downloadCover(data.get(0).getUuid(), data.get(0).getContent().getAlbumID() + "-" + data.get(0).getContent().getCoverID() + ".png");
                    // If no adapter exists yet, because the list was empty or null before,
                    // setLvAdapeter builds one.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else setLvAdapeter();
                    //直接设置为0小红点消失
                    Data.getInstance().setNewMesCount(0);
                }
                // Re-posted on every tick, whether or not anything was new, so the loop runs until
                // onDestroy clears the handler.
                myHandler.sendEmptyMessageDelayed(MSG_CODE_GET_MESSAGE, MSG_CODE_GET_MESSAGE_TIME);
                break;
        }
    }

    private void setLvAdapeter() {
        // A null or empty list shows the empty image instead of attaching an adapter.
        if (data != null && data.size() > 0) {
            if (ivEmpty.getVisibility() == View.VISIBLE) {
                ivEmpty.setVisibility(View.GONE);
            }
            // The adapter is created once; later calls only attach it again.
            if (adapter == null) {
                adapter = new ComonAdapter<MessageList.MessagesBean>(this, data, R.layout.item_msg) {
                    @Override
                    public void convert(ViewHolder viewHolder, MessageList.MessagesBean messagesBean, int position) {
                        TextView date = (TextView) viewHolder.getConvertView().findViewById(R.id.tv_date);
                        ImageView ivIcon = (ImageView) viewHolder.getConvertView().findViewById(R.id.iv_msg_icon);
                        TextView tvTitle = (TextView) viewHolder.getConvertView().findViewById(R.id.tv_msg_title);
                        TextView tvContent = (TextView) viewHolder.getConvertView().findViewById(R.id.tv_msg_content);
                        // Each row shows the date from createTime and the title and description
                        // from the content. Type 1 gets the photo icon, and every other type gets
                        // the system icon.
                        date.setText(StringUtil.getDataForTime(messagesBean.getCreateTime()));
                        tvTitle.setText(messagesBean.getContent().getTitle());
                        tvContent.setText(messagesBean.getContent().getDescription());
                        //图标 现阶段默认icon type=1 为好友分享相册消息类型
                        if (messagesBean.getType() == 1) {
                            ivIcon.setImageResource(R.mipmap.photo);
                        } else ivIcon.setImageResource(R.mipmap.system_msg);
                    }
                };
            }
            if (lvMsg != null && adapter != null) {
                lvMsg.setAdapter(adapter);
            }
        } else ivEmpty.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onDestroy() {
        // Clearing the handler's messages first stops the polling loop; the later steps keep the
        // dialog, the download and the file task from acting on a destroyed activity.
        myHandler.removeCallbacksAndMessages(null);
        RxApiManager.get().cancel("downloadCover");
        if (dialog != null) {
            dialog.dismiss();
        }
        // With cancel(true) the background read may be interrupted, and AsyncTask skips
        // onPostExecute for a cancelled task.
        if (readMesDataTask != null) readMesDataTask.cancel(true);
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        super.onDestroy();
    }
}
