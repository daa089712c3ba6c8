/*
 * Lets the user edit their display name. The field is prefilled from the cached user info in
 * UserInfoManager. The confirm button checks the length, then sends the name through
 * RetrofitClient.setName. On a zero return code, the cached name is updated and RESULT_OK is
 * returned to the caller. The request subscription is stored in RxApiManager under "setName", and
 * onDestroy cancels it by that key.
 */
package com.drasarex.sdk.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasarex.sdk.R;
import com.drasarex.sdk.base.BaseActivity;
import com.drasarex.sdk.entrty.BaseResult;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.RxApiManager;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.drasarex.sdk.utils.ToastUtils;

import rx.Subscription;

public class RenameActivity extends BaseActivity {

    private ImageView ivback;
    private EditText editText;
    private TextView rename ,textView;
    private ImageButton clean;
    private AnimationDrawable animationDrawable;

    @Override
    protected void handleMessage(Message msg) {
    }

    @Override
    protected View getContentView() {
        return getLayoutInflater().inflate(R.layout.activity_rename,null);
    }

    @Override
    protected void initViews() {
        ivback = (ImageView) findViewById(R.id.iv_back);
        editText =(EditText)findViewById(R.id.rename_edit_text);
        clean = (ImageButton)findViewById(R.id.clean_name_button);
        rename = (TextView)findViewById(R.id.makesure);
        textView =(TextView)findViewById(R.id.title_text);
    }

    @Override
    protected void initListeners() {
        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        clean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing only empties the field; nothing is sent until the confirm button is
                // pressed.
                editText.setText("");
            }
        });
        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetName();
            }
        });
    }
    /**
     * Rejects an empty name and anything longer than 12 chars (UTF-16 units). A 12-char name
     * passes; a 13-char name shows a toast and no request is made.
     */
    private void resetName()
    {
        if(editText.getText().toString().isEmpty())
        {
            ToastUtils.showShort(getApplicationContext(),"名称不能为空",false);
            return;
        }
        else if(editText.getText().toString().length()>12)
        {
            ToastUtils.showShort(getApplicationContext(),"名称长度不能超过12个字符",false);
            return;
        }
        Log.i("RenameActivity", "resetName: name："+editText.getText().toString());
        // The BaseSubscriber is built with this activity. Its callbacks run after the network
        // reply, possibly once the user has typed more.
        Subscription sub = RetrofitClient.getInstance(getApplicationContext()).setName(editText.getText().toString(),
                new BaseSubscriber<BaseResult>(this){

                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable e) {
                        Log.i("RenameActivity", "onError: "+e);
                        ToastUtils.showShort(getApplicationContext(),"网络错误",false);
                    }

                    @Override
                    public void onNext(BaseResult baseResult) {
                        Log.i("RenameActivity", "onNext: "+baseResult);
                        // A return code of 0 counts as success. Any other code shows the server's
                        // comment text and keeps the screen open.
                        if (baseResult.getRetCode() == 0) {
                            // The name is read from the field again at reply time, so the cached
                            // name is whatever the field holds when the reply arrives.
                            UserInfoManager.getUserInfoManager().getUserRes().getInfo().setName(editText.getText().toString());
                            Intent intent = new Intent();
                            // The empty intent carries no data; RESULT_OK alone signals success to
                            // the caller.
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                        else {
                            ToastUtils.showShort(getApplicationContext(),baseResult.getComment(),false);
                        }
                    }
                });
        // Registering under a fixed key lets onDestroy cancel the pending request by name.
        RxApiManager.get().add("setName",sub);
    }
    @Override
    protected void initData() {
        editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);
        // With no cached name the field stays empty and a toast is shown; editing is still
        // allowed.
        if(UserInfoManager.getUserInfoManager().getUserRes().getInfo().getName()!=null)
        {
            editText.setText(UserInfoManager.getUserInfoManager().getUserRes().getInfo().getName());
            // Puts the cursor after the prefilled text so typing appends to it.
            editText.setSelection(editText.getText().toString().length());
        }else
        {
            ToastUtils.showShort(getApplicationContext(),"用户名不能为空",false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending rename request so its callbacks do not act on a destroyed activity.
        RxApiManager.get().cancel("setName");
    }
}
