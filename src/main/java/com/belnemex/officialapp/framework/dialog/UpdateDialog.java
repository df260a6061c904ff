/*
 * Asks the user to confirm an app update, showing a version line and a list of new functions. The
 * caller sets the texts and the confirm listener, and then shows the dialog. The texts are read
 * only once, when onCreate builds the layout, so the setters must run before the dialog is first
 * shown.
 */
package com.belnemex.officialapp.framework.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belnemex.officialapp.R;

public class UpdateDialog extends Dialog {
	
	private ClickListener mListener;
	
	private Button mConfirmBtn;
	
	private Button mCancelBtn;
	
	private Context mContext;
	
	private String mVersionStr;
	
	private String mFunctionStr;
	
	private TextView mVersionTextView;
	
	private TextView mFunctionTextView;
	
	private OnConfirmClickListener mOnConfirmClickListener;
	
	
	public UpdateDialog(Context context) {
		super(context, R.style.DialogStyle);
		this.mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initListener();
	}
	
	public void setOnConfirmClikListener(OnConfirmClickListener listener) {
		mOnConfirmClickListener = listener;
	}
	
	public void setVersionInfo(String versionInfo) {
		mVersionStr = versionInfo;
	}
	
	public void setFunctionInfo(String FunctionInfo) {
		mFunctionStr = FunctionInfo;
	}
	
	private void initView() {
		setContentView(R.layout.dialog_update);
		mConfirmBtn = (Button) findViewById(R.id.confirm_button);
		mCancelBtn = (Button) findViewById(R.id.cancel_button);
		
		mVersionTextView = (TextView) findViewById(R.id.update_version_text);
		mFunctionTextView = (TextView) findViewById(R.id.new_function_text);

		// Null texts are skipped, so the layout's own text stays in place.
		if (mVersionStr != null)
			mVersionTextView.setText(mContext.getString(R.string.update_version_info, mVersionStr));
		
		if (mFunctionStr != null )
			mFunctionTextView.setText(mFunctionStr);
	}
	
	private void initListener() {
		mListener = new ClickListener();
		mConfirmBtn.setOnClickListener(mListener);
		mCancelBtn.setOnClickListener(mListener);
	}
	
	private class ClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.confirm_button:
					// The dialog closes only after a registered listener has run; with no listener
					// set, the confirm button leaves it open.
					if (mOnConfirmClickListener != null) {
						mOnConfirmClickListener.Onclick();
						dismiss();
					}
					break;
				case R.id.cancel_button:
					// Cancel closes the dialog without calling the confirm listener.
					dismiss();
					break;
				default:
					break;
			}
		}
	}
	
	public interface OnConfirmClickListener {
		public void Onclick();
	}

}
