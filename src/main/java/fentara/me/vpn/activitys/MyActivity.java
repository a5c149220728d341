/*
 * Shows a loading screen that re-checks a saved login and, when the server accepts it, gathers
 * what the main screen needs before handing over. onCreate and clickLogin both build a
 * check-session URL from the stored username and "ch" value and start the inner SignInSystem task.
 * That task validates the session, refreshes the local .ovpn configuration by downloading and
 * unzipping an archive, then fetches the server list and membership details. onPostExecute opens
 * testMain with a packed CountryList, opens SignIn when the session is reported invalid, or stays
 * on this screen with an error toast. The task reaches the activity both through its linked
 * reference and through the outer instance.
 */
package fentara.me.vpn.activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.activities.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import fentara.me.vpn.CountryList;
import fentara.me.vpn.MyAsync;
import fentara.me.vpn.R;
import fentara.me.vpn.fragments.BuyNowActivity;
import fentara.me.vpn.fragments.PaymentsActivity;
import fentara.me.vpn.fragments.ProfileActivity;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.fragments.SliderFragment;
import fentara.me.vpn.items.Country;
import fentara.me.vpn.util.APiUrlHelper;

public class MyActivity extends BaseActivity {
	
	ImageView ivLoading;
	Animation animCircle;
	TextView tvLoginStatus;
	/**
	 * Preferences file "SavedInformation", holding username, ch, password and cookie; it is read
	 * by both the activity and the task.
	 */
	SharedPreferences mSettings;
	/**
	 * Task in progress, if any; getLastNonConfigurationInstance can supply one from a previous
	 * instance, and onPostExecute clears it.
	 */
	MyAsync MyAsync = null;
	/**
	 * Same task as MyAsync when it is started here; it is kept separately so onBackPressed can
	 * cancel it.
	 */
	SignInSystem signIn ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		Toolbar tb = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(tb);
		if (tb != null) tb.setVisibility(View.GONE);
		mSettings = getSharedPreferences("SavedInformation", MODE_PRIVATE);
		ivLoading = (ImageView) findViewById(R.id.ivLoading);
		animCircle = AnimationUtils.loadAnimation(this, R.anim.circle_anim);
		tvLoginStatus = (TextView) findViewById(R.id.tvLoginStatus);
		// A task carried over from a previous instance is re-attached and the spinner restarted,
		// so the screen shows that work is still running.
		MyAsync = (MyAsync) getLastNonConfigurationInstance();
		if(MyAsync != null){
			MyAsync.link(this);
			ivLoading.startAnimation(animCircle);
		}
		
		
		Intent intent = getIntent();
        Bundle b = intent.getExtras();
        if (b != null) 
        {
        	// Any non-null "reconnect" extra shows the alert; both buttons only dismiss it.
        	String key = b.getString("reconnect");         
            if(key != null){
            	new AlertDialog.Builder(this)
                .setTitle("Failed to connect")
                .setMessage("Examplenet has trouble reconnecting to the server. Please make sure your network connection is active and try again.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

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
		

		// Auto-login starts only with an active connection and a non-empty saved "ch". With no
		// network only a toast is shown; with no "ch" the screen waits for clickLogin.
		final ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if(activeNetInfo != null && activeNetInfo.isConnected() == true){
			if(!mSettings.getString("ch", "").equals("")){
				ivLoading.startAnimation(animCircle);
				// For example, username "bob" and ch "x1" give
				// <api>/query/checksession/username/bob/password/x1.json.
				String SignInUrl = APiUrlHelper.getInstance(this).getUrl() + "/query/checksession/username/"
						+mSettings.getString("username", "")
						+"/password/"
						+mSettings.getString("ch", "")
						+".json";
				signIn = new SignInSystem();
				MyAsync = signIn;
				signIn.link(this);
				signIn.execute(SignInUrl);
			}
		}else{
			Toast.makeText(MyActivity.this, "Trouble accessing the internet" ,
					Toast.LENGTH_SHORT).show();
		}

		
	}
	
	@Override
	public void onNewIntent(Intent i){
		super.onNewIntent(i);
		// Replaces the stored intent so a later getIntent returns the newest one; the reconnect
		// dialog is read only in onCreate, so it is not shown here.
		setIntent(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs the whole login chain off the UI thread. Its fields collect results in doInBackground
	 * and are read in onPostExecute. session acts as the outcome flag: "valid" leads on, "invalid"
	 * means rejected credentials, and anything else, including the "" it is reset to on failure,
	 * gives the generic error.
	 */
	class SignInSystem extends AsyncTask<String, String, String> implements MyAsync {
		MyActivity activity;
		String data;
		String session = "";
		String cookie_id = "";
		String daysleft,membership;
		int status;
		String[] serversAll;
		/**
		 * Raw JSON text of each server entry keyed by server name; it is filled before the sorted
		 * pass that builds countryList1.
		 */
		Map<String, String> map = new HashMap<String, String>();
		ArrayList<Country> countryList1 = new ArrayList<Country>();
		ArrayList<Country> recentServersList1 = new ArrayList<Country>();
		
		public void link(MyActivity activity) {
			this.activity = activity;
        }
		@Override
		/*Method is clearing the linked activity*/
		public void unLink() {
				activity = null;

		}
		@Override
		//Method can run heavy tasks in background
		protected String doInBackground(String... uri) {
			// A failure in this first request (network, an HTTP error status thrown by
			// BasicResponseHandler, a missing JSON key) is only logged. session stays "", so
			// onPostExecute takes the error branch.
			try {
				
				publishProgress("Checking Username and Password");
				DefaultHttpClient httpclient = new DefaultHttpClient();
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				HttpGet httpget = new HttpGet(uri[0]);
				String response = httpclient.execute(httpget, responseHandler);

				if (isCancelled()) {
					return null;
				}
				
				// The value under "data" is parsed again as its own JSON object holding session
				// and cookie_id.
				JSONObject json = new JSONObject(response);
				data = json.getString("data").toString();
				JSONObject resultJson = new JSONObject(data);
				session = resultJson.getString("session").toString();
				cookie_id = resultJson.getString("cookie_id").toString();

			} catch (Exception e) {
				Log.e("TAG", "MyActivity DIB checking U+P=" + e.getStackTrace()+" "+e);
			}
			
			if (session.equals("valid")) {
				publishProgress("Username and Password ok.");
				// Both follow-up URLs come from format strings in resources: servers_link takes
				// brandVariant, username and ch, and membership_link takes username, ch and
				// cookie_id.
				String apiUrl = APiUrlHelper.getInstance(MyActivity.this).getUrl();
				String uri2 =apiUrl + String.format(MyActivity.this.getString(R.string.servers_link),
						MyActivity.this.getString(R.string.brandVariant),
						MyActivity.this.mSettings.getString("username", ""),
						MyActivity.this.mSettings.getString("ch", ""));
				String uri3 = apiUrl + String.format(MyActivity.this.getString(R.string.membership_link),
						MyActivity.this.mSettings.getString("username", ""),
						MyActivity.this.mSettings.getString("ch", ""),
						cookie_id);
				uri3 = uri3 + cookie_id + ".json";
				
				
				try{	
				
					
					// With a saved "ch", each entry in the configuration folder is deleted first,
					// so the existence check below finds no .ovpn file and a fresh archive is
					// downloaded.
					File folderConfig = new File(activity.getFilesDir() + "/configuration");
					
					File file = new File(activity.getFilesDir() + "/configuration/"+activity.mSettings.getString("username", "")+".ovpn");
					if (!activity.mSettings.getString("ch", "").equals("") && folderConfig.isDirectory()){
						String[] children = folderConfig.list();
						   for (int i = 0; i < children.length; i++) {
						       new File(folderConfig, children[i]).delete();
					
						   }
					}
					
					if (!file.exists()&&!file.isFile()){
						publishProgress("Downloading Configuration..");
						downloadingFiles();
					}
					
					// a failed download has cleared session: the lists are not fetched for nothing
					if (isCancelled() || session.equals("")) {
						return null;
					}
					
						
				try {
					
					publishProgress("Downloading servers list...");
					
					DefaultHttpClient httpclient = new DefaultHttpClient();
					BasicResponseHandler responseHandler = new BasicResponseHandler();
					HttpGet httpget = new HttpGet(uri2);
					String response = httpclient.execute(httpget, responseHandler);
	
				if (isCancelled()) {
					return null;
				}
				
					// "data" maps each server name to an object with country, address, port and
					// proto. Names go into serversAll and each entry's JSON text goes into map.
					JSONObject jsonServers = new JSONObject(response);
					JSONObject resultJs = jsonServers.getJSONObject("data");
					serversAll = new String[resultJs.length()];
					Iterator<String> iter = resultJs.keys();
					int i = 0;
					while (iter.hasNext()) {
						
						String key = iter.next();
						serversAll[i] = key;
						map.put( key, resultJs.get(key).toString() );
						i++;
					}
					
					// Sorting the keys orders the country list by server name, whatever the JSON
					// key order; a "status" key or an empty key produces no entry.
					Arrays.sort(serversAll);
					
					for (int k = 0; k < serversAll.length; k++) {
						String word = serversAll[k];
						
						if (!word.equals("status") &&
								!word.equals("")){
								JSONObject serverJson = new JSONObject(map.get(serversAll[k]));
								Country country1 = new Country(serversAll[k],serverJson.getString("country"),serverJson.getString("address"),
										serverJson.getString("port"),serverJson.getString("proto"));
								countryList1.add(country1);
						}
					}
					
					// The membership request reads daysleft, membership and status from a nested
					// "data" document, as the session check does. A failure anywhere in this inner
					// block clears session, so onPostExecute reports an error instead of opening
					// the main screen with partial lists.
					DefaultHttpClient httpclient1 = new DefaultHttpClient();
					BasicResponseHandler responseHandler1 = new BasicResponseHandler();
					HttpGet httpget1 = new HttpGet(uri3);
					String response1 = httpclient1.execute(httpget1, responseHandler1);

				if (isCancelled()) {
					return null;
				}

					JSONObject jsonDays = new JSONObject(response1);
					data = jsonDays.getString("data").toString();
					JSONObject jDays = new JSONObject(data);
					daysleft = jDays.getString("daysleft").toString();
					membership = jDays.getString("membership").toString();
					status = jDays.getInt("status");
					
				}catch(Exception e) {
					Log.e("TAG", "MyActivity DIB getting Servers list=" + e.getStackTrace()+" "+e);
					session = "";
				}
				
				}catch(Exception e) {
					Log.e("TAG", "MyActivity DIB all loading=" + e.getStackTrace()+" "+e);
				}

			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(String... args) {
			super.onProgressUpdate(args);
			// Runs on the UI thread and shows each publishProgress message in the status line.
			MyActivity.this.tvLoginStatus.setText(args[0]);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		//Method is invoked when doInBackground method has finished normally. 
		protected void onPostExecute(String result) {
			// result is always null, because every return in doInBackground returns null; the
			// outcome is carried by session.
			Log.d("MyLog", "result = " + result);
			if (session.equals("valid")) {
				SharedPreferences.Editor editor = MyActivity.this.mSettings.edit();
				editor.putString("cookie", cookie_id);
				editor.putString("username",  MyActivity.this.mSettings.getString("username", ""));
				// The stored "password" is copied from "ch", so after a successful check both keys
				// hold the same value.
				editor.putString("password",  MyActivity.this.mSettings.getString("ch", ""));
				editor.apply();
				
				// Reads countryList1, which was filled on the worker thread before this callback.
				CountryList countryList = packToParceble(daysleft,membership,status); 
				
				
				MyActivity.this.tvLoginStatus.setText("");
				Intent mainIntent = new Intent(MyActivity.this, testMain.class);
				mainIntent.putExtra("username", MyActivity.this.mSettings.getString("username", ""));
				// The second "password" extra overwrites the first, so testMain receives the ch
				// value under that key.
				mainIntent.putExtra("password", MyActivity.this.mSettings.getString("password", ""));
				mainIntent.putExtra("password", MyActivity.this.mSettings.getString("ch", ""));
				mainIntent.putExtra("CountryList", countryList);
				mainIntent.putExtra("newuser", "no");
				startActivity(mainIntent);
				// finish removes this screen so Back from the main screen does not return here.
				finish();
				
			} else if (session.equals("invalid")) {
				Toast.makeText(MyActivity.this, "Your mPassword is changed",
						Toast.LENGTH_SHORT).show();
				ivLoading.clearAnimation();
				Intent signInIntent = new Intent(MyActivity.this, SignIn.class);
				startActivity(signInIntent);
		    	finish();
			} else {
				Toast.makeText(MyActivity.this, "Unable to access the servers - Please try again - or check your Internet connection",
						Toast.LENGTH_SHORT).show();
				ivLoading.clearAnimation();
				tvLoginStatus.setText("");
			}
			// Clearing the reference shows that no task is in progress for this activity.
			MyAsync = null;
		}

		/**
		 * Splits the Country objects into parallel arrays, where index i of each array describes
		 * the same server, because CountryList is built from arrays plus the membership values. An
		 * empty list gives zero-length arrays.
		 */
		public CountryList packToParceble(String daysleft,String membership,int status){
			String[] getAddress = new String[countryList1.size()];
			String[] getLink = new String[countryList1.size()];
			String[] getCountry = new String[countryList1.size()];
			String[] getPort = new String[countryList1.size()];
			String[] getProto = new String[countryList1.size()];
			for (int i =0;i<countryList1.size();i++){
				getAddress[i] = countryList1.get(i).getAddress();
				getLink[i] = countryList1.get(i).getLinkFlag();
				getCountry[i] = countryList1.get(i).getNameCountry();
				getPort[i] = countryList1.get(i).getPort();
				getProto[i] = countryList1.get(i).getProto();
			}	
			CountryList countryList = new CountryList(getAddress,getLink,getCountry,getPort,getProto,daysleft,membership,status);
			return countryList;
		}
		
		/**
		 * Fetches the user's key archive to <filesDir>/<username>.zip, then extracts it into the
		 * configuration folder. A download exception clears session and returns before unzipping.
		 * Cancellation during the copy returns without unzipping and leaves a partial zip.
		 * Extraction errors are only logged.
		 */
		public void downloadingFiles(){
			
			InputStream is = null;
		    OutputStream os = null;
		    HttpURLConnection urlConnection = null;
		    FileInputStream in = null;
		    ZipInputStream zin = null;
		    File file = null;
		    try {
		        /*
		        DOWNLOADING TO .ZIP
		        */
		        String apiUrl = APiUrlHelper.getInstance(MyActivity.this).getUrl();
				String uri4 = apiUrl + "/query/getuserkeyswl/username/"
						+activity.mSettings.getString("username", "")+"/cookie_id/"+cookie_id+".json";
		        URL url = new URL(uri4);

		        urlConnection = (HttpURLConnection) url.openConnection();
		        urlConnection.setRequestMethod("GET");
		        urlConnection.setDoInput(true);
		        urlConnection.connect();

		        urlConnection.getContentLength();

		        is = urlConnection.getInputStream();

		        file = new File(activity.getFilesDir() , activity.mSettings.getString("username", "")+".zip");
		        os = new FileOutputStream(file);

		        // Copies in 4 KB chunks and checks for cancellation between reads, so Back can
		        // stop a large download.
		        byte data[] = new byte[4096];
		        int count;

		        while ((count = is.read(data)) != -1) {
		            if (isCancelled()) {
		                is.close();
		                return;
		            }

		            os.write(data, 0, count);
		        }
		    } catch (Exception e) {
		        // without the whole archive there is nothing to unzip
		        session = "";
		        return;
		    } finally {
		        try {
		            if (os != null) {
		                os.close();
		            }
		            if (is != null) {
		                is.close();
		            }
		        } catch (IOException e) {
		            // no op
		        }

		        if (urlConnection != null) {
		            urlConnection.disconnect();
		        }
		    }
		    
		    /*
		    UNZIPPING
		    */
		    try {
	            in = new FileInputStream(file);
	            zin = new ZipInputStream(in);
	            ZipEntry ze = null; 
	            File folder = new File(activity.getFilesDir() + "/configuration");
			
				if (!folder.exists()){
					folder.mkdir();
				}
				
	            while ((ze = zin.getNextEntry()) != null) {
	                Log.v("Decompress", "Unzipping " + ze.getName());


	                File outFile = new File(folder, ze.getName());
	                // Each entry name is resolved against the folder, and an entry whose canonical
	                // path does not lie inside it, such as "../x", is skipped. Extraction
	                // therefore writes only inside configuration.
	                if (!outFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
	                    zin.closeEntry();
	                    continue;
	                }

	                // Copies one byte at a time; zin.read returns -1 at the end of the current
	                // entry, not at the end of the archive.
	                try (FileOutputStream fout = new FileOutputStream(outFile)) {
	                    int filebuffer = 0;
	                    while ((filebuffer = zin.read()) != -1) {
	                        fout.write(filebuffer);
	                    }
	                }

	                zin.closeEntry();

	            }

	            zin.close();

	        } catch(Exception e) {
	            Log.e("Decompress", "unzip", e);
	        } finally {
	            try {
	                if (zin != null) zin.close();
	                if (in != null) in.close();
	            } catch (IOException e) {
	                // no op
	            }
	        }
		}

		@Override
		public String getAsynk() {
			return null;
		}

		/**
		 * The MyAsync interface requires link overloads for other screens; this task keeps only a
		 * MyActivity, so these bodies are empty.
		 */
		@Override
		public void link(RegisterActivity activity) {
		}

		@Override
		public void link(SignIn in) {
		}

		@Override
		public void link(testMain main) {
		}

		@Override
		public void link(BuyNowActivity activity) {
		}

		@Override
		public void link(PaymentsActivity activity) {
		}

		@Override
		public void link(ProfileActivity activity) {
		}

		@Override
		public void link(SelectCountry country) {
		}

		@Override
		public void link(SliderFragment fragment) {
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (signIn != null){
			signIn.cancel(true);
		}
	}
	
	/**
	 * Same session check as onCreate, but with no saved ch it sends the user to SignIn instead of
	 * waiting. A tap while a task runs starts another one and replaces signIn.
	 */
	public void clickLogin(View view){
		final ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if(activeNetInfo != null && activeNetInfo.isConnected() == true){
			if(!mSettings.getString("ch", "").equals("")){
				ivLoading.startAnimation(animCircle);
				String SignInUrl = APiUrlHelper.getInstance(this).getUrl() + "/query/checksession/username/"
						+mSettings.getString("username", "")
						+"/password/"
						+mSettings.getString("ch", "")
						+".json";
				signIn = new SignInSystem();
				MyAsync = signIn;
				signIn.link(this);
				signIn.execute(SignInUrl);
				
			}
			else{
				Intent signInIntent=new Intent(this,SignIn.class);
				startActivity(signInIntent);
				finish();
			}
		}else{
			Toast.makeText(MyActivity.this, "Trouble accessing the internet" ,
					Toast.LENGTH_SHORT).show();
		}
	}

}
