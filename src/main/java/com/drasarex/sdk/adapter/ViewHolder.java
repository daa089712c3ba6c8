package com.drasarex.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holder of one ListView row for ComonAdapter. The row is inflated once and the holder is kept
 * as the row's tag, so a recycled row brings its holder back.
 */
public class ViewHolder {
    private View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        // The parent's layout params apply, but the row is not attached here; ListView adds the
        // row itself.
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    /**
     * Returns the holder of a recycled row, or inflates a new row when there is none.
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        // A row whose tag is not a ViewHolder is not reused, and a new one is inflated.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            return new ViewHolder(context, parent, layoutId);
        }
        return (ViewHolder) convertView.getTag();
    }

    /**
     * 当前行的布局
     */
    public View getConvertView() {
        return mConvertView;
    }
}
