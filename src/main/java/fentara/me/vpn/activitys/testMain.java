/*
 * Hosts the main screen of the app, one container (R.id.fragment2) whose content is switched
 * between the country list, settings, profile, buy, payments and support fragments. Either a side
 * drawer or, on a television UI, a panel of buttons feeds a numeric action id into
 * takeActionOnClick. That method swaps fragments on the back stack, using each back stack entry's
 * name as the key for which screen is on top. A retained MyAsync task carries the logout across
 * configuration changes through onRetainCustomNonConfigurationInstance and onCreate. Server lists,
 * bottom sheet state and drawer offset go through onSaveInstanceState and are read back in
 * onCreate.
 */
package fentara.me.vpn.activitys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import de.blinkt.openvpn.activities.BaseActivity;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.util.ArrayList;
import java.util.ServiceConfigurationError;

import fentara.me.vpn.BuildConfig;
import fentara.me.vpn.CountryList;
import fentara.me.vpn.ListViewItemClickListener;
import fentara.me.vpn.MyAsync;
import fentara.me.vpn.R;
import fentara.me.vpn.asyncs.GetLogout;
import fentara.me.vpn.fragments.BuyNowActivity;
import fentara.me.vpn.fragments.PaymentsActivity;
import fentara.me.vpn.fragments.ProfileActivity;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.fragments.SettingsActivity;
import fentara.me.vpn.fragments.SupportActivity;
import fentara.me.vpn.items.Country;
import fentara.me.vpn.receivers.VpnConnectService;
import fentara.me.vpn.util.PreferenceManager;

/**
 * Activity that also serves SelectCountry as its RecentCoutryManager, so that fragment can clear
 * or add recent countries through the two methods at the end of this class.
 */
public class testMain extends BaseActivity implements SelectCountry.RecentCoutryManager{
    /**
     * Set true in onStart and reset only in onDestroy, so it stays true while the activity is
     * stopped but not yet destroyed.
     */
    public static boolean running = false;
    /**
     * The country list fragment, found by TAG_COUNTRY. It may be null, for example when the
     * payments fragment was shown first, so callers check it before use.
     */
    SelectCountry country;
    /**
     * Used both as the fragment tag and as the back stack entry name for the country list;
     * takeActionOnClick relies on these two matching.
     */
    private static String TAG_COUNTRY = "country";
    ProgressDialog dialog;
    /**
     * Background task kept across configuration changes; onCreate relinks it and
     * onRetainCustomNonConfigurationInstance hands it over.
     */
    MyAsync MyAsync = null;
    public CountryList countryList;
    Drawer result;
    private Toolbar toolbar;
    private ServiceConnection mConnection;
    SharedPreferences mSettings;
    public static String fragG = "Connection", fragC = "";
    PaymentsActivity payment;
    FragmentManager fragmentManager;
    public ArrayList<Country> serversList;
    private boolean isTV;
    protected OpenVPNService mService;
    /**
     * Single-element holder for whether the drawer was open; written to and read from the saved
     * state together with openedDrawer.
     */
    final boolean[] isOpened = {false};
    /**
     * Horizontal translation applied to the fragment container when the drawer was open at save
     * time.
     */
    float openedDrawer = 0;
    public ArrayList<Country> recentServersList = new ArrayList<>();
    /**
     * Defaults to collapsed and is replaced by the saved value on recreation.
     */
    public int bottomsheetState = BottomSheetBehavior.STATE_COLLAPSED;



