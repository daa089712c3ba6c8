package com.drasarex.sdk.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Fragment 基类
 * Each new view (the one onCreateView returned) gets initViews, initData and initListeners, in
 * that order, before the first onResume. A rebuilt view (tab switched back) runs them again.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so rootView already holds the inflated layout for initViews.
        initViews(view);
        initData();
        initListeners();
    }

    //查找控件，rootView 为 onCreateView 返回的视图
    protected abstract void initViews(View rootView);

    //设置监听
    protected abstract void initListeners();

    //初始化数据
    protected abstract void initData();
}
