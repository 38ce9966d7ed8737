/*
 * Shared base for the Robolectric tests. Each test gets the application, its default
 * SharedPreferences and a US default locale, and teardown clears the app's singletons so the next
 * test starts empty. Helpers do Android's and the host's part: runStartedServices builds and
 * starts queued services, idle and waitUntil drain the main looper, and startServer launches a
 * node process that serves events as JSON and writes its URL to pr_server_url. The rest build
 * events and their time strings, store them, and find views and preferences as a user would.
 */
package taldaza.wuff2018;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import taldaza.wuff2018.database.DatabaseHelper;
import taldaza.wuff2018.database.Event;

/**
 * Runs the app under Robolectric and does the host's part: it starts the services that the app
 * asks for and serves the events with the stand-in server in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected SharedPreferences sp;
    /** The last service that runStartedServices started. */
    protected Service service;
    private Process server;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        // The default Locale is global and LocaleManager changes it. Resetting it to US keeps a
        // test's texts and date formats from depending on the one run before.
        Locale.setDefault(Locale.US);
    }

    /** The app keeps these in statics, which outlive a test in Robolectric's sandbox. */
    @After
    public void resetStatics() throws Exception {
        if (server != null) {
            // The node process is destroyed first, so it does not outlive the test.
            server.destroy();
        }
        // Nulling the default instance makes the next EventBus.getDefault() build a new bus with
        // no subscribers from earlier activities.
        setStatic(EventBus.class, "defaultInstance");
        // The helper is closed before its singleton is cleared, so the next getInstance opens a
        // new one.
        DatabaseHelper.getInstance(app).close();
        setStatic(DatabaseHelper.class, "sInstance");
        // The dark theme tests change this process-wide night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver is used because the field is static.
        field.set(null, null);
    }

    /** Starts the stand-in events server on loopback with these events and points the app at it. */
    protected void startServer(Event... events) throws Exception {
        JSONArray data = new JSONArray();
        for (Event e : events) {
            // Each event becomes a JSON object whose keys are the Event field names.
            data.put(new JSONObject().put("servid", e.servid).put("eventname", e.eventname)
                    .put("eventnameen", e.eventnameen).put("eventdesc", e.eventdesc)
                    .put("eventdescen", e.eventdescen).put("starttime", e.starttime)
                    .put("endtime", e.endtime).put("leader", e.leader).put("leaderen", e.leaderen)
                    .put("permanent", e.permanent).put("lastmodified", e.lastmodified));
        }
        // The events travel through a temp file, whose path is passed to the script with the port.
        File file = File.createTempFile("events", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        int port = freePort();
        server = new ProcessBuilder("node", "stubs/events-server.js", String.valueOf(port), file.getPath())
                .redirectErrorStream(true).start();
        // This blocks until node prints its first line or ends, and only then is the URL stored.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        sp.edit().putString("pr_server_url", "http://127.0.0.1:" + port + "/json.php").apply();
    }

    /** Points the app at a loopback port where nothing listens. */
    protected void pointAtNoServer() throws Exception {
        sp.edit().putString("pr_server_url", "http://127.0.0.1:" + freePort() + "/json.php").apply();
    }

    private static int freePort() throws Exception {
        // Port 0 asks the OS for any free port. The socket closes on return, leaving that port for
        // the caller to use.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts, as Android would, each service that the app asked to start; returns the last one's class. */
    @SuppressWarnings("unchecked")
    protected Class<?> runStartedServices() throws Exception {
        Class<?> last = null;
        // Each getNextStartedService call removes the intent it returns, so the loop ends once the
        // queue is empty. With nothing queued, the method returns null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            last = Class.forName(intent.getComponent().getClassName());
            // startCommand(0, 1) passes flags 0 and start id 1, as a first start would. The built
            // instance is kept in service for the stopped-by-self checks.
            service = Robolectric.buildService((Class<Service>) last, intent).create().startCommand(0, 1).get();
        }
        return last;
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is 20000 ms of wall-clock time. Each pass sleeps 20 ms and then runs the
        // posted callbacks, so at most about a thousand passes run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    protected static void idle() {
        // Runs every task queued on the main looper at its current time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a preference in the settings list, as a user would. */
    protected static void clickPreference(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // key.equals is called on the argument, so a preference with no key just fails to
            // match.
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // A list item click is how PreferenceActivity takes a tap, which opens the
                // preference's dialog or toggles it.
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    protected static <T extends View> T findView(View root, Class<T> type) {
        // Searches depth-first with the root checked first, and returns the first match or null.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String cardText(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** "yyyy-MM-dd HH:mm:ss", as the server sends it, this many minutes from now. */
    protected static String inMinutes(long minutes) {
        // Example: at 10:07:42 with minutes 30, the result is 10:37:00. Truncating to whole
        // minutes lets the string and millis() round-trip exactly.
        long time = (System.currentTimeMillis() / 60000 + minutes) * 60000;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    protected static long millis(String time) throws Exception {
        // Parses in the default time zone, the same one inMinutes formats in.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
    }

    /**
     * Fills both language fields: the English ones from nameEn and the Russian ones from servid,
     * so cards can be checked in each app language.
     */
    protected static Event event(int servid, String nameEn, String start, String end, String lastModified) {
        Event e = new Event();
        e.servid = servid;
        e.eventname = "Событие " + servid;
        e.eventnameen = nameEn;
        e.eventdesc = "Описание " + servid;
        e.eventdescen = "About " + nameEn;
        e.starttime = start;
        e.endtime = end;
        e.leader = "Ведущий " + servid;
        e.leaderen = "Leader " + servid;
        e.lastmodified = lastModified;
        return e;
    }

    /** Stores the events as the app does after a download. */
    protected void storeEvents(Event... events) {
        for (Event e : events) {
            // Events go in one at a time through the app's own insert.
            DatabaseHelper.getInstance(app).addEvent(e);
        }
    }
}
