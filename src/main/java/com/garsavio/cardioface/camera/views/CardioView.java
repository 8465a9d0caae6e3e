/*
 * Plots up to 256 samples as a connected black line, scaled so that the largest absolute value
 * reaches a quarter of the view height above or below the centre. updateVisualizer stores the
 * samples and requests a redraw. onDraw fills a reused point buffer in which each segment takes
 * four floats.
 */
package com.garsavio.cardioface.camera.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

public class CardioView extends View {
	private int VALUE_NUM = 256;
	private float[] mValues;
	private float[] mPoints;
	private Rect mRect = new Rect();
	private Paint mForePaint = new Paint();

	public CardioView(Context context) {
		super(context);
		init();
	}

	public CardioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CardioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mValues = null;
		mForePaint.setStrokeWidth(2);
		mForePaint.setAntiAlias(true);
		mForePaint.setColor(Color.BLACK);
	}

	public void updateVisualizer(float[] values) {
		// 从最新获得的值中取前256个
		if (values.length > VALUE_NUM) {
			mValues = Arrays.copyOf(values, VALUE_NUM);
		} else {
			// Shorter arrays are kept by reference, so later changes by the caller show at the
			// next draw.
			mValues = values;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mValues != null) {
			int width = getWidth();
			int height = getHeight();
			mRect.set(0, 0, width, height);
			float factor = 0;
			for (int i = 0; i < mValues.length; i++) {
				if (Math.abs(mValues[i]) > factor) {
					factor = Math.abs(mValues[i]);
				}
			}
			// All zeros would divide 0 by 0; they draw the centre line instead.
			if (factor == 0) {
				factor = 1;
			}
			// values are placed at the right end of the point buffer
			if (mPoints == null || mPoints.length < VALUE_NUM * 4) {
				mPoints = new float[VALUE_NUM * 4];
			}
			// Integer division: a height of 203 gives a 50-pixel half-amplitude.
			float value_height = height / 4;
			for (int i = VALUE_NUM - mValues.length; i < VALUE_NUM - 1; i++) {
				int j = i - (VALUE_NUM - mValues.length);
				// Segment i always sits at slot i of 256, so fewer samples end at the right edge;
				// x uses integer division, so a width of 510 and an i of 10 give 20.
				mPoints[i * 4] = mRect.width() * i / (VALUE_NUM - 1);
				mPoints[i * 4 + 1] = mValues[j]
						/ factor * value_height + height / 2;
				mPoints[i * 4 + 2] = mRect.width() * (i + 1) / (VALUE_NUM - 1);
				mPoints[i * 4 + 3] = mValues[j + 1]
						/ factor * value_height + height / 2;
			}
			float[] drawPoints = Arrays.copyOfRange(mPoints, mPoints.length
					- mValues.length * 4, mPoints.length);
			canvas.drawLines(drawPoints, mForePaint);
		}
	}
}
