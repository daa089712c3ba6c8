/*
 * Drives the album features through a real sign-in and the stub server: the album list tab and its
 * pull to refresh, sharing an album by a typed or a picked mobile number, an album's photo grid
 * fetching, fetching again and saving photos and keys, and the full-screen viewer. Several tests
 * hold the lock on the server's store while they close a screen, switch a tab or scroll a list,
 * and then check where the replies that come afterwards end up. Before a screen opens, files under
 * the Data singleton's paths are deleted or damaged so that the app must fetch them again.
 */
package com.drasarex.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasarex.sdk.activity.MainActivity;
import com.drasarex.sdk.activity.PhotoActivity;
import com.drasarex.sdk.activity.ShowPhotoActivity;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.server.Store;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The album tab, sharing an album, an album's photos and the photo viewer. */
public class AlbumJobsTest extends AppTestBase {

    /**
     * Tag "3" selects the album tab. The wait ends only once the adapter is set and at least one
     * row is laid out, so callers can read getChildAt(0) at once. A user with no albums would make
     * this wait time out.
     */
    private ListView albumTab(MainActivity main) {
        ListView list = tab(main, "3").findViewById(R.id.list_view);
        waitFor("the album list", () -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** 王芳's album tab, her own album 宝宝百天 (first row) opened by a tap on its cover. */
    private ShowPhotoActivity openAlbum(MainActivity main) {
        // Row 0 must be the user's own album. Only a click on the cover image, not on the row,
        // opens the album screen, and next waits for that start and then builds the screen.
        albumTab(main).getChildAt(0).findViewById(R.id.album_image).performClick();
        return next(ShowPhotoActivity.class);
    }

    /**
     * The cast is unchecked, so id must name a TextView inside parent. A missing id gives null,
     * and getText then throws NullPointerException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void albumTabShowsOwnAndSharedAlbumsAndRefreshes() throws Exception {
        MainActivity main = home("13800000002", "654321");
        ListView list = albumTab(main);
        View own = list.getChildAt(0);
        View shared = list.getChildAt(1);
        assertEquals("宝宝百天", text(own, R.id.album_name));
        assertEquals("2019-08-08", text(own, R.id.album_data));
        assertEquals(View.VISIBLE, own.findViewById(R.id.layout_share).getVisibility());
        assertEquals("毕业典礼", text(shared, R.id.album_name));
        assertEquals(View.INVISIBLE, shared.findViewById(R.id.layout_share).getVisibility());
        ImageView cover = own.findViewById(R.id.album_image);
        // The cover starts as the perch placeholder resource. A drawable that was no longer
        // created from that resource shows that the downloaded cover was set.
        waitFor("the cover", () -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.mipmap.perch);

        // Clearing the toasts first means lastToast cannot match a toast shown earlier in the
        // test.
        ShadowToast.reset();
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        pull(refresh);
        waitFor("the refresh", () -> "刷新成功".equals(lastToast()));
        assertFalse(refresh.isRefreshing());
        assertEquals(2, list.getAdapter().getCount());

        // With the server stopped, the second pull must still end the spinner and keep the two
        // rows already shown.
        server.stop();
        pull(refresh);
        waitFor("the error", () -> "网络错误".equals(lastToast()));
        assertFalse(refresh.isRefreshing());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void closingTheHomeScreenWhileTheAlbumListRefreshes() throws Exception {
        MainActivity main = home("13800000002", "654321");
        albumTab(main);
        // The saved resource file is deleted so that when it appears again, it proves the refresh
        // reply was still written after the screen was destroyed.
        File saved = Data.getInstance().getResourceFile(app);
        assertTrue(saved.delete());
        // the server is slow: the screen is closed before the refreshed list comes
        synchronized (server.store()) {
            pull(main.findViewById(R.id.refresh));
            // finish only marks the activity as finishing. ended then runs pause, stop and destroy
            // as the system would, all while the lock is held.
            main.finish();
            ended(main);
        }
        waitFor("the refreshed list saved", saved::exists);
        // This gives the late reply time to be handled against the destroyed screen, so an
        // exception it raises on the looper surfaces in this test.
        handled();
    }

    @Test
    public void theAlbumTabRightAfterSignInWhileTheScanTabStillLoads() {
        pressSignIn(launch(), "13800000002", "654321");
        waitFor("the home screen started", () -> shadowOf(app).peekNextStartedActivity() != null);
        MainActivity main;
        // the server is slow to answer the home screen: the album tab is tapped before the album list comes
        synchronized (server.store()) {
            // The home screen is built and tab 3 is shown while the lock is held, so the album
            // fragment exists before its data comes. Once the lock is released, the list must
            // still fill.
            main = next(MainActivity.class);
            tab(main, "3");
        }
        albumTab(main);
        // The scan fragment keeps its ViewPager in a private field, so it is read by reflection.
        // The same instance must be the view found by R.id.vp once tab 2 shows again.
        ViewPager pager = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag("2"), "viewPager");
        waitFor("the scan tab's covers", () -> pager.getAdapter() != null);

        tab(main, "2");
        loaded(main);
        assertEquals(pager, main.findViewById(R.id.vp));
    }

    @Test
    public void userWithoutAlbumsSeesTheEmptyImage() {
        // This user has no albums, so albumTab's wait for rows is skipped and only the empty
        // image's visibility is awaited.
        ImageView empty = tab(home("13800000003", "111111"), "3").findViewById(R.id.iv_empty);
        waitFor("the empty image", () -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void shareToATypedAndAPickedMobile() {
        // The contacts provider answers any query with one row: this name and a number with a
        // country code and separators. The mobile field must later hold only the eleven digits.
        deviceProvider(ContactsContract.AUTHORITY, "王芳", "+86 138-0000-0002");
        MainActivity main = home("13800000001", "123456");
        albumTab(main).getChildAt(0).findViewById(R.id.layout_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText mobile = dialog.findViewById(R.id.et_share_phone);
        mobile.setText("13900000009");
        dialog.findViewById(R.id.tv_ok).performClick();
        waitFor("the server's comment", () -> "该手机号未注册".equals(lastToast()));
        // An unregistered number brings the server's message as a toast and leaves the dialog open
        // for another try.
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.layout_address_list).performClick();
        // The pick intent is captured instead of started. receiveResult hands back a phone row URI
        // with id 7, and the provider ignores that id.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 7)));
        assertEquals("13800000002", mobile.getText().toString());
        dialog.findViewById(R.id.tv_ok).performClick();
        waitFor("the share", () -> "分享成功".equals(lastToast()));
        assertFalse(dialog.isShowing());
        // The newest stored message is the share, sent to the picked number, for album 101.
        List<Store.Message> messages = server.store().messages();
        Store.Message received = messages.get(messages.size() - 1);
        assertEquals("13800000002", received.getTo());
        assertEquals(101, received.getAlbumID());
    }

    /** Bitmaps decoded as Android does: a broken file decodes to none. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumPhotosGridFetchesAMissingKeyAndSavesAPhoto() throws Exception {
        // A media provider with no values answers queries with no rows and gives each insert a new
        // id, so the photo save can insert into the media store.
        deviceProvider("media");
        MainActivity main = home("13800000002", "654321");
        // the scan tab fetches every album's keys; then one key file is lost from the storage
        waitFor("the scan tab's keys", () -> new File(Data.getInstance().getKeyPath(), "102/1006.db").exists());
        File key = new File(Data.getInstance().getKeyPath(), "201/2002.db");
        assertTrue(key.delete());
        // a photo left half written by an earlier visit
        File broken = new File(Data.getInstance().getPhotoPath(), "2001.png");
        // The file exists but cannot be decoded, so the grid must fetch this photo again, which
        // ends with a 480-pixel-wide bitmap in cell 0.
        Files.write(broken.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        ShowPhotoActivity album = openAlbum(main);
        assertEquals("宝宝百天", text(album.getWindow().getDecorView(), R.id.tv_title));
        RecyclerView grid = album.findViewById(R.id.rv_show_photo);
        // Three files in the photo folder means every photo of this album has been fetched.
        waitFor("the photos", () -> new File(Data.getInstance().getPhotoPath()).list().length == 3);
        waitFor("the half written photo fetched again", () -> bitmap(grid.getChildAt(0).findViewById(R.id.iv_show_photo)).getWidth() == 480);
        assertEquals(3, grid.getChildCount());
        // Cells 0 and 2 share a left edge while cell 1 does not, so the grid has two columns.
        assertNotEquals(grid.getChildAt(0).getLeft(), grid.getChildAt(1).getLeft());
        assertEquals(grid.getChildAt(0).getLeft(), grid.getChildAt(2).getLeft());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.layout_refresh).getVisibility());
        // Cell 1 holds the photo whose key was deleted, so its refresh layout shows. A tap fetches
        // the key and hides the layout.
        View refresh = grid.getChildAt(1).findViewById(R.id.layout_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals("刷新", text(refresh, R.id.tv_refresh));
        refresh.performClick();
        waitFor("the key", () -> refresh.getVisibility() == View.GONE);
        assertTrue(key.exists());

        // The first save writes a copy under DCIM and confirms with a toast. A second save finds
        // that copy and shows the exists message without any wait.
        View save = grid.getChildAt(0).findViewById(R.id.iv_share_system_album);
        save.performClick();
        waitFor("the saved photo", () -> app.getString(R.string.insert_ok).equals(lastToast()));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/AmazingPhoto_2001.png").exists());
        save.performClick();
        assertEquals(app.getString(R.string.share_photo_exists), lastToast());
    }

    /**
     * A phone so small that one row of the album list, and one row of the photo grid, fills it:
     * rows and cells that scroll away are handed to those that come. 陈静's albums: 新相册 (empty),
     * 春节 (eight photos), and 宝宝百天 that 王芳 shared.
     */
    @Test
    @Config(qualifiers = "w600dp-h260dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrolledRowsAndCellsShowTheirOwnCoverPhotoAndKey() {
        MainActivity main = home("13800000004", "222222");
        // Deleting the first album's cover makes its download arrive only after the row that
        // showed it has been handed to the third album.
        File cover = new File(Data.getInstance().getCoverPhotoPath(), "401-5401.png");
        assertTrue(cover.delete());
        ListView list;
        // the server is slow: the first album's cover comes once the list has scrolled to the third
        synchronized (server.store()) {
            list = albumTab(main);
            // One row fills this screen, so two scrolls by a row's height bring the third album
            // into view while the lock is held.
            assertEquals(1, list.getChildCount());
            int row = list.getChildAt(0).getHeight();
            list.scrollListBy(row);
            list.scrollListBy(row);
        }
        View third = list.getChildAt(list.getChildCount() - 1);
        assertEquals("宝宝百天", text(third, R.id.album_name));
        waitFor("the first cover", cover::exists);
        handled();
        // The reused row must show the third album's own cover, not the first album's late
        // arrival.
        assertTrue(bitmap(third.findViewById(R.id.album_image)).sameAs(BitmapFactory.decodeFile(
                new File(Data.getInstance().getCoverPhotoPath(), "201-5201.png").getPath())));

        // setSelection puts the second album at the top, and idle lays the list out again.
        list.setSelection(1);
        shadowOf(getMainLooper()).idle();
        View secondCover = list.getChildAt(0).findViewById(R.id.album_image);
        assertEquals("春节", text(list.getChildAt(0), R.id.album_name));
        secondCover.performClick();
        // This first visit fetches all eight photos. Scrolling makes the grid bind cells along the
        // way.
        scrollToTheEnd(next(ShowPhotoActivity.class));
        waitFor("the photos", () -> new File(Data.getInstance().getPhotoPath()).list().length == 8);
        // the first four photos and their keys are gone from the storage again
        for (int ars = 4001; ars <= 4004; ars++) {
            assertTrue(new File(Data.getInstance().getPhotoPath(), ars + ".png").delete());
            assertTrue(new File(Data.getInstance().getKeyPath(), "402/" + ars + ".db").delete());
        }
        RecyclerView grid;
        // the server is slow: the first photos come once the grid has scrolled to the last ones
        synchronized (server.store()) {
            // The album is reopened and scrolled to the end while the lock is held, so the first
            // cells are reused before their photos come.
            secondCover.performClick();
            grid = scrollToTheEnd(next(ShowPhotoActivity.class));
        }
        waitFor("the first photos", () -> new File(Data.getInstance().getPhotoPath()).list().length == 8);
        handled();
        // Each cell still shown is checked against its own adapter position, where the photo id is
        // 4001 plus the position. No refresh layout may remain.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            int ars = 4001 + grid.getChildAdapterPosition(cell);
            assertEquals(View.GONE, cell.findViewById(R.id.layout_refresh).getVisibility());
            assertTrue("cell of " + ars, bitmap(cell.findViewById(R.id.iv_show_photo)).sameAs(
                    BitmapFactory.decodeFile(new File(Data.getInstance().getPhotoPath(), ars + ".png").getPath())));
        }
    }

    /** The finger moves the grid up to its last row, a little at a time. */
    private static RecyclerView scrollToTheEnd(ShowPhotoActivity album) {
        RecyclerView grid = album.findViewById(R.id.rv_show_photo);
        // Forty steps of 100 pixels give 4000 in all. RecyclerView stops at its end, and the small
        // steps make it reuse and bind cells as it goes.
        for (int i = 0; i < 40; i++) {
            grid.scrollBy(0, 100);
        }
        return grid;
    }

    private static Bitmap bitmap(View image) {
        // Throws ClassCastException if the image's drawable is not a BitmapDrawable, and
        // NullPointerException if it has none.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    @Test
    public void photoViewerPositionFollowsTheSwipe() {
        RecyclerView grid = openAlbum(home("13800000002", "654321")).findViewById(R.id.rv_show_photo);
        // Tapping the second cell opens the viewer showing 2/3, so the counter starts at one.
        grid.getChildAt(1).findViewById(R.id.iv_show_photo).performClick();
        PhotoActivity viewer = next(PhotoActivity.class);
        TextView position = viewer.findViewById(R.id.tv_position);
        assertEquals("2/3", position.getText().toString());

        ViewPager pager = viewer.findViewById(R.id.vp_showPhoto);
        // Ten leftward drags of 25 pixels move 250 pixels in all, which the pager must settle as a
        // move to the next page.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(-25);
        }
        pager.endFakeDrag();
        assertEquals("3/3", position.getText().toString());
        // A tap on the pager's first child view finishes the viewer.
        pager.getChildAt(0).performClick();
        assertTrue(viewer.isFinishing());
    }
}
