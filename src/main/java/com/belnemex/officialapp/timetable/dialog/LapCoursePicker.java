/*
 * Pops up full-screen to page through courses that share a time slot, one tinted page per course.
 * refreshdata installs a new adapter over a copy of the given list. Each page shows the course
 * name, room and teacher. Tapping a page opens that course's details screen and closes the popup.
 */
package com.belnemex.officialapp.timetable.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.timetable.activities.CourseDetailsActivty;

import java.util.ArrayList;
import java.util.List;

/**
 * 同一时间有多门课程时，逐页显示这些课程，点击一门打开它的详情
 */
public class LapCoursePicker extends PopupWindow {

	/**
	 * Pages cycle through these six backgrounds by position: index 6, the seventh page, uses the
	 * first one again.
	 */
	private static final int[] COURSE_BACKGROUNDS = {R.drawable.shape_course_bg01,
			R.drawable.shape_course_bg02, R.drawable.shape_course_bg03, R.drawable.shape_course_bg04,
			R.drawable.shape_course_bg05, R.drawable.shape_course_bg06};

	private Context mContext;
	private ViewPager mViewPager;

	public LapCoursePicker(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.popupwindow_lapcourse, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		mContext = context;
		// On older platforms PopupWindow handles back and outside touches only when a background
		// is set; a transparent one adds no visible frame.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mViewPager = (ViewPager) getContentView().findViewById(R.id.lap_view_pager);
		// a tap beside the pages closes the picker
		getContentView().findViewById(R.id.popup_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void refreshdata(List<Course> courses) {
		// The copy keeps later changes to the caller's list away from the adapter, which would
		// otherwise need notifyDataSetChanged.
		mViewPager.setAdapter(new LapCourseAdapter(new ArrayList<Course>(courses)));
	}

	private void showCourseDetails(Course course) {
		Intent intent = new Intent(mContext, CourseDetailsActivty.class);
		intent.putExtra("scheduleId", course.scheduleId);
		// A course that carries a student id is treated as a custom course.
		intent.putExtra("isCustom", (course.stuId == null ? false : true));
		intent.putExtra("courseName", course.courseName);
		mContext.startActivity(intent);
		// Dismissed after the activity starts, so the picker is not still showing when the user
		// returns.
		dismiss();
	}

	private class LapCourseAdapter extends PagerAdapter {
		private List<Course> mCourses;

		public LapCourseAdapter(List<Course> courses) {
			mCourses = courses;
		}

		@Override
		public int getCount() {
			return mCourses.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is its own key object, since instantiateItem returns the TextView.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final Course course = mCourses.get(position);
			TextView page = new TextView(mContext);
			page.setGravity(Gravity.CENTER);
			page.setTextColor(mContext.getResources().getColorStateList(R.color.selector_course_word));
			page.setBackgroundResource(COURSE_BACKGROUNDS[position % COURSE_BACKGROUNDS.length]);
			// A missing room or teacher shows as an empty value after its label, not as "null";
			// courseName is used as it stands.
			page.setText(course.courseName + "\n" + mContext.getString(R.string.colon_classroom,
					course.room == null ? "" : course.room) + "\n" + mContext.getString(
					R.string.colon_teacher, course.teacherName == null ? "" : course.teacherName));
			page.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCourseDetails(course);
				}
			});
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages the pager releases are removed here and rebuilt by instantiateItem when they
			// are needed again.
			container.removeView((View) object);
		}
	}
}
