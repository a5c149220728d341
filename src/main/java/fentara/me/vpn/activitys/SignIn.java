package fentara.me.vpn.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.activities.BaseActivity;

import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import fentara.me.vpn.BuildConfig;
import fentara.me.vpn.MyAsync;
import fentara.me.vpn.R;
import fentara.me.vpn.asyncs.SignInSystem;
import fentara.me.vpn.fragments.BuyNowActivity;
import fentara.me.vpn.fragments.PaymentsActivity;
import fentara.me.vpn.fragments.ProfileActivity;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.fragments.SliderFragment;
import fentara.me.vpn.util.APiUrlHelper;

//Describe the activity after pressing the button to sign in. Controlled interaction with the API server.
public class SignIn extends BaseActivity {
    //Animation.
    Animation animCircle;
    public Button btnSignIn, btnCancel;
    public ImageView ivLoading;
    EditText username, password;
    public TextView tvLoginStatus;
    SharedPreferences mSettings;
    String mUsername, mPassword;
    SignInSystem signIn;
    public MyAsync MyAsync = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        username = (EditText) findViewById(R.id.etUsername);
        password = (EditText) findViewById(R.id.etPassword);
        ivLoading = (ImageView) findViewById(R.id.ivLoading);
        animCircle = AnimationUtils.loadAnimation(this, R.anim.circle_anim);
        btnSignIn = (Button) findViewById(R.id.btnSignIn);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        tvLoginStatus = (TextView) findViewById(R.id.tvLoginStatus);
        MyAsync = (MyAsync) getLastNonConfigurationInstance();
        if(MyAsync != null) {
            MyAsync.link(this);
            ivLoading.startAnimation(animCircle);
        }
        mSettings = getSharedPreferences("SavedInformation", MODE_PRIVATE);
    }

    //Call when the activity is stopped.
    @Override
    protected void onStop() {
        super.onStop();
    }

    //Call when you click "Cancel".
    public void clickCancel(View v) {
        //Cancel the running sign in task and start the main activity.
        if(signIn != null) signIn.cancel(true);
        startActivity(new Intent(this, MyActivity.class));
        finish();
    }

    //Call when you click "Sign in".
    public void clickSignIn(View v) {
        //Create the object to manage Internet connectivity.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        //Write the information about the network connection.
        NetworkInfo NetInfo = connMgr.getActiveNetworkInfo();
        //If the connection is active start the process of logging in.
        if (NetInfo != null && NetInfo.isConnected()) {
            Log.d("MyLog", "start ");
            //Hide keyboard.
            View view = getCurrentFocus();
            if (view != null) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            //If you login and password do not empty we start loading animation and get the string for download.
            if (!(username.getText().toString().trim()).equals("") && !(password.getText().toString()).equals("")) {
                //Set animation on ImageView.
                ivLoading.startAnimation(animCircle);
                mUsername = username.getText().toString().toLowerCase().trim();
                mPassword = URLEncoder.encode(password.getText().toString()); // just Encode
                String encodedUsername = URLEncoder.encode(mUsername);
                String signInUrl = APiUrlHelper.getInstance(this).getUrl() + "/query/checksession/username/" + encodedUsername + "/password/" + mPassword + ".json";
                String url = APiUrlHelper.getInstance(this).getUrl();
                String servers = String.format(url + getString(R.string.servers_link), getString(R.string.brandVariant), encodedUsername, mPassword);
                String membership = String.format(url + getString(R.string.membership_link), encodedUsername, mPassword);
                signIn = new SignInSystem();
                MyAsync = signIn; signIn.link(this);
                signIn.execute(signInUrl, mUsername, mPassword, servers, membership);
                btnSignIn.setEnabled(false);
            }
            //If the login or password is empty, display a message.
            else{
                String mError = "";
                if ((username.getText().toString().trim()).equals("")) {
                    //Text error, if you leave the "field" username blank.
                    mError += "" + "Username field is blank";
                }
                if ((password.getText().toString()).equals("")) {
                    if(!mError.equals("")) mError += "\n";
                    //Text error, if you leave the "field" password blank.
                    mError += "Password field is blank";
                }
                Toast.makeText(this, mError, Toast.LENGTH_LONG).show();
            }
        }
        //Information message, that the internet connection is not established.
        else{
            Toast.makeText(this, "Trouble accessing the internet", Toast.LENGTH_SHORT).show();
        }
    }

    //Call when you click "Forgot Password".
    public void clickForgotPassword(View v) {
        //Build the window with the information and the reset button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //Set parameters of the window.
        builder.setTitle(R.string.app_name)//"App Name".
                .setMessage("Are you sure you want to reset your password?")
                .setIcon(R.drawable.icon)
                .setCancelable(false)
                .setNegativeButton("Cancel", //Cancel button.
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton("Reset Password", //Reset button.
                        new DialogInterface.OnClickListener() {
                            //Processing button click.
                            public void onClick(DialogInterface dialog, int id) {
                                if (!BuildConfig.BUILD_VARIANT.equals("vpns")) {
                                    Intent detailIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.forgotPasswordlink)));
                                    startActivity(detailIntent);
                                } else {
                                    //Create the object to manage Internet connectivity.
                                    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                                    //Write the information about the network connection.
                                    NetworkInfo NetInfo = connMgr.getActiveNetworkInfo();
                                    //If you have set the internet connection.
                                    if (NetInfo != null && NetInfo.isConnected()) {
                                        if (!username.getText().toString().equals("")) {
                                            ForgotPassword forgotPass = new ForgotPassword();
                                            MyAsync = forgotPass; forgotPass.link(SignIn.this);
                                            String API = APiUrlHelper.getInstance(SignIn.this).getUrl();
                                            forgotPass.execute(API + "/query/resetpassword/username/" + URLEncoder.encode(username.getText().toString()) + ".json");
                                        } else {
                                            Toast.makeText(SignIn.this, "Please enter username to continue", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    //Information message, that the internet connection not established.
                                    else {
                                        Toast.makeText(SignIn.this, "Trouble accessing the internet", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
        //Create and show the window with required parameters.
        AlertDialog alert = builder.create();
        alert.show();
    }

    //Call when you click the register button.
    public void clickRegister(View v) {
        //Transition to the Account registration.
        startActivity(new Intent(this, RegisterActivity.class));
    }

    //Requests a password reset for the entered username and shows the result.
    class ForgotPassword  extends AsyncTask<String, String, String> implements MyAsync {

        // Ссылка на активность.
        SignIn activity;

        @Override
        public void link(SignIn activity) {
            this.activity = activity;
        }
        @Override
        public String getAsynk() {
            return null;
        }
        @Override
        public void link(MyActivity activity) {

        }
        @Override
        public void link(testMain main) {

        }
        @Override
        public void link(ProfileActivity activity) {

        }

        @Override
        public void link(RegisterActivity activity) {

        }
        @Override
        public void link(BuyNowActivity activity) {

        }

        @Override
        public void link(PaymentsActivity activity) {

        }
        @Override
        public void link(SliderFragment fragment) {

        }
        @Override
        public void link(SelectCountry country) {

        }
        @Override
        public void unLink() {
            activity = null;
        }

        //Response data and the reset status message from the server.
        String data, session, password = "";

        @Override
        protected void onPreExecute() {
            //Set animation on ImageView.
            ivLoading.startAnimation(animCircle);
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                //Set the HTTP Client.
                DefaultHttpClient client = new DefaultHttpClient();
                //Set the HTTP Response Handler.
                BasicResponseHandler handler = new BasicResponseHandler();
                // Execute get request.
                String sResponse = client.execute(new HttpGet(param[0]), handler);
                JSONObject jObject = new JSONObject(sResponse);
                data = jObject.getString("data").toString();
                JSONObject eArray = new JSONObject(data);
                password = eArray.getString("password").toString();
            }
            catch (Exception e) {
                Log.e("TAG", "SignIn DIB forgotPassword="+e.getStackTrace() + " " + e);
            }
            //Return parameter.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            // Display the result of the password reset.

            if (password.equals("Reset Successful")) {
                //Build the window with the information and the button.
                AlertDialog.Builder builder = new AlertDialog.Builder(SignIn.this);
                //Set parameters of the window.
                builder.setTitle("VPN Secure")
                        .setMessage(password + ".\nWe just sent you an email with your temporary password!")
                        .setIcon(R.drawable.icon)
                        .setCancelable(false)
                        .setNegativeButton("Ok", //Ok button.
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                //Create and show the window with required parameters.
                AlertDialog alert = builder.create();
                alert.show();
            }
            else{
                //Build the window with the information and the button.
                AlertDialog.Builder builder = new AlertDialog.Builder(SignIn.this);
                //Set parameters of the window.
                builder.setTitle("VPN Secure")
                        .setMessage(password + ".")
                        .setIcon(R.drawable.icon)
                        .setCancelable(false)
                        .setNegativeButton("Ok", //Ok button.
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                //Create and show the window with required parameters.
                AlertDialog alert = builder.create();
                alert.show();
            }
            btnSignIn.setEnabled(true);
            //Turn off animation ImageView.
            ivLoading.clearAnimation();
            MyAsync = null;
        }
    }
}
