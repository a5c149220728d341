/*
 * Base class for Robolectric tests that drive the app's screens against a local HTTP API server.
 * One ApiServer runs per test class. Before each test the API URL setting is pointed at that
 * server and the VPN state is reset, and after each test every activity opened through launch is
 * closed. The helpers create accounts and sessions with plain HTTP requests, then go through the
 * sign-in screen to reach the main screen. While they wait, they keep draining the main looper,
 * because the app's background work runs on other threads.
 */
package fentara.me.vpn;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import de.blinkt.openvpn.core.VpnStatus;
import fentara.me.vpn.activitys.SignIn;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.util.APiUrlHelper;
import fentara.me.vpn.util.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in API server, started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by every test in the class; its baseUrl is what both the app and the get helper talk
     * to.
     */
    protected static ApiServer server;
    protected Application app;
    /**
     * Every controller made by launch, kept so that closeActivities can close it and controllerOf
     * can find it by its activity.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        app = RuntimeEnvironment.getApplication();
        // Stored under the key that APiUrlHelper reads first, so the app's requests go to the
        // local server instead of the URL in R.string.api_url.
        PreferenceManager.getInstance(app).storeStringToSettings(APiUrlHelper.API_URL, server.baseUrl());
        // VpnStatus is called statically, so a state left by an earlier test would carry over;
        // this puts it back to NOPROCESS.
        VpnStatus.updateStateString("NOPROCESS", "");
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers)
            controller.close();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        // setup takes the activity through create, start, postCreate, resume and visible, so the
        // returned activity is fully on screen.
        return controller.setup().get();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> controllerOf(T activity) {
        for (ActivityController<?> controller : controllers) {
            // Compares by identity with the controller's current activity; after recreate, only
            // the new instance matches.
            if (controller.get() == activity)
                return (ActivityController<T>) controller;
        }
        throw new IllegalArgumentException("not launched here");
    }

    protected static void idle() {
        // Runs only the tasks that are already due on the paused main looper; delayed posts stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The test fails after 15 seconds. Each pass drains the main looper, checks the condition,
        // then sleeps 10 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits for the activity to start another one, and gives that intent. */
    protected static Intent nextStarted(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that made it true.
        // getNextStartedActivity removes the intent from the queue, so a second call would give
        // the next one instead.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        // Codes of 300 and above are read from the error stream, so a failed request still yields
        // a body to check instead of throwing.
        try (InputStream in = connection.getResponseCode() < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            // The "\A" delimiter makes next() return the whole stream as one token; an empty body
            // makes it throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    protected static void createAccount(String username, String password) throws Exception {
        assertTrue(get("/input/registeruser/email/" + username + "@mail.example/ip/127.0.0.1/password/" + password
                + "/username/" + username + ".json").contains("\"ok\""));
    }

    /** Takes the free plan for the user, as the buy-now screen would, so that the user has days. */
    protected static void takeFreePlan(String username, String password) throws Exception {
        String session = get("/query/checksession/username/" + username + "/password/" + password + ".json");
        // Pulls cookie_id out of the JSON text with a regex; if nothing matches, replaceAll
        // returns the whole response unchanged.
        String cookie = session.replaceAll(".*\"cookie_id\":\"([^\"]*)\".*", "$1");
        // Sends vpn_id 1 and an empty payment_id; the reply must contain "approved".
        assertTrue(get("/input/approvepayment/username/" + username + "/cookie_id/" + cookie
                + "/vpn_id/1/payment_id/.json").contains("approved"));
    }

    protected SharedPreferences settings() {
        return app.getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);
    }

    /** Signs in through the sign-in screen, and gives the intent that opens the main screen. */
    protected Intent signIn(String username, String password) throws Exception {
        SignIn signIn = launch(SignIn.class, null);
        // Empties the queue of started activities, including any start made while SignIn was
        // launched, so that nextStarted below returns the one caused by the click.
        while (shadowOf(app).getNextStartedActivity() != null)
            ;
        ((EditText) signIn.findViewById(R.id.etUsername)).setText(username);
        ((EditText) signIn.findViewById(R.id.etPassword)).setText(password);
        signIn.findViewById(R.id.btnSignIn).performClick();
        Intent main = nextStarted(signIn);
        // The intent is returned without being launched, so callers choose how and when to open
        // the main screen.
        assertEquals(testMain.class.getName(), main.getComponent().getClassName());
        return main;
    }

    protected testMain openMain(String username, String password) throws Exception {
        createAccount(username, password);
        // Without this plan the user has no days and the main screen lists no servers, as
        // aMemberWithoutDaysGetsNoServers checks.
        takeFreePlan(username, password);
        return launch(testMain.class, signIn(username, password));
    }
}
