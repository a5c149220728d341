/*
 * Refreshes the server list and membership details shown on a SelectCountry screen, after making
 * sure the user's VPN configuration files are on disk. onPreExecute reads the saved preferences
 * and shows the dialog on the UI thread. doInBackground empties the configuration folder when a
 * "ch" preference is set, downloads and unzips the configuration when the user's .ovpn is missing,
 * then parses the servers and membership JSON into fields. onPostExecute copies those fields into
 * the hosting testMain activity and the fragment's views. link(SelectCountry) must be called
 * before execute, because every phase dereferences the linked fragment.
 */
package fentara.me.vpn.asyncs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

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
 * Only link(SelectCountry) stores anything; the other link overloads ignore their argument, and
 * unLink drops the fragment reference.
 */
public class GetUsersServers extends AsyncTask<String, String, String> implements MyAsync {
    String asynk = "GetUsersServers";
    SharedPreferences mSettings;
    SelectCountry activity;
    /**
     * Raw JSON text of each server entry, keyed by server name; filled while iterating the
     * response and read back when building Country objects.
     */
    Map<String, String> map = new HashMap<String, String>();
    /**
     * Both are set together from the membership response and stay null until it parses.
     */
    String daysleft, membership;
    /**
     * All servers except the "status" key, in name order.
     */
    ArrayList<Country> countryList1 = new ArrayList<>();
    ArrayList<Country> recentServersList1 = new ArrayList<>();
    /**
     * Every key of the servers object, "status" included, sorted by name.
     */
    String[] serversAll;
    testMain tm;

    @Override
    public String getAsynk() {
        return asynk;
    }

    @Override
    public void link(SliderFragment activity) {
    }

