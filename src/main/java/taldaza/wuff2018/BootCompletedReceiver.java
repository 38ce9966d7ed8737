/*
 * Re-registers event alarms after the device boots, as long as the "pr_notify_me" preference is
 * on. Each server id saved in "pr_alarms_string" is looked up in the database. Each found event
 * gets an RTC_WAKEUP alarm at its start time minus the configured minutes, firing AlarmReceiver.
 * The request code is the event's servid, the same one MainActivity uses, so a later "removeAlarm"
 * cancels these alarms too. The shared `sp` field must be assigned before readAlarmsFromSettings
 * runs, which onReceive does first.
 */
package taldaza.wuff2018;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import taldaza.wuff2018.database.DatabaseHelper;
import taldaza.wuff2018.database.Event;

public class BootCompletedReceiver extends BroadcastReceiver {

    /**
     * Filled by readAlarmsFromSettings, which appends without clearing.
     */
    private ArrayList<String> alarms = new ArrayList<>();
    private SharedPreferences sp;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

            sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isNotificationsEnabled = sp.getBoolean("pr_notify_me", false);
            if (isNotificationsEnabled) {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

                // Alarms are lost on reboot, so re-register every saved one
                readAlarmsFromSettings();
                if (alarms.size() > 0) {
                    for (String alarm : alarms) {
                        // Each stored entry must be a decimal id for parseInt.
                        Event eventFromDB = dbHelper.getEventByServid(Integer.parseInt(alarm));
                        // A marked event that a sync deleted has no alarm to set.
                        if (eventFromDB == null) continue;
                        // Minutes converted to milliseconds, e.g. the default 5 gives 300000.
                        long millisecondsOffsetBeforeAlarmTime = sp.getInt("pr_minutes_before_notify", 5) * 60000;
                        Intent intentAlarmReceiver = new Intent(context, AlarmReceiver.class);
                        int eventId = eventFromDB.servid;
                        String eventName;
                        // Russian-language devices get eventname; every other language gets
                        // eventnameen.
                        if (Locale.getDefault().getLanguage().equals("ru")) {
                            eventName = eventFromDB.eventname;
                        } else {
                            eventName = eventFromDB.eventnameen;
                        }
                        intentAlarmReceiver.putExtra("eventname", eventName);
                        intentAlarmReceiver.putExtra("minutesToEventStart", String.valueOf(sp.getInt("pr_minutes_before_notify", 5)));
                        intentAlarmReceiver.putExtra("servid", String.valueOf(eventFromDB.servid));
                        // With servid as request code and FLAG_UPDATE_CURRENT, an existing pending
                        // intent for the same event has its extras replaced rather than a second
                        // one being made.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eventId, intentAlarmReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // If the start time fails to parse, the trigger is 0 minus the offset, a
                        // time already in the past.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, getAlarmTimeInMillis(eventFromDB.starttime) - millisecondsOffsetBeforeAlarmTime, pendingIntent);
                    }
                }
            }
        }
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" start time in the device's default time zone into epoch
     * milliseconds. On ParseException the "0" default is kept, so the result is 0.
     */
    private long getAlarmTimeInMillis(String startTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String timeInMillis = "0";
        try {
            timeInMillis = String.valueOf(formatter.parse(startTime).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Long.valueOf(timeInMillis);
    }

    /**
     * Splits the stored string on commas, e.g. "12,40," yields "12" and "40". An empty string adds
     * nothing.
     */
    public void readAlarmsFromSettings() {
        String alarmsString = sp.getString("pr_alarms_string", "");
        if (!alarmsString.isEmpty()) {
            String[] tempAlarms = alarmsString.split(",");
            for (String alarm : tempAlarms) {
                alarms.add(alarm);
            }
        }
    }
}
