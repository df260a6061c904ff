/*
 * Shows a list of strings, one text row each, for a dialog; each item id is its position.
 */
package com.belnemex.officialapp.timetable.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnemex.officialapp.R;

import java.util.ArrayList;
import java.util.List;

public class DialogAdapter extends BaseAdapter {

    private Context mContext;
    private TextView mText;
    private List<String> mStringItemList = new ArrayList<String>();

    public DialogAdapter(Context context, List<String> data) {
        mContext = context;
        mStringItemList = data;
    }
    @Override
    public int getCount() {
        return mStringItemList.size();
    }
    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing for a null or empty list or for a position at or past
        // the end.
        return mStringItemList != null && mStringItemList.size() > 0 && mStringItemList.size() > position ? mStringItemList.get(position) : null;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is replaced, so each row gets its
        // own text view.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_dialog_person, null);
        initView(position,convertView);
        return convertView;
    }

    private void initView(int position, View convertView) {
        // The field is overwritten on each bind, so it holds only the text view of the row bound
        // last.
        mText = (TextView) convertView.findViewById(R.id.adapter_text);

        String stringIteminTextview = mStringItemList.get(position);
        mText.setText(stringIteminTextview);
    }
}