    /**
     * Builds the screen in a fixed order. It restores or creates the first fragment, sets up the
     * toolbar and the VPN service connection, re-applies the saved drawer offset, detects a
     * television UI and builds the drawer. buildDrawer needs both isTV and toolbar, so it has to
     * run last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_main);

        mSettings = getSharedPreferences("SavedInformation", MODE_PRIVATE);
        // Non-null only when the activity was recreated while a task it had retained was still
        // running.
        MyAsync = (MyAsync) getLastCustomNonConfigurationInstance();

        if (MyAsync != null) {
            // Reattaches the surviving task to this new instance and shows the progress dialog
            // again, so the logout stays visible across a rotation.
            MyAsync.link(this);
            showDialog();
        }

        fragmentManager = getSupportFragmentManager();
        countryList = getIntent().getParcelableExtra("CountryList");

        // A new user on the "vpns" build variant lands on the payments fragment; every other case
        // starts on the country list.
        if(getIntent().getStringExtra("newuser").equals("yes") && BuildConfig.BUILD_VARIANT.equals("vpns")) {
            // On recreation the fragment manager restores its own fragments, so a new one is added
            // only on a first start.
            if (savedInstanceState == null) {
                payment  = new PaymentsActivity();
                FragmentTransaction fragmentTransaction1 = fragmentManager.beginTransaction();
                fragmentTransaction1.replace(R.id.fragment2, payment);
                fragmentTransaction1.addToBackStack("payments");
                fragmentTransaction1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction1.commit();
            }

        }
        else {
            // Adds the country list tagged TAG_COUNTRY and names its back stack entry the same, so
            // it can be found by tag and by entry name later.
            if (savedInstanceState == null) {
                Log.d("TAG","IN");

                country = new SelectCountry();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment2, country, TAG_COUNTRY);
                fragmentTransaction.addToBackStack(TAG_COUNTRY);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
            else{
                // Lists saved in onSaveInstanceState. A missing or null value falls back to an
                // empty list so later code never sees null.
                if(savedInstanceState.containsKey("server")){
                    serversList = savedInstanceState.getParcelableArrayList("server");
                    if(serversList == null) serversList = new ArrayList<>();
                }
                bottomsheetState = savedInstanceState.getInt("bottomsheetState", bottomsheetState);
                if(savedInstanceState.containsKey("recent")){
                    recentServersList = savedInstanceState.getParcelableArrayList("recent");
                    if(recentServersList == null) recentServersList = new ArrayList<>();
                }
                // The field is null after recreation, so the restored fragment is looked up again
                // by its tag.
                if(country == null)
                country = (SelectCountry) fragmentManager.findFragmentByTag(TAG_COUNTRY);

            }
        }

        toolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);



        // The title is set only when the layout provides the toolbar.
        if(toolbar != null){
            getSupportActionBar().setTitle(R.string.app_name) ;
        }

        // On binding, this marks the connected profile as disconnected, stops the VPN through the
        // management interface if one exists and resets the list view colour. It then unbinds
        // itself at once, so the connection serves as a one-shot stop request.
        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
                mService = binder.getService();
                ProfileManager.setConntectedVpnProfileDisconnected(testMain.this);
                if (mService != null && mService.getManagement() != null) {
                    mService.getManagement().stopVPN(true);
                    ListViewItemClickListener.setViewWhite();
                }
                // Unbinding straight away means the service is not kept bound by this activity.
                unbindService(mConnection);


            }

            // Clears the reference so no stale service is used after it goes away.
            public void onServiceDisconnected(ComponentName arg0) {
                mService = null;
            }
        };

        // On a first start savedInstanceState is null; the NullPointerException is caught, which
        // skips restoring the drawer offset.
        try {
            if (savedInstanceState.getBoolean("isOpened")) {
                FrameLayout fragCon = (FrameLayout) findViewById(R.id.fragment2);
                // Shifts the fragment container back to the offset it had when the drawer was open
                // at save time.
                fragCon.setTranslationX(savedInstanceState.getFloat("openedDrawer"));
                isOpened[0] = savedInstanceState.getBoolean("isOpened");
                openedDrawer = savedInstanceState.getFloat("openedDrawer");
            }
        } catch (NullPointerException n) {

        }
        // isTV selects the navigation style built by buildDrawer: a button panel for television, a
        // side drawer otherwise.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        isTV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;



        buildDrawer();


    }

    /**
     * Builds the navigation for the current UI. Both styles end in takeActionOnClick with the same
     * ids, 1 connection, 2 settings, 3 profile, 4 buy, 5 payments, 6 support and 7 logout, so each
     * id means the same action whichever style is shown.
     */
    private void buildDrawer(){
        // The seven icons share one colour and a 24dp size, and each is used for both the TV
        // buttons and the drawer items.
        final IconicsDrawable accountIcon = new IconicsDrawable(testMain.this)
                .icon(GoogleMaterial.Icon.gmd_account_box)
                .color(getResources().getColor(R.color.grey_700))
                .sizeDp(24);

        final IconicsDrawable settingsIcon = new IconicsDrawable(testMain.this)
                .icon(GoogleMaterial.Icon.gmd_settings)
                .color(getResources().getColor(R.color.grey_700))
                .sizeDp(24);

        final IconicsDrawable profileIcon = new IconicsDrawable(testMain.this)
                .icon(GoogleMaterial.Icon.gmd_folder_person)
                .color(getResources().getColor(R.color.grey_700))
                .sizeDp(24);

        final IconicsDrawable cardIcon = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_card)
                .color(getResources().getColor(R.color.grey_700))
                .sizeDp(24);

