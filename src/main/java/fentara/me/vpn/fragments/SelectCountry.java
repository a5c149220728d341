/*
 * Shows the VPN server list together with a bottom sheet that reports connection state, public IP,
 * country and membership. StatusListener is registered with VpnStatus in onStart and removed in
 * onStop. It records each state string and posts codes to a Handler built on the main thread,
 * which updates the slider button, plays connect or disconnect sounds and starts GeoLocation
 * lookups. A GeoLocation task fetches JSON from the API base URL off the main thread, then fills
 * in the IP, flag and country, retrying up to four more times while the reply is empty. fillList
 * builds a sectioned adapter from the hosting testMain activity's server lists, and onPause caches
 * the sheet texts so onStart can restore them.
 */
package fentara.me.vpn.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import fentara.me.vpn.ListViewItemClickListener;
import fentara.me.vpn.R;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.adapters.ListAdapter;
import fentara.me.vpn.adapters.ServersListAdapter;
import fentara.me.vpn.items.Country;
import fentara.me.vpn.receivers.VpnConnectService;
import fentara.me.vpn.util.APiUrlHelper;
import fentara.me.vpn.util.PreferenceManager;

/**
 * Keeps its view references, cached label texts and lookup state in fields, because
 * setRetainInstance keeps the instance while views are rebuilt in onCreateView.
 */
public class SelectCountry extends Fragment {
	private static final String TAG = "SelectCountry";
	public static String TAG_FENTARA = "FentaRa";
	/**
	 * Static connection flag, set true on CONNECTED and reset on NOPROCESS. Every lookup reads it
	 * to choose the "Connected" or "Disconnected" label it shows on success.
	 */
	public static boolean check = false;
	public ProgressDialog dialog;
    SharedPreferences mSettings;
    public GeoLocation atGetGeoLocation;
    /**
     * Points at the most recent GeoLocation task, and is cleared in onPostExecute once no retry is
     * started. It shares its name with the MyAsync interface.
     */
    public MyAsync MyAsync=null;
    public TextView tvMembershipType, tvRemainingDays, tvIPAddress, tvCountrySlide;
    public ImageView ivPublicIP, ivCountrySlide;
    public Button btnSlider;
    public ListView journalListView;
    public ListAdapter adapter;
    public ServersListAdapter adapterRecentServers, adapterAllServers;
    public String[] countryPrefix;
    public String[] countryName;
    StatusListener statListener;
    Handler h;
    public static String position = "";
    /**
     * Last state name written by StatusListener.updateState and read by the Handler's code 5
     * branch.
     */
    String states;
    Bundle savedInstanceState;
    public static boolean changeStatus = false;
    static int top;
    /**
     * False until the first lookup starts from onStart or LoadStatus. After that, onStart restores
     * the cached texts instead of starting another lookup.
     */
    boolean load=false;
    /**
     * Snapshots of the sheet texts taken in onPause. strBtnSlider starts as "", so a first
     * onCreateView keeps the layout's own button text.
     */
    String strBtnSlider="", strTvIP, strTvCountry, strTvMembership, strTvDays;
    /**
     * At most one player is kept; each new sound releases the previous one before creating its
     * own.
     */
    MediaPlayer mediaPlayer;
    /**
     * The inflated view's context, captured in onCreateView. The Handler uses it for resources and
     * sounds, and onStart uses it to start the service.
     */
    Context context ;
    /**
     * Retries left for empty lookup replies; reset to 4 before each lookup the Handler starts.
     */
    int trys = 4;

    private BottomSheetBehavior mBottomSheetBehavior;

