/*
 * Checks the message flow for the account ZHAO, which receives album shares from other accounts.
 * friendShares performs oauth, sign-in and album.share directly over HTTP, outside the app, so the
 * app learns of a share only through its own message polling. The tests cover the red dot and
 * count appearing within one poll interval plus a second, and meg.txt carrying the list across a
 * restart. They also cover accepting the share, a dialog popping up on an open empty messages
 * page, and shares sent before sign-in listed newest first.
 */
package com.drasarex.sdk;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasarex.sdk.activity.MainActivity;
import com.drasarex.sdk.activity.MsgActivity;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.dialog.ShareFromFriendDialog;
import com.drasarex.sdk.utils.GetTakenUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New messages polled on the home screen, the messages page, a friend's share accepted. */
public class MessageJobsTest extends AppTestBase {
    private static final String ZHAO = "13800000003";

    /** 王芳's own device shares her album 201 with 赵强. */
    private void friendShares() throws Exception {
        // Defaults to account 13800000002 sharing its album 201.
        friendShares("13800000002", "654321", 201);
    }

    /** A friend's own device shares an album with 赵强: oauth, sign-in and album.share on the server's HTTP API. */
    private void friendShares(String mobile, String password, int albumID) throws Exception {
        String base = app.getString(R.string.server_url);
        // The nonce is nanoTime in hex and the timestamp is whole seconds; the signature is the
        // MD5 of app key, nonce and timestamp joined in that order.
        String nonce = Long.toHexString(System.nanoTime());
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String token = get(base + "oauth?appKey=drasarex-android&nonce=" + nonce + "&timestamp=" + time
                + "&signature=" + GetTakenUtil.toMD5("drasarex-android" + nonce + time)).get("token").getAsString();
        get(base + "api/user.signin?token=" + token + "&mobile=" + mobile + "&password=" + GetTakenUtil.toMD5(password));
        // Any retCode other than 0 fails the test here, before the app is given time to poll.
        assertEquals(0, get(base + "api/album.share?token=" + token + "&albumID=" + albumID + "&mobile=" + ZHAO)
                .get("retCode").getAsInt());
    }

