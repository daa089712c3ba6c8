/*
 * Keeps Subscriptions grouped under string tags in one process-wide instance, so that one cancel
 * call stops every request registered under a tag. add appends to the tag's list and creates the
 * list on first use, and a duplicate add keeps both entries. cancel takes the whole list out under
 * the lock, then unsubscribes outside it.
 */
package com.drasarex.sdk.net;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Subscription;

/**
 * 按 tag 管理请求：一个 tag 可以挂多个请求，cancel(tag) 取消这个 tag 下的全部请求并忘掉这个 tag
 */
public class RxApiManager {
    private static final String TAG = "RxApiManager";
    private static RxApiManager instance;

    /**
     * Guarded by this instance's monitor in add and in the removal step of cancel.
     */
    private final HashMap<String, List<Subscription>> subscriptions = new HashMap<>();

    private RxApiManager() {
    }

    public static synchronized RxApiManager get() {
        if (instance == null) {
            instance = new RxApiManager();
        }
        return instance;
    }

    /**
     * 空的 subscription(请求没有发出)直接忽略
     */
    public synchronized void add(String tag, Subscription subscription) {
        if (tag == null || subscription == null) {
            Log.i(TAG, "add: ignore tag=" + tag + " subscription=" + subscription);
            return;
        }
        List<Subscription> list = subscriptions.get(tag);
        if (list == null) {
            list = new ArrayList<>();
            subscriptions.put(tag, list);
        }
        list.add(subscription);
    }

    public void cancel(String tag) {
        List<Subscription> list;
        synchronized (this) {
            // After the removal, a subscription added under the same tag starts a new list and is
            // not affected by this cancel.
            list = subscriptions.remove(tag);
        }
        if (list == null) {
            return;
        }
        for (Subscription subscription : list) {
            // Subscriptions that already finished or were cancelled are skipped.
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
        Log.i(TAG, "cancel: " + tag + " (" + list.size() + ")");
    }
}
