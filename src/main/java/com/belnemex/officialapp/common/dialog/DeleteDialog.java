/*
 * Shows a confirm/cancel dialog built from the dialog_delete layout with the DialogStyle theme.
 * The constructor inflates the views, then attaches one shared click handler to both buttons.
 * Callers then set the message text and register an OnConfirmClickListener, whose Onclick runs
 * when confirm is tapped, while cancel only dismisses the dialog.
 */
package com.belnemex.officialapp.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belnemex.officialapp.R;

public class DeleteDialog extends Dialog {

	private Button mCancelBtn;
	
	private Button mConfirmBtn;
	
	private Context mContext;
	
	private ClickListener mListener;
	
	private OnConfirmClickListener mOnConfirmClickListener;
	
	private TextView mMessageView;
	
	private String mMessage;
	
	public DeleteDialog(Context context) {
		super(context, R.style.DialogStyle);
		mContext = context;
		// initView must run first, because initListener uses the buttons it looks up and would
		// throw a NullPointerException without them.
		initView();
		initListener();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setOnConfirmClikListener(OnConfirmClickListener listener) {
		mOnConfirmClickListener = listener;
	}
	
	public void setMessage(String message) {
		mMessage = message;
		// A null message leaves whatever text the view already shows.
		if (mMessage != null) {
			mMessageView.setText(mMessage);
		}
	}
	
	public void setMessage(int ResId) {
		// Resolves the resource through the constructor's context; an id with no string resource
		// makes getString throw rather than return null.
		mMessage = mContext.getResources().getString(ResId);
		if (mMessage != null) {
			mMessageView.setText(mMessage);
		}
	}
	
	private void initView() {
		setContentView(R.layout.dialog_delete);
		mConfirmBtn = (Button) findViewById(R.id.confirm_button);
		mCancelBtn = (Button) findViewById(R.id.cancel_button);
		mMessageView = (TextView) findViewById(R.id.delete_message_text);
		if (mMessage != null) {
			mMessageView.setText(mMessage);
		}
	}
	
	private void initListener() {
		mListener = new ClickListener();
		mConfirmBtn.setOnClickListener(mListener);
		mCancelBtn.setOnClickListener(mListener);
	}
	
	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.confirm_button:
					if (mOnConfirmClickListener != null) {
						mOnConfirmClickListener.Onclick();
						DeleteDialog.this.dismiss();
					}
					break;
				
				case R.id.cancel_button:
					DeleteDialog.this.dismiss();
					break;
			}
		}
		
	}
	
	public static interface OnConfirmClickListener {
		public void Onclick();
	}

}
