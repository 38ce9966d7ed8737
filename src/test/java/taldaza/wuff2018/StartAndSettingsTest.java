/*
 * Checks what MainActivity does on a first launch and what SettingsActivity does when opened from
 * its menu. It covers the defaults written, the download queued, the summaries shown, and the
 * restart or recreation caused by changing the language or the theme. A last test resolves the
 * token refresh action to the app's own service. Robolectric starts each test with empty
 * preferences, so the launch in the first test is the one that writes the defaults.
 */
package taldaza.wuff2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import taldaza.wuff2018.firebaseMessaging.MyFirebaseInstanceIDService;
import taldaza.wuff2018.services.GetAllEventsService;

public class StartAndSettingsTest extends AppTestBase {

    @Test
    public void firstLaunchWritesDefaultsAndHandsOnTheDownload() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No preferences exist before this launch, so these values come from MainActivity's first
        // run.
        assertEquals("en", sp.getString("pr_language", null));
        assertTrue(sp.getBoolean("pr_notify_me", false));
        assertEquals(5, sp.getInt("pr_minutes_before_notify", 0));
        assertEquals(GetAllEventsService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The line above removed the download from the queue, so null here means no sync was
        // queued with it.
        assertNull("no sync while the download is queued", shadowOf(app).getNextStartedService());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootCompletedReceiver.class)));
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(main.getString(R.string.default_notification_channel_id)));
        assertEquals("WUFF 2018", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void settingsMenuOpensSettingsWithSummaries() {
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get()).get();

        assertEquals("5 minutes", settings.findPreference("pr_minutes_before_notify").getSummary());
        assertEquals("Notify 5 minutes before marked events", settings.findPreference("pr_notify_me").getSummary());
        assertEquals("English", settings.findPreference("pr_language").getSummary());
        assertEquals("Dark screens and toolbar", settings.findPreference("pr_dark_theme").getSummary());
        assertEquals("Settings", ((Toolbar) settings.findViewById(R.id.toolbar)).getTitle());
        // The up arrow is on; AlarmJobsTest taps this same button to leave settings.
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void choosingRussianRestartsTheMainScreenInRussian() {
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get()).get();

        clickPreference(settings, "pr_language");
        // Item 0 of the language list is Russian, as the stored "ru" below shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        idle();

        assertEquals("ru", sp.getString("pr_language", null));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Both flags together clear the old task, so the app restarts in the new language.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // The restart intent is built into a new MainActivity so that its strings can be read in
        // the chosen locale.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // The default Locale is global, which is why AppTestBase resets it before each test.
        assertEquals("ru", Locale.getDefault().getLanguage());
        assertEquals("Настройки", main.getString(R.string.action_settings));
    }

    @Test
    public void darkThemeRecreatesBothScreensDark() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SettingsActivity> settings = openSettings(main.get());

        clickPreference(settings.get(), "pr_dark_theme");

        // The tap sets the app-wide night mode, which AppTestBase resets after each test.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertDark(settings.get());
        // MainActivity is handed a cancelled result from settings, as if the user had come back,
        // and it must then show the dark colours.
        shadowOf(main.get()).receiveResult(new Intent(main.get(), SettingsActivity.class), Activity.RESULT_CANCELED, null);
        idle();
        assertDark(main.get());
    }

    @Test
    public void tokenRefreshReachesTheAppsService() {
        // The intent is limited to the app's package, so resolveService looks only at the app's
        // own services.
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        assertEquals(MyFirebaseInstanceIDService.class.getName(),
                app.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh)
                .create().startCommand(0, 1).get();
        // The service stops itself after handling the refresh.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private void assertDark(Activity activity) {
        // In the dark theme, both the toolbar and the status bar use colorPrimaryDarkToolbar.
        int dark = ContextCompat.getColor(app, R.color.colorPrimaryDarkToolbar);
        assertEquals(dark, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(dark, activity.getWindow().getStatusBarColor());
    }

    private ActivityController<SettingsActivity> openSettings(MainActivity main) {
        // clickMenuItem fires the options item, and the activity intent it starts is then built
        // into the settings screen.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }
}
