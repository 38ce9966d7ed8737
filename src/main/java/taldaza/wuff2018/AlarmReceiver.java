/*
 * Handles a fired event alarm by dropping the event's server id from the comma-separated
 * "pr_alarms_string" preference, so it no longer counts as marked. It then starts
 * ShowNotificationService with the event name and minutes-to-start. All three extras ("servid",
 * "eventname", "minutesToEventStart") are read as strings, which matches how MainActivity and
 * BootCompletedReceiver put them when scheduling.
 */
package taldaza.wuff2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import taldaza.wuff2018.services.ShowNotificationService;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        ArrayList<String> alarmsFromSettings = new ArrayList<>();

        String servid = intent.getExtras().getString("servid");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String alarmsString = sp.getString("pr_alarms_string", "");
        // An empty preference means no marked events, so the list stays empty and the rewrite
        // below stores "".
        if (!alarmsString.isEmpty()) {
            String[] tempAlarms = alarmsString.split(",");
            for (String alarm : tempAlarms) {
                alarmsFromSettings.add(alarm);
            }
        }

        // Only the first matching entry is removed; an id stored twice keeps one copy.
        if (alarmsFromSettings.contains(servid)) {
            int i = alarmsFromSettings.indexOf(servid);
            alarmsFromSettings.remove(i);
        }
        SharedPreferences.Editor editor = sp.edit();
        StringBuilder stringBuilder = new StringBuilder();

        // Each id is followed by a comma, e.g. [12, 40] becomes "12,40,", and split() drops the
        // trailing empty token on the next read.
        for (String s: alarmsFromSettings) {
            stringBuilder.append(s).append(",");
        }

        editor.putString("pr_alarms_string", stringBuilder.toString());
        editor.apply();

        String eventName = intent.getExtras().getString("eventname");
        String minutesToEventStart = intent.getExtras().getString("minutesToEventStart");
        Intent newIntent = new Intent(context, ShowNotificationService.class);
        newIntent.putExtra("eventname", eventName);
        newIntent.putExtra("minutesToEventStart", minutesToEventStart);
        context.startService(newIntent);
    }
}