    LinearLayout sliderLayout;
    private boolean isTV;
    DrawerLayout drawerLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Loaded here so mSettings exists before any view work. onDestroy saves the recent servers
        // into the same preferences file.
        mSettings = context.getSharedPreferences("SavedInformation" , Context.MODE_PRIVATE);


    }

	// keep this fragment instance across activity recreation
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Because the instance is retained, fields such as load, adapter and the cached strings
		// survive configuration changes, while views and listeners are recreated.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);


	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // loading the fragment layout
        View view = inflater.inflate(R.layout.select_fragment_new, null);
        // On a TV, the options menu supplies a show_panel item that toggles the sheet, as
        // onOptionsItemSelected handles.
        UiModeManager uiModeManager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);
        isTV = uiModeManager.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION;

        if(isTV){
            setHasOptionsMenu(true);
        }


        journalListView = (ListView) view.findViewById(R.id.lvRecentServers);


        context = view.getContext();


        // bottom sheet
        btnSlider = (Button) view.findViewById(R.id.btnSliderBottom) ;

		// Restores the cached label after the view is recreated. On first creation the string is
		// empty and the layout text stays.
		if(!strBtnSlider.equals("")){
			btnSlider.setText(strBtnSlider);
		}
        // Any state other than expanded (collapsed, dragging, settling or hidden) expands the
        // sheet; only the expanded state collapses it.
        btnSlider.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // toggle between expanding and collapsing the panel
                if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                }
            }
        });


       tvIPAddress = (TextView) view.findViewById(R.id.tvIPAddress);
        tvCountrySlide = (TextView) view.findViewById(R.id.tvCountrySlide);
        tvMembershipType = (TextView) view.findViewById(R.id.tvMembershipType);
        tvRemainingDays = (TextView) view.findViewById(R.id.tvRemainingDays);
        ivCountrySlide= (ImageView) view.findViewById(R.id.ivCountrySlide);
        ivPublicIP=(ImageView) view.findViewById(R.id.ivPublicIP);


        // Gives the sheet's children a listener that consumes clicks, so taps on the sheet are not
        // passed to the list beneath it.
        View.OnClickListener dummyClickListener = new View.OnClickListener() {

            public void onClick(View v) {
                // Dummy onClickListener, allow click events to be intercepted for long lists
            }
        };

        sliderLayout = (LinearLayout) view.findViewById(R.id.slideFragmentId);

        // the first child is skipped
        for (int i = 1; i < sliderLayout.getChildCount(); i++) {
            // Index 0 keeps its own listener; only children from index 1 on get the no-op one.
            sliderLayout.getChildAt(i).setOnClickListener(dummyClickListener);
        }


        // BottomSheetBehavior.from throws IllegalArgumentException unless sliderLayout sits in a
        // CoordinatorLayout with a bottom sheet behavior.
        mBottomSheetBehavior = BottomSheetBehavior.from(sliderLayout);

        // Restore the saved bottom sheet state once the layout has been done.
        sliderLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout pass, so the saved state is
                // applied only once. API 16 renamed the removal method, so older versions call the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sliderLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    sliderLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                try {
                    // The activity holds the sheet state, so it outlasts this fragment's view. Any
                    // failure, such as a host that is not testMain, leaves the sheet in its
                    // default state.
                    mBottomSheetBehavior.setState(((testMain) getActivity()).bottomsheetState);
                } catch (Exception ex){
                }

            }
        });

        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Only settled states are saved, so a drag or settle in progress is never restored
                // as the sheet state.
                if (newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_COLLAPSED ) {

                    ((testMain) getActivity()).bottomsheetState = newState;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // bottom sheet

        mSettings = context.getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);
        mSettings.edit();

        // country codes and country names
        countryPrefix = view.getResources().getStringArray(R.array.countryCR);
        countryName = view.getResources().getStringArray(R.array.countrysName);


		return view;
	}


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated only on TV, so show_panel exists only there.
        if(isTV){
            inflater.inflate(R.menu.menu_server_list, menu);
        }
    }

    @SuppressLint("HandlerLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Created here, before onStart registers it, so addStateListener never receives null.
        statListener= new StatusListener();

        // Created in onActivityCreated on the main thread, so handleMessage always runs on the UI
        // thread. StatusListener.updateState only posts here: codes 1 connected, 2 exiting, 3 auth
        // failed, 5 after every state update, and the lookup that CONNECTED starts.
        h = new Handler() {

            @Override

            public void handleMessage(Message msg) {

                if (msg.what == 1) {

                    // Nothing happens when the label already reads "Connected", so repeated
                    // CONNECTED updates start no second lookup or sound. Otherwise the lookup runs
                    // 2000 ms after this message.
                    if (!btnSlider.getText().toString().equals("Connected")) {
                        Handler h1 = new Handler();
                        h1.postDelayed(new Runnable() {
                            public void run() {

                                trys=4;

                                // link gives the task the fragment whose countryPrefix and
                                // countryName arrays onPostExecute reads.
                                atGetGeoLocation=new GeoLocation();
                                MyAsync = atGetGeoLocation;
                                atGetGeoLocation.link(SelectCountry.this);
                                Log.e(TAG_FENTARA, btnSlider.getText().toString());
                                Log.e(TAG_FENTARA, "--------------------------------Connected start");
                                // The argument becomes the label shown when the lookup succeeds.
                                atGetGeoLocation.execute("Connected");
                            }
                        } , 2000);



                        //starting media player if sounds set to true
                        if(	PreferenceManager.getInstance(getActivity()).getBooleanFromSettings(PreferenceManager.SOUND)){

                            try {
                                // the player of the last sound is let go before a new one is made
                                if (mediaPlayer != null) mediaPlayer.release();
                                mediaPlayer = new MediaPlayer();


                                // A non-empty stored path is played as the connect sound. A null
                                // or empty value falls back to the bundled connect resource.
                                String file =  PreferenceManager.getInstance(getActivity()).getStringFromSettings(PreferenceManager.SOUNDFILE);
                                if(file!=null) {
                                    if (!file.isEmpty()) {

                                        mediaPlayer.setDataSource(file);
                                        mediaPlayer.prepare();
                                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                mediaPlayer.seekTo(0);
                                                // With a 1000 ms span and a 1000 ms interval, onTick
                                                // fires once at the start and onFinish about a
                                                // second later, so about one second of the chosen
                                                // file plays.
                                                new CountDownTimer(1000, 1000) {

                                                    @Override
                                                    public void onTick(long l) {
                                                        mediaPlayer.start();
                                                    }

                                                    @Override
                                                    public void onFinish() {
                                                        mediaPlayer.stop();
                                                    }
                                                }.start();
                                            }
                                        });
                                    }
                                    else {
                                        mediaPlayer.release();
                                        mediaPlayer = MediaPlayer.create(context, R.raw.connect);
                                        mediaPlayer.start();
                                    }



                                }else{
                                    mediaPlayer.release();
                                    mediaPlayer = MediaPlayer.create(context, R.raw.connect);
                                    mediaPlayer.start();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }



                    }



                }
                // Code 2 switches the icon back to the shield at once. It starts a "Disconnected"
                // lookup immediately, with no delay, unless the label already reads
                // "Disconnected".
                if (msg.what == 2) {
                    ivPublicIP.setImageResource(R.drawable.ic_security_black_48dp);
                    if (!btnSlider.getText().toString().equals("Disconnected")) {

                        trys=4;

                        atGetGeoLocation=new GeoLocation();
                        MyAsync = atGetGeoLocation;
                        atGetGeoLocation.link(SelectCountry.this);
                        Log.e(TAG_FENTARA, btnSlider.getText().toString());
                        Log.e(TAG_FENTARA, "--------------------------------EXITING START");
                        atGetGeoLocation.execute("Disconnected");



                        //starting media player if sounds set to true
                        if(	PreferenceManager.getInstance(getActivity()).getBooleanFromSettings(PreferenceManager.SOUND)){

                            try {
                                if (mediaPlayer != null) mediaPlayer.release();
                                mediaPlayer = MediaPlayer.create(context, R.raw.disconnect);
                                mediaPlayer.start();



                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    }
                }

                if (msg.what == 3) {

                    // Because AUTH_FAILED is not mapped in the code 5 branch that follows, btn
                    // stays empty there and this text is not overwritten. For example,
                    // updateState("AUTH_FAILED") sends 3 then 5, and the label ends as
                    // "Authentication failed".
                    btnSlider.setText("Authentication failed");
                }

                if (msg.what == 5) {

                    // Maps a state name to its localized label. States not listed, such as
                    // CONNECTED, leave btn empty, so the label set by GeoLocation stays.
                    String btn = "";

                    if (states.equals("CONNECTING")) {
                        btn = context.getResources().getString(R.string.state_connecting);
                    } else if (states.equals("AUTH")) {
                        btn = context.getResources().getString(R.string.state_auth);
                    } else if (states.equals("GET_CONFIG")) {
                        btn = context.getResources().getString(R.string.state_get_config);
                    } else if (states.equals("ASSIGN_IP")) {
                        btn = context.getResources().getString(R.string.state_assign_ip);
                    } else if (states.equals("ADD_ROUTES")) {
                        btn = context.getResources().getString(R.string.state_add_routes);
                    } else if (states.equals("DISCONNECTED")) {
                        btn = context.getResources().getString(R.string.state_disconnected);
                    } else if (states.equals("RECONNECTING")) {
                        btn = context.getResources().getString(R.string.state_reconnecting);
                    } else if (states.equals("EXITING")) {
                        btn = context.getResources().getString(R.string.state_exiting);
                        ivPublicIP.setImageResource(R.drawable.ic_security_black_48dp);
                    } else if (states.equals("RESOLVE")) {
                        btn = context.getResources().getString(R.string.state_resolve);
                    } else if (states.equals("TCP_CONNECT")) {
                        btn = context.getResources().getString(R.string.state_tcp_connect);
                    }


                   // NOPROCESS clears the static selection and connection flag and redraws the
                   // list. If the label still says "Connected", a new lookup starts, and since
                   // check is now false it finishes with "Disconnected".
                   if (states.equals("NOPROCESS")) {

						position = "";
						check = false;

						adapter.notifyDataSetChanged();

						if (btnSlider.getText().toString().equals("Connected")) {

							LoadStatus();
                            ivPublicIP.setImageResource(R.drawable.ic_security_black_48dp);

						}
					}


                    if (!btn.equals("")) {
                        btnSlider.setText(btn);
                    }

                }

            }

        };

        this.savedInstanceState = savedInstanceState;
        testMain.fragG = "Connection";
        testMain.fragC = "";

        // A JSONException is only logged, leaving the list without an adapter.
        try {
            fillList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Pairs with the registration in onStart. An IllegalArgumentException from the removal
            // is ignored so onStop still completes.
            VpnStatus.removeStateListener(statListener);
        }catch (IllegalArgumentException e){

        }
    }

    @Override
    public void onStart() {
        super.onStart();





        VpnStatus.addStateListener(statListener);




        try {
            // Membership and days come from the activity's countryList. A NullPointerException,
            // such as a null countryList, shows a restart hint instead.
            testMain mainActivity = (testMain) getActivity();
            tvMembershipType.setText(mainActivity.countryList.membership);
            tvRemainingDays.setText(mainActivity.countryList.daysleft);
        } catch (NullPointerException ex) {
            tvMembershipType.setText("Please restart App");
            tvRemainingDays.setText("Please restart App");

        }
        try {
            // The button colour follows the label cached in onPause, with green for "Connected"
            // and the disconnected colour otherwise.
            if (strBtnSlider.equals("Connected")) {
                btnSlider.setBackgroundColor(getResources().getColor(R.color.state_connected));
                btnSlider.setTextColor(getResources().getColor(R.color.white));
            } else {
                btnSlider.setBackgroundColor(getResources().getColor(R.color.state_disconnected));
                btnSlider.setTextColor(getResources().getColor(R.color.white));
            }
        }catch (NullPointerException ex){

        }

        // The first start (load false) runs a lookup. Later starts restore the cached texts, but
        // only when the days text just set does not begin with "0 ".
        if(!load) {



            // isAdded guards the lookup, because the task touches resources and the activity.
            if (this.isAdded()) {

                String status;
                if(check){
                    status = "Connected";
                }else
                {
                    status = "Disconnected";
                }


                atGetGeoLocation =new GeoLocation();
                MyAsync = atGetGeoLocation;
                atGetGeoLocation.link(this);
                atGetGeoLocation.execute(status);
                load=true;
            }

        } else if (!tvRemainingDays.getText().toString().startsWith("0 ")) {
                btnSlider.setText(strBtnSlider);

                tvIPAddress.setText(strTvIP);
                tvCountrySlide.setText(strTvCountry);
                tvMembershipType.setText(strTvMembership);
                tvRemainingDays.setText(strTvDays);
                if (strBtnSlider.equals("Connected")) {
                    btnSlider.setBackgroundColor(getResources().getColor(R.color.state_connected));
                    btnSlider.setTextColor(getResources().getColor(R.color.white));
                } else {
                    btnSlider.setBackgroundColor(getResources().getColor(R.color.state_disconnected));
                    btnSlider.setTextColor(getResources().getColor(R.color.white));
                }
                if (strBtnSlider.equals("Connected")) {
                    ivPublicIP.setImageResource(R.drawable.icon);
                }

                // This is the reverse of GeoLocation's mapping: it finds the code whose name
                // equals the shown country, which is then used as the flag drawable name.
                String[] prefixes = getResources().getStringArray(R.array.countryCR);
                String[] names = getResources().getStringArray(R.array.countrysName);
                String prefix = "";
                for(int i=0 ; i< prefixes.length ; i++){

                    //This is the code for Comparing The given name and the name in the Country Name Array
                    if (names[i].equals(tvCountrySlide.getText().toString())) {
                        //Initializing the element to the Country code
                        prefix = prefixes[i];
                        break;
                    }

                }



                // If no name matched, prefix stays "" and getIdentifier returns 0.
                ivCountrySlide.setImageResource(getResources().getIdentifier(prefix.toLowerCase(), "drawable", getActivity().getPackageName()));

        }

        // Runs on every start. startService on a running service only delivers another start
        // request, so repeated starts create no second instance.
        Intent intent = new Intent(context, VpnConnectService.class);

        context.startService(intent);


    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception during dismissal is ignored, and the field is cleared either way.
            if (dialog.isShowing() && dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // nothing
        } finally {
            dialog = null;
        }

        testMain activity = (testMain) getActivity();

        // Recent servers are saved only when some exist, so an empty list leaves the stored value
        // as it was.
        if(activity.recentServersList.size()!=0) {
            Country.saveRecentServers(activity.recentServersList, mSettings);
        }
    }
	@Override
    public void onPause() {
    	super.onPause();



		// Snapshots the sheet texts. onStart writes them back after the view is rebuilt, and the
		// cached button text is also reapplied in onCreateView.
		strBtnSlider=btnSlider.getText().toString();
		strTvIP=tvIPAddress.getText().toString();
		strTvCountry=tvCountrySlide.getText().toString();
		strTvMembership=tvMembershipType.getText().toString();
		strTvDays=tvRemainingDays.getText().toString();




    }



	// Fills the recent and all servers sections of the list
	void fillList() throws JSONException {


		Country country;

        // The server list is built only when the activity has none, so a rebuilt view reuses the
        // activity's lists. A countryList status of 1 builds it, while status 2 or a null
        // countryList leaves it empty.
        final testMain mainActivity = (testMain) getActivity();

        adapter = new ListAdapter(getActivity());



        if(mainActivity.serversList == null || mainActivity.serversList.size()==0) {
            mainActivity.serversList = new ArrayList<>();
            if (mainActivity.countryList!=null && mainActivity.countryList.status!=2) {
                if (mainActivity.countryList.status == 1) {
                    String recentServers = mSettings.getString("recentServers", "");
                    // The bound is asPort.length, so the name, flag, address and proto arrays must
                    // be at least as long. Entry i of each array forms one Country.
                    for (int i = 0; i < mainActivity.countryList.asPort.length; i++) {
                        country = new Country(mainActivity.countryList.asNameCountry[i], mainActivity.countryList.asLinkflag[i], mainActivity.countryList.asAddress[i], mainActivity.countryList.asPort[i], mainActivity.countryList.asProto[i]);
                        mainActivity.serversList.add(country);
                    }

                    // An empty default means nothing was saved. Otherwise the stored string is
                    // matched against the freshly built server list.
                    if(recentServers.length()!=0){
                        mainActivity.recentServersList = Country.retrieveRecentServers(recentServers,mainActivity.serversList);
                    }

                }
            }
        }


        // Recent servers form the first section and all servers the second; both adapters wrap the
        // activity's lists, not copies made here.
        adapterRecentServers = new ServersListAdapter(getActivity(), mainActivity.recentServersList);
        adapterAllServers = new ServersListAdapter(getActivity(),mainActivity.serversList);

        adapter.addSection("RECENT SERVERS", adapterRecentServers);
        adapter.addSection("ALL SERVERS", adapterAllServers);




        journalListView.setAdapter(adapter);
        journalListView.setItemsCanFocus(true);

        // Item clicks are handled by ListViewItemClickListener, which receives the sectioned
        // adapter to resolve the clicked entry.
        journalListView.setOnItemClickListener(new ListViewItemClickListener(adapter,getActivity(),journalListView));

        journalListView.setDivider(null);
        journalListView.setDividerHeight(0);


    }

    /**
     * Shows a non-cancelable spinner that stays until hideDialog or onDestroy dismisses it.
     */
    public void showDialog() {
        dialog = new ProgressDialog(getActivity());

        dialog.setMessage("Downloading servers list...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void hideDialog() {
        try {
            if (dialog.isShowing() && dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // nothing
        } finally {
            dialog = null;
        }
    }


    /**
     * Adds a server to the front of the recent list unless one with the same country name is
     * already there. The list is capped at five entries: [A,B,C] plus D gives [D,A,B,C], while
     * [A,B,C,D,E] plus F replaces the first entry, giving [F,B,C,D,E]. When a matching name is
     * found, nothing changes and no redraw happens.
     */
    public void inputRecent(Country country,testMain mainActivity ){
        boolean ok=false;
        for(int i=0;i<mainActivity.recentServersList.size();i++){
            if(mainActivity.recentServersList.get(i).getNameCountry().equals(country.getNameCountry())){
                ok=true;
            }
        }
        if(!ok){
            if(mainActivity.recentServersList.size()<5){
                mainActivity.recentServersList.add(0,country);
            }else{
                mainActivity.recentServersList.set(0,country);
            }
            adapterRecentServers.notifyDataSetChanged();
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.show_panel:
                // This is the same toggle as the slider button, reachable only through the TV menu
                // item.
                if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Ends the app's process at once; no lifecycle callbacks run afterwards.
     */
    public static void quit() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void selectListViewItem(int position) {

        Log.d(TAG_FENTARA, "position = >" + position);

    }


    public String getPackage() {
        return getActivity().getPackageName();
    }

    /**
     * Stores the value in static fields, so it is shared by all instances of this fragment.
     */
    public static void setStatus(int top) {
        SelectCountry.top = top;
        changeStatus = true;
    }


    /**
     * The label is chosen from check at the time of the call. Setting load stops onStart from
     * starting a duplicate first lookup.
     */
    public void LoadStatus() {

        String status;
        if(check){
            status = "Connected";
        }else
        {
            status = "Disconnected";
        }


        atGetGeoLocation = new GeoLocation();
        MyAsync = atGetGeoLocation;
        atGetGeoLocation.link(SelectCountry.this);
        atGetGeoLocation.execute(status);
        load = true;
    }

    /**
     * Does no UI work itself: it stores the state and posts to h, so all view changes run on the
     * main thread.
     */
    public class StatusListener implements VpnStatus.StateListener {

        @Override
        public void updateState(String state, String logmsg, int localizedResId,
                                VpnStatus.ConnectionStatus level) {


            states = state;
            Log.d("StatusListener", "Connection status " + state);
            if (state.equals("CONNECTED")) {
                Log.e(TAG_FENTARA, "--------------------------------CONNECTED ENTER");
                h.sendEmptyMessage(1);
                // check is set before the runnable below is posted, so a LoadStatus started from
                // it labels the result "Connected".
                check = true;
                h.post(new Runnable() {
                    public void run() {
                        // This immediate lookup runs only while the label still reads
                        // "Disconnected". Code 1 separately schedules a delayed lookup unless the
                        // label reads "Connected".
                        if(btnSlider.getText().toString().equals("Disconnected")){

                            LoadStatus();
                            ivPublicIP.setImageResource(R.drawable.icon);

                        }
                    }
                });
            }
            if (state.equals("EXITING")) {
                Log.e(TAG_FENTARA, "--------------------------------EXITING ENTER");
                h.sendEmptyMessage(2);



            }
            if (state.equals("AUTH_FAILED")) {
                h.sendEmptyMessage(3);
            }
            // Every state, including CONNECTED and EXITING, also sends code 5 after its own code.
            h.sendEmptyMessage(5);

        }

    }

    /**
     * Each instance runs one IP and country lookup, since an AsyncTask executes only once. The
     * string passed to execute is the label shown on success.
     */
    public class GeoLocation extends AsyncTask<String, Void, String> implements
            MyAsync{
        String ipFlag, iploc;
        SelectCountry activity;
        String status ="";

        @Override
        protected void onPreExecute() {
            //we run on the UI Thread

            try {
                // While the lookup runs, the button shows a placeholder text in the disconnected
                // colour.
                if(SelectCountry.this.isAdded()) {

                    btnSlider.setText("Getting Public IP");
                    btnSlider.setBackgroundColor(getResources().getColor(R.color.state_disconnected));
                    btnSlider.setTextColor(getResources().getColor(R.color.white));
                    Log.e(TAG_FENTARA, "onPreExecute GeoLocation");

                }
            } catch (NullPointerException ex){
                Log.e(TAG_FENTARA,"null");
            }
        }

        @Override
        protected String doInBackground(String... status) {

            //we are on a background thread, networking is allowed here

            InputStream is = null;

            String result = "";
            try {
                Log.e(TAG_FENTARA, "doInBackground GeoLocation" );
                this.status=status[0];

                // The connection waits 7 s to connect and 6 s per read. Any exception leaves
                // result as "", which onPostExecute treats as a case to retry.
                URL url = new URL(APiUrlHelper.getInstance(getActivity()).getUrl()+"/query/getgeoip/list/please/iploc/yes/secure/yes.json");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(6000);
                connection.setConnectTimeout(7000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();

                // The status code is only logged. For error statuses, getInputStream throws, so
                // those replies also end as "".
                int response = connection.getResponseCode();
                Log.d(TAG_FENTARA, "The response is: " + response);
                is = connection.getInputStream();

                // Convert the InputStream into a string
                result = readIt(is, 500);

            } catch (Exception e) {
                Log.e(TAG_FENTARA,
                        "GetGeoLocation doInBackground=" + e.getStackTrace() + " "
                                + e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;

        }

        /**
         * Decodes the stream as UTF-8 and reads chunks of len characters until end of stream, so
         * len is not a size limit. For example, 1200 characters with len 500 are read as 500, 500
         * and 200. The caller closes the stream.
         */
        public String readIt(InputStream stream, int len) throws IOException,
                UnsupportedEncodingException {
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[len];
            StringBuilder text = new StringBuilder();
            for (int read; (read = reader.read(buffer)) != -1; )
                text.append(buffer, 0, read);
            return text.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            //on UI Thread we are allowed to do some UI stuff

            Log.e(TAG_FENTARA, "onPostExecute geolocation "+result);
            // The reply must be an object whose "data" value holds JSON with "ip" and "iploc".
            // getString returns the JSON text even when "data" is a nested object, so the second
            // parse works either way.
            if (!result.equals("")) {
                try {
                    Log.e(TAG_FENTARA,"onPostExecute setting IP and Country");
					/* Setting Data got for GeoLocation(IP and Country) */
                    JSONObject jObject = new JSONObject(result);
                    String data = jObject.getString("data").toString();

                    JSONObject ipObject = new JSONObject(data);
                    ipFlag = ipObject.getString("ip").toString();
                    iploc = ipObject.getString("iploc").toString();

                    Log.d(TAG_FENTARA, "onPostExecute IP flag is: " + ipFlag + " iploc "
                            + iploc);
                    // The "iploc" value fills the IP field, while "ip" is used as a country code.
                    tvIPAddress.setText(iploc);

                    String countryNow = "";

                    // Lowercases the code to match countryPrefix. For example, "DE" becomes "de",
                    // and the name at that index is shown. With no match, the country text is "".
                    for (int f = 0; f < activity.countryPrefix.length; f++) {

                        if (activity.countryPrefix[f].equals(ipFlag.toLowerCase())) {
                            countryNow = activity.countryName[f];
                            break;
                        }

                    }

                    // getIdentifier returns 0 when no drawable carries the code's name.
                    ivCountrySlide.setImageResource(activity.getResources()
                            .getIdentifier(ipFlag.toLowerCase(), "drawable",
                                    activity.getActivity().getPackageName()));


                    tvCountrySlide.setText(countryNow);
                    // This status was stored from the execute argument in doInBackground.
                    btnSlider.setText(status);
                    Log.d(TAG_FENTARA, "onPostExecute Setting status to "+status);
                    if(status.equals("Connected")){
                        btnSlider.setBackgroundColor(  activity.getResources().getColor(R.color.state_connected));
                        btnSlider.setTextColor(activity.getResources().getColor(R.color.white));
                        ivPublicIP.setImageResource(R.drawable.icon);
                    }
                    else{
                        btnSlider.setBackgroundColor( activity.getResources().getColor(R.color.state_disconnected));
                        btnSlider.setTextColor(activity.getResources().getColor(R.color.white));
                    }
                    Log.e(TAG_FENTARA, " onPostExecute everything set");


                } catch (Exception ex) {

                    Log.d(TAG_FENTARA,
                            "GetGeoLocation PostExecute=" + ex.getStackTrace()
                                    + " " + ex);
                    // Reached when the reply is not the expected JSON. No retry follows, and
                    // MyAsync is cleared below.
                    btnSlider.setText("Not data from Internet");



                    }


                } else {
                // An empty reply starts a fresh task while retries remain. With trys at 4, four
                // more tasks run before a fifth empty reply falls through. The label is recomputed
                // from check, not copied from this task's status.
                if(trys!=0) {
                    trys--;

                    String status;
                    if(check){
                        status = "Connected";
                    }else
                    {
                        status = "Disconnected";
                    }

                    Log.d(TAG_FENTARA, "onPostExecute Exception occurred restarting");
                    atGetGeoLocation = new GeoLocation();
                    MyAsync = atGetGeoLocation;
                    atGetGeoLocation.link(SelectCountry.this);
                    atGetGeoLocation.execute(status);
                    // Returning keeps MyAsync pointing at the retry task instead of clearing it.
                    return;
                }
                }
            MyAsync=null;
            Log.d(TAG_FENTARA, "onPostExecute MyAsync null");
        }

        @Override
        public void link(SelectCountry activity) {
            this.activity = activity;
        }

        @Override
        public void unLink() {
            this.activity = null;
        }

    }

    /**
     * The contract GeoLocation implements, so a task can be attached to or detached from a
     * fragment through link and unLink.
     */
    public interface MyAsync {
        public void link(SelectCountry activity);
        public void unLink();
    }


    /**
     * Declares adding one country to the recent countries and clearing all of them.
     */
    public interface RecentCoutryManager
    {

        public void addCountry(Country country);
        public void clearRecentCountries();

    }


}
