/*
 * Builds a settings screen for the VPN app: each control is loaded from the private
 * "SavedInformation" preferences or from PreferenceManager, and changes are written back. Extra
 * OpenVPN option lines live in configs. They are loaded from a JSON object keyed by index and
 * written back by saveSettings after each addition and on pause. Cipher, reconnect, sound and
 * favourite-server choices are stored as soon as the user makes them. The saved-password flag and
 * the LAN-access checkbox are stored only in onPause. The server picker reads the server arrays of
 * the testMain host activity, and the sound picker returns its file through onActivityResult.
 */
package fentara.me.vpn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import fentara.me.vpn.ConfigListViewClickListener;
import fentara.me.vpn.R;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.adapters.ConfigAdapter;
import fentara.me.vpn.items.Country;
import fentara.me.vpn.util.PreferenceManager;

public class SettingsActivity extends Fragment {

    private ExpandableListView mDrawerList;
    private DrawerLayout dl;
    private ActionBarDrawerToggle mDrawerToggle;

    private FloatingActionButton chooseServer;
    private FloatingActionButton chooseSound;
    private TextView chooseServerText;
    /**
     * Request code for the sound chooser; onActivityResult handles only results carrying this
     * value.
     */
    private static int REQ_CODE_PICK_SOUNDFILE = 13;

