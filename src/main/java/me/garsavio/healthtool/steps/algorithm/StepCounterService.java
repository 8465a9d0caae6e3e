/*
 * Counts steps in the background from the accelerometer. Each sample is low-pass filtered, only
 * the filtered norm is fed to GarsavioPedometer, and each detected step is recorded through
 * StepCounterManager. onStartCommand asks StepCounterManager.needStart and either (re)starts the
 * sensor or stops it and the service. While sensing, an idle check runs every
 * getLongestUnchangeTime ms: it keeps going if a new step was seen or the app is in the foreground
 * with the screen on. Otherwise it stops the sensor and later restarts the service through SV
 * after getRestartDetectionTimeLength.
 */
package me.garsavio.healthtool.steps.algorithm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

import me.garsavio.G7Annotation.Service.SV;
import me.garsavio.G7Annotation.Service.ServiceRegister;
import me.garsavio.healthtool.steps.algorithm.pedometer.GarsavioPedometer;
import me.garsavio.healthtool.steps.algorithm.pedometer.LowpassFilter;
import me.garsavio.healthtool.steps.algorithm.pedometer.PeakInfo;
import me.garsavio.healthtool.steps.algorithm.pedometer.StepCounter;
import me.garsavio.healthtool.steps.algorithm.sensors.Accelerometer;
import me.garsavio.healthtool.steps.algorithm.sensors.ActivityMonitorAndroidAccelerometer;
import me.garsavio.healthtool.steps.manager.StepCounterManager;
import me.garsavio.healthtool.utils.ToolsUtility;

@ServiceRegister(id="step_counter")
public class StepCounterService extends Service implements Accelerometer.OnChangedListener,
        StepCounter.StepListener {
    
    public static final String STEP_COUNTER_STOP_ACTION = "STEP_COUNTER_STOP_ACTION";
    
    /**
     * Lock held by the idle-check runnable; the sensor and step callbacks synchronize on the
     * service instance instead.
     */
    private final Object mLock = new Object();

    
    protected ActivityMonitorAndroidAccelerometer mAccelerometer;
    
    protected GarsavioPedometer mPedometer;
    
    private LowpassFilter mFilter;
    
    private Handler mHandler;
    
    /**
     * Keeps more than one idle check from being queued; it is cleared when the pending check runs.
     */
    private boolean mIsDetectingStepChange = false;
    
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        
        if(StepCounterManager.sharedInstance().needStart(this)){
        	Log.v("CYStep", "Begin to START service");
            
            // Pedometer, filter, handler and listener are set up once per service instance; later
            // start commands reuse them.
            if (this.mPedometer == null) {
            	
            	this.mPedometer = new GarsavioPedometer();
                this.mPedometer.setUseWalkingMode(true);
                this.mFilter = new LowpassFilter();
                
                this.mPedometer.setStepListener(this);
                
                this.mHandler = new Handler();
                
                this.getAccelerometer().setOnChangedListener(this);
                
            }
            
            // Stopping before starting makes a repeated start command restart the sensor whether
            // or not it was already running.
            this.getAccelerometer().stop();
            this.getAccelerometer().start();
            
            Log.v("CYStep", "START service");
        	
        	this.startDetectStepChangeListener();
        }else{
        	Log.v("CYStep", "Begin to STOP service");
        	
        	// getAccelerometer may create the accelerometer here only to stop it.
        	this.getAccelerometer().stop();
        	
            this.stopSelf();
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }
    
    /**
     * Periodically checks for new steps; when none were detected and the app is not
     * visible, stops the sensor and schedules a restart of the service later.
     */
    protected void startDetectStepChangeListener(){
    	
		// Only one check can be pending; a start command during the wait does not add another.
		if(!this.mIsDetectingStepChange){
			this.mIsDetectingStepChange = true;
    		this.mHandler.postDelayed(new Runnable() {
    			
    			@Override
    			public void run() {
    				synchronized (StepCounterService.this.mLock) {
    					
                    	StepCounterService.this.mIsDetectingStepChange = false;
                    	
                    	PowerManager pm = (PowerManager) StepCounterService.this.getSystemService(Context.POWER_SERVICE);
                    	
                    	boolean isScreenOn = pm.isScreenOn();
                    	
                    	// A new step, or the app in the foreground with the screen on, schedules
                    	// another check 5 s later.
                    	if(StepCounterService.this.mPedometer.didDetectNewStep() || 
                    			(ToolsUtility.isApplicationForeground(StepCounterService.this) && isScreenOn)){
                    		StepCounterService.this.startDetectStepChangeListener();
                    	}else{
                    		// Only the sensor is stopped. The service keeps running, and the
                    		// delayed SV.startService call leads back into onStartCommand, which
                    		// re-checks needStart.
                    		StepCounterService.this.getAccelerometer().stop();
                    		
                    		StepCounterService.this.mHandler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									SV.startService(StepCounterService.this, "step_counter");
								}
							}, StepCounterService.this.getRestartDetectionTimeLength());
                    	}
    				
    				}
    			}
    		}, this.getLongestUnchangeTime());
		}

    }
    
    protected ActivityMonitorAndroidAccelerometer getAccelerometer() {
        if (this.mAccelerometer == null) {
            this.mAccelerometer = ActivityMonitorAndroidAccelerometer.create(this);
        }
        return this.mAccelerometer;
    }
    
    @Override
    public synchronized void onAccelerometerChanged(long time, float alpha, float beta, float gamma, float norm) {
        // The filter takes the three axes; the sensor's own norm argument is ignored, and the
        // pedometer gets zeros for the axes and only the filtered norm.
        this.mFilter.filter(time, alpha, beta, gamma);
        this.mPedometer.onAccelerometerChanged(time, 0, 0, 0, (float) this.mFilter.getNorm());
    }

    @Override
    public void onRecordStatusChanged(boolean isRecording) {

    }

    @Override
    public synchronized void onStep(PeakInfo step, int steps) {
    	Log.v("STEP", String.format("NEW Steps, %d", steps));
    	
    	// One record per callback; the running count in steps is only logged.
    	StepCounterManager.sharedInstance().addRecordStep(this);
    }
    
    @Override
	public void onDestroy() {
    	
    	// A pending idle check or restart must not run on the destroyed service.
    	if (this.mHandler != null) {
    		this.mHandler.removeCallbacksAndMessages(null);
    	}
    	// Stops and drops the sensor so that a recreated service builds a fresh one.
    	if (this.mAccelerometer != null) {
    		this.mAccelerometer.stop();
    		this.mAccelerometer = null;
    	}
		
		super.onDestroy();
	}
    
    protected int getLongestUnchangeTime(){
    	return 5000;
    }
    
    protected int getRestartDetectionTimeLength(){
    	
		// Daytime wait is 60 s. Any hour from 0 to 8 inclusive, or 21 to 23, doubles it to 120 s;
		// e.g. 08:30 gives 120 s and 09:00 gives 60 s.
		int t = 60000;

		// wait longer before restarting at night (until 8 o'clock and from 21 o'clock)
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if(hour <= 8){
			t = 120000;
		}else if(hour >= 21){
			t = 120000;
		}
		
		return t;
    	
    }
}
