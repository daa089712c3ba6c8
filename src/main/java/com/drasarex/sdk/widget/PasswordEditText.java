package com.drasarex.sdk.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * 密码输入框：输入内容以密码方式显示
 */
public class PasswordEditText extends AppCompatEditText {

    /**
     * Only the constructor used by layout inflation is provided.
     */
    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // A password input type is single-line and hides the text (PasswordTransformationMethod).
    private void init() {
        // This replaces any inputType set in the layout XML.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}
