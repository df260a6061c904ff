/*
 * Shows a grid of smileys. Each list string is the name of a drawable in the app package. getView
 * looks that drawable up by name and shows it in the row's image view, reusing a recycled row when
 * one is passed in.
 */
package com.belnemex.officialapp.schoolbbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.belnemex.officialapp.R;

import java.util.List;

/**
 * Smiley grid of one picker page. Each item is a drawable name such as "ee_12", shown as that
 * drawable.
 */
public class ExpressionAdapter extends ArrayAdapter<String> {

    public ExpressionAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A fresh row is inflated only when none is recycled; a recycled convertView already
            // holds iv_expression.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.xysb_adapter_expression, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);
        // getIdentifier returns 0 when this package has no drawable of that name.
        int resId = getContext().getResources().getIdentifier(getItem(position), "drawable",
                getContext().getPackageName());
        imageView.setImageResource(resId);
        return convertView;
    }
}
