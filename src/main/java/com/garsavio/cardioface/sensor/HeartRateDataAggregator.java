/*
 * Smooths a stream of BPM readings by accuracy. After a reset or an accuracy rise, the first nine
 * readings are buffered and then copied into a window of up to thirty values. That window only
 * takes readings at the accuracy locked at that moment, and getAverageBPM returns their integer
 * mean.
 */
package com.garsavio.cardioface.sensor;

public class HeartRateDataAggregator {

	public static final int MAX_ACCURACY = 7;
	public static final int MIN_VALUES_FOR_KEY = 9;
	public static final int MAX_VALUES_FOR_KEY = 30;
	public static final int MIDDLE_ACCURACY = 0;

	private int mAccuracy = MIDDLE_ACCURACY;
	private int[] mBuffer = new int[MIN_VALUES_FOR_KEY];
	private int mBufferIndex = 0;
	private int mLastAccuracy = 0;
	private int[] mValues = new int[MAX_VALUES_FOR_KEY + 1];
	private int mValuesIndex = 0;

	public void addValue( int bpm, float accuracy ) {
		if( bpm == 0 ) {
			clearData();
		} else {
			// Scales accuracy to 0..7, e.g. 0.5 * 7 = 3.5 rounds to 4; a level above the best seen
			// so far restarts buffering.
			int intAccuracy = Math.round( accuracy * MAX_ACCURACY );

			if( intAccuracy > 0 ) {
				if( intAccuracy > mAccuracy ) {
					mAccuracy = intAccuracy;
					mBufferIndex = 0;
				}
			}

			// On the tenth call the buffer becomes the window and this accuracy is locked; the
			// reading itself is appended below only if its accuracy matches.
			if( mBufferIndex == MIN_VALUES_FOR_KEY ) {
				for( int i = 0; i < mBufferIndex; i++ ) {
					mValues[i] = mBuffer[i];
				}

				mValuesIndex = mBufferIndex;
				mBufferIndex++;
				mLastAccuracy = mAccuracy;
			} else {
				if( mBufferIndex < MIN_VALUES_FOR_KEY ) {
					mBuffer[mBufferIndex] = bpm;
					mBufferIndex++;
				}
			}

			if( ( mBufferIndex > MIN_VALUES_FOR_KEY )
					&& ( intAccuracy == mLastAccuracy ) ) {
				mValues[mValuesIndex] = bpm;
				mValuesIndex++;

				// The array has one spare slot, so the 31st value is written first, then all
				// values shift down, dropping the oldest.
				if( mValuesIndex > MAX_VALUES_FOR_KEY ) {
					for( int i = 0; i < MAX_VALUES_FOR_KEY; i++ ) {
						mValues[i] = mValues[i + 1];
					}

					mValuesIndex--;
				}
			}
		}
	}

	public void clearData() {
		mLastAccuracy = 0;
		mAccuracy = MIDDLE_ACCURACY;
		mValuesIndex = 0;
		mBufferIndex = 0;
	}

	public int getAverageBPM() {
		int avrBMP = 0;

		// Stays 0 until a positive accuracy has been locked.
		if( mLastAccuracy > 0 ) {
			int sum = 0;

			for( int i = 0; i < mValuesIndex; i++ ) {
				sum += mValues[i];
			}

			avrBMP = sum / mValuesIndex;
		}

		return avrBMP;
	}
}