    private FloatingActionButton btnClearServers;
    /**
     * Static, so the adapter built by the latest onCreateView can be reached from outside this
     * fragment; it wraps the configs list shown in lvNewConfigs.
     */
    public static ConfigAdapter configAdapter;
    private ListView lvNewConfigs;
    /**
     * In-memory option lines in display order; saveSettings persists them with key "0" for the
     * first entry, "1" for the next and so on, and onCreateView reads them back in that order.
     */
    private ArrayList<String> configs = new ArrayList<>();
    private Button btnAddToConfig;
    private EditText etOVPNAddConfig;
    private SharedPreferences mSettings;
    /**
     * Loaded from the check_config resource; an input line is accepted only if it contains one of
     * these strings.
     */
    private String[] configArray;
    private CheckBox cb;
    private AppCompatSpinner spCipher;
    private CheckBox cbDisableLanAcces;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_layout, null);
        // Shared with saveSettings and onPause, which write the "config", "ch" and "unblockLocal"
        // keys read here.
        mSettings = getActivity().getSharedPreferences("SavedInformation",
                Context.MODE_PRIVATE);
        btnAddToConfig = (Button) rootView.findViewById(R.id.btnAddToConfig);
        lvNewConfigs = (ListView) rootView.findViewById(R.id.lvNewConfigs);
        etOVPNAddConfig = (EditText) rootView.findViewById(R.id.etOpenVPNDirection);

        btnClearServers = (FloatingActionButton) rootView.findViewById(R.id.btnClearServers);
        spCipher = (AppCompatSpinner) rootView.findViewById(R.id.spinner_cipher);
        cbDisableLanAcces = (CheckBox) rootView.findViewById(R.id.cbDisableLanAcces);
        cb = (CheckBox) rootView.findViewById(R.id.cbSaveUsernamePassword);

        chooseServerText = (TextView) rootView.findViewById(R.id.tbChooseServer);

        configArray = getResources().getStringArray(R.array.check_config);
        // The stored value is a JSON object such as {"0":"a","1":"b"} or the literal "null" that
        // saveSettings writes for an empty list; any text that is not a JSON object makes the
        // constructor throw, and the catch leaves configs empty.
        String input = mSettings.getString("config", "");
        try {
            configs = new ArrayList<String>();
            if (!input.equals("null")) {
                JSONObject jObject = new JSONObject(input);
                Iterator<?> keys = jObject.keys();

                // Keys are counted first, then read back as "0" to length-1, so {"0":"a","1":"b"}
                // gives length 2 and configs [a, b]; a missing index makes getString throw,
                // keeping only the entries read before it.
                int length = 0;
                while (keys.hasNext()) {
                    length++;
                    keys.next();
                }
                for (int i = 0; i < length; i++) {
                    configs.add(jObject.getString(Integer.toString(i))
                            .toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The click listener gets the same adapter instance, so it acts on the list that is on
        // screen.
        configAdapter = new ConfigAdapter(rootView.getContext(), configs);
        lvNewConfigs.setAdapter(configAdapter);
        lvNewConfigs
                .setOnItemClickListener(new ConfigListViewClickListener(
                        configAdapter, rootView.getContext()));

        // An empty "ch" value means the save-password box was unchecked; onPause writes the
        // password into "ch" when the box is checked.
        if (mSettings.getString("ch", "").equals(""))
            cb.setChecked(false);
        else
            cb.setChecked(true);

        final String[] ciphers = getResources().getStringArray(R.array.cipher);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item,
                ciphers);
        spCipher.setAdapter(adapter);
        // Falls back to the first cipher when none is stored; if the stored name is not in the
        // array, the loop below leaves selection at 0.
        String ciphername = mSettings.getString(PreferenceManager.CEPHER, ciphers[0]);
        int selection = 0;
        for (int i = 0; i < ciphers.length; i++) {
            if (ciphers[i].equals(ciphername)) {
                selection = i;
            }

        }
        spCipher.setSelection(selection);

        // Posted on a Handler built on the thread running onCreateView, so the listener is
        // attached there about 500 ms later; a selection made before then is not saved.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The listener is attached after a delay so the initial selection does not trigger it
                spCipher.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                        String cipher = (String) spCipher.getSelectedItem();
                        // Saved at once with apply; the toast asks the user to restart the VPN.
                        mSettings.edit().putString(PreferenceManager.CEPHER, cipher).apply();
                        Toast.makeText(getActivity(), R.string.restart_vpn, Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
            }
        }, 500);

        // The checkbox is the inverse of "unblockLocal": checked means local access stays blocked
        // (stored false), and onPause inverts it back the same way.
        cbDisableLanAcces.setChecked(!mSettings.getBoolean("unblockLocal", false));

        btnClearServers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // get attached activity
                FragmentActivity activity = getActivity();
                // Recent servers are cleared only when the host activity implements
                // SelectCountry.RecentCoutryManager, but the confirmation toast below is shown
                // either way.
                if (activity != null && activity instanceof SelectCountry.RecentCoutryManager) {
                    ((SelectCountry.RecentCoutryManager) activity).clearRecentCountries();

                }
                Toast.makeText(getActivity(), "Recent Servers were cleared", Toast.LENGTH_SHORT).show();
            }

        });
        btnAddToConfig.setOnClickListener(new View.OnClickListener() {
            // Adds the typed option only if it is non-empty, not an exact duplicate of an existing
            // entry, and contains at least one check_config string; an accepted line is saved
            // right away.
            public void onClick(View v) {
                boolean showMessage = false;
                boolean valid = false;
                // An exact match sets valid, which here marks the input as a duplicate and skips
                // the add below; showMessage keeps the invalid-option toast from also appearing.
                if (configs.size() > 0) {
                    // Prevent a configoption from being added twice
                    for (int i = 0; i < configs.size(); i++) {
                        if (etOVPNAddConfig.getText().toString()
                                .equals(configs.get(i).toString())) {
                            showMessage = true;
                            valid = true;
                            Toast.makeText(getActivity(), "Config already exist", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Empty input does nothing and shows no toast.
                if(!etOVPNAddConfig.getText().toString().equals("")) {
                    if (!valid) {
                        // The first check_config string found anywhere in the input accepts it;
                        // the break ensures the line is added only once even if several strings
                        // match.
                        for (int i = 0; i < configArray.length; i++) {
                            if (etOVPNAddConfig.getText().toString()
                                    .indexOf(configArray[i]) >= 0) {
                                configs.add(etOVPNAddConfig.getText()
                                        .toString());
                                configAdapter.notifyDataSetChanged();
                                etOVPNAddConfig.setText("");
                                showMessage = true;
                                saveSettings();
                                break;
                            }
                        }
                        // Reached with showMessage still false only when no check_config string
                        // was found in the input.
                        if (showMessage == false) {
                            Toast.makeText(getActivity(), "Not a valid openvpn option", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        final CheckBox cbr = (CheckBox) rootView.findViewById(R.id.cbReconnectOnReboot);
        PreferenceManager prefs = PreferenceManager.getInstance(getActivity());
        // The checkbox mirrors the stored reconnect flag, and each click below overwrites the flag
        // with the new checked state.
        boolean reconnectChecked = prefs.getBooleanFromSettings(PreferenceManager.RECONNECT);
        if (reconnectChecked) {
            cbr.setChecked(true);
        } else {
            cbr.setChecked(false);
        }
        cbr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbr.isChecked()) {
                    // Turning reconnect on only prompts for a server; the server itself is picked
                    // through the chooseServer button.
                    Toast.makeText(getActivity(), "Please choose your favourite server.", Toast.LENGTH_SHORT)
                            .show();
                    PreferenceManager.getInstance(getActivity()).storeBooleanToSettings(PreferenceManager.RECONNECT, true);
                } else {
                    PreferenceManager.getInstance(getActivity()).storeBooleanToSettings(PreferenceManager.RECONNECT, false);
                }
            }
        });
        chooseServer = (FloatingActionButton) rootView.findViewById(R.id.bChooseServer);
        chooseServer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createList();
            }
        });
        String serverText = PreferenceManager.getInstance(getActivity()).getStringFromSettings(
                PreferenceManager.FAVOURITE_SERVER);
        // A stored favourite server is shown with a "Server: " prefix; with none stored, the
        // generic favourite_server string is shown.
        if (serverText != null) {
            chooseServerText.setText("Server: " + serverText);
        } else {
            chooseServerText.setText(getString(R.string.favourite_server));
        }

        final CheckBox playSound = (CheckBox) rootView.findViewById(R.id.cbConnectionSound);
        // Same pattern as the reconnect box: the stored SOUND flag sets the box, and each click
        // stores the new state.
        boolean playSoundChecked = PreferenceManager.getInstance(getActivity()).getBooleanFromSettings(PreferenceManager.SOUND);
        if (playSoundChecked) {
            playSound.setChecked(true);
        } else {
            playSound.setChecked(false);
        }
        playSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playSound.isChecked()) {
                    Toast.makeText(getActivity(), "Please choose your favourite sound.", Toast.LENGTH_SHORT).show();
                    PreferenceManager.getInstance(getActivity()).storeBooleanToSettings(PreferenceManager.SOUND, true);
                } else {
                    PreferenceManager.getInstance(getActivity()).storeBooleanToSettings(PreferenceManager.SOUND, false);
                }
            }
        });

        chooseSound = (FloatingActionButton) rootView.findViewById(R.id.bChooseSound);
        chooseSound.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Choose starts the system file chooser through soundChooser; Default stores an
                // empty SOUNDFILE path at once.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Select sound")
                        .setMessage(
                                "Would you like to select sound from your internal storage?")
                        .setPositiveButton("Choose",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        soundChooser();
                                    }
                                })
                        .setNegativeButton("Default",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        PreferenceManager.getInstance(getActivity()).storeStringToSettings(PreferenceManager.SOUNDFILE, "");
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });

        return rootView;
    }

    /**
     * Assumes the host is testMain and that its asNameCountry, asLinkflag, asAddress and asProto
     * arrays are at least as long as asPort, since the loop runs over asPort's length.
     */
    private void createList() {
        testMain activity = (testMain) getActivity();
        // Maps each display name to its Country so the dialog can look up server details by the
        // title the user taps; when two names are equal, the later entry replaces the earlier one.
        final HashMap<String, Country> countryList = new HashMap<String, Country>();
        for (int i = 0; i < activity.countryList.asPort.length; i++) {
            Country country = new Country(activity.countryList.asNameCountry[i], activity.countryList.asLinkflag[i],
                    activity.countryList.asAddress[i], activity.countryList.asPort[i],
                    activity.countryList.asProto[i]);
            countryList.put(activity.countryList.asNameCountry[i], country);
        }

        // The dialog lists the names in array order, so the tapped index matches asNameCountry and
        // its text is the map key.
        final CharSequence[] items = activity.countryList.asNameCountry;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.favourite_server));
        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                String title = items[item].toString();
                chooseServerText.setText("Server: " + title);

                Country country = countryList.get(title);

                // Protocol, port, address and name of the chosen server are each stored through
                // PreferenceManager, and the label is updated to match.
                PreferenceManager.getInstance(getActivity())
                        .storeStringToSettings(PreferenceManager.PROTO, country.getProto());
                PreferenceManager.getInstance(getActivity())
                        .storeStringToSettings(PreferenceManager.PORT, country.getPort());
                PreferenceManager.getInstance(getActivity())
                        .storeStringToSettings(PreferenceManager.ADDRESS, country.getAddress());
                PreferenceManager.getInstance(getActivity())
                        .storeStringToSettings(PreferenceManager.FAVOURITE_SERVER, title);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks the system for an audio/mpeg file through a chooser; the picked Uri arrives in
     * onActivityResult under REQ_CODE_PICK_SOUNDFILE.
     */
    private void soundChooser() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/mpeg");
        startActivityForResult(Intent.createChooser(intent, "Select sound"),
                REQ_CODE_PICK_SOUNDFILE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with a non-null Uri is considered, and the path is stored only
        // when the Uri can be resolved to one; otherwise the previous sound file stays.
        if (requestCode == REQ_CODE_PICK_SOUNDFILE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    Uri audioFileUri = data.getData();
                    String realPathFromURI = getRealPathFromURI(getActivity(), audioFileUri);
                    if (realPathFromURI != null) {
                        PreferenceManager.getInstance(getActivity())
                                .storeStringToSettings(PreferenceManager.SOUNDFILE, realPathFromURI);
                    }
                }
            }
        }
    }

    /**
     * Resolves a content Uri to a file path by querying the MediaStore data column through the
     * context's content resolver; returns null when the query gives no usable result.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Only the first row is read; with no cursor, no path column or no row there is no
            // path. The finally block closes the cursor on every return or exception.
            if (column_index < 0 || !cursor.moveToFirst()) return null;
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Records "Settings" and an empty value in testMain's static fields when this fragment
        // attaches to its activity.
        testMain.fragG = "Settings";
        testMain.fragC = "";
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the save-password and LAN-access state here, so changes to those checkboxes are
        // kept only once the fragment pauses.
        SharedPreferences.Editor ed = mSettings.edit();

        if (cb.isChecked() == false) {
            ed.putString("ch", "");
        } else {
            // When the box is checked, the current "password" value is copied into "ch";
            // onCreateView treats a non-empty "ch" as checked.
            String passwd = mSettings.getString("password", "");
            ed.putString("ch", passwd);
        }
        ed.putBoolean("unblockLocal", !cbDisableLanAcces.isChecked());
        // saveSettings uses its own editor and applies separately; both editors touch different
        // keys, so the order of the two applies does not matter.
        saveSettings();
        ed.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The drawer toggle gets the item first; home then closes mDrawerList through dl if it is open
     * and opens it otherwise, and any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        switch (item.getItemId()) {
            case android.R.id.home:
                if (dl.isDrawerOpen(mDrawerList))
                    dl.closeDrawer(mDrawerList);
                else
                    dl.openDrawer(mDrawerList);
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }

    }

    /**
     * Rebuilds the whole "config" value from configs: keys "0" to n-1 in list order, so [a, b]
     * becomes {"0":"a","1":"b"}; each key is new, so accumulate acts as a plain put.
     */
    public void saveSettings() {
        if (configs.size() != 0) {
            JSONObject jObject = new JSONObject();
            for (int i = 0; i < configs.size(); i++) {
                try {
                    jObject.accumulate(Integer.toString(i), configs.get(i)
                            .toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putString("config", jObject.toString());
            ed.apply();
        }
        // An empty list is stored as the literal "null", which onCreateView checks for and skips
        // instead of parsing.
        if (configs.size() == 0) {
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putString("config", "null");
            ed.apply();
        }

    }
}
