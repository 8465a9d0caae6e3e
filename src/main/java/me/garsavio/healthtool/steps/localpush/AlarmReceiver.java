/*
 * Handles the alarm broadcasts scheduled by StepCounterLocalPushService and dispatches on the
 * intent action. The push action posts the daily notification through sendPush; the service
 * actions call SV.startService for the "step_counter" service.
 */
package me.garsavio.healthtool.steps.localpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.garsavio.G7Annotation.Service.SV;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (StepCounterLocalPushService.ACTION_STEP_COUNTER_PUSH.equals(action))
            StepCounterLocalPushService.sendPush(context);
        else if (StepCounterLocalPushService.ACTION_STEP_COUNTER_START_SERVICE
                .equals(action))
            SV.startService(context, "step_counter");
        else if (StepCounterLocalPushService.ACTION_STEP_COUNTER_STOP_SERVICE
                .equals(action))
            SV.startService(context, "step_counter");
    }
}
