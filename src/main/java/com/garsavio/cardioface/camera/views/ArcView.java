/*
 * Draws a stroked arc on the oval that fills the view, from a start degree to an end degree. The
 * degrees come from XML attributes or from setters that keep them in range. onDraw turns the pair
 * into a sweep through getSweepAngle. animate drives both degrees with a ValueAnimator that
 * interpolates a Point pair and redraws on each frame; startAnim starts that animation and
 * stopAnimation cancels it.
 */
package com.garsavio.cardioface.camera.views;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.garsavio.cardioface.R;

public class ArcView extends View {
	private int mStrokeColor = Color.BLACK;
	private float mStrokeWidth = 1;
	private int mDegreeFrom = 0, mDegreeTo = 360;

	private Paint mPaint = new Paint();
	private RectF mRectF = new RectF();

	/**
	 * Without attributes the field defaults stay: black, one pixel, a full circle from 0 to 360.
	 */
	public ArcView(Context context) {
		super(context);
	}

	public ArcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttr(attrs);
	}

	public ArcView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		parseAttr(attrs);
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}

	public void setStrokeColor(int strokeColor) {
		mStrokeColor = strokeColor;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		mStrokeWidth = strokeWidth;
	}

	public int getDegreeFrom() {
		return mDegreeFrom;
	}

	public void setDegreeFrom(int degreeFrom) {
		// Folds into 0..359; Java's remainder keeps the sign, so -30 gives -30 and the loop lifts
		// it to 330.
		mDegreeFrom = degreeFrom % 360;
		while (mDegreeFrom < 0) {
			mDegreeFrom += 360;
		}
	}

	public int getDegreeTo() {
		return mDegreeTo;
	}

	public void setDegreeTo(int degreeTo) {
		// Kept in 0..360 rather than 0..359 so 360 can mark a full circle; 720 becomes 360 and -10
		// becomes 350.
		mDegreeTo = degreeTo;

		while (mDegreeTo < 0) {
			mDegreeTo += 360;
		}
		while (mDegreeTo > 360) {
			mDegreeTo -= 360;
		}
	}

	private void parseAttr(AttributeSet attrs) {
		TypedArray tArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.ArcView);

		// Values pass through the setters so attribute degrees are normalised the same way.
		setStrokeColor(tArray.getColor(R.styleable.ArcView_strokeColor, Color.BLACK));
		setStrokeWidth(tArray.getDimensionPixelSize(R.styleable.ArcView_strokeWidth, 1));
		setDegreeFrom(tArray.getInt(R.styleable.ArcView_fromDegree, 0));
		setDegreeTo(tArray.getInt(R.styleable.ArcView_toDegree, 360));

		tArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		mPaint.setAntiAlias(true);
		mPaint.setColor(mStrokeColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(mStrokeColor);

		// Insets the oval by half the stroke so the stroke stays inside the view: a 10-pixel
		// stroke on a 100-pixel view gives an oval from 5 to 95.
		mRectF.left = mStrokeWidth / 2;
		mRectF.top = mStrokeWidth / 2;
		mRectF.right = getWidth() - mStrokeWidth / 2;
		mRectF.bottom = getHeight() - mStrokeWidth / 2;

		mPaint.setStrokeWidth(mStrokeWidth);

		canvas.drawArc(mRectF, mDegreeFrom, getSweepAngle(), false, mPaint);
	}

	private int getSweepAngle() {
		// Adds 360 until positive: from 300 to 60 gives -240, then 120; equal degrees give 0, then
		// 360, a full circle.
		int sweepAngle = mDegreeTo - mDegreeFrom;
		while (sweepAngle <= 0)
			sweepAngle += 360;
		return sweepAngle;
	}

	private Animator mAnimator;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void animate(int degreeFromStart, int degreeFromEnd,
			int degreeToStart, int degreeToEnd, long duration) {
		animate(degreeFromStart, degreeFromEnd, degreeToStart, degreeToEnd,
				duration, null);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void animate(int degreeFromStart, int degreeFromEnd,
			int degreeToStart, int degreeToEnd, long duration,
			Animator.AnimatorListener listener) {
		// Older platforms lack ValueAnimator, so there the arc jumps straight to the end degrees.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			ValueAnimator animator = ValueAnimator.ofObject(
					new ArcDegreeEvaluator(), new Point(degreeFromStart,
							degreeToStart),
					new Point(degreeFromEnd, degreeToEnd));
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					Point pt = (Point) animation.getAnimatedValue();
					setDegreeFrom(pt.x);
					setDegreeTo(pt.y);
					invalidate();
				}
			});
			animator.setDuration(duration);
			if (listener != null)
				animator.addListener(listener);
			animator.start();
			// Only this latest animator is kept for stopAnimation.
			mAnimator = animator;
		} else {
			setDegreeFrom(degreeFromEnd);
			setDegreeTo(degreeToEnd);
			invalidate();
		}
	}

	/**
	 * Animates the arc in one second from its start degree to the end degree already set.
	 */
	public void startAnim() {
		// The start stays fixed while the end grows from one degree past it to the full sweep:
		// from 90 and to 0 give a sweep of 270, so the end animates from 91 to 360.
		animate(mDegreeFrom, mDegreeFrom, mDegreeFrom + 1, mDegreeFrom + getSweepAngle(), 1000L);
	}

	public void stopAnimation() {
		if (mAnimator != null)
			mAnimator.cancel();
		mAnimator = null;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class ArcDegreeEvaluator implements TypeEvaluator<Point> {

		// x holds the start degree, y the end degree of the arc
		@Override
		public Point evaluate(float fraction, Point startValue, Point endValue) {
			// Linear interpolation truncated toward zero; halfway from 91 to 360 gives 225.
			return new Point((int) (startValue.x + (endValue.x - startValue.x)
					* fraction), (int) (startValue.y + (endValue.y - startValue.y)
					* fraction));
		}
	}

}
