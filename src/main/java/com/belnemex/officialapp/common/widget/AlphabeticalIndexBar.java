/*
 * Draws the letters A to Z stacked down the view, each centred in an equal horizontal slice of the
 * height, and turns touches into letter picks. dispatchTouchEvent maps the touch y to a slice
 * index and reports it, with a pressed flag, to the listener set through
 * setOnTouchLetterChangeListenner. The same flag, kept in mShowBackgroud, makes onDraw fill a
 * light translucent background while a finger is down. onDraw and the touch mapping both divide
 * the height by the letter count, so the drawn slices and the touched slices line up.
 */
package com.belnemex.officialapp.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belnemex.officialapp.R;

//可显示A-Z的触摸响应View，拖动效果有背景变化
public class AlphabeticalIndexBar extends View {
    private String[] mAlphabetical = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    private int mLetterHeight, mTextSize;
    private float mFontHeight;
    private Paint mLetterPaint;
    private OnTouchLetterChangeListenner mListenner;
    Paint paint = new Paint();
    private boolean mShowBackgroud;

    public AlphabeticalIndexBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributer(context, attrs);
    }

    private void initAttributer(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.base_android);
            // Index 0 of the base_android styleable gives the letter size in pixels, 30 when unset
            // or when no attributes are given.
            mTextSize = typedArray.getDimensionPixelOffset(0, 30);
            typedArray.recycle();
        } else {
            mTextSize = 30;
        }
        mLetterPaint = new Paint();
        mLetterPaint.setColor(Color.parseColor("#666666"));
        mLetterPaint.setTextSize(mTextSize);
        mLetterPaint.setAntiAlias(true);
        Paint.FontMetrics fontMetrics = mLetterPaint.getFontMetrics();
        // Full line height from font top to bottom, used in onDraw to centre each letter
        // vertically in its slice.
        mFontHeight = fontMetrics.bottom - fontMetrics.top;
        mShowBackgroud = false;
    }

    public AlphabeticalIndexBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphabeticalIndexBar(Context context) {
        this(context, null);
    }

    public interface OnTouchLetterChangeListenner {
        public void onTouchLetterChange(boolean isTouched, int currentIndex, String currentLetter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mShowBackgroud) {
            canvas.drawColor(Color.parseColor("#26000000"));
        }
        int width = this.getWidth();
        int height = this.getHeight();
        // Integer division: a 530 px view gives 20 px slices, leaving the last 10 px below Z
        // empty.
        mLetterHeight = height / mAlphabetical.length;
        for (int i = 0; i < mAlphabetical.length; i++) {
            float posX = width / 2 - mLetterPaint.measureText(mAlphabetical[i]) / 2;
            // Baseline sits at the slice bottom minus half the spare room; with 20 px slices and a
            // 16 px font, A's baseline is 20 - 2 = 18.
            float posY = mLetterHeight * i + mLetterHeight - (mLetterHeight - mFontHeight) / 2;
            canvas.drawText(mAlphabetical[i], posX, posY, mLetterPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float y = event.getY();
        // Touch y scaled to a slice, e.g. y 130 in a 520 px view gives 130 / 520 * 26 = 6.5, cast
        // to 6, letter G. The cast truncates toward zero, so a touch just above the top still
        // gives index 0.
        int index = (int) (y / getHeight() * mAlphabetical.length);
        // With no listener set the touch is still consumed, but the background flag and drawing do
        // not change.
        if (mListenner != null) {
            if (index >= 0 && index < mAlphabetical.length) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        mShowBackgroud = false;
                        mListenner.onTouchLetterChange(mShowBackgroud, index, mAlphabetical[index]);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        mShowBackgroud = true;
                        mListenner.onTouchLetterChange(mShowBackgroud, index, mAlphabetical[index]);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mShowBackgroud = true;
                        mListenner.onTouchLetterChange(mShowBackgroud, index, mAlphabetical[index]);
                        invalidate();
                        break;
                    // Other actions, such as a cancel, report the letter as released.
                    default:
                        mShowBackgroud = false;
                        mListenner.onTouchLetterChange(mShowBackgroud, index, mAlphabetical[index]);
                        invalidate();
                        break;
                }
            } else if (index < 0) {
                mShowBackgroud = false;
                mListenner.onTouchLetterChange(mShowBackgroud, 0, mAlphabetical[0]);
                invalidate();
            } else {
                mShowBackgroud = false;
                mListenner.onTouchLetterChange(mShowBackgroud, mAlphabetical.length - 1, mAlphabetical[mAlphabetical.length - 1]);
                invalidate();
            }
        }

        // Returning true claims the whole gesture, so move and up events keep arriving even after
        // the finger leaves the bar.
        return true;
    }

    public void setOnTouchLetterChangeListenner(OnTouchLetterChangeListenner listenner) {
        this.mListenner = listenner;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
}
