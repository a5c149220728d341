/*
 * Signs a user in from the SignIn screen and, on success, prepares what the testMain screen needs
 * before switching to it. doInBackground checks the credentials, then empties the configuration
 * folder, downloads the configuration, and fetches the server list and membership details, posting
 * status text through publishProgress along the way. The session field carries the outcome:
 * "valid" or "invalid" from the server, or empty when the login request failed, and the download
 * and list steps reset it to empty when they fail. onPostExecute either saves the credentials and
 * starts testMain with the packed server list, or shows a toast. link(SignIn) must run before
 * execute, since it sets context and mSettings.
 */
package fentara.me.vpn.asyncs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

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

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import fentara.me.vpn.CountryList;
import fentara.me.vpn.MyAsync;
import fentara.me.vpn.activitys.MyActivity;
import fentara.me.vpn.activitys.RegisterActivity;
import fentara.me.vpn.activitys.SignIn;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.fragments.BuyNowActivity;
import fentara.me.vpn.fragments.PaymentsActivity;
import fentara.me.vpn.fragments.ProfileActivity;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.fragments.SliderFragment;
import fentara.me.vpn.items.Country;
import fentara.me.vpn.util.APiUrlHelper;

/**
 * Only link(SignIn) stores state; getAsynk returns null and the other link overloads do nothing.
 */
public class SignInSystem extends AsyncTask<String, String, String> implements MyAsync {

    SharedPreferences mSettings;
    SignIn activity;
    Context context;
    /**
     * session starts empty, so a failed login request is reported as a connection problem in
     * onPostExecute.
     */
    String session = "", Username, Password, cookie_id = "";
    String daysleft = "";
    String membership = "";
    /**
     * Read from the membership response and passed into CountryList.
     */
    int status = 0;
    /**
     * Raw JSON text of each server entry keyed by name, looked up again after the keys are sorted.
     */
    Map<String, String> map = new HashMap<String, String>();
    ArrayList<Country> countryList1 = new ArrayList<>();
    String data;
    String[] serversAll;

