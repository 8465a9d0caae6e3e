/*
 * Turns camera preview frames into a heart rate. Each frame is sampled as a luminance plane
 * followed by an interleaved chroma plane, and their averages decide whether a finger covers the
 * lens. After twenty such frames, a dip in mean luminance deeper than an adaptive margin on both
 * sides counts as a beat, and its time is kept in a window of recent beats. Beat spacing yields a
 * raw BPM and an irregularity score, which smooth the reported BPM and set the accuracy sent with
 * onSensorUpdate; onSensorTick fires for each beat.
 */
package com.garsavio.cardioface.sensor.reader;

import com.garsavio.cardioface.R;
import com.garsavio.cardioface.sensor.SensorCallback;

/**
 * Detects heart beats from camera preview frames.
 */
public class HeartReader extends BaseSensorReader {

	public static final int EDGE_U = -8;
	public static final int EDGE_V = 40;
	public static final int MIN_BEATS = 4;
	public static final float MIN_CHROMA = 1.1f;
	public static final int MIN_FRAMES_WITH_FINGER = 20;
	public static final float DIFFERENCE = 0.1f;
	public static final int RECOMMENDED_BEATS = 20;

	private int avrBpm = 0;
	private int bpm = 0;
	private float deviation = 0F;

	private float difference = DIFFERENCE;
	private boolean fingerOnCamera = true;
	private int framesWithFinger = 0;
	private float lastChroma = 0F;
	private float[] peaksChroma = new float[1 + RECOMMENDED_BEATS];
	private float[] peaksDiff = new float[5];
	private int peaksDiffIndex = 0;
	private int peaksIndex = 0;
	private double peaksTime[] = new double[1 + RECOMMENDED_BEATS];
	private float prevLastChroma = 0F;
	private int totalFramesReceived = 0;

	public HeartReader( SensorCallback callback ) {
		super( callback );
	}

	/**
	 * U and V are averages of signed bytes, so both lie in -128..127.
	 */
	private boolean isRed( int U, int V ) {
		return ( ( ( ( ( U < EDGE_U ) && ( V > EDGE_V ) ) || ( ( U < -110 ) && ( V > -90 ) ) )
				|| ( ( U < 0 ) && ( V > 40 ) ) ) || ( ( U > -10 ) && ( V > -10 ) ) );
	}

	private boolean updateBpmAndDeviation() {
		// Needs at least five beats; with fewer, bpm and deviation keep their previous values.
		if( peaksIndex > MIN_BEATS ) {
			double firstPeakTime = 0;
			double sum = 0;
			double lastPeakTime = 0;
			int readedPeaks = Math.min( peaksIndex, RECOMMENDED_BEATS );
			int firstTime = peaksIndex - readedPeaks;

			firstPeakTime = peaksTime[firstTime];
			lastPeakTime = peaksTime[( peaksIndex - 1 )];

			// n beats spanning t seconds give 1 + 60 * (n - 1) / t, truncated; e.g. 5 beats over
			// 3.2 s give 1 + 75 = 76.
			bpm = (int) ( 1.0d + ( ( 60d / ( lastPeakTime - firstPeakTime ) )
					* ( readedPeaks - 1 ) ) );

			double prevPeakTime = 0;
			double diff = 0;

			// Mean relative change between consecutive peak intervals
			for( int i = peaksIndex - 1; i >= ( peaksIndex - readedPeaks ); i-- ) {
				prevPeakTime = lastPeakTime;
				lastPeakTime = peaksTime[i];

				if( i != ( peaksIndex - 1 ) ) {
					double prevDiff = diff;
					diff = prevPeakTime - lastPeakTime;

					if( i != ( peaksIndex - 2 ) ) {
						sum += Math.abs( ( prevDiff - diff ) / prevDiff );
					}
				}
			}

			// n beats give n - 1 intervals and n - 2 changes between them; e.g. intervals 0.8,
			// 0.8, 0.8 and 1.0 s give changes 0, 0 and 0.25, so deviation is about 0.083.
			deviation = (float) ( sum / ( readedPeaks - 2 ) );

			if( bpm != 0 ) {
				int diffBpm = bpm - avrBpm;

				// A new rate replaces the average when beats are regular, when it is within 1 BPM,
				// or when there is no average yet. Otherwise the average moves 2 or 1 BPM toward
				// it as deviation grows, and stays put from 0.65 up.
				if( ( ( deviation < ( 1 / 5d ) ) || ( Math.abs( diffBpm ) < 2 ) ) || ( avrBpm == 0 ) ) {
					avrBpm = bpm;
				} else if( deviation < ( 2 / 5d ) ) {
					avrBpm += ( diffBpm <= 0 ) ? -2 : 2;
				} else if( deviation < ( 13 / 20d ) ) {
					avrBpm += ( diffBpm <= 0 ) ? -1 : 1;
				}
			}
		}

		return true;
	}