        final IconicsDrawable shieldIcon = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_shield_security)
                .color(getResources().getColor(R.color.grey_700))
                .sizeDp(24);

        final IconicsDrawable checkIcon = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_check)
                .color(getResources().getColor(R.color.grey_700))
                .sizeDp(24);

        final IconicsDrawable runIcon = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_run)
                .color(getResources().getColor(R.color.grey_700))
                .sizeDp(24);


        if (isTV) {
            // Each button's tag must hold a decimal action id; Integer.parseInt throws
            // NumberFormatException on any other text, and a missing tag gives null and also
            // fails.
            View.OnClickListener buttonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    int id = Integer.parseInt(tag);
                    takeActionOnClick(id);
                }
            };

            // The button panel is only made visible on a television UI.
            findViewById(R.id.buttonPanel).setVisibility(View.VISIBLE);

            Button connect = (Button) findViewById(R.id.connection);
            connect.setCompoundDrawables(shieldIcon, null, null, null);
            connect.setOnClickListener(buttonListener);

            Button settings = (Button) findViewById(R.id.settings);
            settings.setCompoundDrawables(settingsIcon, null, null, null);
            settings.setOnClickListener(buttonListener);

            Button profile = (Button) findViewById(R.id.profile);
            profile.setCompoundDrawables(profileIcon, null, null, null);

            Button buyNow = (Button) findViewById(R.id.buynow);
            buyNow.setCompoundDrawables(checkIcon, null, null, null);

            Button payments = (Button) findViewById(R.id.your_payments);
            payments.setCompoundDrawables(cardIcon, null, null, null);


                // Outside the "vpns" variant the profile, buy and payments buttons are hidden and
                // get no listener, so ids 3 to 5 cannot be reached from the panel.
                if (!BuildConfig.BUILD_VARIANT.equals("vpns")) {
                    profile.setVisibility(View.GONE);
                    buyNow.setVisibility(View.GONE);
                    payments.setVisibility(View.GONE);
                } else {
                    profile.setOnClickListener(buttonListener);
                    buyNow.setOnClickListener(buttonListener);
                    payments.setOnClickListener(buttonListener);
                }

            // Support and logout are available on every variant, like connection and settings.
            Button support = (Button) findViewById(R.id.support);
            support.setCompoundDrawables(accountIcon, null, null, null);
            support.setOnClickListener(buttonListener);

            Button logout = (Button) findViewById(R.id.logout);
            logout.setCompoundDrawables(runIcon, null, null, null);
            logout.setOnClickListener(buttonListener);
        } else {


            Drawable drawable = getResources().getDrawable(R.drawable.header);

            // Header shows the stored username with a fixed avatar; the profile list is disabled
            // because there is only one profile.
            AccountHeader headerResult = new AccountHeaderBuilder()
                    .withActivity(this)
                    .withSelectionListEnabled(false)
                    .addProfiles(
                            new ProfileDrawerItem().withName(PreferenceManager.getInstance(this
                            ).getStringFromMSettings("username")).withEmail("").withIcon(R.drawable.profile6))
                    .withHeaderBackground(drawable)

                    .build();

            // Drawer labels come by index from R.array.drawer_array, and each item's identifier is
            // its index plus one, for example s[5] gets id 6 for support. The array therefore
            // needs at least seven entries.
            String[] s = getResources().getStringArray(R.array.drawer_array);

            // The non-"vpns" drawer leaves out indices 2 to 4, giving four items with ids 1, 2, 6
            // and 7.
            if (!BuildConfig.BUILD_VARIANT.equals("vpns")) {
                result = new DrawerBuilder()
                        .withActivity(this)
                        .withTranslucentStatusBar(false)
                        .withToolbar(toolbar)
                        .withAccountHeader(headerResult)
                        .addDrawerItems(
                                new PrimaryDrawerItem().withName(s[0]).withIcon(shieldIcon).withIdentifier(1).withSelectable(true),
                                new PrimaryDrawerItem().withName(s[1]).withIcon(settingsIcon).withIdentifier(2).withSelectable(true),
                                new PrimaryDrawerItem().withName(s[5]).withIcon(accountIcon).withIdentifier(6).withSelectable(true),
                                new PrimaryDrawerItem().withName(s[6]).withIcon(runIcon).withIdentifier(7).withSelectable(true)



                        ).build();
            } else {
                // The "vpns" drawer shows all seven items, with ids 1 to 7.
                result = new DrawerBuilder()
                        .withActivity(this)
                        .withTranslucentStatusBar(false)
                        .withToolbar(toolbar)
                        .withAccountHeader(headerResult)
                        .addDrawerItems(
                                new PrimaryDrawerItem().withName(s[0]).withIcon(shieldIcon).withIdentifier(1).withSelectable(true),
                                new PrimaryDrawerItem().withName(s[1]).withIcon(settingsIcon).withIdentifier(2).withSelectable(true),
                                new PrimaryDrawerItem().withName(s[2]).withIcon(profileIcon).withIdentifier(3).withSelectable(true),
                                new PrimaryDrawerItem().withName(s[3]).withIcon(checkIcon).withIdentifier(4).withSelectable(true),
                                new PrimaryDrawerItem().withName(s[4]).withIcon(cardIcon).withIdentifier(5).withSelectable(true),
                                new PrimaryDrawerItem().withName(s[5]).withIcon(accountIcon).withIdentifier(6).withSelectable(true),
                                new PrimaryDrawerItem().withName(s[6]).withIcon(runIcon).withIdentifier(7).withSelectable(true)



                        ).build();
            }

            result.setOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                @Override
                public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {


                    // A null item is ignored; otherwise the item's identifier, a long, goes
                    // straight to takeActionOnClick.
                    if (drawerItem != null) {

                        System.out.println("testMain.onItemClick " + getSupportFragmentManager().getBackStackEntryCount());
                        long i = drawerItem.getIdentifier();
                        takeActionOnClick(i);


                    }

                    // Returning false leaves the drawer's default click handling in place;
                    // takeActionOnClick also closes the drawer itself.
                    return false;
                }
            });
        }
    }

    /**
     * Performs one navigation action. For screens 2 to 6 it pushes a fragment unless the same
     * screen is already on top, judged by the name of the top back stack entry. The top entry is
     * read with getBackStackEntryAt(count - 1), so the back stack must hold at least one entry
     * when ids 1 to 6 are used.
     */
    public void takeActionOnClick(long id) {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Counted once, before any branch changes the stack; every branch then reads the top entry
        // from this count.
        int backStackCount = fragmentManager.getBackStackEntryCount();
        String backStackEntry, backStackEntry1, backStackEntry2, backStackEntry3, backStackEntry5, backStackEntry6;

        // Connection: bring the country list back to the top instead of stacking a second copy of
        // it.
        if(id == 1){//connection
            fragmentManager = getSupportFragmentManager();
            // For example, with a stack of country, settings, profile, the count is 3 and entry 2
            // is "profile", so the country list has to be restored.
            backStackEntry = fragmentManager.getBackStackEntryAt(backStackCount-1).getName();
            if(!backStackEntry.equals(TAG_COUNTRY)) {
                boolean found=false;
                /*Validation: Check whether country fragment is not null in active state*/
                if(country != null && fragmentManager.findFragmentByTag(TAG_COUNTRY) != null) {
                    // Refreshes the field with the instance the manager really holds, since it can
                    // differ after recreation.
                    country = (SelectCountry) fragmentManager.findFragmentByTag(TAG_COUNTRY);
                    // Scans from the top down for the country entry; found is reset on each
                    // non-matching entry and set only when a match breaks the loop.
                    for(int i=backStackCount-1; i>=0;i--){
                        if(fragmentManager.getBackStackEntryAt(i).getName().equals(TAG_COUNTRY)){
                            // Pops from the entry just above the country entry, inclusive, so the
                            // country entry becomes the top. In the stack country, settings,
                            // profile, the match is at i = 0 and popping from entry 1 removes
                            // settings and profile. Index i + 1 always exists, because the top
                            // entry was already checked not to be the country one.
                            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(i+1).getId(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            // Other screens may have hidden the country fragment instead of
                            // removing it, so it is shown explicitly.
                            fragmentManager.beginTransaction().show(country).commit();
                            found = true;
                            break;
                        }
                        else
                            found=false;
                    }
                }
                /*If last validation fails, create the fragment instance again*/
                if(!found) {
                    // Fallback when the fragment is gone or no country entry is on the stack: a
                    // fresh instance is pushed under the same tag and entry name.
                    country = new SelectCountry();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment2, country, TAG_COUNTRY);
                    fragmentTransaction.addToBackStack(TAG_COUNTRY);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.commit();

                }

                getSupportActionBar().setTitle(R.string.app_name);
            }
            // The drawer is closed even when the country list was already on top.
            closeDrawer();

        }  else if(id == 2){//settings
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            backStackEntry1 = fragmentManager.getBackStackEntryAt(backStackCount-1).getName();
            // The same screen is never stacked twice; choosing it again only closes the drawer.
            if(!backStackEntry1.equals("settings")){
                SettingsActivity settings = new SettingsActivity();
                // A visible country list is hidden and the new fragment added over it, so the list
                // instance stays in the manager and takeActionOnClick can later show it. Otherwise
                // the container's content is replaced.
                if(country != null && country.isVisible()){
                    fragmentManager.beginTransaction().hide(country).commit();
                    fragmentTransaction.add(R.id.fragment2, settings);
                }
                else
                    fragmentTransaction.replace(R.id.fragment2, settings);
                // The entry name "settings" is what the equality check above reads on the next
                // call. The profile, buy, payments and support branches follow the same pattern
                // with their own names.
                fragmentTransaction.addToBackStack("settings");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
                getSupportActionBar().setTitle("Settings");
            }
            closeDrawer();

        }
        else if(id == 3){//profile
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            backStackEntry2 = fragmentManager.getBackStackEntryAt(backStackCount-1).getName();
            if(!backStackEntry2.equals("profile")) {
                ProfileActivity profile = new ProfileActivity();
                if(country != null && country.isVisible()) {
                    fragmentManager.beginTransaction().hide(country).commit();
                    fragmentTransaction.add(R.id.fragment2, profile);
                }
                else
                    fragmentTransaction.replace(R.id.fragment2, profile);
                fragmentTransaction.addToBackStack("profile");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
                getSupportActionBar().setTitle("Profile");
            }
            closeDrawer();
        }
        else if(id == 4){//buynow
            // Buy needs an active network. Without one a toast is shown and the drawer stays open.
            if (networkInfo != null && networkInfo.isConnected()) {
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                backStackEntry3 = fragmentManager.getBackStackEntryAt(backStackCount-1).getName();
                if(!backStackEntry3.equals("buy")) {
                    BuyNowActivity buy = new BuyNowActivity();
                    if(country != null && country.isVisible()) {
                        fragmentManager.beginTransaction().hide(country).commit();
                        fragmentTransaction.add(R.id.fragment2, buy);
                    }
                    else
                        fragmentTransaction.replace(R.id.fragment2, buy);
                    fragmentTransaction.addToBackStack("buy");
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.commit();
                    getSupportActionBar().setTitle("Buy Now");
                }
                closeDrawer();
            }
            else{
                // No fragment change happens in this case.
                Toast.makeText(this,"No internet connection",Toast.LENGTH_SHORT).show();
            }
        }
        else if(id == 5)/*payments*/{
            if (networkInfo != null && networkInfo.isConnected()) {
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                backStackEntry5 = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
                if (!backStackEntry5.equals("payments")) {
                    PaymentsActivity payments = new PaymentsActivity();
                    if(country != null && country.isVisible()) {
                        fragmentManager.beginTransaction().hide(country).commit();
                        fragmentTransaction.add(R.id.fragment2, payments);
                    }
                    else
                        fragmentTransaction.replace(R.id.fragment2, payments);
                    fragmentTransaction.addToBackStack("payments");
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.commit();
                    getSupportActionBar().setTitle("Payments");
                }
                closeDrawer();
            }
            else{
                Toast.makeText(this,"No internet connection",Toast.LENGTH_SHORT).show();
            }
        }
        else if(id == 7){//logout
            // Logout starts by stopping the VPN, then clears the stored password, empties the back
            // stack and runs the logout task.
            destroyService();

        // Only the password is blanked; the other saved settings are kept.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("password", "");
        editor.apply();
            // popBackStackImmediate runs synchronously, so once this loop ends the stack is empty
            // whatever the count was.
            int count=getSupportFragmentManager().getBackStackEntryCount();
        for(int i=count;i>0;i--) {
            getSupportFragmentManager().popBackStackImmediate();
        }

        GetLogout logout = new GetLogout();
        // Storing the task in the field lets onRetainCustomNonConfigurationInstance hand it to the
        // next instance if the activity is recreated during logout.
        MyAsync = logout;
        logout.link(this);
        logout.execute();
        }
        else if(id == 6){//support
            // Support mirrors the settings branch, under the entry name "support".
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            backStackEntry6 = fragmentManager.getBackStackEntryAt(backStackCount-1).getName();
            if(!backStackEntry6.equals("support")) {
                SupportActivity support = new SupportActivity();
                if(country != null && country.isVisible()) {
                    fragmentManager.beginTransaction().hide(country).commit();
                    fragmentTransaction.add(R.id.fragment2, support);
                }
                else
                    fragmentTransaction.replace(R.id.fragment2, support);
                fragmentTransaction.addToBackStack("support");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
                getSupportActionBar().setTitle("Support");
            }
            closeDrawer();
        }




    }

    /**
     * Closes the side drawer only if one exists and is open; on a television UI the drawer is
     * null, so this does nothing.
     */
    private void closeDrawer(){
        if(result != null && result.isDrawerOpen()){
            result.closeDrawer();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        running = true;

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new extras, then shows a
     * reconnect failure alert when the "reconnect" extra is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null) {

            String reconnect = intentBundle.getString("reconnect");
            // Intents without a "reconnect" extra show nothing.
            if(reconnect == null) return;
            // Both buttons only dismiss the dialog; no retry is started from here.
            new AlertDialog.Builder(this)
                    .setTitle("Failed to connect")
                    .setMessage("FentaRa has trouble reconnecting to the server. Please make sure your network connection is active and try again.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }



    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes an open drawer first. If it is closed, back either sends the task to the
     * background or finishes the activity, depending on the country fragment's check flag. Back
     * always returns true here, so it never pops the fragment back stack.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(result != null && result.isDrawerOpen()){
                result.closeDrawer();
                return true;
            }
            // moveTaskToBack keeps the activity alive in the background, while finish destroys it,
            // which also clears running through onDestroy.
            if(country != null && country.check) moveTaskToBack(true);
            else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleared here rather than in onStop, so running stays true while the activity is only
        // stopped.
        running = false;
    }

    /**
     * Passes a running task to the next instance. unLink detaches it from this instance first, and
     * onCreate links it again with link.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (MyAsync != null) {
            MyAsync.unLink();
            return MyAsync;
        }
        else
            return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows a non-cancelable, indeterminate progress dialog for the logout; onCreate calls it
     * again when it relinks a retained task.
     */
    public void showDialog(){
        dialog = new ProgressDialog(this);
        dialog.setMessage("Logout from service...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }
    /**
     * Requires showDialog to have run first, since dialog is read without a null check. It is set
     * to null afterwards so the old window is not held.
     */
    public void hideDialog(){
        if(dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }

    /**
     * Stops the VPN from two sides. It opens the HardDisconnectVPN activity, then sends
     * VpnConnectService a "destroy_service" extra, and finally clears the stored reconnect flag
     * and the "ch" setting. A ServiceConfigurationError raised here is caught and ignored.
     */
    public void destroyService(){
        try {
            Intent intent = new Intent(this, HardDisconnectVPN.class);
            startActivity(intent);
            intent = new Intent(this, VpnConnectService.class);
            intent.putExtra("destroy_service", "destroy_service");
            startService(intent);

            // Turning reconnect off in preferences comes after both start calls.
            PreferenceManager.getInstance(this).storeBooleanToSettings(PreferenceManager.RECONNECT, false);
            PreferenceManager.getInstance(this).storeToMSettings("ch", "");
        }
        catch(ServiceConfigurationError s){

        }

    }


    /**
     * The keys written here are the ones onCreate reads back, so a renamed key has to be changed
     * in both places.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Saved so onCreate can shift the fragment container back to its drawer-open offset.
        savedInstanceState.putBoolean("isOpened", isOpened[0]);
        savedInstanceState.putFloat("openedDrawer", openedDrawer);
        savedInstanceState.putParcelableArrayList("server", serversList);
        savedInstanceState.putParcelableArrayList("recent", recentServersList);
        savedInstanceState.putInt("bottomsheetState", bottomsheetState);
    }

    /**
     * Clears the recent servers both in SharedPreferences and in memory, then refreshes both of
     * the country fragment's adapters. The country fragment must be non-null when this is called.
     */
    @Override
    public void clearRecentCountries() {
        Country.clearRecentServers(mSettings);
        recentServersList.clear();
        country.adapterRecentServers.notifyDataSetChanged();
        country.adapter.notifyDataSetChanged();
    }

    @Override
    public void addCountry(Country country) {
        // The parameter shadows the field, so this.country is the fragment, which records the
        // given country and receives this activity as its second argument.
        this.country.inputRecent(country, this);
    }

}
