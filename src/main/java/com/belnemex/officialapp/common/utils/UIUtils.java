package com.belnemex.officialapp.common.utils;

import android.support.v4.view.ViewPager;
import android.util.Log;

import com.belnemex.officialapp.common.widget.FixedSpeedScroller;

import java.lang.reflect.Field;

public class UIUtils {
	public static void setScrollDuration(ViewPager vp, long interval) {
        try {
            Field sField = ViewPager.class.getDeclaredField("mScroller");
            sField.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(vp.getContext());
            scroller.setFixedDuration((int) interval);
            sField.set(vp, scroller);
        } catch (Throwable t) {
            Log.e("UIUtils",t.getMessage());
        }
    }
}