    private static JsonObject get(String url) throws Exception {
        // Reads the whole body as UTF-8 and parses it as one JSON object; a body that is not an
        // object throws.
        try (InputStream in = new URL(url).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The "my" tab's indicator (Robolectric's TabHost keeps it, it shows no indicator views). */
    private static View redDot(MainActivity main) {
        FragmentTabHost tabs = main.findViewById(R.id.tabost_home);
        // Tab spec "1" is the my tab; the iv_msg dot is looked up inside that spec's indicator
        // view.
        return shadowOf(shadowOf(tabs).getSpecByTag("1")).getIndicatorAsView().findViewById(R.id.iv_msg);
    }

    private MsgActivity openMessages(MainActivity main) {
        // The messages page is reached through the my tab's layout_msg row, and next returns the
        // MsgActivity that click starts.
        tab(main, "1").findViewById(R.id.layout_msg).performClick();
        return next(MsgActivity.class);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private File megTxt() {
        // meg.txt lives in the signed-in user's own folder, so it is read again after a restart.
        return new File(Data.getInstance().getUserPath(app), "meg.txt");
    }

    @Test
    public void friendsShareArrivesWithinOnePoll() throws Exception {
        MainActivity main = home(ZHAO, "111111");
        View dot = redDot(main);
        assertEquals(View.GONE, dot.getVisibility());

        friendShares();
        // Uptime is taken right after the share, so the check below measures share to dot; the app
        // polls every GET_MESSAGE_TIME ms, and the dot must show within one poll plus 1000 ms.
        long sharedAt = SystemClock.uptimeMillis();
        waitFor("the red dot", () -> dot.getVisibility() == View.VISIBLE);
        assertTrue(SystemClock.uptimeMillis() - sharedAt < MainActivity.GET_MESSAGE_TIME + 1000);
        TextView count = tab(main, "1").findViewById(R.id.tv_msg_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());
        // meg.txt is polled separately because it may be written after the dot shows.
        waitFor("meg.txt", megTxt()::exists);
        assertTrue(new String(Files.readAllBytes(megTxt().toPath()), StandardCharsets.UTF_8)
                .contains("王芳分享了相册《宝宝百天》给你"));
    }

    @Test
    public void afterARestartTheListComesFromMegTxtAndAcceptAddsTheAlbum() throws Exception {
        MainActivity main = home(ZHAO, "111111");
        friendShares();
        waitFor("meg.txt", megTxt()::exists);
        // the user leaves (Back twice) and starts the app again, which signs in by itself
        for (int i = 0; i < 2; i++) {
            // Each Back press is a down then up event; after the second press the activity must be
            // finishing.
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        assertTrue(main.isFinishing());
        // The restarted app signs in by itself and reaches MainActivity without the login screen.
        launch();
        main = loaded(next(MainActivity.class));

        MsgActivity messages = openMessages(main);
        ListView list = messages.findViewById(R.id.lv_msg);
        waitFor("the list", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        // The row's date must be the first ten characters of the server message's create time, so
        // the list is built from stored messages.
        String created = server.store().messages().get(1).getCreateTime();
        assertEquals(created.substring(0, 10), text(row, R.id.tv_date));
        assertEquals("好友分享", text(row, R.id.tv_msg_title));
        assertEquals("王芳分享了相册《宝宝百天》给你", text(row, R.id.tv_msg_content));
        assertEquals(R.mipmap.photo, shadowOf(((ImageView) row.findViewById(R.id.iv_msg_icon)).getDrawable()).getCreatedFromResId());

        // Clicking the row opens the share dialog naming the album and the sharer.
        list.performItemClick(row, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("《宝宝百天》", ((TextView) dialog.findViewById(R.id.tv_album_name)).getText().toString());
        assertEquals("王芳", ((TextView) dialog.findViewById(R.id.tv_share_from)).getText().toString());
        ImageView cover = dialog.findViewById(R.id.iv_share_cover);
        // The cover is loaded after the dialog shows, so the test waits until it becomes a
        // BitmapDrawable.
        waitFor("the cover", () -> cover.getDrawable() instanceof BitmapDrawable);
        dialog.findViewById(R.id.tv_accept).performClick();
        waitFor("accepted", () -> "接受成功".equals(lastToast()));
        // The server must now list album 201 as the only album shared with ZHAO.
        assertEquals(Collections.singletonList(201), server.store().user(ZHAO).getShared());

        messages.findViewById(R.id.iv_back).performClick();
        ListView albums = tab(main, "3").findViewById(R.id.list_view);
        // Back on the main screen, tab "3" must reload and list exactly the one shared album, with
        // its share layout hidden.
        waitFor("the shared album", () -> albums.getAdapter() != null && albums.getAdapter().getCount() == 1);
        View shared = albums.getAdapter().getView(0, null, albums);
        assertEquals("宝宝百天", text(shared, R.id.album_name));
        assertEquals(View.INVISIBLE, shared.findViewById(R.id.layout_share).getVisibility());
    }

    @Test
    public void aNewShareWhileOnTheEmptyMessagesPopsTheDialog() throws Exception {
        MsgActivity messages = openMessages(home(ZHAO, "111111"));
        ImageView empty = messages.findViewById(R.id.iv_empty);
        // The empty image must show first, so the share below arrives while the list is empty.
        waitFor("the empty image", () -> empty.getVisibility() == View.VISIBLE);

        friendShares();
        // The dialog pops up by itself from polling; no row is tapped.
        waitFor("the share dialog", () -> ShadowDialog.getLatestDialog() instanceof ShareFromFriendDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("《宝宝百天》", ((TextView) dialog.findViewById(R.id.tv_album_name)).getText().toString());
        assertEquals(View.GONE, empty.getVisibility());
        // The empty image is hidden and the list has gained exactly the one new message.
        assertEquals(1, ((ListView) messages.findViewById(R.id.lv_msg)).getAdapter().getCount());
    }

    @Test
    public void sharesSentWhileSignedOutShowNewestFirstAtSignIn() throws Exception {
        // Both shares are sent before ZHAO signs in; the list must show the later share above the
        // earlier one.
        friendShares();
        friendShares("13800000001", "123456", 101);
        MainActivity main = home(ZHAO, "111111");
        waitFor("the red dot", () -> redDot(main).getVisibility() == View.VISIBLE);
        ListView list = openMessages(main).findViewById(R.id.lv_msg);
        waitFor("the list", () -> list.getChildCount() == 2);
        assertEquals("李明分享了相册《西湖游记》给你", text(list.getChildAt(0), R.id.tv_msg_content));
        assertEquals("王芳分享了相册《宝宝百天》给你", text(list.getChildAt(1), R.id.tv_msg_content));
    }
}
