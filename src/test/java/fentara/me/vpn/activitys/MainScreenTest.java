/*
 * Tests testMain, the screen that sign-in opens, with its navigation drawer (or button panel on a
 * television), the SelectCountry server list fragment, the status panel in a bottom sheet, recent
 * servers and the reconnect service. Each test signs in a fresh user on the local API server
 * through openMain. A connection starts by tapping a list row. The test then launches the
 * ConfigConverter activity the tap started, as the system would, and waits for the panel's slider
 * text to change; disconnecting goes the same way through DisconnectVPN. Assertions read the
 * fragment's fields, adapter rows, toasts, started intents and the generated config file.
 */
package fentara.me.vpn.activitys;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.activities.ConfigConverter;
import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.VpnStatus;
import fentara.me.vpn.AppTest;
import fentara.me.vpn.R;
import fentara.me.vpn.asyncs.GetUsersServers;
import fentara.me.vpn.fragments.BuyNowActivity;
import fentara.me.vpn.fragments.PaymentsActivity;
import fentara.me.vpn.fragments.ProfileActivity;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.fragments.SettingsActivity;
import fentara.me.vpn.fragments.SupportActivity;
import fentara.me.vpn.items.Country;
import fentara.me.vpn.receivers.VpnConnectService;
import fentara.me.vpn.util.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: drawer and TV panel, server list, connect, disconnect, status panel, recent servers. */
public class MainScreenTest extends AppTest {

    static void tap(SelectCountry list, int position) {
        // No row view is passed, and the position doubles as the row id. Positions count the
        // header rows: with no recent servers, 0 and 1 are headers and 2 is the first server.
        list.journalListView.performItemClick(null, position, position);
    }

    static String sliderText(SelectCountry list) {
        return list.btnSlider.getText().toString();
    }

