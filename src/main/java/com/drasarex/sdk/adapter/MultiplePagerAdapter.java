package com.drasarex.sdk.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drasarex.sdk.R;
import com.drasarex.sdk.dataManager.Data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Album covers on the AR screen's pager. Each entry is a cover's base name "<albumId>-<coverId>",
 * shown from <coverPhotoPath>/<entry>.png, or the placeholder while that file is missing.
 * With three or more albums the pager goes round: it has many pages, page i shows entry
 * i % size, and CameraFragment starts it at size * 100 so it can be swiped both ways.
 */
public class MultiplePagerAdapter extends PagerAdapter {
    /** rounds of the album list in a going-round pager: the start (100) is in the middle */
    private static final int ROUNDS = 200;

    private final List<String> data;
    private final Activity activity;

    /**
     * The entries are copied: the caller's list is refilled before it builds a new adapter, and a
     * pager's adapter must not change its count behind its back.
     */
    public MultiplePagerAdapter(List<String> data, Activity activity) {
        this.data = new ArrayList<>(data);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // With fewer than three albums each cover appears once and the pager does not go round.
        if (data.size() >= 3) {
            // Example: 5 albums give 1000 pages, and the start at 500 lies in the middle.
            return data.size() * ROUNDS;
        }
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Example: with 5 albums, page 503 shows entry 3. An empty list has no pages, so this
        // never divides by zero.
        String name = data.get(position % data.size());
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        File file = new File(Data.getInstance().getCoverPhotoPath() + File.separator + name + ".png");
        // A file that cannot be decoded also gives null and shows the placeholder.
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.mipmap.perch);
        }
        // The view that is added is also the page's key object, which isViewFromObject compares by
        // identity.
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
