/*
 * Keeps the crop rectangle in bitmap pixels and maps it to the screen only while drawing. onDraw
 * recomputes the fit scale and offsets, and onTouchEvent reuses the values from the last draw to
 * turn touch points back into bitmap pixels. A down event picks one mode: resizing when it is near
 * a corner, with the opposite corner held fixed, or moving when it is inside the rectangle. Later
 * move events go to resize or move until the gesture ends. getCropRect rounds the rectangle and
 * clips it to the bitmap for the caller's crop.
 */
package com.belnemex.officialapp.photoselector.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted into the view with a crop rectangle over it. Dragging inside the rectangle
 * moves it; dragging a corner resizes it, keeping the aspect ratio when one is set. The rectangle
 * is kept in bitmap pixels and stays inside the bitmap.
 */
public class CropImageView extends View {
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadePaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private final RectF mCrop = new RectF();
    private final RectF mShown = new RectF();
    /**
     * Pixels per dp, so the frame, handles, touch reach and minimum size keep the same on-screen
     * size on any display.
     */
    private final float mDensity;
    private Bitmap mBitmap;
    private int mAspectX, mAspectY;
    /**
     * These are written by onDraw and read by onTouchEvent, which divides by mScale; starting at 1
     * keeps touches before the first draw finite.
     */
    private float mScale = 1, mDx, mDy;
    // while resizing: the fixed corner, in bitmap pixels
    private float mAnchorX, mAnchorY;
    /**
     * Set on ACTION_DOWN; at most one is true, and both are cleared when the gesture ends.
     */
    private boolean mResizing, mMoving;
    private float mLastX, mLastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mShadePaint.setColor(0x99000000);
        mFramePaint.setColor(0xFFFFFFFF);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * mDensity);
    }

    /**
     * Shows the bitmap with a centred crop rectangle of 4/5 of the largest one with the aspect
     * aspectX:aspectY (any shape when either is 0).
     */
    public void setImage(Bitmap bitmap, int aspectX, int aspectY) {
        mBitmap = bitmap;
        mAspectX = aspectX;
        mAspectY = aspectY;
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            // The crop takes the limiting side. For example, a 1000x600 bitmap at 1:1 gives 1000 >
            // 600, so width becomes 600. After 4/5 the crop is 480x480 at left 260, top 60.
            if (width * aspectY > height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        width = width * 4 / 5;
        height = height * 4 / 5;
        float left = (bitmap.getWidth() - width) / 2;
        float top = (bitmap.getHeight() - height) / 2;
        mCrop.set(left, top, left + width, top + height);
        invalidate();
    }

    /**
     * @return the crop rectangle in bitmap pixels
     */
    public Rect getCropRect() {
        Rect rect = new Rect();
        mCrop.round(rect);
        // Rounding can push an edge half a pixel past the bitmap; clipping keeps the caller's
        // createBitmap bounds inside it.
        rect.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        // fit the bitmap into the view, centred
        mScale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        mDx = (getWidth() - mBitmap.getWidth() * mScale) / 2;
        mDy = (getHeight() - mBitmap.getHeight() * mScale) / 2;
        mMatrix.setScale(mScale, mScale);
        mMatrix.postTranslate(mDx, mDy);
        canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
        mMatrix.mapRect(mShown, mCrop);
        // The four shade bands surround the crop without overlapping: the top and bottom bands
        // span the full width, and the side bands only the crop's height.
        canvas.drawRect(0, 0, getWidth(), mShown.top, mShadePaint);
        canvas.drawRect(0, mShown.bottom, getWidth(), getHeight(), mShadePaint);
        canvas.drawRect(0, mShown.top, mShown.left, mShown.bottom, mShadePaint);
        canvas.drawRect(mShown.right, mShown.top, getWidth(), mShown.bottom, mShadePaint);
        canvas.drawRect(mShown, mFramePaint);
        // The handles have a 6 dp radius, but a grab counts within 24 dp of a corner, so a touch
        // just outside the circle still resizes.
        float handle = 6 * mDensity;
        canvas.drawCircle(mShown.left, mShown.top, handle, mFramePaint);
        canvas.drawCircle(mShown.right, mShown.top, handle, mFramePaint);
        canvas.drawCircle(mShown.left, mShown.bottom, handle, mFramePaint);
        canvas.drawCircle(mShown.right, mShown.bottom, handle, mFramePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        // touch point in bitmap pixels
        float x = (event.getX() - mDx) / mScale;
        float y = (event.getY() - mDy) / mScale;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // The 24 dp reach is converted to bitmap pixels. A corner needs one near vertical edge
            // and one near horizontal edge. When a narrow crop is near both the left and right
            // edges, the left edge wins and the anchor becomes the right edge.
            float reach = 24 * mDensity / mScale;
            boolean nearLeft = Math.abs(x - mCrop.left) < reach;
            boolean nearRight = Math.abs(x - mCrop.right) < reach;
            boolean nearTop = Math.abs(y - mCrop.top) < reach;
            boolean nearBottom = Math.abs(y - mCrop.bottom) < reach;
            mResizing = (nearLeft || nearRight) && (nearTop || nearBottom);
            if (mResizing) {
                mAnchorX = nearLeft ? mCrop.right : mCrop.left;
                mAnchorY = nearTop ? mCrop.bottom : mCrop.top;
            }
            // A down event away from the corners and outside the rectangle returns false, so the
            // view receives no more events from that gesture.
            mMoving = !mResizing && mCrop.contains(x, y);
            mLastX = x;
            mLastY = y;
            return mResizing || mMoving;
        case MotionEvent.ACTION_MOVE:
            if (mResizing) {
                resize(x, y);
            } else if (mMoving) {
                move(x - mLastX, y - mLastY);
            }
            mLastX = x;
            mLastY = y;
            invalidate();
            return true;
        // Up, cancel and any other action end the gesture.
        default:
            mResizing = false;
            mMoving = false;
            return true;
        }
    }

    private void move(float dx, float dy) {
        mCrop.offset(dx, dy);
        // Shifts the rectangle back by how far it sticks out past each edge. For example, a left
        // edge of -5 moves it right by 5, and a right edge 8 past the width moves it left by 8.
        mCrop.offset(Math.max(0, -mCrop.left) - Math.max(0, mCrop.right - mBitmap.getWidth()),
                Math.max(0, -mCrop.top) - Math.max(0, mCrop.bottom - mBitmap.getHeight()));
    }

    /**
     * The dragged corner follows (x, y) while the anchor corner stays.
     */
    private void resize(float x, float y) {
        // Clamping the point to the bitmap keeps a free-shape rectangle inside it.
        x = Math.max(0, Math.min(x, mBitmap.getWidth()));
        y = Math.max(0, Math.min(y, mBitmap.getHeight()));
        float width = Math.abs(x - mAnchorX);
        float height = Math.abs(y - mAnchorY);
        if (mAspectX > 0 && mAspectY > 0) {
            float ratio = (float) mAspectY / mAspectX;
            // follow the longer pull, then fit into the room beside the anchor
            if (height < width * ratio) {
                height = width * ratio;
            } else {
                width = height / ratio;
            }
            // This is the space from the anchor to the bitmap edge on the side the finger is on.
            // For example, an anchor at x = 300 in a 1000-wide bitmap, dragged rightwards, has
            // roomX 700.
            float roomX = x >= mAnchorX ? mBitmap.getWidth() - mAnchorX : mAnchorX;
            float roomY = y >= mAnchorY ? mBitmap.getHeight() - mAnchorY : mAnchorY;
            // Capping width first and then height, each time recomputing the other side, keeps the
            // ratio and fits both rooms, because the second cap only shrinks width.
            if (width > roomX) {
                width = roomX;
                height = width * ratio;
            }
            if (height > roomY) {
                height = roomY;
                width = height / ratio;
            }
        }
        float min = 32 * mDensity / mScale;
        // A pull below 32 dp leaves the rectangle unchanged rather than clamping it, so the corner
        // stops following the finger until it moves back out.
        if (width < min || height < min) {
            return;
        }
        // The anchor stays as one corner and the rectangle extends towards the finger, so dragging
        // across the anchor flips the rectangle to the other side.
        float left = x >= mAnchorX ? mAnchorX : mAnchorX - width;
        float top = y >= mAnchorY ? mAnchorY : mAnchorY - height;
        mCrop.set(left, top, left + width, top + height);
    }
}
