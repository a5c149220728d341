/*
 * Tests the account flows end to end against the local API server. They cover the launcher
 * (MyActivity) signing in with a saved password or sending the user to SignIn, and SignIn and
 * RegisterActivity with their validation toasts. They also cover the failures when the session,
 * the keys or the server list can't be fetched, logout from the main screen, and
 * HardDisconnectVPN. Tests seed the "SavedInformation" file through settings() and create accounts
 * on the server with the AppTest helpers. Results are read from the next started intent, the
 * latest toast or dialog, files under the app's files dir, and follow-up HTTP queries to the
 * server.
 */
package fentara.me.vpn.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import fentara.me.vpn.AppTest;
import fentara.me.vpn.CountryList;
import fentara.me.vpn.R;
import fentara.me.vpn.receivers.VpnConnectService;
import fentara.me.vpn.util.APiUrlHelper;
import fentara.me.vpn.util.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and auto sign-in, sign in, forgot password, register and logout. */
public class AccountTest extends AppTest {

    /**
     * Compares class names only; the intent's extras and flags are not checked here.
     */
    private void assertStarts(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void launcherSignsInByItselfWithTheSavedPassword() throws Exception {
        createAccount("bob", "Secret12");
        takeFreePlan("bob", "Secret12");
        // The launcher signs in with the password saved under "ch". "password" is checked
        // separately below, as the value the app stores after a successful sign-in.
        settings().edit().putString("username", "bob").putString("ch", "Secret12").apply();
        MyActivity launcher = launch(MyActivity.class, null);
        // Checked right after launch, while the sign-in started by the launcher is still pending.
        assertNotNull(launcher.findViewById(R.id.ivLoading).getAnimation());
        Intent main = nextStarted(launcher);
        assertStarts(testMain.class, main);
        // The server list reaches the main screen as a parcelable extra. Its status is 1 here,
        // while a manual sign-in in signInStoresTheSessionAndOpensTheMainScreen gives 2.
        CountryList servers = main.getParcelableExtra("CountryList");
        assertEquals(1, servers.status);
        assertEquals("7 days", servers.daysleft);
        assertEquals("Canada Toronto", servers.asNameCountry[0]);
        // The user's key file must already be saved under configuration/ in the files dir when the
        // main screen is opened.
        assertTrue(new File(app.getFilesDir(), "configuration/bob.key").isFile());
        assertEquals("Secret12", settings().getString("password", ""));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void launcherWithAChangedPasswordOpensSignIn() throws Exception {
        createAccount("carol", "Secret12");
        // "Old12345" differs from the account's password, so the saved-password sign-in is
        // refused.
        settings().edit().putString("username", "carol").putString("ch", "Old12345").apply();
        MyActivity launcher = launch(MyActivity.class, null);
        assertStarts(SignIn.class, nextStarted(launcher));
        assertEquals("Your mPassword is changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launcherWithoutASavedPasswordLogsInThroughSignIn() throws Exception {
        MyActivity launcher = launch(MyActivity.class, null);
        // Called directly with a null View rather than through a click.
        launcher.clickLogin(null);
        assertStarts(SignIn.class, nextStarted(launcher));
    }

    @Test
    public void launcherOfflineOrAfterAFailedReconnectTellsTheUser() throws Exception {
        // The "reconnect" extra alone makes the launcher show the failure dialog; the second
        // launch then checks the no-network case.
        launch(MyActivity.class, new Intent(app, MyActivity.class).putExtra("reconnect", "reconnect"));
        assertEquals("Failed to connect", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // With no active network info, the app's connectivity check sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(MyActivity.class, null);
        assertEquals("Trouble accessing the internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInStoresTheSessionAndOpensTheMainScreen() throws Exception {
        createAccount("dave", "Secret12");
        // Typed as "Dave"; the stored username is expected in lower case.
        Intent main = signIn("Dave", "Secret12");
        assertEquals("dave", settings().getString("username", ""));
        assertEquals("Secret12", settings().getString("password", ""));
        // The stored cookie must be a live session: the key request made with it returns a body
        // starting with "PK", the zip file signature.
        assertTrue(get("/query/getuserkeyswl/username/dave/cookie_id/" + settings().getString("cookie", "") + ".json")
                .startsWith("PK"));
        assertEquals(2, ((CountryList) main.getParcelableExtra("CountryList")).status);
    }

    private SignIn signInWith(String username, String password) throws Exception {
        SignIn signIn = launch(SignIn.class, null);
        ((EditText) signIn.findViewById(R.id.etUsername)).setText(username);
        ((EditText) signIn.findViewById(R.id.etPassword)).setText(password);
        signIn.findViewById(R.id.btnSignIn).performClick();
        // Waits until SignIn's button is enabled again, which this helper takes as the end of the
        // attempt, whatever the outcome.
        waitFor(() -> signIn.btnSignIn.isEnabled());
        return signIn;
    }

    @Test
    public void signInRefusesWrongOrBlankInputAndAnUnreachableServer() throws Exception {
        createAccount("erin", "Secret12");
        SignIn signIn = signInWith("erin", "Wrong123");
        assertEquals("Username or Password incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        // A username of a single space counts as blank, and the toast lists both errors on
        // separate lines.
        signInWith(" ", "");
        assertEquals("Username field is blank\nPassword field is blank", ShadowToast.getTextOfLatestToast());
        int closedPort;
        // Binds a free port and closes it at once, so the URL below points at a port where nothing
        // listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PreferenceManager.getInstance(app).storeStringToSettings(APiUrlHelper.API_URL, "http://127.0.0.1:" + closedPort);
        signInWith("erin", "Secret12");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to access"));
    }

    private void assertUnableToAccess(Activity screen) {
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to access"));
        ShadowToast.reset();
    }

    /**
     * The launcher's MyAsync field set to null marks its background task as ended; by then the
     * loading animation must be cleared.
     */
    private MyActivity launcherDone() throws Exception {
        MyActivity launcher = launch(MyActivity.class, null);
        waitFor(() -> launcher.MyAsync == null);
        assertNull(launcher.findViewById(R.id.ivLoading).getAnimation());
        return launcher;
    }

    @Test
    public void signInAndLauncherStopWhenTheKeysOrTheServerListCannotBeHad() throws Exception {
        createAccount("kate", "Secret12");
        takeFreePlan("kate", "Secret12");
        settings().edit().putString("username", "kate").putString("ch", "Secret12").apply();
        // A directory named kate.zip now sits where the downloaded key archive would be written,
        // so saving it fails even though the session and keys are valid.
        assertTrue(new File(app.getFilesDir(), "kate.zip").mkdirs());
        assertUnableToAccess(signInWith("kate", "Secret12"));
        assertUnableToAccess(launcherDone());
        // Second case: a server that grants every session, answers the key request with 204 and no
        // content, and answers anything else with 500.
        HttpServer sessionOnly = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sessionOnly.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "{\"data\":{\"session\":\"valid\",\"cookie_id\":\"c1\"}}".getBytes("UTF-8");
            // A length of -1 tells HttpServer that no body follows; only checksession gets the
            // JSON and a 200.
            exchange.sendResponseHeaders(path.contains("/checksession/") ? 200 : path.contains("/getuserkeyswl/") ? 204 : 500,
                    path.contains("/checksession/") ? body.length : -1);
            exchange.getResponseBody().write(path.contains("/checksession/") ? body : new byte[0]);
            exchange.close();
        });
        sessionOnly.start();
        PreferenceManager.getInstance(app).storeStringToSettings(APiUrlHelper.API_URL,
                "http://127.0.0.1:" + sessionOnly.getAddress().getPort());
        // The blocking directory is removed, so the failures below come from the empty key
        // response alone.
        assertTrue(new File(app.getFilesDir(), "kate.zip").delete());
        assertUnableToAccess(signInWith("kate", "Secret12"));
        assertUnableToAccess(launcherDone());
        // With this server stopped, the launcher's first request to it cannot connect at all.
        sessionOnly.stop(0);
        assertUnableToAccess(launcherDone());
    }

    @Test
    public void signInLinksToRegisterCancelAndPasswordReset() throws Exception {
        SignIn signIn = launch(SignIn.class, null);
        signIn.findViewById(R.id.btnRegister).performClick();
        assertStarts(RegisterActivity.class, shadowOf(signIn).getNextStartedActivity());
        signIn.findViewById(R.id.btnForgotPassword).performClick();
        // Confirms the forgot-password dialog; the idle below runs any work queued by the click
        // before the next intent is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent reset = shadowOf(signIn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reset.getAction());
        assertEquals(Uri.parse(signIn.getString(R.string.forgotPasswordlink)), reset.getData());
        signIn.findViewById(R.id.btnCancel).performClick();
        // Cancel must return to the launcher and finish SignIn.
        assertStarts(MyActivity.class, shadowOf(signIn).getNextStartedActivity());
        assertTrue(signIn.isFinishing());
    }

    private RegisterActivity register(String username, String password, String confirm) {
        RegisterActivity register = launch(RegisterActivity.class, null);
        ((EditText) register.findViewById(R.id.etRegisterUsername)).setText(username);
        ((EditText) register.findViewById(R.id.etRegisterPassword)).setText(password);
        ((EditText) register.findViewById(R.id.etRegisterConfirmPassword)).setText(confirm);
        ((EditText) register.findViewById(R.id.etRegisterEmail)).setText(username + "@mail.example");
        register.findViewById(R.id.btnRegister).performClick();
        return register;
    }

    @Test
    public void registerCreatesTheAccountAndOpensTheMainScreenAsANewUser() throws Exception {
        RegisterActivity register = register("Frank", "Secret12", "Secret12");
        Intent main = nextStarted(register);
        assertStarts(testMain.class, main);
        // The "newuser" extra marks a fresh registration. This user has 0 days yet gets all 5
        // server names, unlike the existing member without days in MainScreenTest.
        assertEquals("yes", main.getStringExtra("newuser"));
        CountryList servers = main.getParcelableExtra("CountryList");
        assertEquals("0 days", servers.daysleft);
        assertEquals(5, servers.asNameCountry.length);
        assertTrue(register.isFinishing());
        // Typed as "Frank"; the account must exist on the server as "frank".
        assertTrue(get("/query/checksession/username/frank/password/Secret12.json").contains("valid"));
        assertTrue(new File(app.getFilesDir(), "configuration/frank.crt").isFile());
    }

    @Test
    public void registerRefusesATakenUsernameAndWeakPasswords() throws Exception {
        createAccount("gina", "Secret12");
        RegisterActivity register = register("gina", "Secret12", "Secret12");
        // The taken-name refusal depends on the server's answer, so its toast is awaited. The
        // three later cases are asserted straight after the click, without waiting.
        waitFor(() -> register.MyAsync == null);
        assertEquals("The username gina is already taken", ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
        register("hank", "Secret12", "Secret13");
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        // A password with no capital letter; the toast must mention the 7 Characters rule.
        register("hank", "secret12", "secret12");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("7 Characters"));
        // An empty username and an empty confirmation give two lines; the password field itself
        // has text.
        register("", "Secret12", "");
        assertEquals("Username is empty\nConfirm Password field is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutStopsTheVpnEndsTheSessionAndOpensSignInAcrossARotation() throws Exception {
        testMain main = openMain("ivan", "Secret12");
        String cookie = settings().getString("cookie", "");
        // Saves "ch" so the test can check that logout clears it.
        settings().edit().putString("ch", "Secret12").apply();
        // Action 7 must start HardDisconnectVPN, send VpnConnectService the destroy_service extra,
        // and clear both saved passwords.
        main.takeActionOnClick(7);
        assertStarts(HardDisconnectVPN.class, shadowOf(main).getNextStartedActivity());
        List<Intent> services = shadowOf(main).getAllStartedServices();
        // The last started service is the one this action started.
        Intent service = services.get(services.size() - 1);
        assertStarts(VpnConnectService.class, service);
        assertEquals("destroy_service", service.getStringExtra("destroy_service"));
        assertEquals("", settings().getString("ch", "x"));
        assertEquals("", settings().getString("password", "x"));
        // Recreated as a rotation would do it. The new instance must show the logout progress
        // message, open SignIn, finish and close the dialog.
        testMain rotated = controllerOf(main).recreate().get();
        assertStarts(SignIn.class, nextStarted(rotated));
        assertEquals("Logout from service...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertTrue(rotated.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The old cookie no longer opens the keys, so the session must have been ended on the
        // server.
        assertTrue(get("/query/getuserkeyswl/username/ivan/cookie_id/" + cookie + ".json").contains("invalid"));
    }

    @Test
    public void hardDisconnectStopsARunningVpn() throws Exception {
        // The static state is set to connected. Binding to OpenVPNService is routed to a service
        // built by Robolectric, so HardDisconnectVPN has a running engine to stop.
        VpnStatus.updateStateString("CONNECTED", "");
        OpenVPNService engine = Robolectric.setupService(OpenVPNService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                engine.onBind(null));
        HardDisconnectVPN disconnect = launch(HardDisconnectVPN.class, null);
        waitFor(disconnect::isFinishing);
        // The stop must bring the shared state back to NOPROCESS and leave no connected profile.
        assertEquals("NOPROCESS", VpnStatus.mLaststate);
        assertFalse(ProfileManager.getInstance(app).isConnected());
    }
}
