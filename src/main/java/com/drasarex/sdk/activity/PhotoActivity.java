/*
 * Shows the photos of one album as a swipeable full-screen pager, with a "current/total" counter.
 * The album is picked by an index from the intent, looked up in the shared Data album list, and
 * its getArs() list backs the pages. Each page loads "<photo dir>/<id>.png" from disk, or a
 * placeholder image if that file is missing. Tapping any photo closes the screen.
 */
package com.drasarex.sdk.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.library.PhotoView;
import com.drasarex.sdk.R;
import com.drasarex.sdk.base.BaseActivity;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.entrty.AlbumList;
import com.drasarex.sdk.utils.ToastUtils;

import java.io.File;

public class PhotoActivity extends BaseActivity{

    private ViewPager viewPager;
    private TextView tvPosition;
    /**
     * Set once in initData and read later by the adapter callbacks, so every page comes from this
     * one album.
     */
    private AlbumList.ItemsBean album;
    private int position;
    /**
     * Captured once in initData and used only by the counter text; the adapter's getCount reads
     * the list size on each call instead.
     */
    private int photoCount;

    @Override
    protected View getContentView() {
        return getLayoutInflater().inflate(R.layout.activity_photo,null);
    }

    @Override
    protected void handleMessage(Message msg) {
    }

    @Override
    protected void initViews() {
        viewPager = (ViewPager)findViewById(R.id.vp_showPhoto);
        tvPosition = (TextView)findViewById(R.id.tv_position);
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initData() {
        // Both extras default to 0 when absent, which opens the first album at its first photo.
        int ablumPosition = getIntent().getIntExtra("ABLUMDID",0);
        position =getIntent().getIntExtra("ABLUMD_POSITION",0);
        album = Data.getInstance().getAlbumList().getItems().get(ablumPosition);
        photoCount = album.getArs().size();
        if(album!=null) {
            viewPager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return album.getArs().size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // instantiateItem returns the PhotoView itself as the page key, so an identity
                    // check is enough to match a view to its page.
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, final int position) {
                    PhotoView photoView = new PhotoView(PhotoActivity.this);
                    photoView.enable();
                    photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    //获取选择显示图片的地址
                    String photoPath = Data.getInstance().getPhotoPath() + File.separator + album.getArs().get(position).getId() + ".png";
                    // A missing file falls back to the placeholder image rather than passing a
                    // nonexistent path to BitmapFactory.
                    if (!new File(photoPath).exists()) {    //检查当前选择的图片是否不存在
                        //显示默认图片
                        photoView.setImageResource(R.mipmap.perch);
                    } else {
                        //解析显示图片
                        Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
                        photoView.setImageBitmap(bitmap);
                    }
                    photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    // The view must be added to the container before it is returned; destroyItem
                    // later removes this same object.
                    container.addView(photoView);
                    return photoView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The page index is zero-based but the counter is one-based. Because
                    // position+1 is added as ints before the string join, page 0 of 5 shows "1/5",
                    // not "01/5".
                    tvPosition.setText(position+1+"/"+photoCount);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // At position 0 no page change is requested, so the listener is not relied on for the
            // first label.
            if(position!=0)
            {
                viewPager.setCurrentItem(position);
            }
            // Sets the counter directly so the first displayed page has a label even without a
            // page-change event.
            tvPosition.setText(position+1+"/"+photoCount);
        }else
        {
            // Shows a short error toast and closes the screen when there is no album.
            ToastUtils.showShort(getApplicationContext(),"出现异常",false);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
