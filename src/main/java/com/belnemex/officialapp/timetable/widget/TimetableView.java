/*
 * Builds a week grid entirely in code: a header row, then a body with an index column and seven
 * day FrameLayouts. Course blocks are laid over the empty cells by top margin. setData rebuilds
 * every block from a copy of the course list, which isOverlapped and deleteCourse read later. The
 * selected cell and the visible delete button are view-wide state. Cell taps, course taps, long
 * presses and setData all clear or move them, so at most one of each exists at a time.
 */
package com.belnemex.officialapp.timetable.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.common.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 周课表：表头是月份和本周七天的日期，下面是按节次排列的格子和课程块。
 * Days run Monday (1) to Sunday (7) and lectures from 1 to LECTURE_COUNT. A first tap on an empty
 * cell selects it, a second tap reports it; a long press on a course shows its delete button.
 */
public class TimetableView extends LinearLayout {

	/**
	 * Rows in the body; a course running past this lecture is cut off at it.
	 */
	private static final int LECTURE_COUNT = 12;

	/**
	 * Index 0 holds Monday and index 6 holds Sunday.
	 */
	private static final int[] DAY_AREA_IDS = {R.id.monday_area_id, R.id.tuesday_area_id,
			R.id.wednesday_area_id, R.id.thursday_area_id, R.id.friday_area_id,
			R.id.saturday_area_id, R.id.sunday_area_id};

	/**
	 * A block's colour is chosen by the hash of its course name, so courses with the same name
	 * share a colour.
	 */
	private static final int[] COURSE_BACKGROUNDS = {R.drawable.shape_course_bg01,
			R.drawable.shape_course_bg02, R.drawable.shape_course_bg03, R.drawable.shape_course_bg04,
			R.drawable.shape_course_bg05, R.drawable.shape_course_bg06};

	/**
	 * These sizes are in pixels, read from the timetable_view attributes or converted from the dp
	 * and sp defaults given in the constructor.
	 */
	private int mHeaderHeight;
	private int mHeaderWidth;
	private int mCellHeight;
	private int mCellPadding;
	private float mWeekIndexSize;
	private float mWeekNameSize;
	private float mCourseIndexSize;
	private float mCourseNameSize;
	private float mCourseVenueSize;

	private TextView mMonthView;
	/**
	 * Both arrays are indexed by day - 1. In each day column, child 0 is the column of cells and
	 * later children are course blocks.
	 */
	private View[] mDayHeaders = new View[7];
	private FrameLayout[] mDayColumns = new FrameLayout[7];
	/**
	 * The cell showing the plus sign. mSelectedIsLast records whether it sits in the Sunday
	 * column, so clearSelectedCell restores the right background.
	 */
	private ImageView mSelectedCell;
	private boolean mSelectedIsLast;
	/**
	 * The delete button currently visible, or null.
	 */
	private View mShownDeleteButton;
	/**
	 * setData replaces this with a copy, and isOverlapped and deleteCourse read it.
	 */
	private List<Course> mCourseList = new ArrayList<Course>();

	private OnTableCellClickListener mCellClickListener;
	private OnCourseClickListener mCourseClickListener;
	private OnCourseDeleteListener mCourseDeleteListener;

