/*
 * Drops down a list of weeks 1 to 25 as a focusable popup. The owner marks the current week with
 * setCurrentWeek and learns of a tap through OnWeeKSelectListener. The adapter holds both the
 * current and the selected week. A tap moves the selection, closes the popup and then notifies the
 * listener.
 */
package com.belnemex.officialapp.timetable.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.timetable.adapter.CurrentWeekAdatper;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择周次的下拉框，标出当前周和选中的周
 */
public class WeekPicker extends PopupWindow {

	private static final int WEEK_COUNT = 25;

	private CurrentWeekAdatper mAdapter;
	private OnWeeKSelectListener mListener;

	public WeekPicker(Context context) {
		// Width comes from a dimension resource and height wraps the list; the true argument makes
		// the popup focusable.
		super(LayoutInflater.from(context).inflate(R.layout.popwindow_weeks, null),
				context.getResources().getDimensionPixelSize(R.dimen.week_popwindow_list_wight),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// a background is needed for a touch outside to dismiss the window
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);

		List<String> weeks = new ArrayList<String>();
		for (int week = 1; week <= WEEK_COUNT; week++) {
			// Labels are 1-based, so list position p shows week p + 1.
			weeks.add(context.getString(R.string.index_weeks, week));
		}
		mAdapter = new CurrentWeekAdatper(context, weeks);
		ListView listView = (ListView) getContentView().findViewById(R.id.week_list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new ItemClickListener());
	}

	/**
	 * The current week is selected too, as the timetable shows it (kept within 1..25) until
	 * another week is picked.
	 */
	public void setCurrentWeek(int week) {
		mAdapter.setCurrentWeek(week);
		// Only the selection is clamped: week 0 is passed on as current but selects week 1, and
		// week 30 selects week 25.
		mAdapter.setSelectWeek(Math.max(1, Math.min(WEEK_COUNT, week)));
	}

	public void setOnWeekSelectListener(OnWeeKSelectListener listener) {
		mListener = listener;
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The selection is updated before dismiss and the callback.
			mAdapter.setSelectWeek(position + 1);
			dismiss();
			if (mListener != null) {
				// Passes the 0-based position, so the listener must add 1 to get the week number.
				mListener.onSelect(position);
			}
		}
	}

	public interface OnWeeKSelectListener {
		void onSelect(int position);
	}
}
