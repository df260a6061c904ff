/*
 * A full-screen popup that shows semesters in a grid and reports the tapped grid position to one
 * registered listener. The constructor inflates the layout and attaches the adapter before it
 * wires the click listeners. `refreshData` swaps the list the adapter shows. The listener only
 * gets an index, so the caller must map it to the same list it last passed in. Tapping the outer
 * layout dismisses the popup.
 */
package com.belnemex.officialapp.courseResult.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.SemesterDetail;
import com.belnemex.officialapp.courseResult.adapter.SemesterAdapter;

import java.util.List;

public class SemesterPicker extends PopupWindow {
	private Context mContext;
	private SemesterAdapter mAdapter;
	private List<SemesterDetail> mSemesterList;
	private OnSemesterSelectListener mSemesterSelectListener;

	private LinearLayout mPupupWiondowLayout;
	private GridView mSemesterGridView;

	/**
	 * `initView` must run before `initListener`, because the listeners attach to the views that
	 * `initView` finds.
	 */
	public SemesterPicker(Context context) {
		mContext = context;
		mAdapter = new SemesterAdapter(mContext);
		initView();
		initListener();
	}

	private void initView() {
		View view = LayoutInflater
				.from(mContext)
				.inflate(
						R.layout.popupwindow_semester, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Being focusable lets the popup take key events such as Back. Being outside-touchable
		// with a background set lets touches outside the content close it.
		setFocusable(true);
		setBackgroundDrawable(mContext.getResources().getDrawable(
				R.drawable.shape_popupwindow));
		setOutsideTouchable(true);

		mPupupWiondowLayout = (LinearLayout) view.findViewById(R.id.popup_layout);
		mSemesterGridView = (GridView) view.findViewById(R.id.semester_grid);
		mSemesterGridView.setAdapter(mAdapter);
	}

	private void initListener() {
		mSemesterGridView.setOnItemClickListener(new ItemClickListener());
		// A tap on the root layout around the grid closes the popup. Grid items report through
		// `ItemClickListener` instead.
		mPupupWiondowLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Keeps the same list reference the adapter gets, so positions reported by `onSelect` index
	 * this list.
	 */
	public void refreshData(List<SemesterDetail> SemesterList) {
		mSemesterList = SemesterList;
		mAdapter.refreshData(mSemesterList);

	}

	public void setOnSemesterSelectListener(OnSemesterSelectListener l) {
		mSemesterSelectListener = l;
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// With no listener set, taps are ignored. The popup is never dismissed from here, so
			// closing it after a selection is the caller's job.
			if (mSemesterSelectListener != null) {
				mSemesterSelectListener.onSelect(position);
			}
		}
	}

	public interface OnSemesterSelectListener {
		void onSelect(int position);
	}
}
