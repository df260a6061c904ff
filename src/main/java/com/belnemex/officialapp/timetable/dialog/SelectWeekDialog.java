/*
 * Lets the user toggle weeks 1 to 25 in a grid and, on confirm, passes the chosen weeks as
 * comma-separated text to the registered listener. mWeeks is the shared state: the constructor
 * fills it, grid taps flip it and the confirm button reads it. An empty selection is refused with
 * a toast.
 */
package com.belnemex.officialapp.timetable.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.timetable.adapter.SelectWeekAdapter;

/**
 * 选择上课周次的对话框：点击一周选中或取消，确定时返回以逗号分隔的周次，如 "1,2,3"
 */
public class SelectWeekDialog extends Dialog {

	private static final int WEEK_COUNT = 25;

	private SparseBooleanArray mWeeks = new SparseBooleanArray();
	private SelectWeekAdapter mAdapter;
	private OnConfirmClickListener mListener;

	public SelectWeekDialog(Context context) {
		super(context, R.style.DialogStyle);
		setContentView(R.layout.dialog_week_number);
		// Every week starts unselected, so each key from 1 to WEEK_COUNT exists before the
		// defaults are applied.
		for (int week = 1; week <= WEEK_COUNT; week++) {
			mWeeks.put(week, false);
		}
		// Each entry of default_weeks must parse as an integer, or the constructor throws
		// NumberFormatException. An entry above 25 is stored but not read by the confirm loop.
		for (String week : context.getString(R.string.default_weeks).split(",")) {
			mWeeks.put(Integer.parseInt(week), true);
		}
		mAdapter = new SelectWeekAdapter(context, mWeeks);
		GridView gridView = (GridView) findViewById(R.id.week_gridview);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid position is 0-based, so position 0 toggles week 1; the updated map is then
				// passed back to the adapter.
				mWeeks.put(position + 1, !mWeeks.get(position + 1));
				mAdapter.notifyDataSetChanged(mWeeks);
			}
		});

		ClickListener listener = new ClickListener();
		findViewById(R.id.cancel_button).setOnClickListener(listener);
		findViewById(R.id.confirm_button).setOnClickListener(listener);
	}

	public void setOnConfirmClikListener(OnConfirmClickListener listener) {
		mListener = listener;
	}

	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.confirm_button) {
				StringBuilder weeks = new StringBuilder();
				for (int week = 1; week <= WEEK_COUNT; week++) {
					if (mWeeks.get(week)) {
						// The comma goes before every week but the first, so weeks 2, 5 and 9 give
						// "2,5,9".
						weeks.append(weeks.length() > 0 ? "," : "").append(week);
					}
				}
				if (weeks.length() == 0) {
					ToastUtils.showToast(getContext(), R.string.week_num_null);
					// Returning before dismiss leaves the dialog open for another choice.
					return;
				}
				if (mListener != null) {
					mListener.Onclick(weeks.toString());
				}
			}
			dismiss();
		}
	}

	public interface OnConfirmClickListener {
		void Onclick(String week);
	}
}