    /** Taps the row, lets the engine stand-in connect as the system would start it, and waits for the panel. */
    testMain connectTo(testMain main, int position) throws Exception {
        tap(main.country, position);
        Intent connect = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigConverter.class.getName(), connect.getComponent().getClassName());
        // Launching the started intent plays the part of the system starting the engine.
        launch(ConfigConverter.class, connect);
        // Moves the main looper clock on by 2 seconds, so delayed posts run before the slider text
        // is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> sliderText(main.country).equals("Connected"));
        return main;
    }

    void disconnect(testMain main, int position) throws Exception {
        // While connected, a tap on any row must ask for a disconnect instead of a new connection;
        // callers tap rows other than the one first tapped.
        tap(main.country, position);
        Intent disconnect = shadowOf(main).getNextStartedActivity();
        assertEquals("de.blinkt.openvpn.DISCONNECT_VPN", disconnect.getAction());
        launch(DisconnectVPN.class, disconnect);
        waitFor(() -> sliderText(main.country).equals("Disconnected"));
    }

    int color(int id) {
        return app.getResources().getColor(id);
    }

    String title(testMain main) {
        // Drains the looper first so that a title set by queued work is in place.
        idle();
        return main.getSupportActionBar().getTitle().toString();
    }

    Class<?> shown(testMain main) {
        // The class of the fragment currently held in the fragment2 container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment2).getClass();
    }

    @Test
    public void drawerListsThisVariantsItemsAndOpensTheirScreens() throws Exception {
        testMain main = openMain("jack", "Secret12");
        List<String> names = new ArrayList<>();
        for (IDrawerItem item : main.result.getDrawerItems())
            names.add(((PrimaryDrawerItem) item).getName().getText().toString());
        // The drawer items of this brand variant, in order.
        assertEquals("[Connection, Settings, Support, Logout]", names.toString());
        main.result.getDrawerLayout().openDrawer(GravityCompat.START, false);
        // The true argument fires the item's click listener, as a tap would; identifier 2 is
        // Settings and 1 is Connection.
        main.result.setSelection(2, true);
        assertEquals("Settings", title(main));
        assertEquals(SettingsActivity.class, shown(main));
        main.result.setSelection(1, true);
        assertEquals(app.getString(R.string.app_name), title(main));
        // country is the SelectCountry fragment; it must be visible again once Connection is
        // chosen.
        assertTrue(main.country.isVisible());
    }

    @Test
    public void everyScreenOpensWithItsTitle() throws Exception {
        testMain main = openMain("kyle", "Secret12");
        String[] titles = {"Profile", "Buy Now", "Payments", "Support"};
        Class<?>[] screens = {ProfileActivity.class, BuyNowActivity.class, PaymentsActivity.class, SupportActivity.class};
        // Action ids 3 to 6 match the titles and screens above in order, so titles[id - 3] lines
        // them up: 3 gives Profile and 6 gives Support.
        for (int id = 3; id <= 6; id++) {
            main.takeActionOnClick(id);
            assertEquals(titles[id - 3], title(main));
            assertEquals(screens[id - 3], shown(main));
        }
        assertEquals(app.getString(R.string.support_contact),
                ((TextView) main.findViewById(R.id.tvSupportContact)).getText().toString());
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionShowsTheButtonPanelAndThePanelMenu() throws Exception {
        // The qualifier picks television resources. The UiModeManager mode type is set as well, so
        // code that asks for the current mode also sees a television.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        testMain main = openMain("lena", "Secret12");
        // On a television no drawer is built (result stays null); the button panel replaces it and
        // hides Profile and Buy Now.
        assertNull(main.result);
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonPanel).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.profile).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.buynow).getVisibility());
        main.findViewById(R.id.support).performClick();
        assertEquals("Support", title(main));
        main.findViewById(R.id.connection).performClick();
        assertEquals(app.getString(R.string.app_name), title(main));
        // The show_panel menu item must expand the bottom sheet that holds the status panel.
        shadowOf(main).clickMenuItem(R.id.show_panel);
        idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(main.findViewById(R.id.slideFragmentId)).getState());
    }

    @Test
    public void serverListHasRecentAndAllSectionsWithFlags() throws Exception {
        SelectCountry list = openMain("mike", "Secret12").country;
        // 7 = 2 section headers + 5 servers, with no recent servers yet.
        assertEquals(7, list.adapter.getCount());
        assertEquals("RECENT SERVERS", list.adapter.getItem(0));
        assertEquals("ALL SERVERS", list.adapter.getItem(1));
        // Header rows are disabled so they can't be tapped; server rows are enabled.
        assertFalse(list.adapter.isEnabled(1));
        assertTrue(list.adapter.isEnabled(2));
        View row = list.adapter.getView(2, null, list.journalListView);
        assertEquals("Canada Toronto", ((TextView) row.findViewById(R.id.tvServerName)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.ivFlag)).getDrawable());
        assertEquals("Free Week", list.tvMembershipType.getText().toString());
        assertEquals("7 days", list.tvRemainingDays.getText().toString());
    }

    @Test
    public void aMemberWithoutDaysGetsNoServers() throws Exception {
        createAccount("nina", "Secret12");
        testMain main = launch(testMain.class, signIn("nina", "Secret12"));
        // Only the two header rows remain: a user with no plan gets an empty server list.
        assertEquals(2, main.country.adapter.getCount());
    }

    @Test
    public void tapConnectsThroughTheEngineAndFillsThePanel() throws Exception {
        testMain main = connectTo(openMain("olga", "Secret12"), 2);
        SelectCountry list = main.country;
        String config = new String(Files.readAllBytes(new File(app.getFilesDir(), "configuration/config.ovpn").toPath()));
        // The generated config must hold the tapped server's remote line, then the cipher line,
        // with the space and newline exactly as written.
        assertTrue(config.contains("remote ca1.vpn.example 1194 \ncipher BF-CBC"));
        // SelectCountry.position is static and holds the name of the connected server.
        assertEquals("Canada Toronto", SelectCountry.position);
        assertEquals(color(R.color.state_connected), ((ColorDrawable) list.btnSlider.getBackground()).getColor());
        assertEquals("127.0.0.1", list.tvIPAddress.getText().toString());
        assertEquals("Sweden", list.tvCountrySlide.getText().toString());
        assertNotNull(list.ivCountrySlide.getDrawable());
        // After the tap, Canada Toronto is also a recent server at row 1. That moves the ALL
        // SERVERS header to row 2 and its own row to 3, which must be highlighted.
        View row = list.adapter.getView(3, null, list.journalListView);
        assertEquals(color(R.color.state_connected), ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void connectedReportedFromTheEngineThreadFillsThePanelOnTheUiThread() throws Exception {
        testMain main = openMain("owen", "Secret12");
        waitFor(() -> sliderText(main.country).equals("Disconnected"));
        Thread engine = new Thread(() -> VpnStatus.updateStateString("CONNECTED", ""));
        engine.start();
        engine.join();
        // The state was set on another thread, so the view must not change yet; the text updates
        // only once the main looper runs the posted work.
        assertEquals("Disconnected", sliderText(main.country));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> sliderText(main.country).equals("Connected"));
    }

    @Test
    public void tapWhileConnectedDisconnectsAndClearsTheHighlight() throws Exception {
        testMain main = connectTo(openMain("paul", "Secret12"), 2);
        disconnect(main, 3);
        assertEquals("", SelectCountry.position);
        // SelectCountry.check is static state as well, and a disconnect clears it.
        assertFalse(SelectCountry.check);
        assertEquals(color(R.color.state_disconnected), ((ColorDrawable) main.country.btnSlider.getBackground()).getColor());
    }

    @Test
    public void tapWithoutANetworkOnlyTellsTheUser() throws Exception {
        testMain main = openMain("quinn", "Secret12");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(main.country, 2);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void bottomSheetTogglesFromItsButtonAndSurvivesARotation() throws Exception {
        testMain main = openMain("rita", "Secret12");
        main.country.btnSlider.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The activity's own record of the sheet state; after recreate, the new instance must come
        // up with the sheet still expanded.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, main.bottomsheetState);
        testMain rotated = controllerOf(main).recreate().get();
        idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(rotated.findViewById(R.id.slideFragmentId)).getState());
        rotated.country.btnSlider.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, rotated.bottomsheetState);
    }

    @Test
    public void recentServersAreKeptUntilCleared() throws Exception {
        testMain main = openMain("sam", "Secret12");
        tap(main.country, 4);
        // Written as 2 + 1 + 1: two header rows, plus the one recent row added by the first tap,
        // plus 1 for the second server under ALL SERVERS.
        tap(main.country, 2 + 1 + 1);
        // The server tapped first is listed first.
        assertEquals("Germany Frankfurt", main.recentServersList.get(0).getNameCountry());
        assertEquals("Netherlands Amsterdam", main.recentServersList.get(1).getNameCountry());
        // 9 = 2 headers + 2 recent servers + 5 servers.
        assertEquals(9, main.country.adapter.getCount());
        controllerOf(main).close();
        // A new testMain after signing in again sees the same two recent servers, which are kept
        // in "SavedInformation" under recentServers.
        testMain next = launch(testMain.class, signIn("sam", "Secret12"));
        assertEquals(2, next.recentServersList.size());
        assertEquals("Germany Frankfurt", next.recentServersList.get(0).getNameCountry());
        // Action 2 opens Settings, where the clear button lives.
        next.takeActionOnClick(2);
        idle();
        next.findViewById(R.id.btnClearServers).performClick();
        assertEquals(0, next.recentServersList.size());
        assertFalse(settings().contains("recentServers"));
        assertEquals("Recent Servers were cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundsPlayOnConnectAndDisconnect() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Gives every media source a 60-second duration and no preparation delay, so players can
        // be prepared and started under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Collects each player's shadow as it is created; the last one is checked after each step.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        PreferenceManager.getInstance(app).storeBooleanToSettings(PreferenceManager.SOUND, true);
        testMain main = connectTo(openMain("tina", "Secret12"), 2);
        assertEquals(R.raw.connect, players.get(players.size() - 1).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        disconnect(main, 1);
        assertEquals(R.raw.disconnect, players.get(players.size() - 1).getSourceResId());
        // Once a sound file path is set, the next connect must play from that path instead of the
        // raw resource.
        PreferenceManager.getInstance(app).storeStringToSettings(PreferenceManager.SOUNDFILE, "/sdcard/ring.mp3");
        // Row 1 is now the recent Canada Toronto entry.
        connectTo(main, 1);
        assertEquals(DataSource.toDataSource("/sdcard/ring.mp3"), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void reconnectServiceConnectsToTheFavouriteOrReportsNoNetwork() throws Exception {
        PreferenceManager prefs = PreferenceManager.getInstance(app);
        // Reconnect is on, and a favourite server is stored in Settings with its address, port and
        // protocol.
        prefs.storeBooleanToSettings(PreferenceManager.RECONNECT, true);
        prefs.storeStringToSettings(PreferenceManager.FAVOURITE_SERVER, "Germany Frankfurt");
        prefs.storeStringToSettings(PreferenceManager.ADDRESS, "de1.vpn.example");
        prefs.storeStringToSettings(PreferenceManager.PORT, "1194");
        prefs.storeStringToSettings(PreferenceManager.PROTO, "udp");
        testMain main = openMain("uma", "Secret12");
        // With a network, the service must start ConfigConverter for the favourite and write its
        // address and port into the config.
        Robolectric.buildService(VpnConnectService.class).create().startCommand(0, 1);
        Intent connect = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfigConverter.class.getName(), connect.getComponent().getClassName());
        assertEquals("Germany Frankfurt", connect.getStringExtra("countryConnect"));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "configuration/config.ovpn").toPath()))
                .contains("remote de1.vpn.example 1194"));
        // Without a network, the service instead opens testMain; delivering that intent as a new
        // intent must show the failure dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildService(VpnConnectService.class).create().startCommand(0, 2);
        Intent failed = shadowOf(app).getNextStartedActivity();
        assertEquals(testMain.class.getName(), failed.getComponent().getClassName());
        controllerOf(main).newIntent(failed);
        assertEquals("Failed to connect", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        controllerOf(main).close();
        // Third start, after testMain is closed: the service must open MyActivity.
        Robolectric.buildService(VpnConnectService.class).create().startCommand(0, 3);
        assertEquals(MyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // With the destroy_service extra, the service must stop itself and start no activity.
        VpnConnectService service = Robolectric.buildService(VpnConnectService.class,
                new Intent().putExtra("destroy_service", "destroy_service")).create().startCommand(0, 4).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootStartsTheReconnectService() {
        // The boot broadcast is delivered on the main looper, so idle lets the app's receiver
        // start VpnConnectService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(VpnConnectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void usersServersTaskDownloadsTheKeysAgainAndRefreshesTheScreen() throws Exception {
        testMain main = openMain("vera", "Secret12");
        File key = new File(app.getFilesDir(), "configuration/vera.key");
        // The key file is deleted and a second free plan is taken, so the task must download the
        // keys again and report 14 days instead of 7.
        assertTrue(key.delete());
        takeFreePlan("vera", "Secret12");
        // Emptied first, so a count of 7 (2 headers + 5 servers) afterwards shows that the task
        // refilled the list.
        main.serversList.clear();
        String base = server.baseUrl();
        GetUsersServers task = new GetUsersServers();
        // The task reports to this fragment: the fragment's dialog must show while the task runs
        // and be set to null when it ends.
        task.link(main.country);
        // Builds the two request URLs from string templates: the servers link takes the brand
        // variant, username and password, and the membership link gets the session cookie and
        // ".json" appended.
        task.execute(base + String.format(app.getString(R.string.servers_link), app.getString(R.string.brandVariant), "vera", "Secret12"),
                base + String.format(app.getString(R.string.membership_link), "vera", "Secret12")
                        + settings().getString("cookie", "") + ".json");
        assertTrue(main.country.dialog.isShowing());
        waitFor(() -> main.country.dialog == null);
        assertTrue(key.isFile());
        assertEquals("14 days", main.country.tvRemainingDays.getText().toString());
        assertEquals(7, main.country.adapter.getCount());
    }
}