    @Override
    public void link(SelectCountry activity) {
        this.activity = activity;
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
    public void link(SignIn activity) {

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
    public void unLink() {
        activity = null;
    }

    @Override
    protected void onPreExecute() {
        // Preferences are read here on the UI thread so doInBackground can use mSettings for the
        // username, cookie and ch values.
        mSettings = activity.getActivity().getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);

        activity.showDialog();
    }

    @Override
    protected String doInBackground(String... params) {
        File dir = new File(activity.getActivity().getFilesDir() + "/configuration");
        // The .ovpn is named after the saved username; params[0] is the servers URL and params[1]
        // the membership URL.
        File files = new File(activity.getActivity().getFilesDir() + "/configuration/" + mSettings.getString("username", "") + ".ovpn");


        // A non-empty ch preference empties the configuration folder, which removes the .ovpn and
        // so makes the check below start a fresh download.
        if (!mSettings.getString("ch", "").equals("")) {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        }
        boolean exist = files.exists();
        // The download runs only when the user's .ovpn is absent; an existing file is reused as
        // is.
        if (!exist && !files.isFile()) {
            downloadingFiles();
        }
        String membershipUrl = params[1];

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            ResponseHandler<String> responseStrServers = new BasicResponseHandler();

            String responseServers = httpClient.execute(new HttpGet(params[0]), responseStrServers);
            JSONObject json = new JSONObject(responseServers);
            // The payload is a JSON string under "data", so it is parsed a second time.
            String data = json.getString("data").toString();


            JSONObject resultJso = new JSONObject(data);//GET ALL THE SERVERS
            serversAll = new String[resultJso.length()];

            int i = 0;
            for (Iterator<String> it = resultJso.keys(); it.hasNext(); ) {
                String key = it.next();

                serversAll[i] = key;

                map.put(key, resultJso.get(key).toString());
                i++;

            }
            // Sorting replaces the iterator's key order with name order, e.g. keys b1, status, a2
            // become a2, b1, status, and the list then holds a2 followed by b1.
            Arrays.sort(serversAll);
            for (int j = 0; j < serversAll.length; j++) {
                if (!serversAll[j].equals("status")) {
                    JSONObject serverJson = new JSONObject(map.get(serversAll[j]));
                    Country ct = new Country(serversAll[j], serverJson.getString("country").toString(), serverJson.getString("address").toString(), serverJson.getString("port").toString(), serverJson.getString("proto").toString());
                    countryList1.add(ct);
                }
            }
            // first few servers as the recent list
            int index = 0;
            // The iterator only bounds the loop by the key count; positions come from index into
            // the sorted array. index also counts a skipped "status" key, and the break fires
            // after the addition that makes index 4, so at most the first four sorted positions
            // are used, e.g. keys a, b, c, d, e give a, b, c, d.
            for (Iterator<String> it = resultJso.keys(); it.hasNext(); ) {
                it.next();
                if (serversAll[index].equals("status")) {
                    index++;
                    continue;
                }
                JSONObject serverJson = new JSONObject(map.get(serversAll[index]));
                Country ct1 = new Country(serversAll[index], serverJson.getString("country").toString(), serverJson.getString("address").toString(), serverJson.getString("port").toString(), serverJson.getString("proto").toString());
                recentServersList1.add(ct1);
                index++;
                if (index > 3) {
                    break;
                }
            }
            // Reached only when the servers part parsed, since any exception above jumps straight
            // to the catch.
            DefaultHttpClient httpClientDays = new DefaultHttpClient();
            ResponseHandler<String> responseStrDays = new BasicResponseHandler();

            String responseDays = httpClientDays.execute(new HttpGet(membershipUrl), responseStrDays);
            JSONObject jsonDays = new JSONObject(responseDays);
            String jsonDaysList = jsonDays.getString("data").toString();


            JSONObject jDays = new JSONObject(jsonDaysList);//GET days left
            daysleft = jDays.getString("daysleft").toString();
            membership = jDays.getString("membership").toString();

        } catch (Exception e) {
            // Failures are logged and swallowed; doInBackground always returns null, so results
            // reach onPostExecute through fields, not the return value.
            Log.e("TAG", "GetUsersServers DIB=" + e.getStackTrace() + " " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // The dialog reference is cleared whether or not it is still showing, so the fragment
        // keeps no stale dialog.
        if (activity.dialog != null) {
            if (activity.dialog != null && activity.dialog.isShowing()) {
                activity.hideDialog();
            }
            activity.dialog = null;
        }
        // daysleft is read last, so it is set only when the servers and the membership both came.
        if (daysleft != null) {
            // The shared serversList is cleared before the new servers are added, so a refresh
            // replaces entries instead of duplicating them.
            tm = (testMain) activity.getActivity();
            tm.serversList.clear();
            tm.serversList.addAll(countryList1);
            tm.countryList.daysleft = daysleft;
            tm.countryList.membership = membership;
            activity.tvRemainingDays.setText(daysleft);
            activity.tvMembershipType.setText(membership);
            activity.adapterAllServers.notifyDataSetChanged();
            activity.adapter.notifyDataSetChanged();
        }
        // Clearing the fragment's MyAsync reference happens on success and failure alike.
        activity.MyAsync = null;
    }

    /**
     * Fetches the user's configuration archive into <username>.zip in the files folder, then
     * extracts it into the configuration folder. The URL joins the API base URL with the saved
     * username and cookie. A failed download or a cancellation returns before extraction, and the
     * finally block closes both streams and disconnects on every path.
     */
    public void downloadingFiles() {
        int count;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        File zipFile = null;
        try {
            URL url = new URL(APiUrlHelper.getInstance(activity.getActivity()).getUrl() + "/query/getuserkeyswl/username/" +
                    mSettings.getString("username", "") + "/cookie_id/" +
                    mSettings.getString("cookie", "") + ".json");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            urlConnection.getContentLength();//получаем длинну файла

            inputStream = urlConnection.getInputStream();
            try {

                File file = activity.getActivity().getFilesDir();//получаем путь к внутренней папки
                zipFile = new File(file, mSettings.getString("username", "") + ".zip");
                outputStream = new FileOutputStream(zipFile);

                byte data[] = new byte[4096];

                // count is the number of bytes actually read, so only that many are written from
                // the 4096-byte buffer.
                while ((count = inputStream.read(data)) != -1) {

                    // Cancellation stops mid-download and skips extraction.
                    if (isCancelled()) {
                        inputStream.close();
                        return;
                    }
                    outputStream.write(data, 0, count);
                }
            } catch (Exception e) {
                return;
            }
        } catch (Exception e) {
            return;
        } finally {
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
            File file = new File(activity.getActivity().getFilesDir() + "/configuration");
            // mkdir creates only this single folder level.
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

                // An entry that cannot be opened for writing throws out of the loop into the catch
                // below, so later entries are not extracted.
                try (FileOutputStream fout = new FileOutputStream(activity.getActivity().getFilesDir() + "/configuration/" + ze.getName())) {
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
