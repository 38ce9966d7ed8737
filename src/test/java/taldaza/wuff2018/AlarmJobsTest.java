/*
 * Drives the alarm feature end to end under Robolectric. It covers tapping a card's alarm button
 * in MainActivity, the alarm the AlarmManager then holds, the receiver and notification service
 * that alarm fires, and re-arming after boot or after leaving settings. Each test stores events in
 * the database and sets preferences before building the activity, because the activity reads them
 * at setup. Every trigger is checked as the start time minus pr_minutes_before_notify minutes, and
 * pr_alarms_string lists the marked server ids, each followed by a comma.
 */
package taldaza.wuff2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import taldaza.wuff2018.database.DatabaseHelper;
import taldaza.wuff2018.database.Event;
import taldaza.wuff2018.services.ShowNotificationService;

public class AlarmJobsTest extends AppTestBase {

    /**
     * The concert starts two hours out, so any lead from 5 to 35 minutes still lies in the future.
     * Because inMinutes rounds down to the whole minute, millis(starttime) gives an exact value.
     */
    private final Event concert = event(4, "Campfire concert", inMinutes(120), inMinutes(150), "lm");

    @Test
    public void alarmButtonSetsAndCancelsTheEventsAlarm() throws Exception {
        storeEvents(concert);
        sp.edit().putBoolean("pr_notify_me", true).putInt("pr_minutes_before_notify", 5).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        tapAlarmButton(main, 0);
        // The first tap marks the event (alarm 1) and schedules it. The second tap below undoes
        // each of these effects.
        assertEquals(1, DatabaseHelper.getInstance(app).getEventByServid(4).alarm);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(main).peekNextScheduledAlarm();
        // Worked example: with a lead of 5, the trigger is the start minus 300000 ms.
        assertEquals(millis(concert.starttime) - 5 * 60000, alarm.getTriggerAtMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("4,", sp.getString("pr_alarms_string", null));
        assertEquals(R.drawable.alarm_enabled, shadowOf(alarmButton(main, 0).getBackground()).getCreatedFromResId());

        tapAlarmButton(main, 0);
        assertEquals(0, DatabaseHelper.getInstance(app).getEventByServid(4).alarm);
        assertTrue(alarms(main).getScheduledAlarms().isEmpty());
        // Unmarking the only id leaves an empty string in the preference; the key is not removed.
        assertEquals("", sp.getString("pr_alarms_string", null));
        assertEquals(R.drawable.alarm_disabled, shadowOf(alarmButton(main, 0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void alarmButtonOnlyWarnsWhenTheAlarmTimeHasPassedOrNotificationsAreOff() {
        // List positions used below: 0 is event 5, 1 is the concert, and 2 is event 6, whose start
        // cannot be read as a time.
        storeEvents(event(5, "Starts soon", inMinutes(3), inMinutes(30), "lm"), concert,
                event(6, "Time to be announced", "to be announced", "", "lm"));
        sp.edit().putBoolean("pr_notify_me", true).putInt("pr_minutes_before_notify", 5).apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        // Event 5 starts in 3 minutes. Start minus 5 minutes is already past, so only a toast
        // appears and nothing is marked.
        tapAlarmButton(main.get(), 0);
        assertEquals("It is too late to set an alarm for this event", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DatabaseHelper.getInstance(app).getEventByServid(5).alarm);
        assertTrue(alarms(main.get()).getScheduledAlarms().isEmpty());

        ShadowToast.reset();
        // A start that cannot be parsed as a date gets the same too-late warning and no alarm.
        tapAlarmButton(main.get(), 2);
        assertEquals("It is too late to set an alarm for this event", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms(main.get()).getScheduledAlarms().isEmpty());

        sp.edit().putBoolean("pr_notify_me", false).apply();
        // The activity is recreated after the preference changes, so the tap below runs in an
        // activity built with notifications off.
        main.recreate();
        tapAlarmButton(main.get(), 1);
        assertEquals("Notifications are off: turn them on in Settings to get alarms", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DatabaseHelper.getInstance(app).getEventByServid(4).alarm);
        assertTrue(alarms(main.get()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmNotifiesAndTheNotificationOpensTheMainScreen() throws Exception {
        storeEvents(concert);
        sp.edit().putBoolean("pr_notify_me", true).putInt("pr_minutes_before_notify", 5)
                .putBoolean("eventsSyncError", false).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapAlarmButton(main, 0);

        // Sending the scheduled PendingIntent acts as the alarm going off, and idle lets its
        // receiver run. The receiver drops the id from pr_alarms_string and asks for
        // ShowNotificationService, which runStartedServices then builds and starts.
        alarms(main).peekNextScheduledAlarm().operation.send();
        idle();
        assertEquals("", sp.getString("pr_alarms_string", null));
        assertEquals(ShowNotificationService.class, runStartedServices());

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("Event reminder", shadowOf(notification).getContentTitle());
        assertEquals("Campfire concert will start in 5 minutes", shadowOf(notification).getContentText());
        assertEquals(R.drawable.ic_stat_ic_notification, notification.getSmallIcon().getResId());
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootSetsTheSavedAlarmsAgainWhileNotificationsAreOn() throws Exception {
        storeEvents(concert);
        // Id 9 has no stored event, so only event 4 can be re-armed. The lead here is 10 minutes.
        sp.edit().putBoolean("pr_notify_me", false).putInt("pr_minutes_before_notify", 10)
                .putString("pr_alarms_string", "4,9,").apply();

        // With notifications off, a boot broadcast schedules nothing even though ids are saved.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(alarms(app).getScheduledAlarms().isEmpty());

        sp.edit().putBoolean("pr_notify_me", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Event 4 is armed at its start minus 600000 ms.
        assertEquals(millis(concert.starttime) - 10 * 60000, alarms(app).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void leavingSettingsAfterTheMinutesChangedSetsTheSavedAlarmsAgain() throws Exception {
        storeEvents(concert);
        // Event 9 was marked and then deleted by a sync.
        sp.edit().putBoolean("pr_notify_me", true).putString("pr_alarms_string", "4,9,").apply();

        // Choosing 5 leaves the alarms unscheduled, while choosing 15 below re-arms event 4.
        assertTrue(alarms(leaveSettings(5, s -> s.get().onBackPressed())).getScheduledAlarms().isEmpty());

        // Each call builds a new SettingsActivity, and its alarms are read through that activity's
        // own AlarmManager.
        SettingsActivity settings = leaveSettings(15, s -> s.get().onBackPressed());
        assertEquals(millis(concert.starttime) - 15 * 60000, alarms(settings).peekNextScheduledAlarm().getTriggerAtMs());

        // Setting 5 first makes 15 a change again. This time the screen is left through the first
        // ImageButton in the toolbar, its up button.
        sp.edit().putInt("pr_minutes_before_notify", 5).apply();
        settings = leaveSettings(15, up -> findView(up.get().findViewById(R.id.toolbar), ImageButton.class).performClick());
        assertEquals(millis(concert.starttime) - 15 * 60000, alarms(settings).peekNextScheduledAlarm().getTriggerAtMs());

        // The dark theme is toggled before leaving, and the 25-minute re-arm still happens.
        settings = leaveSettings(25, s -> {
            clickPreference(s.get(), "pr_dark_theme");
            s.get().onBackPressed();
        });
        assertEquals(millis(concert.starttime) - 25 * 60000, alarms(settings).peekNextScheduledAlarm().getTriggerAtMs());

        // There is no back press here: picking the first language entry is what ends this screen.
        settings = leaveSettings(35, s -> {
            clickPreference(s.get(), "pr_language");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
            idle();
        });
        assertEquals(millis(concert.starttime) - 35 * 60000, alarms(settings).peekNextScheduledAlarm().getTriggerAtMs());
    }

    /** Opens settings, picks the minutes in the dialog and leaves; returns the screen that left. */
    private SettingsActivity leaveSettings(int minutes, Consumer<ActivityController<SettingsActivity>> leave) {
        // setup runs create through resume, so the preference list exists before it is clicked.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        clickPreference(settings.get(), "pr_minutes_before_notify");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker is found by type in the dialog's window and set directly, as a user scroll
        // would set it.
        findView(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(minutes);
        // OK is needed because onDialogClosed stores the value only for a positive result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        leave.accept(settings);
        return settings.get();
    }

    /** Robolectric keeps the alarms of each context's AlarmManager apart. */
    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    private static View alarmButton(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.recycler_view_notice_list);
        // The card must be laid out, because findViewHolderForAdapterPosition returns null for a
        // position that is not attached.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_alarm);
    }

    private static void tapAlarmButton(MainActivity main, int position) {
        alarmButton(main, position).performClick();
        // idle runs the work the click posted before the caller asserts.
        idle();
    }
}
