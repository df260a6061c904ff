/*
 * Lists week labels and marks two weeks by their 1-based number. The selected week's row gets the
 * selected state, and the current week's label is wrapped in the current_week format string. Both
 * numbers start at 0, which matches no row, and each setter redraws the list.
 */
package com.belnemex.officialapp.timetable.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnemex.officialapp.R;

import java.util.List;

public class CurrentWeekAdatper extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> mWeekList;

    /**
     * Week numbers are 1-based while positions are 0-based, so week 3 maps to position 2.
     */
    private int mSelectWeek;
    private int mCurrentWeek;

    public CurrentWeekAdatper(Context context, List<String> data) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mWeekList = data;

        mSelectWeek = 0;
        mCurrentWeek = 0;
    }

    @Override
    public int getCount() {
        return mWeekList.size();
    }

    @Override
    public Object getItem(int position) {
        return mWeekList != null && mWeekList.size() > 0
                && mWeekList.size() > position ? mWeekList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectWeek(int selectWeek) {
        mSelectWeek = selectWeek;
        notifyDataSetChanged();
    }

    public void setCurrentWeek(int currentWeek) {
        mCurrentWeek = currentWeek;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_current_week, null);

            holder.mWeekName = (TextView) convertView.findViewById(R.id.week_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both the selected state and the text are set on every bind, because recycled rows keep
        // the previous row's values.
        if (position == mSelectWeek - 1) {
            holder.mWeekName.setSelected(true);
        } else {
            holder.mWeekName.setSelected(false);
        }

        if (position == mCurrentWeek - 1) {
            // The list entry is passed as the format argument, so the current week's label still
            // contains that row's own text.
            holder.mWeekName.setText(mContext.getString(R.string.current_week, mWeekList.get(position)));
        } else {
            holder.mWeekName.setText(mWeekList.get(position));
        }

        return convertView;
    }

    private class ViewHolder {
        public TextView mWeekName;
    }
}
