/*
 * Draws the view's drawable cropped to a centred circle inside the padding, with an optional ring
 * around it. The constructor reads ring width and colour from attributes; onDraw sizes the circle,
 * gets a bitmap from getBitmap and fits the shader to it on every frame. getBitmap caches bitmap
 * and shader and rebuilds them only when a different drawable object is set.
 */
package com.belnemex.officialapp.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belnemex.officialapp.R;

//功能描述：圆形图片（头像），可带边框
public class CircleImageView extends ImageView {
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mShaderMatrix = new Matrix();
	/**
	 * Ring thickness in pixels; 0 draws no ring and gives the image the full radius.
	 */
	private int mBorderWidth;
	// The drawable the shader was made from; a new drawable makes a new shader.
	private Drawable mShaderDrawable;
	private Bitmap mBitmap;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.circle_image_view, defStyle, 0);
		mBorderWidth = typedArray.getDimensionPixelSize(R.styleable.circle_image_view_borderWidth,
				getResources().getDimensionPixelSize(R.dimen.circleImageView_border_line));
		mBorderPaint.setColor(typedArray.getColor(R.styleable.circle_image_view_borderColor, Color.WHITE));
		typedArray.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = Math.min(width, height) / 2f;
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		// The image sits inside the ring: a 100 x 80 content area with a 4 px border gives radius
		// 40 and image radius 36.
		float imageRadius = radius - mBorderWidth;
		Bitmap bitmap = getBitmap(getDrawable());
		if (bitmap != null && imageRadius > 0) {
			// centre-crop the bitmap into the circle
			float scale = 2 * imageRadius / Math.min(bitmap.getWidth(), bitmap.getHeight());
			// Scaling the shorter side to the diameter covers the circle: a 200 x 100 bitmap with
			// image radius 36 gets scale 0.72, becomes 144 x 72 and is shifted so its centre lands
			// on (cx, cy).
			mShaderMatrix.setScale(scale, scale);
			mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f,
					cy - bitmap.getHeight() * scale / 2f);
			mBitmapPaint.getShader().setLocalMatrix(mShaderMatrix);
			canvas.drawCircle(cx, cy, imageRadius, mBitmapPaint);
		}
		if (mBorderWidth > 0) {
			// A stroke is centred on its path, so radius minus half the width puts the ring
			// between the image edge and the outer radius.
			canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}

	private Bitmap getBitmap(Drawable drawable) {
		if (drawable == null) {
			mShaderDrawable = null;
			mBitmap = null;
			return null;
		}
		if (drawable != mShaderDrawable) {
			if (drawable instanceof BitmapDrawable) {
				mBitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				// Drawables without an intrinsic size are drawn at the view's size, at least 1 px,
				// so createBitmap never gets a 0 size before layout.
				int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(getWidth(), 1);
				int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(getHeight(), 1);
				mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmap);
				drawable.setBounds(0, 0, w, h);
				drawable.draw(canvas);
			}
			if (mBitmap != null) {
				mBitmapPaint.setShader(new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			}
			mShaderDrawable = drawable;
		}
		return mBitmap;
	}
}
