/*
 * Shows two tabs over one fragment container. The first is a school-course search that receives
 * the launching intent's extras as its arguments; the second is a custom-course page. selectTab
 * highlights the chosen tab's label and underline, and it switches fragments only when the chosen
 * one is not added yet, so tapping the open tab again changes nothing. The school tab is selected
 * at start.
 */
package com.belnemex.officialapp.timetable.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.timetable.fragment.CustomCourseFragment;
import com.belnemex.officialapp.timetable.fragment.OfficialCourseFragment;
import com.belnemex.officialapp.common.utils.UIUtils;

/**
 * 添加课程：“学校课程”页搜索课表，“自定义课程”页管理自己的课程
 */
public class AddingCourseActivity extends Activity {

	private TextView mSchoolCourseText, mCustomerCourseText;
	private View mSchoolCourseLine, mCustomerCourseLine;

	private OfficialCourseFragment mOfficialCourseFragment;
	private CustomCourseFragment mCustomCourseFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adding_course);
		mSchoolCourseText = (TextView) findViewById(R.id.school_course_text);
		mSchoolCourseLine = findViewById(R.id.school_course_line);
		mCustomerCourseText = (TextView) findViewById(R.id.customer_course_text);
		mCustomerCourseLine = findViewById(R.id.customer_course_line);

		ClickListener listener = new ClickListener();
		findViewById(R.id.back_image).setOnClickListener(listener);
		findViewById(R.id.school_course_area).setOnClickListener(listener);
		findViewById(R.id.customer_course_area).setOnClickListener(listener);

		// The search is preset with the day, lecture and week the timetable was opened from.
		mOfficialCourseFragment = new OfficialCourseFragment();
		// getExtras returns null when the intent carries no extras; the fragment then has no
		// arguments.
		mOfficialCourseFragment.setArguments(getIntent().getExtras());
		mCustomCourseFragment = new CustomCourseFragment();
		selectTab(true);
	}

	private void selectTab(boolean official) {
		mSchoolCourseText.setSelected(official);
		// INVISIBLE rather than GONE keeps the hidden underline's space, so the tab row keeps its
		// layout when the selection changes.
		mSchoolCourseLine.setVisibility(official ? View.VISIBLE : View.INVISIBLE);
		mCustomerCourseText.setSelected(!official);
		mCustomerCourseLine.setVisibility(official ? View.INVISIBLE : View.VISIBLE);
		Fragment fragment = official ? mOfficialCourseFragment : mCustomCourseFragment;
		Fragment other = official ? mCustomCourseFragment : mOfficialCourseFragment;
		// The isAdded check keeps a second tap on the open tab from adding the same fragment
		// again. On the first call the other fragment, not added yet, is passed as the one to
		// leave.
		if (!fragment.isAdded()) {
			UIUtils.switchFragment(getFragmentManager(), R.id.fragment_container, fragment, other);
		}
	}

	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_image:
				finish();
				break;
			case R.id.school_course_area:
				selectTab(true);
				break;
			case R.id.customer_course_area:
				selectTab(false);
				break;
			default:
				break;
			}
		}
	}
}
