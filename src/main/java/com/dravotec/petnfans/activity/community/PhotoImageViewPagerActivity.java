package com.dravotec.petnfans.activity.community;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoImageViewPagerActivity extends BaseActivity {

    private JSONArray photos;
    private HackyViewPager viewPager;

    public PhotoImageViewPagerActivity() {
        super("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_image_view_pager);

        try {
            photos = new JSONArray(getIntent().getStringExtra("json"));
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }

        viewPager = (HackyViewPager) findViewById(R.id.photo_image_view_pager_pager);
        viewPager.setAdapter(new PhotoPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        int index = getIntent().getIntExtra("SELECTINDEX", 0);
        viewPager.setCurrentItem(index, false);
        showPosition(viewPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.rootView));
    }

    private void showPosition(int position) {
        setTitle((position + 1) + " / " + photos.length());
    }

    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photos.length();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageLoader.displayImage(photos.optJSONObject(position).optString("full_url"), imageView, displayOptions);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
