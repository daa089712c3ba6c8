package com.drasarex.sdk.net;

import com.drasarex.sdk.AppTestBase;
import com.drasarex.sdk.entrty.AlbumList;
import com.drasarex.sdk.entrty.ApiManager;
import com.drasarex.sdk.entrty.BaseResult;
import com.drasarex.sdk.entrty.MessageList;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.sdk.entrty.UserRes;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.drasarex.sdk.utils.GetTakenUtil;
import com.drasarex.sdk.utils.LoginUtil;
import com.drasarex.server.Store;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import okhttp3.ResponseBody;
import rx.Subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules of the network layer the jobs rest on, through the app's client against the server stand-in. */
public class NetRulesTest extends AppTestBase {
    private static final String LI = "13800000001";

    @Test
    public void messagesSortNewestFirst() {
        session("13800000002", "654321");
        for (int i = 0; i < 3; i++) {
            BaseResult shared = (BaseResult) answer((BaseSubscriber<BaseResult> s) -> client().share(201, LI, s));
            assertEquals(0, shared.getRetCode());
        }
        session(LI, "123456");
        MessageList list = (MessageList) answer((BaseSubscriber<MessageList> s) -> client().getMessage(null, null, s));
        Collections.sort(list.getMessages());

        List<String> newestFirst = new ArrayList<>();
        for (Store.Message message : server.store().messages()) {
            if (message.getTo().equals(LI)) {
                newestFirst.add(message.getUuid());
            }
        }
        newestFirst.sort(Collections.reverseOrder());
        List<String> sorted = new ArrayList<>();
        for (MessageList.MessagesBean message : list.getMessages()) {
            sorted.add(message.getUuid());
        }
        assertEquals(4, sorted.size());
        assertEquals(newestFirst, sorted);
    }

    @Test
    public void failedCallsReachOnErrorAsResponeThrowable() {
        session(LI, "123456");
        // refused by the server (another user's photo): its comment is what the user sees
        ExceptionHandle.ResponeThrowable refused = (ExceptionHandle.ResponeThrowable)
                answer((BaseSubscriber<ResponseBody> s) -> client().getKey(2001, s));
        assertEquals(ExceptionHandle.ERROR.HTTP_ERROR, refused.getCode());
        assertEquals("照片不存在", refused.getMessage());

        server.stop();
        ExceptionHandle.ResponeThrowable down = (ExceptionHandle.ResponeThrowable)
                answer((BaseSubscriber<AlbumList> s) -> client().getPhotoList(0, 20, s));
        assertEquals(ExceptionHandle.ERROR.NETWORK_ERROR, down.getCode());
    }

    @Test
    public void cancellingATagEndsItsCallsOnly() {
        session(LI, "123456");
        List<Object> covers = new ArrayList<>();
        List<Object> albums = new ArrayList<>();
        Subscription first = client().getCoverPhoto(101, recorder(covers));
        Subscription second = client().getCoverPhoto(102, recorder(covers));
        RxApiManager.get().add("cover", first);
        RxApiManager.get().add("cover", second);
        RxApiManager.get().add("album", client().getPhotoList(0, 20, recorder(albums)));

        RxApiManager.get().cancel("cover");
        assertTrue(first.isUnsubscribed() && second.isUnsubscribed());
        waitFor("the other tag's reply", () -> !albums.isEmpty());
        final long until = System.currentTimeMillis() + 500;
        waitFor("time for late replies", () -> System.currentTimeMillis() > until);
        assertEquals(0, covers.size());
        assertEquals(2, ((AlbumList) albums.get(0)).getItems().size());
    }

    private RetrofitClient client() {
        return RetrofitClient.getInstance(app);
    }

    /** oauth, then sign in, keeping the session where the app keeps it (as LoginActivity does). */
    private void session(final String mobile, final String password) {
        UserInfoManager users = UserInfoManager.getUserInfoManager();
        users.setApiManager((ApiManager) answer((BaseSubscriber<ApiManager> s) -> LoginUtil.getInstance().oauth(app, s)));
        users.setUserRes((UserRes) answer((BaseSubscriber<UserRes> s) -> client().signin(GetTakenUtil.toMD5(password), mobile, s)));
    }

    /** Makes the call and runs the main looper until it answers: the reply, or the ResponeThrowable. */
    private <T> Object answer(Function<BaseSubscriber<T>, Subscription> call) {
        List<Object> answers = new ArrayList<>();
        call.apply(this.<T>recorder(answers));
        waitFor("the reply", () -> !answers.isEmpty());
        return answers.get(0);
    }

    private <T> BaseSubscriber<T> recorder(final List<Object> answers) {
        return new BaseSubscriber<T>(app, false) {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                answers.add(e);
            }

            @Override
            public void onNext(T t) {
                answers.add(t);
            }
        };
    }
}
