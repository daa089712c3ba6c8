package com.drasarex.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘工具
 */
public class InputUtils {

    /**
     * 弹出软键盘. Shows it for the focused text field, or forces it up when the focus is in
     * another window (e.g. a dialog's EditText over the activity).
     */
    public static void showInputMethod(Activity activity) {
        // Assumes the activity supplies the input method service, since the result is used without
        // a null check.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (focus != null && focus.onCheckIsTextEditor()) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // This toggles, so a keyboard already up may be hidden instead; HIDE_IMPLICIT_ONLY
            // limits that to a keyboard shown implicitly.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
