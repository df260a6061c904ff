/*
 * Small dropdown with two topic filters, mine or collected, that forwards the choice to a listener
 * supplied by the caller. Its width comes from a dimension resource and its height wraps the
 * content. A tap runs the matching callback and then closes the popup; with no listener set, taps
 * do nothing and it stays open.
 */
package com.belnemex.officialapp.schoolbbs.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnemex.officialapp.R;

public class MyTopicFilterPicker extends PopupWindow {
    private Context mContext;
    private TextView mFilterMyTopic, mFilterCollectTopic;
    /**
     * Set through setOnFilterListner; while it is null, taps neither call back nor dismiss.
     */
    private onFilterListener mFilterListener;

    public MyTopicFilterPicker(Context context) {
        mContext = context;
        initView();
        initListener();
    }

    /**
     * Implemented by the caller to apply the chosen filter; each method runs just before the popup
     * closes.
     */
    public interface onFilterListener {
        public void filterMyTopic();

        public void filterCollectTopic();
    }

    public void setOnFilterListner(onFilterListener listener) {
        mFilterListener = listener;
    }

    private void initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.xysb_popup_collect_filter, null);
        setContentView(view);
        // Uses the same width dimension as the gender filter dropdown.
        setWidth(mContext.getResources().getDimensionPixelOffset(R.dimen.sex_filter_width));
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ic_corner_bg));
        setOutsideTouchable(true);

        mFilterMyTopic = (TextView)view.findViewById(R.id.filter_my_topic);
        mFilterCollectTopic = (TextView)view.findViewById(R.id.filter_collect_topic);
    }

    private void initListener() {
        ClickListener clickListener = new ClickListener();
        mFilterMyTopic.setOnClickListener(clickListener);
        mFilterCollectTopic.setOnClickListener(clickListener);
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (mFilterListener != null) {
                switch (v.getId()) {
                    // dismiss sits inside each case, so a click from any other view id neither
                    // calls back nor closes the popup.
                    case R.id.filter_my_topic:
                        mFilterListener.filterMyTopic();
                        dismiss();
                        break;
                    case R.id.filter_collect_topic:
                        mFilterListener.filterCollectTopic();
                        dismiss();
                        break;
                }
            }
        }

    }
}
