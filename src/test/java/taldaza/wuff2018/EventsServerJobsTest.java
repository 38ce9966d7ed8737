/*
 * Tests the jobs that fetch events: GetAllEventsService runs when no events are stored, and
 * EventsSyncService runs when some are. Both are served by the node server from AppTestBase. Each
 * test builds MainActivity, runs the queued service, and then waits on the main looper for the
 * database, a toast or a preference to change, since the reply arrives on its own schedule. The
 * tests also check retries after a failure, re-arming of marked events after a sync, and card text
 * in each app language.
 */
package taldaza.wuff2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import taldaza.wuff2018.database.DatabaseHelper;
import taldaza.wuff2018.database.Event;
import taldaza.wuff2018.services.EventsSyncService;
import taldaza.wuff2018.services.GetAllEventsService;

public class EventsServerJobsTest extends AppTestBase {

    @Test
    public void downloadStoresEveryEventAndListsThemFromTheFirstNotStarted() throws Exception {
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Events 0 to 7 have started, 8 to 19 have not.
            events.add(event(100 + i, "Event " + i, inMinutes((i - 8) * 60 + 30), inMinutes((i - 8) * 60 + 50), "lm"));
        }
        // The events are shuffled so that the order the list shows has to come from the app, not
        // from the reply.
        Collections.shuffle(events);
        startServer(events.toArray(new Event[0]));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(GetAllEventsService.class, runStartedServices());
        assertTrue(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertFalse("the job runs until the reply is stored", shadowOf(service).isStoppedBySelf());
        RecyclerView list = main.findViewById(R.id.recycler_view_notice_list);
        // The adapter can be null until the first data arrives, hence the null check.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        assertTrue(shadowOf(service).isStoppedBySelf());

        assertEquals(20, DatabaseHelper.getInstance(app).getAllEvents().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Events are up to date", ShadowToast.getTextOfLatestToast());
        // The list is scrolled to position 8, the first event not yet started, so the first two
        // children are Event 8 and Event 9.
        assertEquals(8, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals("Event 8 - About Event 8", cardText(list.getChildAt(0), R.id.txt_notice_brief));
        assertEquals("Event 9 - About Event 9", cardText(list.getChildAt(1), R.id.txt_notice_brief));
    }

    @Test
    public void downloadDoneWhileTheAppIsAwayHidesTheDialogOnReturn() throws Exception {
        startServer(event(1, "A", inMinutes(60), inMinutes(90), "lm"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();
        // The activity is stopped before the reply lands, so it sees the stored result only when
        // it resumes.
        main.pause().stop();

        // The wait is on the database, not the list, because the activity is stopped.
        waitUntil(() -> DatabaseHelper.getInstance(app).getAllEvents().size() == 1);
        main.start().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ((RecyclerView) main.get().findViewById(R.id.recycler_view_notice_list)).getAdapter().getItemCount());
    }

    @Test
    public void failedDownloadWarnsAndIsScheduledAgain() throws Exception {
        pointAtNoServer();
        Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();

        // Nothing listens on that port, so the request fails.
        waitUntil(() -> "Could not reach the events server".equals(ShadowToast.getTextOfLatestToast()));
        // The retry shows up as a new start request for the same service.
        assertEquals(GetAllEventsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void syncAppliesTheServersListsAndRearmsMarkedEvents() throws Exception {
        // a, b and c share a last-modified time. changedA has a later one and a new start, so the
        // sync should replace event 1, keep 2, drop 3 (absent from the reply) and add 4.
        Event a = event(1, "A", inMinutes(60), inMinutes(90), "2018-06-01 10:00:00");
        Event b = event(2, "B", inMinutes(120), inMinutes(150), "2018-06-01 10:00:00");
        Event c = event(3, "C", inMinutes(180), inMinutes(210), "2018-06-01 10:00:00");
        storeEvents(a, b, c);
        Event changedA = event(1, "A", inMinutes(300), inMinutes(330), "2018-06-02 10:00:00");
        Event d = event(4, "D", inMinutes(400), inMinutes(430), "2018-06-01 10:00:00");
        startServer(changedA, b, d);
        sp.edit().putBoolean("pr_notify_me", true).putInt("pr_minutes_before_notify", 5)
                .putString("pr_alarms_string", "1,").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(EventsSyncService.class, runStartedServices());
        assertFalse("the job runs until the reply is applied", shadowOf(service).isStoppedBySelf());
        // With a default of true, the wait ends only once the key is written as false.
        waitUntil(() -> !sp.getBoolean("eventsSyncError", true));
        assertTrue(shadowOf(service).isStoppedBySelf());

        DatabaseHelper db = DatabaseHelper.getInstance(app);
        assertEquals(changedA.starttime, db.getEventByServid(1).starttime);
        assertEquals(changedA.lastmodified, db.getEventByServid(1).lastmodified);
        assertEquals(b.starttime, db.getEventByServid(2).starttime);
        assertNull(db.getEventByServid(3));
        assertNotNull(db.getEventByServid(4));
        // Three rows remain: events 1, 2 and 4.
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.recycler_view_notice_list)).getAdapter().getItemCount());
        assertEquals("Events are up to date", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // Worked example: changedA starts in 300 minutes, so the alarm falls 295 minutes from now,
        // at the start minus 300000 ms.
        assertEquals(millis(changedA.starttime) - 5 * 60000, alarm.getTriggerAtMs());
        // The alarm intent carries the event's id as a string extra.
        assertEquals("1", shadowOf(alarm.operation).getSavedIntent().getStringExtra("servid"));
    }

    @Test
    public void syncOfAMarkedEventWhoseNewStartCannotBeReadStillCompletes() throws Exception {
        storeEvents(event(1, "A", inMinutes(60), inMinutes(90), "2018-06-01 10:00:00"));
        // The marked event's new start cannot be read, so no alarm time can be worked out, yet the
        // sync must still end with the up-to-date toast.
        startServer(event(1, "A", "to be announced", "", "2018-06-02 10:00:00"));
        sp.edit().putBoolean("pr_notify_me", true).putString("pr_alarms_string", "1,").apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();

        waitUntil(() -> "Events are up to date".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("to be announced", DatabaseHelper.getInstance(app).getEventByServid(1).starttime);
    }

    @Test
    public void failedSyncWarnsAndIsScheduledAgain() throws Exception {
        storeEvents(event(1, "A", inMinutes(60), inMinutes(90), "lm"));
        pointAtNoServer();
        Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();

        waitUntil(() -> "Could not reach the events server".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(EventsSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue("read as MainActivity reads it", sp.getBoolean("eventsSyncError", true));
    }

    @Test
    public void cardsShowTheEventInTheAppLanguage() {
        // A fixed future start keeps the date text the same on every run.
        storeEvents(event(7, "Campfire concert", "2030-07-20 21:00:00", "2030-07-20 23:30:00", "lm"));

        assertCard("en", "20 July 21:00 - 23:30", "Campfire concert - About Campfire concert", "Leader 7");
        // The day and month name follow pr_language, as do the name, description and leader.
        assertCard("ru", "20 июля 21:00 - 23:30", "Событие 7 - Описание 7", "Ведущий 7");
    }

    private void assertCard(String language, String dateTime, String brief, String leader) {
        // The language is written before the activity is built, so the new activity uses it from
        // creation.
        sp.edit().putString("pr_language", language).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Child 0 is the only card.
        View card = ((RecyclerView) main.findViewById(R.id.recycler_view_notice_list)).getChildAt(0);
        assertEquals(dateTime, cardText(card, R.id.txt_date_time));
        assertEquals(brief, cardText(card, R.id.txt_notice_brief));
        assertEquals(leader, cardText(card, R.id.txt_notice_file_path));
    }
}
