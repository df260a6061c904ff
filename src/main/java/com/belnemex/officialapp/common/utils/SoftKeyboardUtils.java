/*
 * Hides, shows or toggles the soft keyboard through the input method service, using either a
 * window token or a focused view.
 */
package com.belnemex.officialapp.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘操作
 */
public class SoftKeyboardUtils {
        
    public static void closeBoard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (context instanceof Activity) {
            // An Activity's decor view carries its window token, so the keyboard is hidden without
            // knowing which view has focus.
            View decor = ((Activity) context).getWindow().getDecorView();
            imm.hideSoftInputFromWindow(decor.getWindowToken(), 0);
            return;
        }
        // Any other context has no window to pass, so the keyboard's state is toggled instead.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                        InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 隐藏系统软键盘
     */
    public static void hideSystemKeyBoard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);  
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  
    }
    
    /**
     * 使软键盘边可见，当在主线程中执行时要保证在View 显示到Window之后再执行
     */
    public static void ShowKeyboard(Context context, View view) {
        // showSoftInput only acts for the focused view, so focus is taken first.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
       imm.showSoftInput(view,InputMethodManager.SHOW_FORCED);
    }

    /**
     * 切换软键盘显示状态
     */
    public static void ToggleKeyboard(Context context) {
        InputMethodManager imm =(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With show flags of 0, the toggle opens the keyboard when it is hidden and hides it when
        // it is shown.
        imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
