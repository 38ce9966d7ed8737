package taldaza.wuff2018;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import taldaza.wuff2018.database.DatabaseHelper;
import taldaza.wuff2018.database.Event;
import taldaza.wuff2018.preferences.AppCompatPreferenceActivity;
import taldaza.wuff2018.preferences.NumberPickerPreference;

/**
 * A preference activity that presents a set of application settings.
 *
 */
public class SettingsActivity extends AppCompatPreferenceActivity {


    /**
     * Used as the log tag for this screen.
     */
    private static final String TAG = "SettingsActivity";

    /**
     * Compared with settings_exit_minutes on exit; alarms are rescheduled only when the two
     * differ, so changing the value and then setting it back reschedules nothing.
     */
    private int settings_open_minutes;  //value of the minutes-before-event field when activity starts (assigned from sp)
    private int settings_exit_minutes;  //value of the minutes-before-event field when activity exits (current ui)

    private Context context;    //used to access default sp on exit
    private ArrayList<String> alarms = new ArrayList<>(); //server_id's for which alarm has been set
    private SharedPreferences sp;


    /**
     * Attaches a locale to the current context - used on activity start.
     *
     * @param base  the context, usually given from onAttachBaseContext().
     */
    @Override
    protected void attachBaseContext(Context base) {
        // The locale is applied before super receives the context, so every resource this activity
        // loads resolves in the chosen language.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }


    /**
     * onCreate event of the activity lifecycle. Sets up the toolbar, the preferences and their listeners.
     *
     * @param savedInstanceState    bundle
     */
    @SuppressWarnings("deprecation")    //I place "deprecation" here because I must use Pref Listeners
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before setupActionBar, which picks the toolbar layout from the stored theme
        // flag.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        setupActionBar();

        addPreferencesFromResource(R.xml.activity_settings);    //read all preferences (RootPreference is default path)
        final CheckBoxPreference notifyMe = (CheckBoxPreference) findPreference("pr_notify_me");
        final NumberPickerPreference minutesBeforeNotify = (NumberPickerPreference) findPreference("pr_minutes_before_notify");
        final ListPreference language = (ListPreference) findPreference("pr_language");
        final CheckBoxPreference darkTheme = (CheckBoxPreference) findPreference("pr_dark_theme");

        // Converts 2dp to pixels for the current density, e.g. 2dp at density 3.0 gives 6px.
        int dp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        int dp64 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
        // getDimension already gives pixels for the current density.
        int marginTopInPx = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        getListView().setPadding(dp2,marginTopInPx,dp2,dp64);

        //attach context to be able to access default sp
        this.context = this;

        //(Titles of) preferences adjustment (getValue() only works for NumberPickerPreference, so do not use it for generically for every preference)
        minutesBeforeNotify.setSummary(String.valueOf(minutesBeforeNotify.getValue()) + " " + getString(R.string.pr_minutes));
        notifyMe.setSummary(String.format(getString(R.string.pr_notify_me_sum),minutesBeforeNotify.getValue()));
        language.setSummary(language.getEntry());

        //assignments for later possible changes
        // After a recreate (dark theme) the value from when the screen was first opened is kept.
        settings_open_minutes = savedInstanceState == null ? minutesBeforeNotify.getValue() : savedInstanceState.getInt("settings_open_minutes");
        // Starts equal to the open value so that leaving without touching the picker triggers no
        // rescheduling.
        settings_exit_minutes = minutesBeforeNotify.getValue();    //I assigned it the same way as above to make sure nothing will run accidentilly
        minutesBeforeNotify.setOnPreferenceChangeListener((preference, newValue) -> {
            minutesBeforeNotify.setSummary(String.valueOf(newValue) + " " + getString(R.string.pr_minutes));
            notifyMe.setSummary(String.format(getString(R.string.pr_notify_me_sum), (int) newValue));
            // Only this field changes here; the alarms are rewritten once, in onExitSettings, not
            // on every picker move.
            settings_exit_minutes = (int) newValue;
            return true;
        });

        language.setOnPreferenceChangeListener((preference, newValue) -> {
            // The summary shows the entry text that matches the chosen value, not the raw language
            // code.
            int index = language.findIndexOfValue(newValue.toString());
            language.setSummary(language.getEntries()[index]);
            // Any value other than "ru" falls back to English.
            if (newValue.toString().equals("ru")) setNewLocale("ru", false);
            else setNewLocale("en", false);
            return true;
        });
        // Runs after the locale-wrapped context is in place, so the title comes out in the app
        // language.
        resetTitles();

        darkTheme.setOnPreferenceChangeListener((preference, newValue) -> {
            if ((boolean) newValue) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            // Recreating reruns onCreate, so setupActionBar inflates the toolbar that matches the
            // new theme.
            SettingsActivity.this.recreate();   //changes UI instantly
            return true;
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("settings_open_minutes", settings_open_minutes);
    }

    /**
     * Resets titles to the app language (in effect on Russian devices)
     */
    private void resetTitles() {
        try {
            // Re-reads the activity label through this activity's locale-wrapped resources instead
            // of keeping the title set at launch.
            ActivityInfo info = getPackageManager().getActivityInfo(
                    getComponentName(), PackageManager.GET_META_DATA);
            if (info.labelRes != 0) {
                setTitle(info.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the component cannot be found, the current title is kept.
            e.printStackTrace();
        }
    }

    /**
     * Sets a new locale to the app and recreates all activities (back to the MainActivity)
     * Optionally terminates the app process.
     * @param language  language code to apply
     * @param restartProcess  whether to terminate the process afterwards
     */
    @SuppressWarnings("deprecation")
    private boolean setNewLocale(String language, boolean restartProcess) {
        // NEW_TASK together with CLEAR_TASK discards the whole back stack, this screen included,
        // and starts a fresh MainActivity in the new language. The exit work runs first, as on
        // Back or Up.
        LocaleManager.setNewLocale(SettingsActivity.this, language);
        onExitSettings();
        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // The only shown caller passes false, so the process is never killed from this screen.
        if (restartProcess) {
            System.exit(0);
        }
        return true;
    }

    /**
     * sets up an action bar for the activity. Depends if night mode or not.
     * Doesn't depend on lvl api
     */
    private void setupActionBar() {
        if(sp.getBoolean("pr_dark_theme", false)) {
            // The toolbar is added on top of the preference list inside the content view;
            // setSupportActionBar then finds it by R.id.toolbar.
            getLayoutInflater().inflate(R.layout.toolbar_dark, findViewById(android.R.id.content));
            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // The status bar is recoloured only for the dark toolbar; the light theme keeps the
            // default colour.
            setStatusBarColor();    //only in dark mode
        } else {
            getLayoutInflater().inflate(R.layout.toolbar, findViewById(android.R.id.content));
            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }


    @SuppressWarnings("deprecation")
    private void setStatusBarColor() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Clearing the translucent flag stops the layout drawing under the status bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, and the window must draw system bar
            // backgrounds for the colour to show.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkToolbar));
        }
    }

    /**
     * Menu item selected event handler.
     * @param featureId the id feature applied
     * @param item the menu item itself
     * @return the same as in super() method
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            // Rescheduling must run before finish, while this activity can still be used as a
            // context.
            onExitSettings();
            finish();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        // Same exit work as the toolbar Up button, so both ways of leaving reschedule alarms.
        onExitSettings();
        super.onBackPressed();
    }

    /**
     * Executes exit settings code on back button or on native soft button
     */
    private void onExitSettings() {
        if (settings_open_minutes!=settings_exit_minutes) { //user has changed number of minutes before event
            // Re-reads preferences so the picker's last saved value is used.
            sp = PreferenceManager.getDefaultSharedPreferences(context); //changed value
            // When notifications are off, nothing is rescheduled, even though the minutes changed.
            if(sp.getBoolean("pr_notify_me", false)) {

                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

                // Fills alarms with the server ids stored under pr_alarms_string.
                readAlarmsFromSettings();

                if (alarms.size() > 0) {

                    //since alarms already exist, we have to modify them.
                    for (String servid : alarms) {
                        //form an alarm (all code is the same as in EventAdapter's FavButtonListener)
                        Event event = databaseHelper.getEventByServid(Integer.parseInt(servid));
                        // A marked event that a sync deleted has no alarm to set.
                        if (event == null) continue;

                        // Offset before the event start, e.g. 10 minutes gives 600000 ms.
                        long millisecondsOffsetBeforeAlarmTime = sp.getInt("pr_minutes_before_notify", 5) * 60000;
                        Intent myIntent = new Intent(context, AlarmReceiver.class);

                        int eventId = event.servid;
                        // The notification text uses the language that is active when the alarm is
                        // set, not when it fires.
                        if (Locale.getDefault().getLanguage().equals("ru"))
                            myIntent.putExtra("eventname", event.eventname);
                        else myIntent.putExtra("eventname", event.eventnameen);
                        myIntent.putExtra("minutesToEventStart", String.valueOf(sp.getInt("pr_minutes_before_notify", 5)));
                        myIntent.putExtra("servid", String.valueOf(event.servid));
                        // The request code is the servid and the intent targets the same receiver,
                        // so FLAG_UPDATE_CURRENT reuses the existing PendingIntent and
                        // AlarmManager.set replaces that event's earlier alarm instead of adding a
                        // second one.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eventId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, (getAlarmTimeInMillis(event.starttime) - millisecondsOffsetBeforeAlarmTime), pendingIntent);
                    }
                }
            }
        }
    }


    /**
     * Method borrowed from EventAdapter.
     * @param takenDTString start datetime of an event
     * @return all the same, as in EventAdapter.getAlarmTimeInMillis()
     */
    private long getAlarmTimeInMillis(String takenDTString) {
        String alarmTimeInMilliseconds = "0";
        String pattern = "yyyy-MM-dd HH:mm:ss";
        // Expects the stored "yyyy-MM-dd HH:mm:ss" text, read in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            Date alarmTime = sdf.parse(takenDTString);
            alarmTimeInMilliseconds = String.valueOf(alarmTime.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Long.valueOf(alarmTimeInMilliseconds);
    }

    /**
     * Reads the set alarms from settings after any alarm button has been clicked
     */
    public void readAlarmsFromSettings() {
        String alarmsRaw = sp.getString("pr_alarms_string", "");
        // "".split(",") returns one empty string, so the empty check keeps a blank entry out of
        // the list.
        if (!alarmsRaw.isEmpty()) {
            String[] alarmsSplit = alarmsRaw.split(",");
            for (String servid : alarmsSplit) {
                // Entries are appended; earlier contents of alarms are kept.
                alarms.add(servid);
            }
        }
    }

    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // The mask keeps only the screen-size bits, so other layout flags do not affect the
        // comparison.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

}
