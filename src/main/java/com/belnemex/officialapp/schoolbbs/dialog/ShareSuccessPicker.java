/*
 * Dialog shown after a successful share with two ways out: finish the hosting activity to go back
 * to the board, or restart MainActivity in a fresh task. The context must be an Activity, because
 * the back path casts it.
 */
package com.belnemex.officialapp.schoolbbs.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.framework.activity.MainActivity;

public class ShareSuccessPicker extends Dialog {
	private Context mContext;
	private TextView mBackBBs, mBackAddressBook;

	public ShareSuccessPicker(Context context) {
		super(context, R.style.DialogStyle);
		mContext = context;
		initView();
		initListener();
	}

	/**
	 * Every dismissal routed through dismiss also finishes the hosting activity, so closing this
	 * dialog leaves the screen that showed it.
	 */
	@Override
	public void dismiss() {
		backToBBs();
		super.dismiss();
	}


	private void initView() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.xysb_popup_share_success, null);
		setContentView(view);
		mBackBBs = (TextView)view.findViewById(R.id.back_to_bbs);
		mBackAddressBook = (TextView)view.findViewById(R.id.back_to_addressbook);
	}
	
	private void initListener() {
		ClickListener clickListener = new ClickListener();
		mBackBBs.setOnClickListener(clickListener);
		mBackAddressBook.setOnClickListener(clickListener);
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.back_to_bbs:
				backToBBs();
				break;
			case R.id.back_to_addressbook:
				backToAddressBook();
				break;
			}
		}

	}

	/**
	 * Casts the context, so constructing the dialog with a non-Activity context makes this throw
	 * ClassCastException.
	 */
	private void backToBBs() {
		((Activity)mContext).finish();
	}

	private void backToAddressBook() {
		Intent intent = new Intent();
        intent.setClass(mContext, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the existing task, so MainActivity starts as
        // the only activity in it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("intentStartActivity", 4);
        mContext.startActivity(intent);
	}

}
