/*
 * Shows a full-screen popup with one centred text row per string in the things_type_list array and
 * hands the chosen string back to the caller. Construction runs in this order: inflate and
 * configure the window, attach the listeners, then fill the adapter; the later steps depend on
 * views found by the first. A row tap reports its index and text to the optional
 * OnItemSelectListener and then closes the popup, while a tap on the picker layout just closes it.
 */
package com.belnemex.officialapp.lostThing.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnemex.officialapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThingsTypePicker extends PopupWindow {

	private Context mContext;
	private LinearLayout mPickerLayout;
	private ListView mTypeView;
	/**
	 * Backing data for TextAdapter; fillData assigns a fresh list, filled in resource order.
	 */
	private List<String> mTypeList;
	/**
	 * May stay null, in which case a selection simply closes the window.
	 */
	private OnItemSelectListener mItemSelectListener;
	private TextAdapter mAdapter;

	public interface OnItemSelectListener {
		/**
		 * potision counts from zero; selString is the text shown on that row.
		 */
		void onSelect(int potision, String selString);
	}

	public void setOnItemSelectListener(OnItemSelectListener l) {
		mItemSelectListener = l;
	}

	public ThingsTypePicker(Context context) {
		super();
		mContext = context;
		mTypeList = new ArrayList<String>();
		// The view lookups happen here and must come before initListener and fillData, which use
		// mPickerLayout and mTypeView.
		initView();
		initListener();
		fillData();
	}

	private void fillData() {
		mTypeList = new ArrayList<String>();
		String[] array = mContext.getResources().getStringArray(
				R.array.things_type_list);
		// With an empty array the list has no rows and no selection can happen.
		Collections.addAll(mTypeList, array);
		mAdapter = new TextAdapter();
		mTypeView.setAdapter(mAdapter);
	}

	private void initView() {
		View contentView;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// No parent is given, so the window's width and height, set next, size the content.
		contentView = inflater.inflate(R.layout.swzl_picker_things_type, null);
		setContentView(contentView);

		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.MATCH_PARENT);
		// Being focusable, outside-touchable and backed by a drawable lets the popup close on the
		// back key or an outside touch.
		this.setFocusable(true);
		this.setAnimationStyle(android.R.style.Animation_Dialog);
		this.setBackgroundDrawable(mContext.getResources().getDrawable(
				R.drawable.shape_popupwindow));
		this.setOutsideTouchable(true);

		mTypeView = (ListView) contentView
				.findViewById(R.id.things_type_listview);
		mPickerLayout = (LinearLayout) contentView
				.findViewById(R.id.picker_layout);
	}

	private void initListener() {
		mPickerLayout.setOnClickListener(new ClickListener());
		mTypeView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int potision,
					long id) {
				if (mItemSelectListener != null) {
					// The reported string is the adapter item at the tapped index; index 0 gives
					// the array's first string.
					mItemSelectListener.onSelect(potision, mAdapter.getItem(potision));
				}
				// The popup closes even when no listener is registered.
				dismiss();
			}
		});
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			// In the shown code this listener is attached only to the picker layout, so the
			// default branch does nothing.
			switch (view.getId()) {
			// close popupwindow
			case R.id.picker_layout:
				dismiss();
				break;
			default:
				break;

			}

		}
	}
	
	private class TextAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mTypeList.size();
		}

		@Override
		public String getItem(int potision) {
			return mTypeList.get(potision);
		}

		@Override
		public long getItemId(int potision) {
			// The item id equals the position.
			return potision;
		}

		@Override
		public View getView(int potision, View view, ViewGroup parent) {
			// Size, gravity, colour and text size are set only when a row is first created; reused
			// rows keep them and only have their text replaced.
			if (view == null) {
				view = new TextView(mContext);
				TextView itemView = (TextView) view;
				itemView.setMinimumHeight(mContext.getResources()
						.getDimensionPixelOffset(R.dimen.things_type_picker_item_height));
				itemView.setWidth(LayoutParams.MATCH_PARENT);
				itemView.setGravity(Gravity.CENTER);
				itemView.setTextColor(Color.parseColor("#333333"));
				// The resource is already converted to pixels, so the size is given in PX units to
				// avoid a second scaling.
				itemView.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						mContext.getResources().getDimensionPixelOffset(R.dimen.things_type_picker_textSize));
			}
			TextView itemView = (TextView) view;
			itemView.setText(getItem(potision));
			
			return view;
		}
		
	}

}
