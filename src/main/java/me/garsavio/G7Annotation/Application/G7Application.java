/*
 * Abstract Application base that, in onCreate, takes a receiver and intent filter from
 * BroadcastUtils.p with itself as both arguments and registers them with LocalBroadcastManager;
 * onTerminate unregisters that receiver and clears it. onUserLaunchApp is an empty hook, annotated
 * for the g7_user_launch action, that subclasses can override.
 */
package me.garsavio.G7Annotation.Application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import me.garsavio.G7Annotation.Annotation.BroadcastResponder;
import me.garsavio.G7Annotation.Utils.BroadcastUtils;

/**
 * @describe：继承自Android的application类，可重写其生命周期方法
 */
public abstract class G7Application extends Application
{
    /**
     * Holds the registered receiver so onTerminate can unregister the same instance; null means
     * nothing is registered.
     */
    private BroadcastReceiver mBroadcastReceiver = null;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // build broadcast receiver for the annotated methods and register it via LocalBroadcastManager.
        if (null == mBroadcastReceiver)
        {
            Pair<BroadcastReceiver, IntentFilter> pair = BroadcastUtils.p(this, this);
            mBroadcastReceiver = pair.first;
            // LocalBroadcastManager delivers only broadcasts sent through it inside this process,
            // not system-wide broadcasts.
            LocalBroadcastManager.getInstance(this).registerReceiver(pair.first, pair.second);
        }
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();

        // if receiver exists, unregister it.
        if (null != mBroadcastReceiver)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            // Cleared so a later onCreate would register again instead of skipping.
            mBroadcastReceiver = null;
        }
    }

    /**
     * respond to the "g7_user_launch" broadcast.
     */
    @SuppressWarnings("unused")
    @BroadcastResponder(action = {"g7_user_launch"})
    protected void onUserLaunchApp(Context context, Intent intent)
    {
    }
}
