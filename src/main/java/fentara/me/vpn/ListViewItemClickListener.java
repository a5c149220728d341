/*
 * Handles taps on the country list. When a network is up, a tap either asks to disconnect an
 * active VPN or writes a client config for the chosen country and launches the converter to import
 * and connect it. The adapter, the tapped position and the activity are kept in static fields, so
 * setConnect and setViewWhite act on whatever the most recently constructed listener stored. The
 * selection highlight lives in SelectCountry's static fields, which onItemClick sets and
 * setViewWhite clears.
 */
package fentara.me.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.blinkt.openvpn.activities.ConfigConverter;
import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import fentara.me.vpn.adapters.ListAdapter;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.items.Country;
import fentara.me.vpn.util.PreferenceManager;

public class ListViewItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Static, so setViewWhite can refresh the list without an instance; each new listener replaces
     * the stored adapter.
     */
    public static ListAdapter listAdapter;
    public static int position;
    static Activity context;
    SharedPreferences mSettings;
    ListView listView;

    public ListViewItemClickListener(ListAdapter listAdapter, Activity activity, ListView listView) {
        this.listAdapter = listAdapter;
        this.context = activity;
        this.listView = listView;
        mSettings = context.getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as offline, which shows the toast instead of touching the
        // list.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {

            // Rows whose item isn't a Country are ignored entirely, with no toast and no recent
            // entry.
            Object object = listAdapter.getItem(position);
            if (object instanceof Country) {
                Country selectedCountry = (Country) object;
                String level = VpnStatus.getLevel(VpnStatus.mLaststate).toString();
                // Compares the enum constant's name, so only the fully connected level triggers a
                // disconnect; any other state, including connecting, starts a new connection.
                if (level.equals("LEVEL_CONNECTED")) {
                    onDialog();
                    SelectCountry.position = "";
                } else {
                    // Writes the static field, which the parameter shadows here, so other code can
                    // read the row last chosen for connecting.
                    this.position = position;
                    setConnect(context, mSettings, selectedCountry);
                    SelectCountry.position = selectedCountry.getNameCountry();
                    SelectCountry.selectListViewItem(position);
                    listAdapter.notifyDataSetChanged();
                }
                // The country is recorded as recent whether the tap connected or disconnected.
                if (context != null) {
                    if (context instanceof SelectCountry.RecentCoutryManager) {
                        SelectCountry.RecentCoutryManager recentCountryManager = (SelectCountry.RecentCoutryManager) context;
                        recentCountryManager.addCountry(selectedCountry);
                    }
                }
            }

        } else {
            Toast.makeText(this.context, "No internet connection", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Opens the disconnect activity with its disconnect action; the tapped country is not
     * connected in this path.
     */
    protected void onDialog() {
        Intent disconnectVPN = new Intent(context, DisconnectVPN.class);
        disconnectVPN.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
        context.startActivity(disconnectVPN);
    }

    /**
     * The converter is started with the country name once config.ovpn is written; when writing it
     * fails nothing is started.
     */
    public static void setConnect(Context context, SharedPreferences mSettings, Country country) {
        try {
            String[] ciphers = context.getResources().getStringArray(R.array.cipher);
            // The first entry of the cipher array is used when no cipher has been saved.
            String defaultCipher = ciphers[0];
            String cipher = mSettings.getString(PreferenceManager.CEPHER, defaultCipher);
            String port = country.port;
            String protocol = country.proto;
            // The port is overridden only for the two AES ciphers: AES-256-CBC with tcp gives 110
            // and with udp gives 1282. DES-CBC, any other cipher, or any other protocol keeps the
            // country's own port.
            if (!cipher.equals("DES-CBC")) {
                if (cipher.equals("AES-128-CBC")) {
                    if (protocol.equals("udp"))
                        port = "1281";
                    if (protocol.equals("tcp"))
                        port = "109";
                }
                if (cipher.equals("AES-256-CBC")) {
                    if (protocol.equals("udp"))
                        port = "1282";
                    if (protocol.equals("tcp"))
                        port = "110";
                }
            }
            // The certificate and key file names are both built from the saved username.
            String config = "client\n" +
                    "proto " + protocol + "\n" +
                    "dev tun\n" +
                    "dh dh2048.pem\n" +
                    "ca ca.crt\n" +
                    "cert " + mSettings.getString("username", "") + ".crt\n" +
                    "key " + mSettings.getString("username", "") + ".key\n" +
                    "remote " + country.address + " " + port + " \n" +
                    "cipher " + cipher + "\n" +
                    "verb 2\n" +
                    "mute 20\n" +
                    "keepalive 10 120\n" +
                    "comp-lzo\n" +
                    "persist-key\n" +
                    "persist-tun\n" +
                    "float\n" +
                    "resolv-retry infinite\n" +
                    "nobind";
            Log.d(SelectCountry.TAG_FENTARA, "Config is " + config);
            String storedConfig = mSettings.getString("config", "");
            JSONObject jObject;
            try {
                // Any stored value other than the literal text null is parsed; a value that isn't
                // a JSON object throws, gets logged, and the base config is written without extra
                // lines.
                if (!storedConfig.equals("null")) {
                    jObject = new JSONObject(storedConfig);
                    Iterator<?> keys = jObject.keys();
                    int length = 0;
                    for (; keys.hasNext(); ) {
                        keys.next();
                        length++;
                    }
                    // extra lines are stored under the keys "0", "1", ...
                    for (int i = 0; i < length; i++) {
                        // If a numbered key is absent, getString throws and the loop stops; lines
                        // already appended stay in the config that is written.
                        config += "\n" + jObject.getString(Integer.toString(i)).toString();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("JSONException", "ERROR " + e);
            }
            // Opened with append false, so each call replaces the previous file rather than adding
            // to it.
            FileOutputStream outputStream = new FileOutputStream(context.getFilesDir() + "/configuration/config.ovpn", false);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(config);
            outputStreamWriter.flush();
            outputStreamWriter.close();
            Log.d("FILE", "File " + config);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("IOE", "ERROR " + e);
            return;
        }
        ProfileManager.getInstance(context).clearManager();
        Intent connectVPN = new Intent(context, ConfigConverter.class);
        connectVPN.putExtra("countryConnect", country.getNameCountry());
        // An Activity can start another activity in its own task; any other Context needs
        // FLAG_ACTIVITY_NEW_TASK for startActivity.
        if (!(context instanceof Activity)) connectVPN.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(connectVPN);
    }

    /**
     * Clears the highlighted country and redraws through the static adapter, so a listener must
     * have been constructed first.
     */
    public static void setViewWhite() {
        SelectCountry.position = "";
        SelectCountry.check = false;
        listAdapter.notifyDataSetChanged();
    }
}
