/*
 * Shows a swipeable full-screen gallery of images passed in as JSON in the intent extras, opening
 * at a given index. onCreate parses the extras, builds the pager and the long-press picker, then
 * inflates one page view per image and tags it with its ImagePath. Images are fetched lazily:
 * downloadImage runs for page 0 directly when that is the start page, and otherwise each time the
 * pager reports a selected page. A tap on a page or on the photo closes the activity, and a long
 * press on a photo whose bitmap has arrived opens the picker with that bitmap.
 */
package com.belnemex.officialapp.schoolbbs.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.ImagePath;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.FixedViewPager;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.schoolbbs.dialog.ImageOperationPicker;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * @ClassName: ImageShowActivity
 * @Description: 显示图片的页面
 */
public class ImageShowActivity extends Activity
{

    /**
     * Extra key holding an ImagePath.ImagePathList serialized to JSON.
     */
    public static final String KEY_IMAGE_LIST = "imageList";

    /**
     * Extra key for the index of the image to show first.
     */
    public static final String KEY_IMAGE_POSITION = "imagePosition";


    private TextView mConutText;

    private FixedViewPager mImagePager;


    /**
     * Start index; it stays 0 when the list extra is absent or empty, because it is read only
     * together with the list.
     */
    private int mPosition;

    private CustomerViewPagerAdapter mAdapter;

    private List<ImagePath> mImageList;

    /**
     * One inflated page per entry of mImageList, in the same order, so pager positions index both
     * lists alike.
     */
    private List<View> mImageViewList;

    private ImageOperationPicker mPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initIntentData();
        initView();
        initListener();
        setImageList();
    }

    private void initIntentData()
    {
        String dataGson=getIntent().getExtras().getString(KEY_IMAGE_LIST);
        if(!StringUtils.isNullOrEmpty(dataGson))
        {
            ImagePath.ImagePathList imagePathList=GsonUtils.parseJson(dataGson,ImagePath.ImagePathList.class);
            mImageList=imagePathList.data;
            mPosition= getIntent().getExtras().getInt(KEY_IMAGE_POSITION);
        }
    }


    private void initView()
    {
        setContentView(R.layout.xysb_activity_imagepager);
        mImagePager = (FixedViewPager)findViewById(R.id.iamge_pager);
        mConutText = (TextView) findViewById(R.id.image_count_view);
        mImagePager.setOffscreenPageLimit(getResources().getDimensionPixelOffset(R.dimen.padding_or_margin_01));
        mImagePager.setOnPageChangeListener(new PageChangeListener());
        // Created once and reused for every long press on any page.
        mPicker=new ImageOperationPicker(this);
    }

    private void initListener()
    {

    }

    /** 
     * @Title: downloadImage 
     * @Description: 下载指定位置的图片 
     * @param position 图片所在的位置 
     * @return void    返回类型 
     */
    private void downloadImage(int position)
    {
        // The page view's tag is the ImagePath set in setImageList, which supplies the URL below.
        View view=mImageViewList.get(position);
        final PhotoView imageView=(PhotoView)view.findViewById(R.id.load_image);
        final ProgressBar progressBar=(ProgressBar)view.findViewById(R.id.load_progress);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        final ImagePath topicImage=(ImagePath)view.getTag();
        // Both size bounds are the screen width.
        ImageDownloader downLoadHead=new ImageDownloader(this, ImageDownloader.ImageType.TOPIC_IMAGE,DensityUtils.getScreenWidth(this),DensityUtils.getScreenWidth(this));
        // A one-element array lets the anonymous listeners share and update the bitmap, since
        // captured locals must be effectively final.
        final Bitmap[] loadedBitmap = new Bitmap[1];
        downLoadHead.setOnDownloadListener(new ImageDownloader.onDownloadListener()
        {
            @Override
            public void onSuccess(Bitmap bitmap)
            {
                loadedBitmap[0] = bitmap;
                imageView.setImageBitmap(bitmap);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailed()
            {
                ToastUtils.showToast(ImageShowActivity.this,R.string.image_load_failed);
                progressBar.setVisibility(View.GONE);
            }
        });
        // A non-null return is shown at once; results delivered later arrive through onSuccess or
        // onFailed above.
        final Bitmap bitmap = downLoadHead.downloadImage(topicImage.imageUrl);
        if (bitmap != null)
        {
            loadedBitmap[0] = bitmap;
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
        }
        // Listeners are attached afresh on every call, so selecting a page again also starts a new
        // download with new listeners.
        imageView.setOnViewTapListener(new ViewTapListener());
        imageView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // The picker opens for a bitmap that downloadImage returned directly here or
                // that was passed to onSuccess.
                if (loadedBitmap[0] != null)
                {
                    mPicker.setImageData(loadedBitmap[0]);
                    mPicker.showAtLocation(v,Gravity.CENTER, 0, 0);
                }
                return true;
            }
        });
        // Counter is 1-based, e.g. position 2 of 5 images shows "3/5"; it changes only when
        // downloadImage runs.
        mConutText.setText((position + 1) + "/" +mImageList.size());
    }

    private void setImageList()
    {
        View view;
        mImageViewList = new ArrayList<View>();
        for (ImagePath topicImage : mImageList)
        {
            view = LayoutInflater.from(this).inflate(R.layout.xysb_view_load_image, null);
            // The tag is how downloadImage finds which image a page shows.
            view.setTag(topicImage);
            view.setOnClickListener(new ClickListener());
            mImageViewList.add(view);
        }

        // Page 0 must be loaded here because the pager already sits on item 0, so
        // setCurrentItem(0) changes no page; any other start index is loaded from onPageSelected.
        if (mPosition == 0)
        {
            downloadImage(mPosition);
        }

        mAdapter = new CustomerViewPagerAdapter(mImageViewList);
        mImagePager.setAdapter(mAdapter);
        mImagePager.setCurrentItem(mPosition);
    }

    private class ClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            finish();
        }

    }


    private class CustomerViewPagerAdapter extends PagerAdapter
    {

        private List<View> mViewList;

        public CustomerViewPagerAdapter(List<View> viewList)
        {
            // Keeps the activity's own list, so pages are the same view objects downloadImage
            // looks up.
            mViewList = viewList;
        }

        @Override
        public int getCount()
        {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Views are kept in the list when removed, so a page coming back is re-added with its
            // image already set.
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView(mViewList.get(position));
        }

    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener
    {

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            // Every selection downloads again, including pages already shown.
            downloadImage(position);
        }

    }

    private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener
    {

        @Override
        public void onViewTap(View view, float x, float y)
        {
            finish();
        }

    }

}
