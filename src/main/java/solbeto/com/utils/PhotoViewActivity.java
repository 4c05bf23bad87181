/*
 * Full-screen image pager. initView reads the image URLs and the optional titles from the starting
 * intent. The pager builds one ImageView per page as it asks for it and loads that image with
 * Glide. A caption is kept in step with the selected page, and the close button finishes the
 * screen.
 */
package solbeto.com.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import solbeto.com.R;
import solbeto.com.mode.BaseActivity;

import java.util.ArrayList;

/**
 * Swipes through the images of IMAGE_URL_LIST_KEY from the one at CURRENT_POINT_KEY, showing the
 * current image's title from image_title, or its number when no titles are given.
 */
public class PhotoViewActivity extends BaseActivity {
    private ArrayList<String> images;
    private ArrayList<String> titles;
    private TextView mTitle;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_photo_view);
    }

    @Override
    protected void initView() {
        images = getIntent().getStringArrayListExtra("IMAGE_URL_LIST_KEY");
        titles = getIntent().getStringArrayListExtra("image_title");
        mTitle = findViewById(R.id.photo_title);
        findViewById(R.id.out_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ViewPager pager = findViewById(R.id.vp_photo);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            // instantiateItem returns the ImageView itself as the page key, so a page matches only
            // its own view.
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(PhotoViewActivity.this);
                // Glide loads the image asynchronously, tied to this activity's lifecycle.
                Glide.with(PhotoViewActivity.this).load(images.get(position)).into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
        // The start page is set after the listener is added. For index 0 the current item doesn't
        // change, so no selection event comes, which is why showTitle is also called directly.
        int current = getIntent().getIntExtra("CURRENT_POINT_KEY", 0);
        pager.setCurrentItem(current);
        showTitle(current);
    }

    /**
     * With titles, the caption is the title at the same index as the image. Without them it is a
     * 1-based count: position 2 of 5 images gives "3/5".
     */
    private void showTitle(int position) {
        if (titles != null) {
            mTitle.setText(titles.get(position));
        } else {
            mTitle.setText((position + 1) + "/" + images.size());
        }
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initTitle() {

    }
}