	public TimetableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.timetable_view);
		mHeaderHeight = a.getDimensionPixelSize(R.styleable.timetable_view_headerHeight, dp(45));
		mHeaderWidth = a.getDimensionPixelSize(R.styleable.timetable_view_headerWidth, dp(30));
		mCellHeight = a.getDimensionPixelSize(R.styleable.timetable_view_cellHeight, dp(60));
		mCellPadding = a.getDimensionPixelSize(R.styleable.timetable_view_cellPadding, dp(2));
		mWeekIndexSize = a.getDimension(R.styleable.timetable_view_weekIndexSize, sp(12));
		mWeekNameSize = a.getDimension(R.styleable.timetable_view_weekNameSize, sp(13));
		mCourseIndexSize = a.getDimension(R.styleable.timetable_view_courseIndexSize, sp(13));
		mCourseNameSize = a.getDimension(R.styleable.timetable_view_courseNameSize, sp(12));
		mCourseVenueSize = a.getDimension(R.styleable.timetable_view_courseVenueSize, sp(10));
		// Every value is read before recycle, and before initHeader and initBody use them.
		a.recycle();

		// The header is added first, so it sits above the body in this vertical layout.
		initHeader();
		initBody();
	}

	public void setOnTableCellClickListener(OnTableCellClickListener listener) {
		mCellClickListener = listener;
	}

	public void setOnCourseClickListener(OnCourseClickListener listener) {
		mCourseClickListener = listener;
	}

	public void setOnCourseDeleteListener(OnCourseDeleteListener listener) {
		mCourseDeleteListener = listener;
	}

	/**
	 * 显示一周的课程，替换原有的课程块
	 */
	public void setData(List<Course> courses) {
		// The list is assigned before any block is added because isOverlapped reads it for each
		// block.
		mCourseList = new ArrayList<Course>(courses);
		clearSelectedCell();
		// The old delete buttons are removed with their blocks, so the reference is dropped
		// without hiding them.
		mShownDeleteButton = null;
		for (FrameLayout column : mDayColumns) {
			// child 0 is the column of cells, the rest are course blocks
			column.removeViews(1, column.getChildCount() - 1);
		}
		for (Course course : mCourseList) {
			addCourseBlock(course);
		}
	}

	/**
	 * 删除一门课程的课程块
	 */
	public void deleteCourse(Course course) {
		List<Course> rest = new ArrayList<Course>();
		for (Course c : mCourseList) {
			// Every course with that schedule id is dropped, and TextUtils.equals treats two nulls
			// as equal. The whole table is then rebuilt through setData.
			if (!TextUtils.equals(c.scheduleId, course.scheduleId)) {
				rest.add(c);
			}
		}
		setData(rest);
	}

	/**
	 * 设置这一周的开始日期（周日），表头显示周一到周日的日期
	 */
	public void setBeginDateOfWeek(Date beginDate) {
		// The day is advanced before it is read, so header i shows beginDate plus i + 1 days. The
		// month label follows the first of these, so a beginDate on a month's last day labels the
		// week with the next month.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(beginDate);
		Date today = new Date();
		for (int i = 0; i < 7; i++) {
			calendar.add(Calendar.DATE, 1);
			if (i == 0) {
				mMonthView.setText(getContext().getString(R.string.unit_month,
						calendar.get(Calendar.MONTH) + 1));
			}
			TextView index = (TextView) mDayHeaders[i].findViewById(R.id.week_index);
			index.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			// Only the header for today's date is selected, so a week without today selects none.
			mDayHeaders[i].setSelected(DateUtils.isSameDay(calendar.getTime(), today));
		}
	}

	private void initHeader() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		LinearLayout header = new LinearLayout(getContext());
		header.setBackgroundResource(R.drawable.ic_timetable_bg);
		mMonthView = new TextView(getContext());
		mMonthView.setId(R.id.month_area_id);
		mMonthView.setGravity(Gravity.CENTER);
		mMonthView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWeekNameSize);
		// The month cell is as wide as the index column, and each day header below takes weight 1
		// like the day columns, so header and grid line up.
		header.addView(mMonthView, new LayoutParams(mHeaderWidth, LayoutParams.MATCH_PARENT));

		String[] names = getResources().getStringArray(R.array.week_name_list_monday);
		for (int i = 0; i < 7; i++) {
			View day = inflater.inflate(R.layout.layout_timetable_header, header, false);
			day.setId(DAY_AREA_IDS[i]);
			// Sunday's header gets the closing background, matching the Sunday cells built in
			// initBody.
			if (i == 6) {
				day.setBackgroundResource(R.drawable.selector_timetable_title_bg_last);
			}
			TextView name = (TextView) day.findViewById(R.id.week_name);
			name.setText(names[i]);
			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWeekNameSize);
			((TextView) day.findViewById(R.id.week_index)).setTextSize(TypedValue.COMPLEX_UNIT_PX, mWeekIndexSize);
			header.addView(day, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			mDayHeaders[i] = day;
		}
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
	}

	private void initBody() {
		// Inflated with this as parent only for its layout params; addView attaches it at the end.
		View body = LayoutInflater.from(getContext()).inflate(R.layout.layout_timetable_body, this, false);
		LinearLayout grid = (LinearLayout) body.findViewById(R.id.timetable_body);

		LinearLayout indexColumn = new LinearLayout(getContext());
		indexColumn.setOrientation(VERTICAL);
		for (int lecture = 1; lecture <= LECTURE_COUNT; lecture++) {
			TextView index = new TextView(getContext());
			index.setText(String.valueOf(lecture));
			index.setGravity(Gravity.CENTER);
			index.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCourseIndexSize);
			index.setBackgroundResource(R.drawable.ic_timetable_divider);
			// Each label is one cell high, so lecture n lines up with row n.
			indexColumn.addView(index, new LayoutParams(mHeaderWidth, mCellHeight));
		}
		grid.addView(indexColumn);

		for (int day = 1; day <= 7; day++) {
			// A FrameLayout lets course blocks lie on top of the cells.
			FrameLayout column = new FrameLayout(getContext());
			LinearLayout cells = new LinearLayout(getContext());
			cells.setOrientation(VERTICAL);
			for (int lecture = 1; lecture <= LECTURE_COUNT; lecture++) {
				ImageView cell = new ImageView(getContext());
				cell.setScaleType(ImageView.ScaleType.CENTER);
				cell.setBackgroundResource(day == 7 ? R.drawable.ic_timetable_unit_line_last
						: R.drawable.ic_timetable_unit_line);
				// Each cell's listener keeps its 1-based day and lecture.
				cell.setOnClickListener(new CellClickListener(day, lecture));
				cells.addView(cell, new LayoutParams(LayoutParams.MATCH_PARENT, mCellHeight));
			}
			column.addView(cells);
			grid.addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			mDayColumns[day - 1] = column;
		}
		addView(body);
	}

	private void addCourseBlock(Course course) {
		// weekday, beginPeriod and endPeriod must be numeric texts, or parseInt throws
		// NumberFormatException.
		int day = Integer.parseInt(course.weekday);
		int begin = Integer.parseInt(course.beginPeriod);
		int end = Math.min(Integer.parseInt(course.endPeriod), LECTURE_COUNT);
		// Out-of-range courses are skipped. Begin 13 with end 14 clamps end to 12, which is below
		// begin, so nothing is drawn.
		if (day < 1 || day > 7 || begin < 1 || end < begin) {
			return;
		}

		FrameLayout block = new FrameLayout(getContext());
		TextView text = new TextView(getContext());
		text.setText(courseText(course));
		text.setTextColor(getResources().getColorStateList(R.color.selector_course_word));
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCourseNameSize);
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		text.setPadding(mCellPadding, mCellPadding, mCellPadding, mCellPadding);
		String name = course.courseName == null ? "" : course.courseName;
		// Masking the sign bit keeps the index in 0 to 5 even for a negative hash.
		text.setBackgroundResource(COURSE_BACKGROUNDS[(name.hashCode() & 0x7fffffff) % COURSE_BACKGROUNDS.length]);
		block.addView(text);
		// Each course of an overlapping pair gets the mark, since each is checked against the
		// other.
		if (isOverlapped(course, day, begin, end)) {
			// the corner marks a cell shared by several courses
			block.addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_timetable_course, block, false));
		}
		ImageView delete = new ImageView(getContext());
		delete.setImageResource(R.drawable.ic_timetable_delete);
		// Hidden until a long press on the block.
		delete.setVisibility(View.GONE);
		block.addView(delete, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

		CourseListener listener = new CourseListener(course, delete);
		block.setOnClickListener(listener);
		block.setOnLongClickListener(listener);
		delete.setOnClickListener(listener);

		// Lectures 3 to 4 with 60 px cells give a block 120 px tall with a 120 px top margin.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				(end - begin + 1) * mCellHeight);
		params.topMargin = (begin - 1) * mCellHeight;
		// Added after the cells, so the block draws above them and receives the touches over its
		// area.
		mDayColumns[day - 1].addView(block, params);
	}

	private CharSequence courseText(Course course) {
		String name = course.courseName == null ? "" : course.courseName;
		if (course.room == null || course.room.isEmpty()) {
			return name;
		}
		// The span starts at the newline, so the line break, the "@" and the room take the venue
		// size while the name keeps the text size.
		SpannableString text = new SpannableString(name + "\n@" + course.room);
		text.setSpan(new AbsoluteSizeSpan((int) mCourseVenueSize), name.length(), text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}

	private boolean isOverlapped(Course course, int day, int begin, int end) {
		for (Course other : mCourseList) {
			// Ranges are inclusive, so 1-2 and 2-3 overlap while 1-2 and 3-4 do not. The other
			// course's end is not clamped, and its weekday must equal the plain number text.
			if (other != course && String.valueOf(day).equals(other.weekday)
					&& Integer.parseInt(other.beginPeriod) <= end && Integer.parseInt(other.endPeriod) >= begin) {
				return true;
			}
		}
		return false;
	}

	private void clearSelectedCell() {
		if (mSelectedCell != null) {
			// Removes the plus sign and puts back the plain background.
			mSelectedCell.setImageDrawable(null);
			mSelectedCell.setBackgroundResource(mSelectedIsLast ? R.drawable.ic_timetable_unit_line_last
					: R.drawable.ic_timetable_unit_line);
			mSelectedCell = null;
		}
	}

	private void hideDeleteButton() {
		if (mShownDeleteButton != null) {
			mShownDeleteButton.setVisibility(View.GONE);
			mShownDeleteButton = null;
		}
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	private float sp(int value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
				getResources().getDisplayMetrics());
	}

	private class CellClickListener implements View.OnClickListener {
		private int mDayOfWeek;
		private int mLectureIndex;

		public CellClickListener(int dayOfWeek, int lectureIndex) {
			mDayOfWeek = dayOfWeek;
			mLectureIndex = lectureIndex;
		}

		@Override
		public void onClick(View view) {
			// Any cell tap first hides a shown delete button.
			hideDeleteButton();
			// A second tap on the selected cell clears it and reports its day and lecture. A tap
			// on any other cell only moves the selection there.
			if (view == mSelectedCell) {
				clearSelectedCell();
				if (mCellClickListener != null) {
					mCellClickListener.onClick(mDayOfWeek, mLectureIndex);
				}
				return;
			}
			clearSelectedCell();
			mSelectedCell = (ImageView) view;
			mSelectedIsLast = mDayOfWeek == 7;
			mSelectedCell.setBackgroundResource(mSelectedIsLast ? R.drawable.ic_timetable_selected_unit_last
					: R.drawable.ic_timetable_selected_unit);
			mSelectedCell.setImageResource(R.drawable.ic_plus_sign);
		}
	}

	/**
	 * One instance serves both a block and its delete button, told apart by the view passed in.
	 */
	private class CourseListener implements View.OnClickListener, View.OnLongClickListener {
		private Course mCourse;
		private View mDeleteButton;

		public CourseListener(Course course, View deleteButton) {
			mCourse = course;
			mDeleteButton = deleteButton;
		}

		@Override
		public void onClick(View view) {
			clearSelectedCell();
			// Tapping the delete button hides it and reports the course. The block stays until
			// deleteCourse or setData rebuilds the table.
			if (view == mDeleteButton) {
				hideDeleteButton();
				if (mCourseDeleteListener != null) {
					mCourseDeleteListener.onDelete(mCourse);
				}
			} else if (mShownDeleteButton != null) {
				// a tap elsewhere only hides the delete button
				hideDeleteButton();
			} else if (mCourseClickListener != null) {
				mCourseClickListener.onClick(mCourse);
			}
		}

		@Override
		public boolean onLongClick(View view) {
			clearSelectedCell();
			// Hides any other block's delete button so only this one shows.
			hideDeleteButton();
			mDeleteButton.setVisibility(View.VISIBLE);
			mShownDeleteButton = mDeleteButton;
			return true;
		}
	}

	public interface OnTableCellClickListener {
		void onClick(int dayOfWeek, int lectureIndex);
	}

	public interface OnCourseClickListener {
		void onClick(Course course);
	}

	public interface OnCourseDeleteListener {
		void onDelete(Course course);
	}
}
