/*
 * Plots a series of values against their index as a red path over a blue line across the middle of
 * the view. setRealTimeCurveData stores the array by reference, together with a count of how many
 * entries to draw, and requests a redraw. onLayout records the view size that the centre line
 * relies on.
 */
package com.garsavio.cardioface.camera.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class RealTimeCurveView extends View {

	private int mLeft;
	private int mRight;
	private int mBottom;
	private int mTop;
	private float mViewTotalHeight = 0;
	private float mViewTotalWidth = 0;
	private Paint mPaint;
	private float[] mRealTimeCurveData = new float[0];
	private int mCurveLength = 0;
	private static final String XINTAG = "GKP864";

	public RealTimeCurveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setColor(Color.RED);
		mPaint.setAntiAlias(false);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
	}

	public void setRealTimeCurveData(float[] realTimeCurveData, int length) {
		mRealTimeCurveData = realTimeCurveData;
		mCurveLength = length;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		// Horizontal line
		mPaint.setColor(Color.BLUE);
		// Uses the size recorded in onLayout, so before the first layout both are zero.
		canvas.drawLine(0, mViewTotalHeight / 2, mViewTotalWidth,
				mViewTotalHeight / 2, mPaint);

		// A path needs at least two points, so with fewer only the centre line is drawn.
		if (mRealTimeCurveData == null || mCurveLength <= 1)
			return;
		Path realTimeCurvePath = new Path();
		realTimeCurvePath.moveTo(0, mRealTimeCurveData[0]);
		for (int index = 1; index < mCurveLength; index++) {
			realTimeCurvePath.lineTo(index, mRealTimeCurveData[index]);
		}
		// Index 255 maps to the right edge; y is not scaled, so each value is a pixel offset from
		// the centre, with positive values below it.
		float scaleX = getWidth() / 255.f;
		canvas.translate(0, mViewTotalHeight / 2);
		canvas.scale(scaleX, 1);
		mPaint.setColor(Color.RED);
		canvas.drawPath(realTimeCurvePath, mPaint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
		mViewTotalHeight = mBottom - mTop;
		mViewTotalWidth = mRight - mLeft;
		Log.d(XINTAG, "RealTimeCurveView Height:" + mViewTotalHeight + " Width:"
				+ mViewTotalWidth);
	}
}