	@Override
	public void pushData( byte[] data, int width, int height ) {
		totalFramesReceived++;

		int heightDiv4 = height / 4;
		int lastRow = height - 1;
		int widthDiv4 = width / 4;
		int widthIndex3 = ( 3 * width ) / 4;
		int widthStep = ( width / 4 ) - 1;

		// Equals the number of luminance samples: five full rows plus five samples on every other
		// row, so 640x480 gives 3200 + 2400 - 25 = 5575 and curChroma is their mean.
		float s = ( ( width + height ) * 5 ) - 25;
		float sum = 0;

		// Average luminance over a grid of sampled rows and columns
		for( int y = 0; y < height; y++ ) {
			int baseIndex = y * width;

			int x = 0;
			while( x < width ) {
				int yIndex = x + baseIndex;
				int yValue = data[yIndex];
				yValue &= 255;

				sum += yValue;

				// Full rows are 0, h/4, h/2, 3h/4 and the last; other rows take x = 0, w/4, w/2,
				// 3w/4 and w - 1, e.g. 0, 160, 320, 480 and 639 for width 640.
				if( ( ( y % heightDiv4 ) == 0 ) || ( y == lastRow ) ) {
					x++;
				} else if( x == widthIndex3 ) {
					x += widthStep;
				} else {
					x += widthDiv4;
				}
			}
		}

		float curChroma = sum / s;
		int curU = 0;
		int curV = 0;

		int heightDiv2 = height / 2;
		int widthDiv2 = width / 2;
		int pixelsCount = ( height * width ) - 1;
		// Chroma is averaged over nine sampled points
		float pixels = 9f;

		// pixelsCount now equals width * height, where the chroma plane starts.
		pixelsCount++;

		int y = 0;
		// Rows 0, h/4 and h/2 - 2 and columns 0, w/2 and w - 2 (e.g. 0, 120, 238 and 0, 320, 638
		// for 640x480) give nine points, and their bytes are added unmasked as signed values.
		while( y < heightDiv2 ) {
			int baseIndex = pixelsCount + ( y * width );

			int x = 0;
			while( x < width ) {
				int uvIndex = baseIndex + x;
				int uValue = data[uvIndex];
				int vValue = data[( uvIndex + 1 )];
				curU += uValue;
				curV += vValue;

				if( x == 0 ) {
					x += widthDiv2;
				} else if( x == widthDiv2 ) {
					x = ( x + widthDiv2 ) - 2;
				} else {
					x += 2;
				}
			}

			if( y == 0 ) {
				y += heightDiv4;
			} else if( y == heightDiv4 ) {
				y = ( y + heightDiv4 ) - 2;
			} else {
				y += 2;
			}
		}

		// Compound division on an int truncates toward zero, e.g. a sum of -100 gives -11.
		curU /= pixels;
		curV /= pixels;

		boolean fingerWasOn = fingerOnCamera;

		// fingerOnCamera starts true, so a first frame without a finger still clears state and
		// shows the message; regaining the finger hides it.
		if( ( !( curChroma <= MIN_CHROMA ) && ( isRed( curU, curV ) ) ) ) {
			if( !fingerOnCamera ) {
				fingerOnCamera = true;
				callback.onSensorHideMessage();
			}

			framesWithFinger++;
		} else if( fingerWasOn ) {
			fingerOnCamera = false;
			clearData();
			callback.onSensorMessage( R.string.message_finger );
		}

		if( ( fingerOnCamera )
				&& ( framesWithFinger >= MIN_FRAMES_WITH_FINGER ) ) {
			// Frames that change mean luminance by less than 0.1 are ignored: they neither shift
			// the luminance history nor send an update.
			if( Math.abs( curChroma - lastChroma ) >= 0.1d ) {
				// This test uses the fixed 0.1 margin to measure how deep recent dips are, which
				// adapts difference; the beat test below uses difference itself.
				if( ( ( prevLastChroma - 0.1d ) > lastChroma )
						&& ( lastChroma < ( curChroma - 0.1d ) ) ) {
					float diff = Math.min( prevLastChroma - lastChroma,
							curChroma - lastChroma );

					if( diff > 1.2f ) {
						diff = difference;
					}

					float sumDiff = 0;

					// peaksDiff keeps the last five depths: once four are stored, each new depth
					// shifts the others down and goes into slot 4.
					if( peaksDiffIndex >= 4 ) {
						for( int i = 0; i < 4; i++ ) {
							peaksDiff[i] = peaksDiff[( i + 1 )];
						}

						peaksDiff[peaksDiffIndex] = diff;
					} else {
						peaksDiff[peaksDiffIndex] = diff;
						peaksDiffIndex++;
					}

					if( peaksDiffIndex == 4 ) {
						sumDiff = difference;
						boolean canUseNewState = false;

						for( int i = 0; i < 5; i++ ) {
							if( peaksDiff[i] > 0.2d ) {
								canUseNewState = true;
							}

							sumDiff += peaksDiff[i];
						}

						if( canUseNewState ) {
							// Half the mean of the current margin and the five depths; e.g. margin
							// 0.3 with depths all 0.6 gives 3.3 / 6 * 0.5 = 0.275, which is then
							// clamped to 0.1..1.0.
							difference = ( ( sumDiff / 6f ) * 0.5f );
						} else {
							difference = DIFFERENCE;
						}

						difference = (float) Math.min(
								Math.max( difference, 0.1d ), 1.0d );
					}
				}

				if( ( ( prevLastChroma - difference ) > lastChroma )
						&& ( lastChroma < ( curChroma - difference ) ) ) {
					double currentTime = System.currentTimeMillis() / 1000d;
					double deltaTime = 0;

					if( peaksIndex > 0 ) {
						deltaTime = currentTime - peaksTime[(peaksIndex - 1)];

						// A gap over 2 s after at least three beats restarts the series; deltaTime
						// stays above 0.4, so this dip becomes the first beat of the new series.
						if( ( peaksIndex > 2 ) && ( deltaTime > 2 ) ) {
							clearData();
						}
					}

					// Beats closer than 0.4 s are dropped, which caps the gap between two
					// consecutive recorded beats at the equivalent of 150 BPM.
					if( ( deltaTime == 0 ) || ( deltaTime >= 0.4d ) ) {
						peaksTime[peaksIndex] = currentTime;
						peaksChroma[peaksIndex] = lastChroma;
						peaksIndex++;

						// At 20 beats the oldest is dropped, so at most 19 remain for the
						// estimate.
						if( peaksIndex >= RECOMMENDED_BEATS ) {
							for( int i = 0; i < ( peaksIndex - 1 ); i++ ) {
								peaksTime[i] = peaksTime[( i + 1 )];
								peaksChroma[i] = peaksChroma[( i + 1 )];
							}

							peaksIndex--;
						}

						// updateBpmAndDeviation always returns true, so every accepted beat sends
						// a tick.
						if( updateBpmAndDeviation() ) {
							callback.onSensorTick();
						}
					}
				}

				prevLastChroma = lastChroma;
				lastChroma = curChroma;

				callback.onSensorUpdate( getBpm(), getTotalFrames(),
						getTotalPeaks(), getAccuracy() );
			}
		}
	}

	@Override
	public void clearData() {
		// fingerOnCamera is left as it is, so the finger state survives a clear.
		difference = DIFFERENCE;
		totalFramesReceived = 0;
		avrBpm = 0;
		bpm = 0;
		deviation = 0;
		prevLastChroma = 0;
		lastChroma = 0;
		framesWithFinger = 0;
		peaksIndex = 0;
		peaksDiffIndex = 0;
	}

	public float getAccuracy() {
		float accuracy = 0f;

		// A deviation of zero, as before five beats, gives 0; otherwise the result is 2 * (0.65 -
		// deviation) capped at 1, e.g. 0.3 gives 0.7 and 0.083 gives 1.
		if( ( deviation != 0f ) && ( deviation < ( 13 / 20f ) ) ) {
			accuracy = ( 2f * ( ( 13 / 20f ) - deviation ) );
		}

		if( accuracy > 1f ) {
			accuracy = 1f;
		}

		return accuracy;
	}

	public int getBpm() {
		return avrBpm;
	}

	public int getTotalFrames() {
		return totalFramesReceived;
	}

	public int getTotalPeaks() {
		return peaksIndex;
	}

}
