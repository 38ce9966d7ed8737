/*
 * Runs a background sync job that sends the server each locally stored event's servid and
 * last-modified stamp, then applies the server's reply of events to add, update and delete in the
 * local database. Before the request, onStartJob marks the sync as failed in preferences. The
 * success callback clears that mark only after all three lists are applied, and posts "synced" or
 * "events-sync-error" on EventBus. When the "pr_notify_me" preference is on, the comma-separated
 * servids in "pr_alarms_string" are loaded into the alarms list, and each updated event on that
 * list has its alarm rescheduled. The sp and context fields are shared between the callback and
 * the alarm helpers, so both must be set before those helpers run.
 */
package taldaza.wuff2018.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import taldaza.wuff2018.AlarmReceiver;
import taldaza.wuff2018.EventBusMessageEvent;
import taldaza.wuff2018.database.DatabaseHelper;
import taldaza.wuff2018.database.Event;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsSyncService extends JobService {

    private static final String TAG = "EventsSyncService";

    @Override
    public boolean onStartJob(final JobParameters params) {

        // The field is set here because realarmEventIfNeeded builds its intent and reaches
        // AlarmManager through it, and that method runs later from the HTTP callback.
        context = getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as true, so the write happens only when an earlier sync cleared the
        // flag; either way the flag reads true until this sync's success callback sets it to
        // false.
        if (!sp.getBoolean("eventsSyncError", true)) {
            sp.edit().putBoolean("eventsSyncError", true).apply();
        }
        syncEventsRecordsWithServer(params);
        // Returning true keeps the job open until a callback reports it finished with jobFinished.
        return true;
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" start time in the device's default time zone and returns
     * epoch milliseconds; a string that fails to parse is logged and yields 0.
     */
    private long getAlarmTimeInMillis(String starttime) {

        String alarmTimeMillisText = "0";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            alarmTimeMillisText = String.valueOf(sdf.parse(starttime).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Long.valueOf(alarmTimeMillisText);
    }

    /**
     * Holds servids as strings taken from "pr_alarms_string"; it is only filled when notifications
     * are enabled, so realarmEventIfNeeded does nothing while it is empty.
     */
    private ArrayList<String> alarms = new ArrayList<String>();
    Boolean notifyMeAboutCheckedEvents;
    /**
     * Assigned in the success callback; readAlarmsFromSettings and realarmEventIfNeeded read it
     * and need it set first.
     */
    private SharedPreferences sp;
    private Context context;

    /**
     * Splits the preference on commas, so "12,40" gives the entries "12" and "40", and appends
     * them to whatever alarms already holds.
     */
    public void readAlarmsFromSettings() {

        // Check arr alarms in preferences and get them
        String preferenceAlarms = sp.getString("pr_alarms_string", "");
        // Skipping the empty string matters because splitting "" would yield one empty entry
        // instead of none.
        if (!preferenceAlarms.isEmpty()) {
            String[] tempArray = preferenceAlarms.split(",");
            for (String alarm : tempArray) {
                alarms.add(alarm);
            }
        }
    }

    /**
     * Reschedules the alarm for an event whose servid is in alarms; events not listed are left
     * alone.
     */
    public void realarmEventIfNeeded(Event event) {

        if (alarms.size() > 0) {

            // Check servid of an event againt alarms - if found, realarm event if needed
            boolean realarm = false;
            String servidString = String.valueOf(event.servid);
            for (String alarm : alarms) {
                // Matching is on exact text, so an entry with surrounding spaces, such as " 12",
                // never matches servid 12.
                if (alarm.equals(servidString)) {
                    realarm = true;
                }
            }
            if (realarm) {
                // With the default of 5 minutes this is 5 * 60 * 1000 = 300000 ms; the product is
                // computed as an int before it is widened to long.
                long millisecondsBeforeNotification = sp.getInt("pr_minutes_before_notify", 5) * 60 * 1000;

                Intent myIntent = new Intent(context, AlarmReceiver.class);
                int alarmID = event.servid;
                // A Russian device language gets the Russian name, and any other language gets the
                // "en" name.
                String locale = Locale.getDefault().getLanguage();
                if (locale.equals("ru")) {
                    myIntent.putExtra("eventname", event.eventname);
                } else {
                    myIntent.putExtra("eventname", event.eventnameen);
                }
                myIntent.putExtra("minutesToEventStart", String.valueOf(sp.getInt("pr_minutes_before_notify", 5)));
                myIntent.putExtra("servid", String.valueOf(event.servid));
                // The request code is the servid and the intent target is the same, so
                // FLAG_UPDATE_CURRENT reuses the PendingIntent for that event, and set replaces
                // any alarm already pending for it instead of adding a second one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                        alarmID, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The alarm fires the chosen minutes before the start, so a start of 18:30:00 with
                // 5 minutes gives 18:25:00; RTC_WAKEUP uses wall-clock time and wakes the device.
                alarmManager.set(AlarmManager.RTC_WAKEUP , getAlarmTimeInMillis(event.starttime) - millisecondsBeforeNotification, pendingIntent);

            }
        }
    }

    /**
     * Builds a "sync" POST listing the local events and handles the reply asynchronously; the job
     * parameters are kept so that both callbacks can finish the job.
     */
    public void syncEventsRecordsWithServer(final JobParameters job) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // This local variable shadows the context field, so the field keeps the value onStartJob
        // set.
        final Context context = getApplicationContext();
        params.put("command", "sync");

        // Get all locally stored records
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        // Keys are servids and values are last-modified stamps; each pair becomes an object {"id":
        // servid, "lm": stamp}, so an empty database sends an empty array.
        Map<String, String> allEventsServids = databaseHelper.getAllServidAndLastModified();

        // Create JSONArray to send to server
        JSONArray jArray = new JSONArray();

        // Fill JSONArray with JSONObjects from local database
        for (Map.Entry<String, String> m : allEventsServids.entrySet()) {
            JSONObject j = new JSONObject();
            try {
                j.put("id", m.getKey());
                j.put("lm", m.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jArray.put(j);
        }

        // Put JSONArray to params to send "events" to server
        params.put("events", jArray);

        // Send params to server and get response
        client.post(PreferenceManager.getDefaultSharedPreferences(context).getString("pr_server_url", "https://events.example/WUFF2018/json.php"), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                try {

                    // The reply must be an object with "add", "update" and "delete" arrays. A
                    // missing key throws JSONException, which skips the later steps and the flag
                    // clear and posts "events-sync-error" instead of "synced".
                    JSONObject returnedJSONObject = new JSONObject(new String(response));

                    // Add records return from sync
                    JSONArray addJSONArray = returnedJSONObject.getJSONArray("add");
                    for (int i = 0; i < addJSONArray.length(); i++) {
                        JSONObject tmp = (JSONObject) addJSONArray.get(i);
                        Event newEvent = new Event();
                        // Each field is read with get, so a missing key throws JSONException and
                        // aborts the rest of the reply.
                        newEvent.servid = Integer.parseInt(tmp.get("servid").toString());
                        newEvent.eventname = tmp.get("eventname").toString();
                        newEvent.eventnameen = tmp.get("eventnameen").toString();
                        newEvent.eventdesc = tmp.get("eventdesc").toString();
                        newEvent.eventdescen = tmp.get("eventdescen").toString();
                        newEvent.starttime = tmp.get("starttime").toString();
                        newEvent.endtime = tmp.get("endtime").toString();
                        newEvent.leader = tmp.get("leader").toString();
                        newEvent.leaderen = tmp.get("leaderen").toString();
                        newEvent.permanent = Integer.parseInt(tmp.get("permanent").toString());
                        newEvent.lastmodified = tmp.get("lastmodified").toString();
                        // Added events are not checked against alarms; only events in the update
                        // list are rescheduled.
                        databaseHelper.addEvent(newEvent);
                    }


                    // Check if there are events in notifications
                    sp = PreferenceManager.getDefaultSharedPreferences(context);
                    // This must come before the update loop because realarmEventIfNeeded reads sp
                    // and alarms.
                    notifyMeAboutCheckedEvents = sp.getBoolean("pr_notify_me", false);
                    if (notifyMeAboutCheckedEvents) {
                        readAlarmsFromSettings();
                    }

                    // Update records return from sync
                    JSONArray updateJSONArray = returnedJSONObject.getJSONArray("update");
                    for (int i = 0; i < updateJSONArray.length(); i++) {
                        JSONObject tmp = (JSONObject) updateJSONArray.get(i);
                        Event tmpEvent = new Event();
                        tmpEvent.servid = Integer.parseInt(tmp.get("servid").toString());
                        tmpEvent.eventname = tmp.get("eventname").toString();
                        tmpEvent.eventnameen = tmp.get("eventnameen").toString();
                        tmpEvent.eventdesc = tmp.get("eventdesc").toString();
                        tmpEvent.eventdescen = tmp.get("eventdescen").toString();
                        tmpEvent.starttime = tmp.get("starttime").toString();
                        tmpEvent.endtime = tmp.get("endtime").toString();
                        tmpEvent.leader = tmp.get("leader").toString();
                        tmpEvent.leaderen = tmp.get("leaderen").toString();
                        tmpEvent.permanent = Integer.parseInt(tmp.get("permanent").toString());
                        tmpEvent.lastmodified = tmp.get("lastmodified").toString();
                        // Rows are matched by servid, and the alarm step follows so that the
                        // rescheduled time uses the new starttime.
                        databaseHelper.updateEventByServid(tmpEvent);

                        // Realarm event if needed
                        if (notifyMeAboutCheckedEvents) {
                            realarmEventIfNeeded(tmpEvent);
                        }
                    }


                    // Delete records return from sync
                    JSONArray deleteJSONArray = returnedJSONObject.getJSONArray("delete");
                    for (int i = 0; i < deleteJSONArray.length(); i++) {
                        // The delete list holds bare servids rather than event objects, for
                        // example [7, 19].
                        int deletedServerId = Integer.parseInt(deleteJSONArray.get(i).toString());
                        databaseHelper.deleteRecordWithServid(deletedServerId);
                    }

                    // Reached only when the add, update and delete lists all parsed, so a partial
                    // sync leaves the error flag true.
                    sp.edit().putBoolean("eventsSyncError", false).apply();

                    // Report synchronisation is done
                    EventBus.getDefault().post(new EventBusMessageEvent("synced"));

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new EventBusMessageEvent("events-sync-error"));
                }
                // Passing false tells the dispatcher not to reschedule; this runs after both the
                // success path and the JSON error path.
                jobFinished(job, false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Report synchronisation failure
                EventBus.getDefault().post(new EventBusMessageEvent("events-sync-error"));
                // A network or HTTP failure leaves the error flag true, as onStartJob set it.
                jobFinished(job, false);
            }
        });
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped in the middle of a request is not retried.
        return false;
    }
}
