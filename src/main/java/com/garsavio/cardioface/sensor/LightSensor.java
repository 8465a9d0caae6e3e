/*
 * Reads heart rate through the camera. start opens the camera on a worker thread and posts to
 * surfaceInitHandler, which adds a 1x1 SurfaceView to the container. Once its surface exists, the
 * preview starts with two callback buffers, and each frame goes to a HeartReader that reports
 * through the callback. stop releases the camera on another worker thread. The inOperation flag
 * keeps a start and a stop from running at once, and the camera field is volatile because the
 * workers write it while other threads read it.
 */
package com.garsavio.cardioface.sensor;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.garsavio.cardioface.sensor.reader.BaseSensorReader;
import com.garsavio.cardioface.sensor.reader.HeartReader;

import java.lang.reflect.Method;

public class LightSensor extends BaseSensor implements Camera.PreviewCallback,
		SurfaceHolder.Callback {
	protected static final String FOCUS_MODE_INFINITY = "infinity";
	protected static final int TARGET_FPS = 10;

	protected static final boolean FALSE_RUN = false;
	private static final long FALSE_RUN_CALLBACK_PERIOD = 1000L;

	private FrameLayout surfaceViewContainer;
	private BaseSensorReader reader;

	private volatile Camera camera;
	private boolean falseRun = false;
	private int previewViewHeight;
	private int previewViewWidth;

	/**
	 * Built with the default constructor, so it runs on the Looper of the thread that creates
	 * LightSensor; while falseRun is set it reports a fixed 72 BPM at accuracy 1 and re-posts
	 * itself every second.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage( Message message ) {
			if( falseRun ) {
				if( callback != null ) {
					callback.onSensorTick();
					callback.onSensorUpdate( 72, 0, 0, 1f );
				}

				handler.sendEmptyMessageDelayed( 0, FALSE_RUN_CALLBACK_PERIOD );
			}
		};
	};

	private volatile boolean inOperation = false;
	private int previewHeight; 
	private int previewWidth;
	private boolean receivedData = false;
	/**
	 * Both message codes do the same thing; running here moves the view creation off the worker
	 * that opened the camera and onto the Looper thread this Handler was created on.
	 */
	private Handler surfaceInitHandler = new Handler() {
		@Override
		public void handleMessage( Message message ) {
			switch( message.what ) {
			case 0:
				initSurfaceView();
				break;

			case 1:
				initSurfaceView();
				break;
			}
		};
	};

	private Method addCallbackBuffer;

	public LightSensor( Context context, SensorCallback callback,
			FrameLayout surfaceViewContainer ) {
		super( context, callback );

		this.surfaceViewContainer = surfaceViewContainer;
		reader = new HeartReader( callback );
		// A 1x1 view gives the camera the preview surface it needs while taking almost no space in
		// the container.
		previewViewHeight = 1;
		previewViewWidth = 1;
	}

	private boolean addBuffer( Camera camera, byte[] buffer ) {
		camera.addCallbackBuffer( buffer );
		return true;
	}

	/**
	 * Falls back to PixelFormat's table only when ImageFormat.getBitsPerPixel throws.
	 */
	private int getBitsPerPixel( int format ) {
		int bitsPerPixel;

		try {
			bitsPerPixel = ImageFormat.getBitsPerPixel( format );
		} catch( Exception ex ) {
			PixelFormat pixelFormatInfo = new PixelFormat();
			PixelFormat.getPixelFormatInfo( format, pixelFormatInfo );

			bitsPerPixel = pixelFormatInfo.bitsPerPixel;
		}

		return bitsPerPixel;
	}

	private void initSurfaceView() {
		// Skips the view if stop released the camera before this message ran.
		if( camera != null ) {
			SurfaceView surfaceView = new SurfaceView( ctx );
			surfaceView.getHolder().addCallback( this );
			surfaceViewContainer.addView( surfaceView, new FrameLayout.LayoutParams( previewViewWidth, previewViewHeight ) );
		}
	}

	@Override
	public boolean isRunning() {
		// True as soon as the worker opens the camera, before any preview frame has arrived.
		return camera != null;
	}

	@Override
	public void onPreviewFrame( byte[] data, Camera cameraObject ) {
		if( !receivedData ) {
			receivedData = true;
		}

		// The size passed here was read when the preview started, and the reader uses it to locate
		// both planes inside data.
		reader.pushData( data, previewWidth, previewHeight );

		// With buffered callbacks a frame is only delivered into a queued buffer, so not returning
		// this one would stop frames once both buffers were used.
		addBuffer( cameraObject, data );
	}

	@Override
	public boolean start() {
		boolean started = false;

		// Returns false only while an earlier start or stop thread is still running, whatever the
		// camera's state.
		if( !inOperation ) {
			inOperation = true;
			started = true;

			( new Thread( new Runnable() {
				@Override
				public void run() {
					startInternal( false, false );
					LightSensor.this.inOperation = false;
				}
			} ) ).start();
		}

		return started;
	}

	public void startInternal( boolean takePicture, boolean simpleSurface ) {
		int cameraNumber = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

		for( int i = 0; i < cameraNumber; i++ ) {
			Camera.getCameraInfo( i, cameraInfo );
			if( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
			}
		}

		// Camera.open() opens the first back-facing camera, or returns null when there is none.
		camera = Camera.open();
		// The preview cannot start yet; it starts in surfaceCreated once the posted view's surface
		// exists.
		surfaceInitHandler.sendEmptyMessage( 0 );
	}

	@Override
	public boolean stop() {
		boolean stopped = false;

		if( !inOperation ) {
			stopped = true;
			inOperation = true;

			( new Thread( new Runnable() {
				@Override
				public void run() {
					stopInternal();
					LightSensor.this.inOperation = false;
				}
			} ) ).start();
		}

		return stopped;
	}

	private void stopInternal() {
		if( camera != null ) {
			// Detaching the callback first means no frame reaches the reader after the camera is
			// released.
			camera.setPreviewCallbackWithBuffer( null );
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceChanged( SurfaceHolder surfaceHolder, int format,
			int width, int height ) {

	}

	@Override
	public void surfaceCreated( SurfaceHolder surfaceHolder ) {
		// The preview starts here because setPreviewDisplay needs a surface that already exists,
		// which holds from this callback onward.
		if( camera != null ) {
			startCameraPreview( surfaceHolder );
		}

		try {
			camera.setPreviewDisplay( surfaceHolder );
		} catch( Exception ex ) {
		}
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder surfaceHolder ) {

	}

	private boolean setPreviewCallback( Camera camera, Camera.PreviewCallback callback ) {
		try {
			Method setPreviewCallbackWithBuffer = Camera.class.getMethod(
					"setPreviewCallbackWithBuffer", Camera.PreviewCallback.class );
			addCallbackBuffer = Camera.class.getMethod( "addCallbackBuffer",
					byte[].class );

			setPreviewCallbackWithBuffer.invoke( camera, callback );
			return true;
		} catch( Exception ex ) {
			addCallbackBuffer = null;
		}

		return false;
	}

	private void startCameraPreview( SurfaceHolder surfaceHolder ) {
		if( ( camera != null ) && ( surfaceHolder != null ) ) {
			try {
				camera.setPreviewDisplay( surfaceHolder );
				camera.setPreviewCallbackWithBuffer( this );
			} catch( Exception ex ) {
				// Without a display or callback no frame would come: reported, and no buffers set.
				if( callback != null ) {
					callback.onSensorError( ex.toString() );
				}
				return;
			}

			// Example: a 640x480 preview at 12 bits per pixel rounds to 16 bits, giving 640 * 480
			// * 16 / 8 = 614400 bytes per buffer.
			int bitsPerPixel = getBitsPerPixel( camera.getParameters()
					.getPreviewFormat() );

			// Round up to whole bytes
			if( ( bitsPerPixel % 8 ) != 0 ) {
				bitsPerPixel = ( ( bitsPerPixel / 8 ) + 1 ) * 8;
			}

			Camera.Parameters cameraParameters = camera.getParameters();
			previewWidth = cameraParameters.getPreviewSize().width;
			previewHeight = cameraParameters.getPreviewSize().height;
			cameraParameters.setPreviewSize( previewWidth, previewHeight );
			camera.setParameters( cameraParameters );

			int bufferSize = ( ( previewWidth * previewHeight ) * bitsPerPixel ) / 8;
			byte[] bytes = new byte[bufferSize];
			// Two buffers let the camera fill one while onPreviewFrame is still handling the
			// other.
			camera.addCallbackBuffer( bytes );

			bytes = new byte[bufferSize];
			addBuffer( camera, bytes );
			camera.startPreview();
		}
	}

	private void startFalseRun() {
		if( !falseRun ) {
			falseRun = true;

			handler.sendEmptyMessageDelayed( 0, FALSE_RUN_CALLBACK_PERIOD );
		}
	}

	private void stopFalseRun() {
		falseRun = false;
	}

}
