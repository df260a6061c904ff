package com.belnemex.officialapp.photoselector.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.utils.CloseableObjectUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image of the intent's data (a file uri) and writes the crop to the file uri in the
 * "output" extra. Extras: "aspectX"/"aspectY" (the crop's shape, free when absent), "outputX"/
 * "outputY" (the written image's size, the crop's own size when absent), "outputFormat" (a
 * Bitmap.CompressFormat name, JPEG when absent). Returns RESULT_OK once the file is written; RESULT_CANCELED
 * when there is nothing to crop or the file can't be written.
 */
public class CropImage extends NoSearchActivity {
    private static final String TAG = "CropImage";
    // longest side the image is loaded at
    private static final int MAX_SIDE = 1280;

    private CropImageView mImageView;
    private Bitmap mBitmap;
    private Uri mSaveUri;
    private int mOutputX, mOutputY;
    private Bitmap.CompressFormat mOutputFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        mImageView = (CropImageView) findViewById(R.id.image);
        mSaveUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        mOutputX = getIntent().getIntExtra("outputX", 0);
        mOutputY = getIntent().getIntExtra("outputY", 0);
        String format = getIntent().getStringExtra("outputFormat");
        mOutputFormat = format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format);
        Uri data = getIntent().getData();
        mBitmap = data == null ? null : loadBitmap(data.getPath());
        if (mBitmap == null || mSaveUri == null) {
            Log.e(TAG, "nothing to crop: " + getIntent());
            finish();
            return;
        }
        mImageView.setImage(mBitmap, getIntent().getIntExtra("aspectX", 0),
                getIntent().getIntExtra("aspectY", 0));
        findViewById(R.id.back_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.confirm_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        Rect rect = mImageView.getCropRect();
        Bitmap cropped = Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(), rect.height());
        if (mOutputX > 0 && mOutputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, mOutputX, mOutputY, true);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mSaveUri.getPath());
            cropped.compress(mOutputFormat, 90, out);
            out.close();
            setResult(RESULT_OK);
        } catch (IOException e) {
            Log.e(TAG, "can't write " + mSaveUri, e);
        } finally {
            CloseableObjectUtils.close(out);
        }
        finish();
    }

    /**
     * Loads the image scaled down to MAX_SIDE and turned upright by its EXIF orientation.
     */
    private static Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException e) {
            Log.w(TAG, "no EXIF in " + path, e);
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
