/*
 * Main screen that lists the stored events and scrolls to the first one not yet started. It reacts
 * to EventBus status strings by showing or hiding a progress dialog, refreshing the list, showing
 * toasts and rescheduling failed network jobs. It also handles "addAlarm" and "removeAlarm"
 * commands. These set or cancel an AlarmManager alarm that fires AlarmReceiver, and add or drop
 * the event's servid in the comma-separated "pr_alarms_string" preference. The `alarms` list is
 * reloaded from that preference before each change and written back after it. On first launch
 * (empty database) it stores default settings, schedules the full event download and enables
 * BootCompletedReceiver.
 */
package taldaza.wuff2018;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import taldaza.wuff2018.database.DatabaseHelper;
import taldaza.wuff2018.database.Event;
import taldaza.wuff2018.database.EventAdapter;
import taldaza.wuff2018.services.EventsSyncService;
import taldaza.wuff2018.services.GetAllEventsService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code for SettingsActivity; onActivityResult checks it and recreates the activity.
     */
    private static final int SETTINGS_REQUEST = 0;
    private static final String TAG = "MainActivity";

    private DatabaseHelper dbHelper;
    SharedPreferences sp;
    private Context context;
    private ProgressDialog progressDialog;
    private List<Event> eventsList;
    /**
     * In-memory copy of the marked event ids, refreshed by readAlarmsFromSettings.
     */
    ArrayList<String> alarms = new ArrayList<>();

    /**
     * MAIN thread mode delivers on the UI thread, which the dialog, toasts and RecyclerView need.
     * Each message is compared to a fixed set of strings; unknown ones do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMessageEvent event) {
        if (event.message.equals("get-all-events-started")) {
            progressDialog.setMessage(getString(R.string.database_getting_events));
            progressDialog.show();
        }
        if (event.message.equals("get-all-events-done")) {
            progressDialog.hide();
            eventsList = dbHelper.getAllEvents();
            showEventsList(eventsList);
            Toast.makeText(getApplicationContext(), getString(R.string.database_sync_successful), Toast.LENGTH_SHORT).show();
        }
        if (event.message.equals("get-all-events-error")) {
            Toast.makeText(getApplicationContext(), getString(R.string.database_sync_error), Toast.LENGTH_LONG).show();
            // The download job is scheduled again with a network constraint, so it runs once any
            // network is available.
            scheduleJobGetAllEventsService();
        }

        if (event.message.equals("events-sync-error")) {
            Toast.makeText(getApplicationContext(), getString(R.string.database_sync_error), Toast.LENGTH_LONG).show();
            scheduleSync();
        }

        // Unlike "get-all-events-done", no dialog is involved here; only the list and a toast are
        // refreshed.
        if (event.message.equals("synced")) {
            eventsList = dbHelper.getAllEvents();
            showEventsList(eventsList);
            Toast.makeText(getApplicationContext(), getString(R.string.database_sync_successful), Toast.LENGTH_SHORT).show();
        }

        if (event.message.equals("alarms-disabled-warn-user")) {
            Toast.makeText(getApplicationContext(), getString(R.string.notify_about_marked_events_disabled), Toast.LENGTH_LONG).show();
        }

        if (event.message.equals("alarms-event-already-passed-warn-user")) {
            Toast.makeText(getApplicationContext(), getString(R.string.notify_event_already_passed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * No thread mode is given, so EventBus delivers on the posting thread.
     */
    @Subscribe
    public void onCustomCommandEvent(EventBusCustomCommandEvent event) {
        dbHelper = DatabaseHelper.getInstance(this);
        Event eventFromDB = dbHelper.getEventByServid(event.servid);

        if (event.command.equals("addAlarm")) {

            readAlarmsFromSettings();
            // No duplicate check is made; an id added twice is stored twice.
            alarms.add(String.valueOf(eventFromDB.servid));

            // With the default 5 minutes this is 300000 ms, so the alarm fires five minutes before
            // the start time.
            long millisecondsOffsetBeforeAlarmTime = sp.getInt("pr_minutes_before_notify", 5) * 60000;
            context = this;
            Intent intent = new Intent(context, AlarmReceiver.class);
            int eventId = eventFromDB.servid;
            String eventName;
            if (Locale.getDefault().getLanguage().equals("ru")) {
                eventName = eventFromDB.eventname;
            } else {
                eventName = eventFromDB.eventnameen;
            }
            intent.putExtra("eventname", eventName);
            intent.putExtra("minutesToEventStart", String.valueOf(sp.getInt("pr_minutes_before_notify", 5)));
            intent.putExtra("servid", String.valueOf(eventFromDB.servid));
            // The event's servid is the request code, which lets removeAlarm and
            // BootCompletedReceiver build a matching PendingIntent for the same event.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, eventId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, getAlarmTimeInMillis(eventFromDB.starttime) - millisecondsOffsetBeforeAlarmTime, pendingIntent);
            // The list was reloaded just above, so this write keeps other events' ids intact.
            saveAlarmsToSettings(alarms);
        }

        if (event.command.equals("removeAlarm")) {
            readAlarmsFromSettings();
            if (alarms.contains(String.valueOf(event.servid))) {
                // Only the first matching entry is removed.
                alarms.remove(alarms.indexOf(String.valueOf(event.servid)));
            }

            context = this;
            Intent intent = new Intent(context, AlarmReceiver.class);
            int eventId = eventFromDB.servid;
            // PendingIntent matching ignores extras, so this bare intent with the same target and
            // request code matches the alarm set by addAlarm and lets cancel remove it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, eventId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            saveAlarmsToSettings(alarms);
        }

    }

    /**
     * Returns epoch milliseconds for a "yyyy-MM-dd HH:mm:ss" start time in the default time zone,
     * or 0 when parsing fails.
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

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate has set dbHelper, and again each time the activity returns to the
        // foreground.
        eventsList = dbHelper.getAllEvents();
        showEventsList(eventsList);
    }

    public void readAlarmsFromSettings() {
        String alarmsString = sp.getString("pr_alarms_string", "");
        // Cleared first so that repeated reads replace the list instead of appending.
        alarms.clear();
        if (!alarmsString.isEmpty()) {
            String[] tempAlarms = alarmsString.split(",");
            for (String alarm : tempAlarms) {
                alarms.add(alarm);
            }
        }
    }

    /**
     * Writes each id followed by a comma, e.g. [12, 40] becomes "12,40,"; an empty list stores "".
     */
    public void saveAlarmsToSettings(ArrayList<String> alarmsToSave) {
        SharedPreferences.Editor editor = sp.edit();
        StringBuilder stringBuilder = new StringBuilder();
        for (String s: alarmsToSave) {
            stringBuilder.append(s).append(",");
        }
        editor.putString("pr_alarms_string", stringBuilder.toString());
        editor.apply();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // `sp` must be set here, before setupActionBar and the alarm methods read it.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean darkTheme = sp.getBoolean("pr_dark_theme", false);
        // The night mode is set before setContentView, so the layout inflates in the dark theme.
        if (darkTheme) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        setContentView(R.layout.activity_main);

        setupActionBar();

        // Notification channels exist only from API 26, so older versions skip this.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
        }

        // Subscribes this device to the Firebase Cloud Messaging topic "news".
        FirebaseMessaging.getInstance().subscribeToTopic("news");

        resetTitles();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        dbHelper = DatabaseHelper.getInstance(this);
        eventsList = dbHelper.getAllEvents();
        // Registered until onDestroy, so a message that arrives while the app is away still hides
        // the dialog and updates the list.
        EventBus.getDefault().register(this);

        // First launch: set default settings and load the events
        if (eventsList.isEmpty()) {

            // The stored language setting is taken from the device locale: "ru" for Russian, "en"
            // otherwise.
            if (Locale.getDefault().getLanguage().equals("ru")) {
                sp.edit().putString("pr_language", "ru").apply();
            } else {
                sp.edit().putString("pr_language", "en").apply();
            }
            sp.edit().putBoolean("pr_notify_me", true).apply();
            sp.edit().putInt("pr_minutes_before_notify", 5).apply();

            scheduleJobGetAllEventsService();
            // Stored as false so the sync check below does not also schedule a sync on first
            // launch. apply() updates the in-memory values at once, so the check sees false.
            sp.edit().putBoolean("eventsSyncError", false).apply();

            context = this;
            // The boot receiver is enabled at runtime here, so saved alarms get re-registered
            // after a reboot.
            ComponentName receiver = new ComponentName(context, BootCompletedReceiver.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }

        // A missing key defaults to true, so a sync is scheduled whenever the flag is absent or
        // set.
        if (sp.getBoolean("eventsSyncError", true)) {
            scheduleSync();
        }
    }

    /**
     * One-off job that runs GetAllEventsService once any network connection is available.
     */
    private void scheduleJobGetAllEventsService() {
        FirebaseJobDispatcher jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = jobDispatcher.newJobBuilder()
                .setService(GetAllEventsService.class)
                .setTag("wuff18-GetAllEventsService")
                .setRecurring(false)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();
        jobDispatcher.schedule(myJob);
    }

    /**
     * Same one-off, network-constrained job, but for EventsSyncService.
     */
    private void scheduleSync() {
        FirebaseJobDispatcher jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = jobDispatcher.newJobBuilder()
                .setService(EventsSyncService.class)
                .setTag("wuff18-EventsSyncService")
                .setRecurring(false)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();
        jobDispatcher.schedule(myJob);
    }

    private void resetTitles() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA);
            // A labelRes of 0 means no label resource is declared, so the title is left as is.
            if (info.labelRes != 0) {
                setTitle(info.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * The toolbar layout is inflated into the content root on top of the main layout. The dark
     * variant also recolors the status bar.
     */
    private void setupActionBar() {
        boolean darkTheme = sp.getBoolean("pr_dark_theme", false);

        if (darkTheme) {
            getLayoutInflater().inflate(R.layout.toolbar_dark,
                    findViewById(android.R.id.content));
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setStatusBarColor();
        } else {
            getLayoutInflater().inflate(R.layout.toolbar,
                    findViewById(android.R.id.content));
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }
    }

    private void setStatusBarColor() {
        Window window = getWindow();
        // The translucent status flag is cleared first, so the bar color set below is not
        // overlaid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // setStatusBarColor exists only from API 21 and needs the system-bar-background flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkToolbar));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_REQUEST);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == SETTINGS_REQUEST) {
            // Any return from settings rebuilds the activity, whatever the result code, so theme
            // and language changes take effect.
            recreate();
        }
    }

    public void showEventsList(List<Event> resultList) {

        RecyclerView rvNoticeList = findViewById(R.id.recycler_view_notice_list);

        // A new adapter over a copy of the list is built on every call.
        EventAdapter adapter = new EventAdapter(new ArrayList<>(resultList));
        rvNoticeList.setLayoutManager(new LinearLayoutManager(this));
        rvNoticeList.setAdapter(adapter);
        Event firstSuitableEvent = null;
        long unixTime = System.currentTimeMillis();

        // Scroll to the first event that has not started yet
        for (Event event : resultList) {
            if (unixTime < getAlarmTimeInMillis(event.starttime)) {
                firstSuitableEvent = event;
                break;
            }
        }

        if (firstSuitableEvent != null) {
            rvNoticeList.scrollToPosition(resultList.indexOf(firstSuitableEvent));
        }
    }
}
