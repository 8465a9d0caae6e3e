/*
 * Schedules the step counter's daily alarms and builds its reminder notification. Each start of
 * the service runs doMyJob and then stops itself. doMyJob sets alarms for 21:00 and 06:00, but
 * only while the step counter manager reports running, and always sets one for 00:00. Each alarm
 * fires at the next occurrence of its hour and delivers its action to AlarmReceiver, which calls
 * sendPush or starts the counter service. Each alarm is only set if no matching pending broadcast
 * already exists.
 */
package me.garsavio.healthtool.steps.localpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.garsavio.G7Annotation.Navigator.NV;
import me.garsavio.G7Annotation.Service.ServiceRegister;
import me.garsavio.healthtool.R;
import me.garsavio.healthtool.steps.StepCounterActivity;
import me.garsavio.healthtool.steps.manager.StepCounterManager;
import me.garsavio.healthtool.utils.UIUtils;

@ServiceRegister(id = "step_counter_local")
public class StepCounterLocalPushService extends Service {

    protected static final int LOCAL_TIP_NOTIFICATION_ID = 4542752;
    public static final String ACTION_STEP_COUNTER_PUSH = "me.garsavio.GarsavioDoctor.Module.HealthTools.StepCounter.STEP_COUNTER_LOCAL_PUSH_ACTION";
    public static final String ACTION_STEP_COUNTER_START_SERVICE = "me.garsavio.GarsavioDoctor.Module.HealthTools.StepCounter.STEP_COUNTER_START_SERVICE_ACTION";
    public static final String ACTION_STEP_COUNTER_STOP_SERVICE = "me.garsavio.GarsavioDoctor.Module.HealthTools.StepCounter.STEP_COUNTER_STOP_SERVICE_ACTION";
    public static final String ACTION_STEP_COUNTER_MESSAGE_FLOW = "me.garsavio.GarsavioDoctor.Module.HealthTools.StepCounter.STEP_COUNTER_LOCAL_MESSAGE_FLOW";

    public static void sendPush(Context ctx) {
        StepCounterManager manager = StepCounterManager.sharedInstance();
        Intent intent = NV.buildIntent(ctx,
                StepCounterActivity.class);
        intent.setAction(ACTION_STEP_COUNTER_PUSH);
        String content = manager.getPushMessage(ctx);

        // Matches content that starts with a month-day form such as "3月5日". It then rebuilds the
        // date as current year, month, day, as in "<year>-3-5", without zero-padding. This matches
        // what CalendarUtils.getCalendarStrYMD produces.
        Pattern pattern = Pattern.compile("^([0-9]+)月([0-9]+)日.*");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            String dateString = String.format(Locale.getDefault(),
                    "%d-%s-%s", Calendar.getInstance()
                    .get(Calendar.YEAR), matcher.group(1),
                    matcher.group(2));

            // The "date" extra is added only when the message begins with that month-day form;
            // otherwise the intent carries only its action.
            intent.putExtra("date", dateString);
        }

        UIUtils.displayNotification(ctx, LOCAL_TIP_NOTIFICATION_ID, intent,
                ctx.getString(R.string.app_name), content);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static long getTodayOClockTimeMillis(int oClock) {

        Calendar cal = Calendar.getInstance();
        // The hour is set on today's date in local time. The millisecond field is not reset and
        // keeps the current value.
        cal.set(Calendar.HOUR_OF_DAY, oClock);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        doMyJob(intent);

        // The service schedules the alarms once and stops itself straight away.
        this.stopSelf();

        return Service.START_STICKY;
    }

    protected void doMyJob(Intent intent) {
        setLocalTipPushAlarm();

        setStartStepCounterAlarm();

        setStopStepCounterAlarm();
    }

    protected void setStartStepCounterAlarm() {
        if (StepCounterManager.sharedInstance().isRunning(this)) {
            // 早上06:00启动服务
            setAlarm(6, getRequestCodeForStartStepCounter(), ACTION_STEP_COUNTER_START_SERVICE);
        }
    }

    protected void setStopStepCounterAlarm() {
        // 深夜00:00启动停止服务
        setAlarm(0, getRequestCodeForStopStepCounter(),
                ACTION_STEP_COUNTER_STOP_SERVICE);
    }

    protected void setLocalTipPushAlarm() {
        if (StepCounterManager.sharedInstance().isRunning(this)) {

            // 晚上9点push
            setAlarm(21, getRequestCodeForLocalPush(),
                    ACTION_STEP_COUNTER_PUSH);
        }
    }

    protected void setAlarm(int hour, int requestCode, String action) {
        long nowTime = Calendar.getInstance().getTimeInMillis();
        long todayPushTime = getTodayOClockTimeMillis(hour);
        // The millisecond difference is converted to whole seconds, truncated toward zero.
        long deltaTime = (nowTime - todayPushTime) / 1000;

        // A time already passed moves the alarm to tomorrow; for example, at 22:30 an hour of 21
        // gives tomorrow 21:00, while at 05:00 an hour of 6 gives today 06:00.
        if (deltaTime > 0)
            todayPushTime += AlarmManager.INTERVAL_DAY;

        Intent i = new Intent(this, getAlarmReceiverClass());
        i.setAction(action);

        // FLAG_NO_CREATE returns an existing matching PendingIntent or null. If an alarm with this
        // request code and action is already pending, nothing is rescheduled.
        PendingIntent pi = PendingIntent.getBroadcast(this, requestCode, i,
                PendingIntent.FLAG_NO_CREATE);
        if (pi == null) {
            pi = PendingIntent.getBroadcast(this, requestCode, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // RTC_WAKEUP is based on wall-clock time and wakes the device when the alarm fires.
            am.set(AlarmManager.RTC_WAKEUP, todayPushTime, pi);
        }
    }

    /**
     * The receiver class and the request codes below are protected methods, so a subclass can send
     * its alarms to another receiver or use other codes.
     */
    protected Class<?> getAlarmReceiverClass() {
        return AlarmReceiver.class;
    }

    /**
     * Each alarm gets its own request code, so the three PendingIntents stay separate.
     */
    protected int getRequestCodeForLocalPush() {
        return 10422093;
    }

    protected int getRequestCodeForStartStepCounter() {
        return 10422094;
    }

    protected int getRequestCodeForStopStepCounter() {
        return 10422095;
    }
}