    @Override
    public void link(SignIn activity) {
        this.activity = activity;
        context = activity;
        mSettings = this.activity.getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);

    }


    @Override
    public String getAsynk() {
        return null;
    }

    @Override
    public void link(MyActivity activity) {

    }

    @Override
    public void link(testMain activity) {

    }

    @Override
    public void link(RegisterActivity activity) {

    }

    @Override
    public void link(SliderFragment activity) {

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
    public void link(SelectCountry activity) {

    }

    @Override
    public void unLink() {
        activity = null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // params[0] is the login URL, params[1] and params[2] the username and password,
            // params[3] the servers URL and params[4] the membership URL prefix.
            publishProgress("Checking Username+Password");
            DefaultHttpClient httpClient = new DefaultHttpClient();
            ResponseHandler<String> responseStr = new BasicResponseHandler();

            String response = httpClient.execute(new HttpGet(params[0]), responseStr);
            JSONObject json = new JSONObject(response);
            // data is itself a JSON string, parsed again to read session and cookie_id.
            data = json.getString("data");


            JSONObject resultJson = new JSONObject(data);
            session = resultJson.getString("session");
            cookie_id = resultJson.getString("cookie_id");
        } catch (Exception e) {
            Log.e("TAG", "SignIn DIB Checking Username+Password=" + e.getStackTrace() + " " + e);
        }
        // A cancelled task skips everything after the login call; AsyncTask then calls onCancelled
        // instead of onPostExecute.
        if (isCancelled())
            return null;
        //logon

        Username = params[1];
        // The lowercased name is used for file names, the download URL and the saved preferences,
        // e.g. Alice becomes alice.
        Username = Username.toLowerCase();
        Password = params[2];
        // Any other session value, including empty after a failed request, goes straight to
        // returning null.
        if (session.equals("valid")) {
            publishProgress("Username Password Looks Good");
            try {


                File dir = new File(context.getFilesDir() + "/configuration");
                File files = new File(context.getFilesDir() + "/configuration/" + Username + ".ovpn");
                // The configuration folder is emptied on every valid sign-in, so the .ovpn check
                // below finds the file missing unless a delete failed, and a new archive is
                // fetched.
                if (dir.isDirectory()) {
                    String[] children = dir.list();
                    for (int i = 0; i < children.length; i++) {
                        new File(dir, children[i]).delete();
                    }
                }
                boolean exist = files.exists();
                if (!exist && !files.isFile()) {
                    publishProgress("Downloading Configuration");
                    downloadingFiles();
                }
                // a failed download has cleared session: the lists are not fetched for nothing
                if (isCancelled() || session.equals(""))
                    return null;
                // The servers and membership requests share one try, so a failure in either sets
                // session to empty and the screen reports a connection problem.
                try {
                    publishProgress("Getting Servers List");
                    DefaultHttpClient httpClientServers = new DefaultHttpClient();
                    ResponseHandler<String> responseStrServers = new BasicResponseHandler();


                    String responseServers = httpClientServers.execute(new HttpGet(params[3]), responseStrServers);
                    JSONObject jsonServers = new JSONObject(responseServers);
                    String jsonList = jsonServers.getString("data").toString();

                    JSONObject resultJs = new JSONObject(jsonList);//GET ALL THE SERVERS
                    if (isCancelled())
                        return null;
                    // The array holds every key; sorting puts servers in name order, e.g. de1, at2
                    // become at2, de1.
                    serversAll = new String[resultJs.length()];

                    int i = 0;
                    for (Iterator<String> it = resultJs.keys(); it.hasNext(); ) {
                        String key = it.next();

                        serversAll[i] = key;

                        map.put(key, resultJs.get(key).toString());
                        i++;

                    }
                    Arrays.sort(serversAll);

                    for (int j = 0; j < serversAll.length; j++) {
                        // Both a "status" key and an empty key are skipped, so neither becomes a
                        // Country.
                        if (!serversAll[j].equals("status") && !(serversAll[j].equals(""))) {
                            JSONObject serverJson = new JSONObject(map.get(serversAll[j]));
                            Country ct = new Country(serversAll[j], serverJson.getString("country").toString(), serverJson.getString("address").toString(), serverJson.getString("port").toString(), serverJson.getString("proto").toString());
                            countryList1.add(ct);
                        }
                    }
                    DefaultHttpClient httpClientDays = new DefaultHttpClient();
                    ResponseHandler<String> responseStrDays = new BasicResponseHandler();

                    // The membership URL is completed with the cookie_id from the login response
                    // plus ".json".
                    String responseDays = httpClientDays.execute(new HttpGet(params[4] + cookie_id + ".json"), responseStrDays);
                    JSONObject jsonDays = new JSONObject(responseDays);
                    String jsonDaysList = jsonDays.getString("data").toString();


                    JSONObject jDays = new JSONObject(jsonDaysList);//GET days left
                    daysleft = jDays.getString("daysleft").toString();
                    membership = jDays.getString("membership").toString();
                    // getInt throws if status is missing or cannot be read as a number, which also
                    // sends control to the catch below.
                    status = jDays.getInt("status");

                } catch (Exception e) {
                    Log.e("TAG", "SignIn DIB Getting Servers List=" + e.getStackTrace() + " " + e);
                    session = "";
                }//End of the getting list of servers
            } catch (Exception e) {
                Log.e("TAG", "SignIn DIB all=" + e.getStackTrace() + " " + e);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        try {
            // Swallowing the exception keeps progress updates harmless after unLink has set
            // activity to null.
            activity.tvLoginStatus.setText(values[0]);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("MyLog", "result = " + result);
        // Download and list failures both empty session, so they lead to the else branch instead.
        if (session.equals("valid")) {
            // GetUsersServers later reads the username and cookie from these same SavedInformation
            // preferences.
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putString("cookie", cookie_id);
            ed.putString("username", Username);
            ed.putString("password", Password);
            ed.apply();
            CountryList countryList = packToParceble(daysleft, membership, status);
            activity.tvLoginStatus.setText("");
            // testMain receives the credentials, the packed server list and newuser set to "no".
            Intent it = new Intent(activity, testMain.class);
            it.putExtra("username", Username);
            it.putExtra("password", Password);
            it.putExtra("CountryList", countryList);
            it.putExtra("newuser", "no");
            activity.startActivity(it);
            activity.ivLoading.clearAnimation();
            activity.finish();
        } else {
            // A session value other than "invalid" or empty gets no toast; the loading state is
            // reset in every case.
            if (session.equals("invalid")) {
                Toast.makeText(activity, "Username or Password incorrect", Toast.LENGTH_SHORT).show();
            }
            if (session.equals("")) {
                Toast.makeText(activity, "Unable to access FentaRa Servers - Please try again - or check your Internet connection", Toast.LENGTH_SHORT).show();
            }
            activity.ivLoading.clearAnimation();
            activity.tvLoginStatus.setText("");
        }
        // Re-enabling the button and clearing MyAsync happen on every outcome, so the user can try
        // again.
        activity.btnSignIn.setEnabled(true);
        activity.MyAsync = null;
    }

    /**
     * Splits countryList1 into five parallel arrays in which index i describes the same server,
     * e.g. two servers give arrays of length 2 with address[0] and port[0] from the first; an
     * empty list gives empty arrays.
     */
    public CountryList packToParceble(String daysLeft, String membership, int status) {
        String[] address = new String[countryList1.size()];
        String[] linkFlag = new String[countryList1.size()];
        String[] nameCountry = new String[countryList1.size()];
        String[] port = new String[countryList1.size()];
        String[] proto = new String[countryList1.size()];
        for (int i = 0; i < countryList1.size(); i++) {
            address[i] = countryList1.get(i).getAddress();
            linkFlag[i] = countryList1.get(i).getLinkFlag();
            nameCountry[i] = countryList1.get(i).getNameCountry();
            port[i] = countryList1.get(i).getPort();
            proto[i] = countryList1.get(i).getProto();
        }
        CountryList countryList = new CountryList(address, linkFlag, nameCountry, port, proto, daysLeft, membership, status);
        return countryList;
    }

    /**
     * Downloads the user's configuration archive to <username>.zip in the files folder and
     * extracts it into the configuration folder. An exception while connecting or copying empties
     * session and returns before extraction; a cancellation returns without touching session, and
     * doInBackground checks isCancelled right after. Extraction errors are only logged and leave
     * session unchanged.
     */
    public void downloadingFiles() {
        int count;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        File zipFile = null;
        try {
            // The URL uses the cookie_id just returned by the login call, not the saved one.
            URL url = new URL(APiUrlHelper.getInstance(context).getUrl() + "/query/getuserkeyswl/username/" +
                    Username.toLowerCase() + "/cookie_id/" +
                    cookie_id + ".json");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            urlConnection.getContentLength();//получаем длинну файла

            inputStream = urlConnection.getInputStream();
            try {

                File file = context.getFilesDir();//получаем путь к внутренней папки
                zipFile = new File(file, Username.toLowerCase() + ".zip");
                outputStream = new FileOutputStream(zipFile);

                byte data[] = new byte[4096];

                // count is the number of bytes actually read, so only that many are written from
                // the 4096-byte buffer.
                while ((count = inputStream.read(data)) != -1) {

                    if (isCancelled()) {
                        inputStream.close();
                        return;
                    }
                    outputStream.write(data, 0, count);
                }
            } catch (Exception e) {
                session = "";
                return;
            }
        } catch (Exception e){
            session = "";
            return;
        }finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ioException) {
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        try (InputStream fis = new FileInputStream(zipFile);
             ZipInputStream zis = new ZipInputStream(fis)) {
            // Created here when absent, since the clearing step in doInBackground only empties a
            // folder that already exists.
            File file = new File(context.getFilesDir() + "/configuration");
            if (!file.exists()) {
                file.mkdir();
            }
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                // skip entries that would land outside the configuration folder
                if (!new File(file, ze.getName()).getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                    continue;
                }

                // An entry that cannot be opened for writing throws into the outer catch, so later
                // entries are not extracted.
                try (FileOutputStream fout = new FileOutputStream(context.getFilesDir() + "/configuration/" + ze.getName())) {
                    // Bytes are copied one at a time until read returns -1 at the end of the
                    // current entry.
                    for (int c = zis.read(); c != -1; c = zis.read()) {
                        fout.write(c);
                    }
                }
                zis.closeEntry();
            }

            zis.close();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        }
    }
}
