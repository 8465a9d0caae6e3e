/*
 * Fills the whole size offered by the parent, paints the canvas red and strokes a 100-pixel square
 * outline at (100,100) with a one-pixel red stroke.
 */
package com.garsavio.cardioface.camera.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.SurfaceView;
import android.view.View;

public class CardioSurfaceView extends SurfaceView {
	private Paint mPaint = new Paint();
	private float mStartX = 220;
	private float mROIWidth = 200;
	private float mStartY = 180;
	private float mROIHeight = 90;

	public CardioSurfaceView(Context context) {
		super(context);

		mPaint.setColor(Color.RED);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
	}

	@Override
	public void onMeasure(int wms, int hms) {
		// Takes the size from each spec whatever its mode, so wrap_content also gets the full size
		// the parent offers.
		setMeasuredDimension(View.MeasureSpec.getSize(wms), View.MeasureSpec.getSize(hms));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.RED);

		Path path = new Path();
		path.addRect(100, 100, 200, 200, Path.Direction.CW);

		canvas.drawPath(path, mPaint);
	}
}
