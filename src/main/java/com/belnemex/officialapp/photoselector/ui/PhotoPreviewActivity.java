package com.belnemex.officialapp.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.photoselector.model.PhotoModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows photos one a page and lets the user unselect some. Extras: "photos" (the photos shown),
 * "selectedPhotos" (those selected at first, all when absent), "position" (the first page). Going
 * back returns RESULT_OK with "photos": the shown photos still selected, in their order.
 */
public class PhotoPreviewActivity extends Activity {
    private List<PhotoModel> mPhotos;
    private ArrayList<PhotoModel> mSelected;
    private ViewPager mPager;
    private TextView mIndexView;
    private CheckBox mStateView;
    private DisplayImageOptions mImageOptions;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photopreview);
        mPhotos = (List<PhotoModel>) getIntent().getSerializableExtra("photos");
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mSelected = (ArrayList<PhotoModel>) state.getSerializable("selectedPhotos");
        if (mSelected == null) {
            mSelected = new ArrayList<PhotoModel>(mPhotos);
        }
        mImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        mIndexView = (TextView) findViewById(R.id.photo_index);
        mStateView = (CheckBox) findViewById(R.id.photo_state);
        mPager = (ViewPager) findViewById(R.id.vp_base_app);
        mPager.setAdapter(new PreviewAdapter());
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showState(position);
            }
        });
        int position = getIntent().getIntExtra("position", 0);
        mPager.setCurrentItem(position);
        showState(position);
        mStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoModel photo = mPhotos.get(mPager.getCurrentItem());
                if (mStateView.isChecked()) {
                    mSelected.add(photo);
                } else {
                    mSelected.remove(photo);
                }
            }
        });
        findViewById(R.id.back_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectedPhotos", mSelected);
    }

    @Override
    public void onBackPressed() {
        ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
        for (PhotoModel photo : mPhotos) {
            if (mSelected.contains(photo)) {
                photos.add(photo);
            }
        }
        Intent data = new Intent();
        data.putExtra("photos", photos);
        setResult(RESULT_OK, data);
        finish();
    }

    private void showState(int position) {
        mIndexView.setText((position + 1) + "/" + mPhotos.size());
        mStateView.setChecked(mSelected.contains(mPhotos.get(position)));
    }

    private class PreviewAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(PhotoPreviewActivity.this).inflate(
                    R.layout.view_photopreview, container, false);
            final View loading = page.findViewById(R.id.pb_loading_vpp);
            ImageView image = (ImageView) page.findViewById(R.id.iv_content_vpp);
            ImageLoader.getInstance().displayImage("file://" + mPhotos.get(position).getOriginalPath(),
                    image, mImageOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            loading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            loading.setVisibility(View.GONE);
                        }
                    });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
