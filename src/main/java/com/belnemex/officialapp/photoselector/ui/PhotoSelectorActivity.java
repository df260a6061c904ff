package com.belnemex.officialapp.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.FileUtils;
import com.belnemex.officialapp.photoselector.crop.CropImage;
import com.belnemex.officialapp.photoselector.model.PhotoModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * Lets the user pick photos of the device's media store, newest first. Extras: "maxCount" (how many
 * may be picked, default 1), "single" (a tap picks one photo and returns), "crop" with "outputX"/
 * "outputY" (single only: the photo is first cropped to that size). Returns RESULT_OK with
 * "photos", an ArrayList of PhotoModel; in crop mode its one photo is the cropped image.
 */
public class PhotoSelectorActivity extends Activity {
    private static final int REQUEST_CROP = 1;
    private static final int COLUMNS = 3;
    private static final String KEY_SELECTED = "selected";
    private static final String KEY_CROP_PATH = "cropPath";

    private final ArrayList<String> mPaths = new ArrayList<String>();
    private ArrayList<PhotoModel> mSelected = new ArrayList<PhotoModel>();
    private boolean mSingle;
    private boolean mCrop;
    private int mMaxCount;
    private int mOutputX;
    private int mOutputY;
    // where the crop screen writes the cropped photo
    private String mCropPath;
    private TextView mConfirm;
    private PhotoAdapter mAdapter;
    private int mItemSize;
    private DisplayImageOptions mImageOptions;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoselector);
        Intent intent = getIntent();
        mSingle = intent.getBooleanExtra("single", false);
        mCrop = mSingle && intent.getBooleanExtra("crop", false);
        mMaxCount = mSingle ? 1 : intent.getIntExtra("maxCount", 1);
        mOutputX = intent.getIntExtra("outputX", 0);
        mOutputY = intent.getIntExtra("outputY", 0);
        if (savedInstanceState != null) {
            mSelected = (ArrayList<PhotoModel>) savedInstanceState.getSerializable(KEY_SELECTED);
            mCropPath = savedInstanceState.getString(KEY_CROP_PATH);
        }
        mImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        GridView grid = (GridView) findViewById(R.id.gv_photos_ar);
        int spacing = getResources().getDimensionPixelSize(R.dimen.sticky_item_horizontalSpacing);
        mItemSize = (getResources().getDisplayMetrics().widthPixels - spacing * (COLUMNS - 1)) / COLUMNS;
        loadPhotos();
        mAdapter = new PhotoAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPhotoClick(mPaths.get(position));
            }
        });

        mConfirm = (TextView) findViewById(R.id.confirm_button);
        mConfirm.setVisibility(mSingle ? View.GONE : View.VISIBLE);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPhotos(mSelected);
            }
        });
        updateConfirm();
        findViewById(R.id.back_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_SELECTED, mSelected);
        outState.putString(KEY_CROP_PATH, mCropPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CROP && resultCode == RESULT_OK) {
            ArrayList<PhotoModel> cropped = new ArrayList<PhotoModel>();
            cropped.add(toPhoto(mCropPath));
            returnPhotos(cropped);
        }
    }

    private void loadPhotos() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            // the store may still list deleted files
            if (path != null && new File(path).isFile()) {
                mPaths.add(path);
            }
        }
        cursor.close();
    }

    private void onPhotoClick(String path) {
        PhotoModel photo = toPhoto(path);
        if (mCrop) {
            startCrop(path);
            return;
        }
        if (mSingle) {
            ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
            photos.add(photo);
            returnPhotos(photos);
            return;
        }
        if (!mSelected.remove(photo)) {
            if (mSelected.size() >= mMaxCount) {
                Toast.makeText(this, getString(R.string.tip_max_pic_num, mMaxCount), Toast.LENGTH_SHORT).show();
                return;
            }
            mSelected.add(photo);
        }
        updateConfirm();
        mAdapter.notifyDataSetChanged();
    }

    private void startCrop(String path) {
        mCropPath = FileUtils.generateRandomFile(FilePathManager.getTempDirectory(), ".jpg");
        Intent intent = new Intent(this, CropImage.class);
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        intent.putExtra("aspectX", mOutputX);
        intent.putExtra("aspectY", mOutputY);
        intent.putExtra("outputX", mOutputX);
        intent.putExtra("outputY", mOutputY);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCropPath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
        startActivityForResult(intent, REQUEST_CROP);
    }

    private void updateConfirm() {
        mConfirm.setText(getString(R.string.confirm_pic_num, mSelected.size(), mMaxCount));
        mConfirm.setEnabled(!mSelected.isEmpty());
    }

    private void returnPhotos(ArrayList<PhotoModel> photos) {
        Intent data = new Intent();
        data.putExtra("photos", photos);
        setResult(RESULT_OK, data);
        finish();
    }

    private static PhotoModel toPhoto(String path) {
        PhotoModel photo = new PhotoModel();
        photo.setOriginalPath(path);
        return photo;
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPaths.size();
        }

        @Override
        public String getItem(int position) {
            return mPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PhotoSelectorActivity.this).inflate(
                        R.layout.layout_photoitem, parent, false);
                convertView.getLayoutParams().height = mItemSize;
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.iv_photo_lpsi);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.cb_photo_lpsi);
            String path = getItem(position);
            // the loader reads "file://" paths as they are, undecoded
            ImageLoader.getInstance().displayImage("file://" + path, image, mImageOptions);
            check.setVisibility(mSingle ? View.GONE : View.VISIBLE);
            check.setChecked(mSelected.contains(toPhoto(path)));
            return convertView;
        }
    }
}
