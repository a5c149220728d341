package fentara.me.vpn.activitys;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatSpinner;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import fentara.me.vpn.AppTest;
import fentara.me.vpn.ListViewItemClickListener;
import fentara.me.vpn.R;
import fentara.me.vpn.items.Country;
import fentara.me.vpn.util.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (drawer id 2): every control works and is kept. */
public class SettingsTest extends AppTest {

    void openSettings(testMain main) {
        main.takeActionOnClick(2);
        idle();
    }

    void addLine(testMain main, String line) {
        ((EditText) main.findViewById(R.id.etOpenVPNDirection)).setText(line);
        main.findViewById(R.id.btnAddToConfig).performClick();
    }

    String config() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "configuration/config.ovpn").toPath()));
    }

    @Test
    public void extraOpenvpnLinesAreCheckedListedSavedAndAppended() throws Exception {
        testMain main = openMain("wendy", "Secret12");
        openSettings(main);
        addLine(main, "tun-mtu 1400");
        assertEquals(1, ((ListView) main.findViewById(R.id.lvNewConfigs)).getAdapter().getCount());
        assertEquals("{\"0\":\"tun-mtu 1400\"}", settings().getString("config", ""));
        addLine(main, "tun-mtu 1400");
        assertEquals("Config already exist", ShadowToast.getTextOfLatestToast());
        addLine(main, "bogus 1");
        assertEquals("Not a valid openvpn option", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        addLine(main, "");
        assertEquals(0, ShadowToast.shownToastCount());
        main.takeActionOnClick(1);
        idle();
        MainScreenTest.tap(main.country, 2);
        assertTrue(config().endsWith("nobind\ntun-mtu 1400"));
        openSettings(main);
        ListView lines = (ListView) main.findViewById(R.id.lvNewConfigs);
        lines.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, lines.getAdapter().getCount());
        controllerOf(main).pause();
        assertEquals("null", settings().getString("config", ""));
    }

    @Test
    public void cipherChangeIsStoredAtOnce() throws Exception {
        testMain main = openMain("xena", "Secret12");
        openSettings(main);
        AppCompatSpinner cipher = (AppCompatSpinner) main.findViewById(R.id.spinner_cipher);
        assertEquals("BF-CBC", cipher.getSelectedItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        cipher.setSelection(3);
        idle();
        assertEquals("AES-256-CBC", settings().getString(PreferenceManager.CEPHER, ""));
        assertEquals(app.getString(R.string.restart_vpn), ShadowToast.getTextOfLatestToast());
        main.takeActionOnClick(1);
        idle();
        openSettings(main);
        assertEquals("AES-256-CBC", ((AppCompatSpinner) main.findViewById(R.id.spinner_cipher)).getSelectedItem());
    }

    @Test
    public void portFollowsTheCipherAndProtocol() throws Exception {
        new File(app.getFilesDir(), "configuration").mkdirs();
        String[][] cases = {{"BF-CBC", "udp", "1194"}, {"DES-CBC", "tcp", "443"}, {"AES-128-CBC", "udp", "1281"},
                {"AES-128-CBC", "tcp", "109"}, {"AES-256-CBC", "udp", "1282"}, {"AES-256-CBC", "tcp", "110"}};
        for (String[] c : cases) {
            settings().edit().putString(PreferenceManager.CEPHER, c[0]).commit();
            ListViewItemClickListener.setConnect(app, settings(),
                    new Country("Test", "se", "host.example", c[1].equals("udp") ? "1194" : "443", c[1]));
            assertTrue(c[0] + " " + c[1], config().contains("remote host.example " + c[2] + " \ncipher " + c[0]));
        }
    }

    /** Picks a sound whose provider answers with one row holding the value in the column. */
    void pickSound(testMain main, String column, String value) {
        MatrixCursor row = new MatrixCursor(new String[]{column});
        row.addRow(new Object[]{value});
        Uri sound = Uri.parse("content://sounds.example/" + value);
        shadowOf(app.getContentResolver()).setCursor(sound, new BaseCursor() {
            public int getColumnIndex(String name) { return row.getColumnIndex(name); }
            public int getColumnIndexOrThrow(String name) { return row.getColumnIndexOrThrow(name); }
            public boolean moveToFirst() { return row.moveToFirst(); }
            public String getString(int index) { return row.getString(index); }
            public void close() { row.close(); }
        });
        main.findViewById(R.id.bChooseSound).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(sound));
    }

    @Test
    public void controlsKeepTheirValuesAndShowThemAgain() throws Exception {
        testMain main = controllerOf(openMain("yuri", "Secret12")).recreate().get();
        openSettings(main);
        CheckBox lan = (CheckBox) main.findViewById(R.id.cbDisableLanAcces);
        assertTrue(lan.isChecked());
        lan.performClick();
        main.findViewById(R.id.cbSaveUsernamePassword).performClick();
        main.findViewById(R.id.cbReconnectOnReboot).performClick();
        assertEquals("Please choose your favourite server.", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.bChooseServer).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        main.findViewById(R.id.cbConnectionSound).performClick();
        PreferenceManager prefs = PreferenceManager.getInstance(app);
        pickSound(main, MediaStore.MediaColumns.DATA, "/sdcard/Music/song.mp3");
        assertEquals("/sdcard/Music/song.mp3", prefs.getStringFromSettings(PreferenceManager.SOUNDFILE));
        pickSound(main, MediaStore.MediaColumns.DISPLAY_NAME, "tune.mp3");
        assertEquals("/sdcard/Music/song.mp3", prefs.getStringFromSettings(PreferenceManager.SOUNDFILE));
        main.findViewById(R.id.bChooseSound).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        controllerOf(main).pause();
        assertTrue(settings().getBoolean("unblockLocal", false));
        assertEquals("Secret12", settings().getString("ch", ""));
        assertTrue(prefs.getBooleanFromSettings(PreferenceManager.RECONNECT));
        assertEquals("Germany Frankfurt", prefs.getStringFromSettings(PreferenceManager.FAVOURITE_SERVER));
        assertEquals("de1.vpn.example", prefs.getStringFromSettings(PreferenceManager.ADDRESS));
        assertEquals("1194", prefs.getStringFromSettings(PreferenceManager.PORT));
        assertEquals("udp", prefs.getStringFromSettings(PreferenceManager.PROTO));
        assertTrue(prefs.getBooleanFromSettings(PreferenceManager.SOUND));
        assertEquals("", prefs.getStringFromSettings(PreferenceManager.SOUNDFILE));
        controllerOf(main).resume();
        main.takeActionOnClick(1);
        idle();
        openSettings(main);
        assertFalse(((CheckBox) main.findViewById(R.id.cbDisableLanAcces)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.cbSaveUsernamePassword)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.cbReconnectOnReboot)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.cbConnectionSound)).isChecked());
        assertEquals("Server: Germany Frankfurt", ((TextView) main.findViewById(R.id.tbChooseServer)).getText().toString());
    }
}
