/*
 * Shows three wheels (weekday, first lecture and last lecture) and, on confirm, hands the chosen
 * names and numbers to the listener set with setOnConfirmClikListener. The constructor builds the
 * lecture labels, sets up every wheel through initWheel, then ties the two lecture wheels together
 * so the range stays ordered. Either button closes the dialog.
 */
package com.belnemex.officialapp.timetable.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.belnemex.officialapp.R;

/**
 * 选择星期和节次（第几节到第几节）的对话框
 */
public class LectureChoiceDialog extends Dialog {

	/**
	 * Both lecture wheels run from 1 to this count.
	 */
	private static final int LECTURE_COUNT = 12;

	private NumberPicker mDayOfWeekWheel;
	private NumberPicker mBeginWheel;
	private NumberPicker mEndWheel;
	/**
	 * Ordered from Monday, so day wheel value n names mDayNames[n - 1].
	 */
	private String[] mDayNames;
	private OnConfirmClickListener mListener;

	public LectureChoiceDialog(Context context) {
		super(context, R.style.DialogStyle);
		setContentView(R.layout.dialog_lectrue_number);
		mDayNames = context.getResources().getStringArray(R.array.week_name_list_monday);
		String[] lectures = new String[LECTURE_COUNT];
		for (int i = 0; i < LECTURE_COUNT; i++) {
			lectures[i] = context.getString(R.string.lecture_num_value, i + 1);
		}
		mDayOfWeekWheel = initWheel(R.id.dayofweek_wheel, mDayNames);
		mBeginWheel = initWheel(R.id.begin_wheel, lectures);
		mEndWheel = initWheel(R.id.end_wheel, lectures);
		// the end lecture never comes before the begin lecture
		mBeginWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Moving begin past end drags end along: begin 5 with end 3 sets end to 5.
				if (mEndWheel.getValue() < newVal) {
					mEndWheel.setValue(newVal);
				}
			}
		});
		mEndWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Likewise, moving end below begin pulls begin down: end 2 with begin 4 sets begin
				// to 2.
				if (mBeginWheel.getValue() > newVal) {
					mBeginWheel.setValue(newVal);
				}
			}
		});

		ClickListener listener = new ClickListener();
		findViewById(R.id.cancel_button).setOnClickListener(listener);
		findViewById(R.id.confirm_button).setOnClickListener(listener);
	}

	public void setOnConfirmClikListener(OnConfirmClickListener listener) {
		mListener = listener;
	}

	/**
	 * Wheel values are 1-based, from 1 to values.length, with values[i] shown for value i + 1.
	 * Wrapping is off, so the last entry never scrolls round to the first.
	 */
	private NumberPicker initWheel(int id, String[] values) {
		NumberPicker wheel = (NumberPicker) findViewById(id);
		wheel.setMinValue(1);
		wheel.setMaxValue(values.length);
		wheel.setDisplayedValues(values);
		wheel.setWrapSelectorWheel(false);
		return wheel;
	}

	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Cancel, and confirm with no listener, only dismiss. The listener is called before
			// the dialog is dismissed.
			if (v.getId() == R.id.confirm_button && mListener != null) {
				int day = mDayOfWeekWheel.getValue();
				mListener.Onclick(mDayNames[day - 1], day, mBeginWheel.getValue(), mEndWheel.getValue());
			}
			dismiss();
		}
	}

	public interface OnConfirmClickListener {
		void Onclick(String dayofWeek, int dayofWeekNumber, int beginLecture, int endLecture);
	}
}
