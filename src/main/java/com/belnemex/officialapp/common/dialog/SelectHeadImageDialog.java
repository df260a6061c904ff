/*
 * Presents two tappable options, the take_picture and local_picture views of the dialog_headimage
 * layout, in a DialogStyle-themed dialog. The constructor inflates the layout and wires one shared
 * click handler to both views. Each tap is forwarded to that option's own listener, if one was
 * registered, and then the dialog closes.
 */
package com.belnemex.officialapp.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belnemex.officialapp.R;

public class SelectHeadImageDialog extends Dialog {

	private TextView mPhotographView;
	
	private TextView mLocalPictureView;
	
	private OnTakePictureListener mTakePictrueListener;
	
	private OnLocalPitureListener mLocalPitureListener;
	
	private ClickListener mClickListener;
	
	public SelectHeadImageDialog(Context context) {
		super(context, R.style.DialogStyle);
		// Order matters here, since initListener attaches to the views that initView finds.
		initView();
		initListener();
	}
	
	public void setOnTakePictureClickListener(OnTakePictureListener l) {
		mTakePictrueListener = l;
	}
	
	public void setOnLocalPitureClickListener(OnLocalPitureListener l) {
		mLocalPitureListener = l;
	}
	
	private void initView() {
		setContentView(R.layout.dialog_headimage);
		mPhotographView = (TextView) findViewById(R.id.take_picture);
		mLocalPictureView = (TextView) findViewById(R.id.local_picture);
	}
	
	private void initListener() {
		mClickListener = new ClickListener();
		mPhotographView.setOnClickListener(mClickListener);
		mLocalPictureView.setOnClickListener(mClickListener);
	}
	
	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.take_picture:
					if (mTakePictrueListener != null) {
						mTakePictrueListener.onClick();
					}
					// Dismissal does not depend on a listener being set, so a tap closes the
					// dialog even when nothing handles it.
					SelectHeadImageDialog.this.dismiss();
					break;
					
				case R.id.local_picture:
					if (mLocalPitureListener != null) {
						mLocalPitureListener.onClick();
					}
					SelectHeadImageDialog.this.dismiss();
					break;
					
			}
		}
		
	}
	
	public static interface OnTakePictureListener {
		public void onClick();
	}
	
	public static interface OnLocalPitureListener {
		public void onClick();
	}
}
