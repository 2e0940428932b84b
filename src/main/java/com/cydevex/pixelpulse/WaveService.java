/*
 * Runs as a foreground service that, while the screen is off, periodically reposts restyled copies
 * of the current notifications and then removes them. updateNotifications turns the latest list
 * into ready-built copies in pendingNotifications according to privacy, icon and colour
 * preferences. scheduleNextPulse arms an exact alarm and a WorkManager request one interval ahead,
 * and pulse posts the copies in turn under one notification id on a background handler thread.
 * Screen-on, screen-off and unlock broadcasts, plus an optional double-tap trigger sensor, cancel,
 * restart or force pulses through shared flags such as screenOn, pulsing, unlocked and
 * notificationsPending. Settings are read in onCreate and kept current by the preference listener,
 * and onDestroy starts the service again while the "enabled" preference is on.
 */
package com.cydevex.pixelpulse;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class WaveService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener{
    /**
     * Set near the end of onCreate and cleared in onDestroy, so getInstance returns null before
     * creation and after teardown.
     */
    private static WaveService instance = null;

    private Object lock = new Object();
    private ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();
    private ScreenOnReceiver screenOnReceiver = new ScreenOnReceiver();
    /**
     * True while the display is interactive; seeded from PowerManager in onCreate and then kept by
     * the screen receivers. A true value makes pulse return at once and stops a running replay
     * loop before its next post.
     */
    private AtomicBoolean screenOn = new AtomicBoolean(false);
    /**
     * Set by the replay runnable on the handler thread and cleared when it finishes or by the
     * screen receivers; pulse only posts a new replay while it is false, so an alarm arriving
     * mid-replay does not start a second loop.
     */
    private AtomicBoolean pulsing = new AtomicBoolean(false);
    /**
     * Milliseconds between scheduled pulses; this default holds only until onCreate derives it
     * from the "wake_interval2" preference, which is stored in seconds.
     */
    private long pulseIntervalMs = 60000;
    private volatile boolean running = false;
    private Handler handler;
    /**
     * Milliseconds after the last list change past which non-forced pulses stop; zero turns the
     * timeout off.
     */
    private long timeoutMs = 0;
    /**
     * elapsedRealtime of the most recent updateNotifications call, compared against timeoutMs in
     * pulse and pulseRunnable.
     */
    private long lastChangeTime = 0;
    private boolean useAlarmManager = false;
    private long lastScreenOffTime = 0;
    private SharedPreferences preferences;
    /**
     * Latest raw list, kept so that a preference change can rebuild the copies through
     * updateNotifications(notifications).
     */
    private ArrayList<StatusBarNotification> notifications = new ArrayList<>();
    private boolean alwaysPulse = false;
    private boolean purchased = false;
    /**
     * Copy-on-write because updateNotifications clears and refills it while the replay runnable
     * iterates it on the handler thread; that loop keeps seeing the snapshot taken when its
     * iteration began.
     */
    private CopyOnWriteArrayList<Notification> pendingNotifications = new CopyOnWriteArrayList<>();
    private Notification foregroundNotification;
    private boolean doubleTap = false;
    // Sensor types reported by devices with a double-tap sensor
    private static int tapSensorTypeA = 65543;
    private static int tapSensorTypeB = 33171006;
    private Sensor tapSensor;
    private Operation pulseWork = null;
    private boolean quietHoursEnabled = false;
    private long quietStart = 0;
    private long quietEnd = 0;
    private NotificationManager notificationManager;


    /**
     * Trigger sensors are one-shot and disarm after firing, so while double tap is on the listener
     * re-requests itself after each tap. A tap only acts while the screen is off, and it passes
     * override so quiet hours and the timeout are skipped.
     */
    private TriggerEventListener tapTriggerListener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            Log.d(getPackageName(), "double tap!");
            if(!screenOn.get()) {
                pulse(true);
                if(doubleTap){
                    try {
                        sensorManager.requestTriggerSensor(WaveService.this.tapTriggerListener, WaveService.this.tapSensor);
                    }catch (Exception e){
                        Log.d(WaveService.this.getPackageName(), e.toString());
                    }
                }
            }
        }
    };
    private SensorManager sensorManager;
    /**
     * Set by either unlock broadcast and cleared only by the screen-off receiver; while set, pulse
     * returns at once, so nothing pulses between an unlock and the next screen-off.
     */
    private transient boolean unlocked = false;
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
             unlocked = true;
        }
    };
    /**
     * Marks that a pulse chain is running for a non-empty list; cleared when the timeout ends the
     * chain, when a placeholder pulse is shown or when a pulse finds nothing to show.
     */
    private boolean notificationsPending=false;

    public WaveService() {
    }
    /**
     * Rebuilds every copy from scratch on each call, so a removed notification drops out of the
     * next replay, and a failure while building one entry is logged and leaves out only that
     * entry. Content follows the first matching mode: ninja (global or per-package, purchase
     * required) blanks all text, the per-package "_hide" key shows "Contents Hidden", app-name
     * mode shows only the app label, title mode only the title, and otherwise title, text, subtext
     * and, with swipe enabled, the original actions.
     */
    public final void updateNotifications(List<StatusBarNotification> list) {
        this.notifications = new ArrayList<>(list);
        boolean wasPending = notificationsPending;
        // An empty list does not reset the flag; pulse() clears it when it shows the empty pulse
        // or stops pulsing.
        if(!this.notifications.isEmpty())
            notificationsPending=true;
        lastChangeTime = SystemClock.elapsedRealtime();
        pendingNotifications.clear();
        for (final StatusBarNotification n : notifications){
            try {
                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(getApplicationContext(), "pixel_pulse");
                } else {
                    builder = new Notification.Builder(getApplicationContext());
                }
                Notification n1 = n.getNotification();
                final Bundle b = n1.extras;
                String pkg = n.getPackageName();
                CharSequence title = b.getCharSequence(Notification.EXTRA_TITLE);
                if (title == null || title.length() == 0) {
                    title = n1.extras.getCharSequence(Notification.EXTRA_TITLE);
                }
                // With no title on the notification, the app label is used instead, or "(unknown)"
                // when the package cannot be found.
                if (title == null || title.length() == 0) {
                    PackageManager pm = getApplication().getPackageManager();
                    ApplicationInfo ai;
                    try {
                        ai = pm.getApplicationInfo(pkg, 0);
                    } catch (final PackageManager.NameNotFoundException e) {
                        ai = null;
                    }
                    title = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
                }
                // Per-app keys are the package name plus a suffix such as "_ninja", "_hide",
                // "_color_override" or "_color". Ninja is checked first, so it wins over hiding
                // for the same app.
                if (purchased &&(preferences.getBoolean("ninja_mode", false) || (preferences.getBoolean(n.getPackageName() + "_ninja", false)))) {
                    builder.setContentTitle("");
                    builder.setContentText("");
                    builder.setSubText("");
                }else if(preferences.getBoolean(n.getPackageName()+"_hide", false)){
                    builder.setContentTitle("Contents Hidden");
                    builder.setContentText("");
                    builder.setSubText("");
                }
                else if ((purchased) && preferences.getBoolean("app_name_mode", false)) {
                    PackageManager pm = getApplication().getPackageManager();
                    ApplicationInfo ai;
                    try {
                        ai = pm.getApplicationInfo(pkg, 0);
                    } catch (final PackageManager.NameNotFoundException e) {
                        ai = null;
                    }
                    final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
                    builder.setContentTitle(applicationName);
                    builder.setContentText("");
                    builder.setSubText("");
                }
                else if ((purchased) && preferences.getBoolean("title_mode", false)) {
                    builder.setContentTitle(title);
                    builder.setContentText("");
                    builder.setSubText("");
                }
                else {
                    builder.setContentTitle(title);
                    CharSequence subtext = b.getCharSequence(Notification.EXTRA_SUB_TEXT);
                    CharSequence text = b.getCharSequence(Notification.EXTRA_TEXT);
                    if (text != null) {
                        builder.setContentText(text);
                    }
                    if (subtext != null) {
                        builder.setSubText(subtext);
                    }
                    if ((purchased) && preferences.getBoolean("enable_swipe", false)) {
                        if (n1.actions != null) {
                            try {
                                // If the original actions are refused with a SecurityException,
                                // the copy is built with no actions rather than dropped.
                                builder.setActions(n1.actions);
                            } catch (SecurityException e) {
                                builder.setActions();
                            }
                        }
                    }
                }
                // With swipe enabled, the copy carries the original content and delete intents, so
                // tapping or dismissing the copy fires the original notification's intents.
                if ((purchased) && preferences.getBoolean("enable_swipe", false)) {
                    try {
                        builder.setContentIntent(n1.contentIntent);
                    }catch (Exception e){
                        Log.e(getPackageName(), "broken", e);
                    }
                    try {
                        builder.setDeleteIntent(n1.deleteIntent);
                    }catch (Exception e){
                        Log.e(getPackageName(), "broken", e);
                    }

                }
                builder.setWhen(n1.when);
                builder.setCategory(n1.category);

                // The original small icon is used only when purchased and "use_app" (default true)
                // are both set. A per-app colour override applies in both branches, but in the
                // fallback branch only when purchased.
                if ((purchased) && preferences.getBoolean("use_app", true)) {
                    builder.setSmallIcon(n1.getSmallIcon());
                    if(preferences.getBoolean(n.getPackageName()+"_color_override", false)){
                        builder.setColor(preferences.getInt(n.getPackageName()+"_color", getResources().getColor(R.color.colorPrimary, null)));
                    }else {
                        builder.setColor(n1.color);
                    }
                } else {
                    builder.setSmallIcon(R.drawable.ic_icons8_touchscreen);
                    if((purchased) && preferences.getBoolean(n.getPackageName()+"_color_override", false)){
                        builder.setColor(preferences.getInt(n.getPackageName()+"_color", getResources().getColor(R.color.colorPrimary, null)));
                    } else{
                        builder.setColor(getResources().getColor(R.color.colorPrimary, null));
                    }
                }

                pendingNotifications.add(builder.build());
            }catch (Exception e){
                com.crashlytics.android.Crashlytics.logException(e);
                com.crashlytics.android.Crashlytics.log("Failed to create notification for: "+ n.getPackageName());
            }
        }
        Log.d(getPackageName(), "Notif list changed");
        // While notifications are pending a new one never resets the alarm timer here; a change
        // with nothing pending before restarts the schedule.
        if(!wasPending) {
            Log.d(getPackageName(), "Restarting pulse");
            scheduleNextPulse();
        }
    }

    @Override
    public void onCreate() {
        // Pulses run on this dedicated looper thread because the replay loop sleeps between posts;
        // on the main thread that would block broadcasts and service callbacks for the whole
        // replay.
        HandlerThread handlerThread = new HandlerThread("Wake Handler",
                android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
        // Channels must exist on Android O and later before the foreground notification
        // ("pixel_foreground") and the copies ("pixel_pulse") are posted. The foreground channel
        // has minimal importance; the pulse channel has default importance with vibration and
        // sound turned off.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = "pixel_foreground";
            CharSequence channelName = "Pixel Pulse Running";
            String channelDescription = "Pixel Pulse needs a notification to run in the background while your screen is off.";
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setBypassDnd(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
            channelId = "pixel_pulse";
            channelName = "Pixel Pulse";
            channelDescription = "";
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder nb;
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
            nb = new NotificationCompat.Builder(getApplicationContext(), "pixel_foreground");
        }else{
            nb = new NotificationCompat.Builder(getApplicationContext());
        }
        nb.setContentTitle("Pixel Pulse is Active").setContentText("Long Press and tap (i) -> notifications -> uncheck Pixel Pulse Running to hide this").setAutoCancel(false).setOngoing(true);
        nb.setSmallIcon(R.drawable.ic_icons8_touchscreen).setCategory("service");
        nb.setShowWhen(false);
        foregroundNotification = nb.build();
        // Assigning flags replaces every flag the builder set, including the ongoing flag, with
        // just show-lights and auto-cancel.
        foregroundNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Walks all sensors, logging each one's reporting and wake-up mode, and keeps the last
        // sensor whose type matches either tap constant; tapSensor stays null when none matches.
        for(Sensor s: sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            String reportingMode = "Normal";
            if (s.getReportingMode() == Sensor.REPORTING_MODE_ONE_SHOT) {
                reportingMode = "Trigger";
            }
            else if (s.getReportingMode() == Sensor.REPORTING_MODE_SPECIAL_TRIGGER){
                reportingMode = "Special";
            }

            String wakeUp = "Non-Wake";
            if(s.isWakeUpSensor()){
                wakeUp = "Wakeup!";
            }
            if(s.getType() == tapSensorTypeA || s.getType() == tapSensorTypeB){
                tapSensor = s;
            }

            Log.d(getPackageName(), "Name: "+s.getName()+" Type: "+s.getType()+" "+reportingMode+" "+wakeUp);


        }

        IntentFilter screenOnFilter = new IntentFilter();
        screenOnFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenOnFilter.setPriority(1000);
        registerReceiver(screenOnReceiver, screenOnFilter);

        IntentFilter screenOffFilter = new IntentFilter();
        screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOffFilter.setPriority(-1000);
        registerReceiver(screenOffReceiver, screenOffFilter);

        // Either unlock action sets unlocked, which blocks pulses until the next screen-off.
        IntentFilter unlockIntentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        unlockIntentFilter.addAction(Intent.ACTION_USER_UNLOCKED);
        registerReceiver(unlockReceiver, unlockIntentFilter);


        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // "purchased" defaults to true when the key is absent, so every gated mode is available
        // unless the preference is stored as false.
        purchased = preferences.getBoolean("purchased", true);
        preferences.registerOnSharedPreferenceChangeListener(this);
        useAlarmManager = preferences.getBoolean("alarm_manager_wake", false);

        running = true;
        // The interval is the stored seconds plus a margin of 5 once "new_min" is set and 8
        // otherwise; with the default of 60 that gives 65000 or 68000 ms.
        if(preferences.getBoolean("new_min", false))
            pulseIntervalMs = (preferences.getInt("wake_interval2", 60)+5)*1000;

        else
            pulseIntervalMs = (preferences.getInt("wake_interval2", 60)+8)*1000;

        // Minutes to milliseconds in long arithmetic; a stored 5 becomes 300000 ms.
        timeoutMs = preferences.getInt("timeout", 0)*60000L;
        alwaysPulse = preferences.getBoolean("always_pulse", false);
        doubleTap = preferences.getBoolean("double_tap", false);

        // Seeds screenOn from the current display state, since the screen broadcasts only report
        // later changes.
        if(((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive()) {
            screenOn.set(true);
        }else{
            screenOn.set(false);
        }
        // Any exception while arming the tap sensor is swallowed, leaving double tap inactive on
        // this device.
        if(doubleTap && tapSensor != null){
            try {
                sensorManager.requestTriggerSensor(tapTriggerListener, tapSensor);
            }catch (Exception e){
                //no tap trigger for this device :(
            }


        }
        quietHoursEnabled = preferences.getBoolean("use_quiet_hours", false);
        quietStart = preferences.getLong("start_quiet", 0);
        quietEnd = preferences.getLong("end_quiet", 0);
        // Must follow the preference reads above because it uses pulseIntervalMs.
        scheduleNextPulse();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        instance = this;
        // Uses id 8, the same id onStartCommand uses when it replaces the foreground notification.
        startForeground(8, foregroundNotification);

    }
    /**
     * Checks whether this package is among the enabled notification listeners. If it is not, it
     * creates a high-importance alert channel on O and later and posts notification id 4, whose
     * tap opens the notification listener settings once (FLAG_ONE_SHOT). It is called from
     * onStartCommand, so the alert is posted again on each start while access is missing.
     */
    private void checkNotificationAccess() {
        Set<String> enabledListeners = NotificationManagerCompat.getEnabledListenerPackages(this);
        boolean enabled = false;
        for(String s: enabledListeners){
            if(getPackageName().equals(s))
                enabled=true;
        }
        if (!enabled) {

                    String channelId;
                    CharSequence channelName;
                    String channelDescription;
                    int importance;
                    channelId = "pixel_pulse_alert";
                    channelName = "Pixel Pulse";
                    channelDescription = "Used to alert when notification access is not granted";

                    importance = NotificationManager.IMPORTANCE_HIGH;
                    if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                    notificationChannel.setDescription(channelDescription);
                    notificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                    }
                    NotificationCompat.Builder nb;
                    if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
                        nb = new NotificationCompat.Builder(getApplicationContext(), "pixel_pulse_alert");
                    }else{
                        nb = new NotificationCompat.Builder(getApplicationContext());
                    }
                    nb.setAutoCancel(true).setContentTitle("Notification Access Needed").setContentText("Tap here to grant Pixel Pulse Notification Access!").setSubText("Find Pixel Pulse in the list and enable access").setOngoing(false);
                    nb.setSmallIcon(R.drawable.ic_icons8_touchscreen).setCategory("service");
                    nb.setShowWhen(false);
                    Intent call = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 1, call, PendingIntent.FLAG_ONE_SHOT);
                    nb.setContentIntent(pi);

                    notificationManager.notify(4, nb.build());
                }
    }



    /**
     * Cancels the pulse schedule when the screen turns on: pending work tagged "pulse", the pulse
     * alarm, handler messages tokened with this receiver, and the pulse notification id 2828. The
     * alarm is cancelled through a PendingIntent built with the same request code and intent as in
     * scheduleNextPulse, which is what lets AlarmManager match it.
     */
    final class ScreenOnReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            screenOn.set(true);
            WorkManager.getInstance().cancelAllWorkByTag("pulse");
            Intent alarmIntent = new Intent(getApplicationContext(), PulseIntentService.class);
            PendingIntent sender = PendingIntent.getService(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            am.cancel(sender);
            handler.removeCallbacksAndMessages(this);

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(2828);
            pulsing.set(false);
        }
    }


    /**
     * Only the time of day of start and end is used; both are moved onto today's date, and the
     * bounds are exclusive. For a window that crosses midnight, say 22:00 to 07:00, at 23:00 the
     * end moves to tomorrow's 07:00, and at 06:00 the start moves to yesterday's 22:00, so
     * both times count as inside.
     */
    private static boolean isInQuietHours(long start, long end){
        Calendar sTime = Calendar.getInstance();
        sTime.setTimeInMillis(start);
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(end);
        Calendar current = Calendar.getInstance();
        Calendar st = Calendar.getInstance();
        st.setTimeInMillis(current.getTimeInMillis());
        st.set(Calendar.HOUR_OF_DAY, (sTime.get(Calendar.HOUR_OF_DAY)));
        st.set(Calendar.MINUTE, (sTime.get(Calendar.MINUTE)));
        st.set(Calendar.SECOND, (sTime.get(Calendar.SECOND)));
        st.set(Calendar.MILLISECOND, (sTime.get(Calendar.MILLISECOND)));

        Calendar et = Calendar.getInstance();
        et.setTimeInMillis(current.getTimeInMillis());
        et.set(Calendar.HOUR_OF_DAY, (endTime.get(Calendar.HOUR_OF_DAY)));
        et.set(Calendar.MINUTE, (endTime.get(Calendar.MINUTE)));
        et.set(Calendar.SECOND, (endTime.get(Calendar.SECOND)));
        et.set(Calendar.MILLISECOND, (endTime.get(Calendar.MILLISECOND)));
        if(et.before(st) && !current.before(et)){
            et.add(Calendar.DAY_OF_YEAR, 1);
        }else if(et.before(st)){
            st.add(Calendar.DAY_OF_YEAR, -1);
        }
        // Start and end at the same time of day give an empty window, so quiet hours never apply.
        return st.compareTo(current) < 0 && current.compareTo(et) < 0;
    }
    /**
     * override is true for the double-tap sensor. It skips both quiet hours and the timeout, and
     * it forces a placeholder pulse when nothing is pending. Nothing at all happens while the
     * screen is on or after an unlock until the next screen-off.
     */
    public final void pulse(boolean override){
        Log.d(getPackageName(), "wake called");
        if(screenOn.get() || unlocked){
            return;
        }
        if(quietHoursEnabled && !override && isInQuietHours(quietStart, quietEnd)){
            // During quiet hours no pulse is shown; instead the pulse alarm, matched by the same
            // PendingIntent, is moved to the next wall-clock occurrence of the quiet end time. For
            // an end of 07:00, at 23:00 today's 07:00 has passed, so the alarm lands on tomorrow's
            // 07:00; at 06:00 it lands on today's.
            Intent alarmIntent = new Intent(getApplicationContext(), PulseIntentService.class);
            PendingIntent sender = PendingIntent.getService(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);

            Calendar current = Calendar.getInstance();
            Calendar et = Calendar.getInstance();
            et.setTimeInMillis(quietEnd);
            et.set(Calendar.DAY_OF_YEAR, current.get(Calendar.DAY_OF_YEAR));
            et.set(Calendar.YEAR, current.get(Calendar.YEAR));
            if(et.before(current)){
                et.add(Calendar.DAY_OF_YEAR, 1);
            }
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (et.getTimeInMillis() ), sender);
            Log.d(getPackageName(), "Quiet hours");
            return;
        }
        Log.d(getPackageName(), "pulsing");
        // Without override, the chain ends once the last list change is older than timeoutMs,
        // unless always-pulse is on. Nothing is rescheduled here; a later scheduleNextPulse call,
        // for example from a screen-off or from updateNotifications with nothing pending, arms the
        // next attempt. With a 5-minute timeout and a change at elapsed 1,000,000 ms, a pulse at
        // 1,300,001 ms stops here.
        if(!override && timeoutMs > 0 && !alwaysPulse && lastChangeTime+timeoutMs<SystemClock.elapsedRealtime()){
            notificationsPending=false;
            pulsing.set(false);
            return;
        }
        if(!pendingNotifications.isEmpty()) {
            notificationsPending=true;
            if(!pulsing.get())
                handler.post(new Runnable() {
            @Override
            public void run() {
                pulsing.set(true);
                // Spread the pending notifications over about five seconds
                double sleep = (5 / (double)pendingNotifications.size()) * 1000;

                // Four copies give 1250 ms each. Every copy is posted under id 2828, so it
                // replaces the one before rather than stacking, and the loop stops as soon as the
                // screen comes on.
                for(final Notification n: pendingNotifications) {
                    if (screenOn.get()) return;
                    try {
                        notificationManager.notify(2828, n);
                    } catch (Exception e) {
                        Log.d(getPackageName(), "Exception posting notif");
                    }


                    try {
                        Thread.sleep((long) sleep);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // After the last copy, the final one stays up another 1.5 s before id 2828 is
                // cancelled and pulsing is cleared, letting the next alarm start a new replay.
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                notificationManager.cancel(2828);
                pulsing.set(false);
            }
        });}
        else if(alwaysPulse || override){
            notificationsPending=false;
            Notification.Builder n;
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
                n = new Notification.Builder(getApplicationContext(), "pixel_pulse");
            }else{
                n = new Notification.Builder(getApplicationContext());
            }
            n.setSmallIcon(R.drawable.ic_icons8_touchscreen);
            n.setColor(getResources().getColor(R.color.colorPrimary, null));
            if((override || !preferences.getBoolean("ninja_mode", false)) && !preferences.getBoolean("com.cydevex.pixelpulse_ninja", false))
            {
                n.setContentText("Nothing To Report");
                n.setContentTitle("Pixel Pulse");
            }else{
                n.setContentText("");
                n.setContentTitle("");
            }

            n.setShowWhen(false);
            n.setCategory(Notification.CATEGORY_PROGRESS);

            notificationManager.notify(2828, n.build());
            pulsing.set(false);
            scheduleNextPulse();
        }
        // Keeps the chain going while there is something to show or always-pulse is on; otherwise
        // the flag is cleared so the next updateNotifications restarts the schedule.
        if(alwaysPulse || !pendingNotifications.isEmpty())
        scheduleNextPulse();
        else notificationsPending=false;
    }

    /**
     * Each start cancels the pulse schedule. When the screen is off, it re-posts the foreground
     * notification with a blank title after a one-second delay on the handler thread. It then arms
     * a restart alarm one hour ahead, checks notification access and reloads the list from the
     * listener service if an instance exists. START_STICKY asks the system to recreate the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            WorkManager.getInstance().cancelAllWorkByTag("pulse");
        }catch (Exception e){}
        Intent alarmIntent = new Intent(getApplicationContext(), PulseIntentService.class);
        PendingIntent alarmSender = PendingIntent.getService(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        alarmManager.cancel(alarmSender);

        if(!screenOn.get()) {
            NotificationCompat.Builder nb;
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
                nb = new NotificationCompat.Builder(getApplicationContext(), "pixel_foreground");
            }else{
                nb = new NotificationCompat.Builder(getApplicationContext());
            }
            nb.setContentTitle("").setAutoCancel(false).setOngoing(true);
            nb.setSmallIcon(R.drawable.ic_icons8_touchscreen).setCategory("service");
            nb.setShowWhen(false);
            foregroundNotification = nb.build();
            foregroundNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    startForeground(8, foregroundNotification);
                }
            }, SystemClock.uptimeMillis()+1000);
        }
        // Targets a different class from the pulse alarm, so it is a separate alarm even though
        // its request code is also 0. Each start pushes it another hour out.
        Intent restartIntent = new Intent(getApplicationContext(), RestartIntentService.class);
        PendingIntent restartSender = PendingIntent.getService(getApplicationContext(), 0, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, restartSender);
        checkNotificationAccess();
            // Any failure reading the listener's list is ignored. updateNotifications reschedules
            // only if nothing was pending before the call.
            try {
                WakeNotificationListenerService nl = WakeNotificationListenerService.getInstance();
                if(nl != null) {
                    updateNotifications(new ArrayList<StatusBarNotification>(nl.notifications));
                }
            }catch (Exception e){

            }
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.P)
    final void scheduleNextPulse() {
        Intent alarmIntent = new Intent(getApplicationContext(), PulseIntentService.class);
        PendingIntent sender = PendingIntent.getService(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + pulseIntervalMs , sender);
        try {
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PulseWorker.class)
                    .addTag("pulse")
                    .setInitialDelay(pulseIntervalMs, TimeUnit.MILLISECONDS)
                    .build();
            pulseWork = WorkManager.getInstance().enqueue(workRequest);
        }catch (Exception e){
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        switch (key) {
            case "alarm_manager_wake":
                useAlarmManager = preferences.getBoolean("alarm_manager_wake", false);
                scheduleNextPulse();
                break;
            case "wake_interval2":

                // Always uses the 5-second margin and sets "new_min" so that onCreate uses the
                // same margin on the next start; a stored 30 becomes 35000 ms.
                pulseIntervalMs = (preferences.getInt("wake_interval2", 60)+5)*1000;
                preferences.edit().putBoolean("new_min", true).apply();
                scheduleNextPulse();
                break;
            case "timeout":
                timeoutMs = preferences.getInt(key, 0) * 60000L;
                break;
            case "always_pulse":
                alwaysPulse = preferences.getBoolean("always_pulse", false);
                if(alwaysPulse){
                    scheduleNextPulse();
                }
            case "double_tap":
                doubleTap = preferences.getBoolean("double_tap", false);
                break;
            case "use_quiet_hours":
                quietHoursEnabled = preferences.getBoolean("use_quiet_hours", false);
            case "start_quiet":
            case "end_quiet":
                quietStart = preferences.getLong("start_quiet", 0);
                quietEnd = preferences.getLong("end_quiet", 0);
                break;
            default:
                updateNotifications(notifications);
                break;
        }
    }
    /**
     * A WorkManager worker that runs one non-forced pulse on the service instance that encloses
     * it.
     */
    public class PulseRestarter extends Worker {

        public PulseRestarter(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }
        @Override
        public final ListenableWorker.Result doWork() {
            pulse(false);
            return null;
        }
    }
    /**
     * Runs a non-forced pulse, drops every queued handler message once the timeout has passed, and
     * schedules the next pulse either way.
     */
    private Runnable pulseRunnable = new Runnable() {
        @Override
        public void run() {
            pulse(false);

            if(timeoutMs>0 && lastChangeTime+ timeoutMs <SystemClock.elapsedRealtime()){
                handler.removeCallbacksAndMessages(null);
            }
            scheduleNextPulse();
        }
    };

    public static WaveService getInstance(){
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quitSafely();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(screenOffReceiver);
        unregisterReceiver(screenOnReceiver);
       unregisterReceiver(unlockReceiver);
        if(tapSensor != null) {
            sensorManager.cancelTriggerSensor(tapTriggerListener, tapSensor);
        }
        instance = null;

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("enabled", true)) {
            try {
                startService(new Intent(getApplicationContext(), WaveService.class));
            } catch (Exception e) {
                try {
                    startForegroundService(new Intent(getApplicationContext(), WaveService.class));
                } catch (Exception e1) {
                }
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }



    /**
     * On screen-off, it clears the unlock flag so pulses may run, records the time and re-arms the
     * one-shot tap sensor when double tap is on. It then resets pulsing and starts a fresh
     * schedule, so the first pulse comes one interval after the screen goes dark.
     */
    final class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            unlocked=false;
            lastScreenOffTime = SystemClock.elapsedRealtime();
            screenOn.set(false);
            if(doubleTap && tapSensor != null) {
                try {
                    sensorManager.requestTriggerSensor(WaveService.this.tapTriggerListener, WaveService.this.tapSensor);
                }catch (Exception e){
                    //no tap trigger for this device :(
                }
            }
            pulsing.set(false);
            scheduleNextPulse();
        }
    }


}
