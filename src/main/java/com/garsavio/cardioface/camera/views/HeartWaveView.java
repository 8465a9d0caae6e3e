package com.garsavio.cardioface.camera.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.garsavio.cardioface.R;

/**
 * Scrolls the heart_wave bitmap to the right, tiling copies leftward from startPointW.
 */
public class HeartWaveView extends View {
	private Bitmap mBitmap;
	private int mOffset = 0;
	private Handler mHandler = new Handler();
	private boolean isRunning = false;
	private int mFrequency = 70;

	public HeartWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		runAnim();
	}

	public HeartWaveView(Context context) {
		super(context);
		runAnim();
	}

	public HeartWaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		runAnim();
	}

	public void setFrequency(int frequency) {
		mFrequency = frequency;
	}

	protected Bitmap getBitmap() {
		if (mBitmap == null)
			mBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.heart_wave);
		return mBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int bmpW = getBitmap().getWidth();
		int offset;

		int startPointW;
		// Once mOffset passes the width, it is reduced modulo the bitmap width, then raised to the
		// first value >= width. With width 480, bmpW 300 and mOffset 1000, this gives 100, then
		// 400, then 700.
		if (mOffset < width)
			startPointW = mOffset;
		else {
			offset = mOffset % bmpW;
			while (offset < width)
				offset += bmpW;
			startPointW = offset;
		}
		Paint paint = new Paint();
		for (offset = startPointW; offset > 0; offset -= bmpW) {
			canvas.drawBitmap(getBitmap(), offset - bmpW,
					(getHeight() - getBitmap().getHeight()) / 2, paint);
		}

	}

	public void startAnim() {
		isRunning = true;
	}

	public void stopAnim() {
		isRunning = false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the loop that a detach ended; removing first keeps a single loop.
		mHandler.removeCallbacksAndMessages(null);
		runAnim();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Ends the loop, so a removed view and its activity are not kept alive.
		mHandler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}

	/**
	 * Reposts itself every 25 ms until the view is detached from its window. isRunning only gates
	 * the offset advance and the redraw.
	 */
	protected void runAnim() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runAnim();
				if (isRunning) {
					// Advances one bitmap width per 60000/mFrequency ms. With bmpW 300 and
					// frequency 70: 300*70*25/60000 = 8 px per tick, with the fraction truncated.
					mOffset += getBitmap().getWidth() * mFrequency * 25 / 60000;
					invalidate();
				}
			}
		}, 25);
	}
}
