package com.solrera.sniffle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.SniffleServer;

/** Each screen from its button to its result, against the server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The folder the server writes its reports to; report() and the tests read files from it.
     */
    static File reports;
    /**
     * Replaced when reportsSayWhenTheServerCannotBeReached restarts it, so stopServer stops the
     * latest one.
     */
    static SniffleServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        reports = Files.createTempDirectory("reports").toFile();
        server = SniffleServer.start(reports);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void saveServerAddress() {
        Context context = RuntimeEnvironment.getApplication();
        // ANDROID_ID is set so screens that read it, such as SetKillList, have a device ID to
        // send.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        Setup setup = Robolectric.setupActivity(Setup.class);
        // Goes through Setup's Enter listener, so the address is saved the way a user would save
        // it.
        enter(setup, "127.0.0.1");
    }

    /** Types text into a screen's editText and presses Enter. */
    static void enter(Activity activity, String text) {
        EditText editText = (EditText) activity.findViewById(R.id.editText);
        editText.setText(text);
        // Only a key-down event is sent, since the listeners act on ACTION_DOWN with
        // KEYCODE_ENTER.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Runs the main looper until the condition holds; the tasks work on their own threads. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            // Running queued main-thread work lets finished tasks post their results before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails with the awaited thing's name once 60 seconds have passed; until then it polls
            // every 20 ms.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * Waits for every task that the screens started: AsyncTask runs them one at a time, so a
     * task queued now ends after them. A test leaves none running, for the next one's to run.
     */
    @After
    public void waitForTasks() throws InterruptedException {
        // An array, because the inner class and the lambda can only capture effectively final
        // locals.
        boolean[] done = {false};
        new AsyncTask<Object, Object, Object>() {
            protected Object doInBackground(Object... args) {
                return null;
            }

            protected void onPostExecute(Object result) {
                done[0] = true;
            }
        }.execute();
        waitFor("the screens' tasks", () -> done[0]);
    }

    /** Builds the screen that the given one last started. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built with the starting intent so the new screen sees its extras, then taken through
        // create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static int rows(ListActivity activity) {
        ListAdapter adapter = activity.getListAdapter();
        // Zero until a screen's task has set an adapter.
        return adapter == null ? 0 : adapter.getCount();
    }

    static String row(ListActivity activity, int position, int id) {
        // A new row view each time, with no convertView, so reading it does not depend on the
        // ListView's layout.
        View view = activity.getListAdapter().getView(position, null, activity.getListView());
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> report(String name) throws Exception {
        File file = new File(reports, name);
        // A missing file has length 0, so this waits until the server has created and written the
        // file.
        waitFor("report " + name, () -> file.length() > 0);
        return Files.readAllLines(file.toPath());
    }

    @Test
    public void setupStoresTheAddressAndScreensWithoutItStop() {
        Context context = RuntimeEnvironment.getApplication();
        // The @Before step stored the address; removing it sets up the no-address case.
        assertEquals("127.0.0.1", context.getSharedPreferences("Sniffle", 0).getString("IPAddress", ""));
        context.getSharedPreferences("Sniffle", 0).edit().remove("IPAddress").commit();

        // Only create runs; WhoisSetup must finish in onCreate and show exactly one toast asking
        // for Setup.
        Activity whoisSetup = Robolectric.buildActivity(WhoisSetup.class).create().get();
        assertTrue(whoisSetup.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Please Click Setup"));

        // Setup still opens with no address.
        Setup setup = Robolectric.setupActivity(Setup.class);
        assertFalse(setup.isFinishing());
    }

    @Test
    public void listReportsOpensTheChosenReport() throws Exception {
        // A three-line report written straight into the folder, so it shows in the list without
        // any capture.
        Files.write(new File(reports, "Daily").toPath(), List.of("Summary", "Transactions", "one"));
        ListReports list = Robolectric.setupActivity(ListReports.class);
        waitFor("the report list", () -> rows(list) > 0);
        int position = 0;
        // Walks the rows until it finds the one named Daily.
        while (!row(list, position, R.id.reportname).equals("Daily")) {
            position++;
        }
        list.getListView().performItemClick(list.getListAdapter().getView(position, null, list.getListView()), position, position);

        GetReport report = next(list, GetReport.class);
        // Expects the three lines written above, with the report name as the screen's title.
        waitFor("the report's lines", () -> rows(report) == 3);
        assertEquals("Daily", ((TextView) report.findViewById(R.id.textView3)).getText().toString());
        assertEquals("one", row(report, 2, R.id.reportdata));
    }

    @Test
    public void reportsSayWhenTheServerCannotBeReached() throws Exception {
        // With the server down, both screens must fail: one toast each and no rows.
        server.stop();
        try {
            Robolectric.setupActivity(ListReports.class);
            // Waits here, not only in @After, so the toast exists before it is read.
            waitForTasks();
            assertTrue(ShadowToast.getTextOfLatestToast().contains("The Server Request Failed"));
            GetReport report = Robolectric.setupActivity(GetReport.class);
            waitForTasks();
            assertEquals(2, ShadowToast.shownToastCount());
            assertEquals(0, rows(report));
        } finally {
            // Restarted in finally, so later tests have a server even if an assertion fails.
            server = SniffleServer.start(reports);
        }
    }

    @Test
    public void followShowsTheAddressesPacketsUntilBreakoutOrBack() throws Exception {
        SetupFollowActivity setup = Robolectric.setupActivity(SetupFollowActivity.class);
        ((EditText) setup.findViewById(R.id.editText)).setText("127.0.0.1");
        setup.OnScreen(null);
        Follow follow = next(setup, Follow.class);
        waitFor("packet rows", () -> rows(follow) > 0);
        String source = row(follow, 0, R.id.R9C2);
        String destination = row(follow, 0, R.id.R10C2);
        // Either the source or the destination of the first row must be 127.0.0.1.
        assertTrue(source + " " + destination, (source + destination).contains("127.0.0.1"));

        // Breakout stops the worker; waiting for the tasks lets it end before a second Follow
        // starts.
        follow.Breakout(null);
        waitForTasks();

        Follow again = Robolectric.setupActivity(Follow.class);
        waitFor("packet rows", () -> rows(again) > 0);
        again.onBackPressed();
        // Back sets the static bBreakout and leaves it set; the screen finishes once the worker's
        // task ends.
        assertTrue("the worker's stop request stays set", Follow.bBreakout);
        waitForTasks();
        assertTrue(again.isFinishing());
    }

    @Test
    public void followToFileStartsAndStopsAReport() throws Exception {
        SetupFollowActivity setup = Robolectric.setupActivity(SetupFollowActivity.class);
        ((EditText) setup.findViewById(R.id.editText)).setText("127.0.0.1");
        ImageButton icon = (ImageButton) setup.findViewById(R.id.imageButton5);
        // The first OnFile starts a follow to file: the icon turns to the cancel image,
        // "following" is stored true, and the server's report has Transactions as its third line.
        setup.OnFile(null);
        assertEquals(R.drawable.filecancel, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(setup.getSharedPreferences("Sniffle", 0).getBoolean("following", false));
        assertEquals("Transactions", report("Follow 127.0.0.1").get(2));

        // The second call undoes all three steps, and the report ends with a line starting with
        // Stopped.
        setup.OnFile(null);
        assertEquals(R.drawable.file, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(setup.getSharedPreferences("Sniffle", 0).getBoolean("following", true));
        waitFor("the report's end", () -> {
            try {
                List<String> lines = Files.readAllLines(new File(reports, "Follow 127.0.0.1").toPath());
                return lines.get(lines.size() - 1).startsWith("Stopped");
            } catch (Exception e) {
                return false;
            }
        });

        // The finished report then appears in the report list.
        ListReports list = Robolectric.setupActivity(ListReports.class);
        waitFor("the report in the list", () -> {
            for (int i = 0; i < rows(list); i++) {
                if (row(list, i, R.id.reportname).equals("Follow 127.0.0.1")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void traceRouteShowsTheHops() throws Exception {
        TraceRtSetup setup = Robolectric.setupActivity(TraceRtSetup.class);
        enter(setup, "127.0.0.1");
        TraceRt trace = next(setup, TraceRt.class);
        waitFor("a hop", () -> rows(trace) > 0);
        // The title names the target, and the first hop row must mention it.
        assertEquals("Tracing 127.0.0.1", ((TextView) trace.findViewById(R.id.textView3)).getText().toString());
        assertTrue(row(trace, 0, R.id.reportname).contains("127.0.0.1"));
    }

    @Test
    public void whoisShowsTheAddressFacts() throws Exception {
        WhoisSetup setup = Robolectric.setupActivity(WhoisSetup.class);
        enter(setup, "127.0.0.1");
        Whois whois = next(setup, Whois.class);
        // Waits for more than three rows so that row 3 exists.
        waitFor("the whois lines", () -> rows(whois) > 3);
        assertEquals("Address: 127.0.0.1", row(whois, 0, R.id.reportname));
        assertEquals("Loopback: yes", row(whois, 3, R.id.reportname));
    }

    @Test
    public void pingShowsTheRepliesAndASummary() throws Exception {
        SetupPing setup = Robolectric.setupActivity(SetupPing.class);
        enter(setup, "127.0.0.1");
        Ping ping = next(setup, Ping.class);
        waitFor("the ping lines", () -> rows(ping) == 5);
        assertTrue(row(ping, 0, R.id.reportname).startsWith("Reply from 127.0.0.1"));
        assertTrue(row(ping, 4, R.id.reportname).contains("4 received"));
    }

    @Test
    public void liveCaptureShowsPacketsUntilBackAndWritesAReport() throws Exception {
        SetupLiveCapture setup = Robolectric.setupActivity(SetupLiveCapture.class);
        setup.OnLiveToScreen(null);
        Live live = next(setup, Live.class);
        waitFor("packet rows", () -> rows(live) > 0);
        // The first cell of the first live row reads Socket.
        assertEquals("Socket", row(live, 0, R.id.R1C1));
        live.onBackPressed();
        assertTrue("the worker's stop request stays set", Live.bBreakout);
        waitForTasks();

        // OnLiveToFile toggles like OnFile: the first call stores streaming as true and starts the
        // Live capture report, and the second stores false.
        setup.OnLiveToFile(null);
        assertTrue(setup.getSharedPreferences("Sniffle", 0).getBoolean("streaming", false));
        assertEquals("Live capture", report("Live capture").get(0));
        setup.OnLiveToFile(null);
        assertFalse(setup.getSharedPreferences("Sniffle", 0).getBoolean("streaming", true));
    }

    @Test
    public void killAndEchoListsReachTheServer() throws Exception {
        SetKillList kill = Robolectric.setupActivity(SetKillList.class);
        enter(kill, "192.0.2.1, 192.0.2.2");
        assertEquals(List.of("192.0.2.1", "192.0.2.2"), report("Kill list").subList(3, 5));

        SetEchoList echo = Robolectric.setupActivity(SetEchoList.class);
        enter(echo, "192.0.2.3");
        assertEquals("192.0.2.3", report("Echo list").get(3));
        // The echo screen saves under its own key, EchoList.
        assertEquals("192.0.2.3", echo.getSharedPreferences("Sniffle", 0).getString("EchoList", ""));
    }

    @Test
    public void trafficShowsARowForEachInterfaceAndResets() throws Exception {
        Traffic traffic = Robolectric.setupActivity(Traffic.class);
        int interfaces = 0;
        // Counts the lines with a colon in the host's /proc/net/dev, one per interface, as the
        // number of rows expected.
        for (String line : Files.readAllLines(new File("/proc/net/dev").toPath())) {
            interfaces += line.contains(":") ? 1 : 0;
        }
        // A final copy so the lambda can capture it.
        int expected = interfaces;
        waitFor("traffic rows", () -> rows(traffic) == expected);
        View row = traffic.getListAdapter().getView(0, null, traffic.getListView());
        // Row 0 carries the packet labels and a kilobyte total.
        assertTrue(((TextView) row.findViewById(R.id.R2C1)).getText().toString().startsWith("Packets in"));
        assertTrue(((TextView) row.findViewById(R.id.R1C3)).getText().toString().endsWith(" kb"));
        assertTrue(Traffic.nTCPIn > 0);

        // OnReset must zero all seven static counters.
        traffic.OnReset(null);
        assertEquals(0, Traffic.nTotalData + Traffic.nUDPIn + Traffic.nUDPOut + Traffic.nTCPIn
                + Traffic.nTCPOut + Traffic.nICMPIn + Traffic.nICMPOut);
    }
}
