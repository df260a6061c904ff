/*
 * Full-screen popup that lets the user save a bitmap to shared storage. setImageData must be
 * called before the save option is tapped, because savePhoto compresses mBitmap. Taps on the
 * backdrop or the cancel button just close the popup. Saving writes a JPEG into a folder on
 * external storage, adds it to the media store, asks the media scanner to index the file, shows a
 * toast with the path, and then closes.
 */
package com.belnemex.officialapp.schoolbbs.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.utils.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageOperationPicker extends PopupWindow {
    private Context mContext;
    private LinearLayout mLayout;
    private Button mCancelBtn;
    private TextView mSavePhoto;

    /**
     * Folder directly under the external storage root that receives every saved photo.
     */
    private final String SAVE_PHOTO_FOLDER = "SchoolPhotos";
    private Bitmap mBitmap;

    public ImageOperationPicker(Context context) {

        mContext = context;
        initView();
        initListener();
    }

    public void setImageData(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    private void initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.xysb_popup_image_operation, null);
        setContentView(view);
        setAnimationStyle(android.R.style.Animation_Dialog);
        setWidth(LayoutParams.FILL_PARENT);
        setHeight(LayoutParams.FILL_PARENT);
        // Focus, outside touch and a background drawable are set together so the popup can react
        // to the back key and to touches outside it.
        setFocusable(true);
        setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_popupwindow));
        setOutsideTouchable(true);

        mLayout = (LinearLayout)view.findViewById(R.id.popup_layout);
        mCancelBtn = (Button)view.findViewById(R.id.cancel_button);
        mSavePhoto = (TextView)view.findViewById(R.id.save_photo_view);
    }

    private void initListener() {
        ClickListener clickListener = new ClickListener();
        mLayout.setOnClickListener(clickListener);
        mCancelBtn.setOnClickListener(clickListener);
        mSavePhoto.setOnClickListener(clickListener);
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The backdrop layout fills the screen, so a tap around the menu closes it the
                // same way cancel does.
                case R.id.popup_layout:
                case R.id.cancel_button:
                    dismiss();
                    break;
                case R.id.save_photo_view:
                    savePhoto();
                    break;
            }
        }

    }

    private void savePhoto() {
        File appDir = new File(Environment.getExternalStorageDirectory(), SAVE_PHOTO_FOLDER);
        // mkdir creates a single level and its result is not checked; if the folder cannot be
        // made, opening the stream below throws FileNotFoundException.
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The current time in milliseconds keeps names distinct between saves; two saves within
        // the same millisecond would reuse one name.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting and produces the largest file.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // 其次把文件插入到系统图库
        String fileAbsolutPath = file.getAbsolutePath();
        // A failure here is only logged; the scan broadcast, toast and dismiss still follow.
        try {
            MediaStore.Images.Media
                    .insertImage(mContext.getContentResolver(), fileAbsolutPath, fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // 最后通知图库更新
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileAbsolutPath)));

        ToastUtils.showToast(mContext, mContext.getString(R.string.save_photo_to, fileAbsolutPath));

        dismiss();
    }
}
