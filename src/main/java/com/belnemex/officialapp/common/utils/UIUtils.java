package com.belnemex.officialapp.common.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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

	/**
	 * Shows one tab's fragment in the container and detaches the one shown before. Detached, not
	 * removed: the fragment keeps its instance and view, and a reply it still waits for reaches it.
	 * Runs at once, so a quick second tap sees the tab added.
	 */
	public static void switchFragment(FragmentManager manager, int containerId, Fragment shown, Fragment hidden) {
		FragmentTransaction transaction = manager.beginTransaction();
		if (hidden != null && hidden.isAdded()) {
			transaction.detach(hidden);
		}
		if (shown.isDetached()) {
			transaction.attach(shown);
		} else {
			transaction.add(containerId, shown);
		}
		transaction.commit();
		manager.executePendingTransactions();
	}
}
