/*
 * Collects a new account's username, password, confirmation and email, checks them locally, and
 * hands registration to GetRegisterUser together with a follow-up session-check URL. clickRegister
 * checks connectivity first, then empty fields, a password match and a resource pattern. It then
 * stores username and password in SavedInformation and starts the task linked to this activity.
 * clickHaveAcc switches to SignIn, and a task kept from a previous instance is re-linked in
 * onCreate.
 */
package fentara.me.vpn.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.activities.BaseActivity;

import java.net.URLEncoder;

import fentara.me.vpn.MyAsync;
import fentara.me.vpn.R;
import fentara.me.vpn.asyncs.GetRegisterUser;
import fentara.me.vpn.util.APiUrlHelper;

public class RegisterActivity extends BaseActivity{
	EditText username;
	EditText password;
	EditText confirmPassword;
	EditText email;
	/**
	 * A fresh instance is created for each registration, since an AsyncTask can be executed only
	 * once.
	 */
	GetRegisterUser atGetRegisterUser = new GetRegisterUser();
	public ImageView ivLoading;
	public TextView tvLoginStatus;
	public MyAsync MyAsync = null;
	SharedPreferences mSettings;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		// A task carried over from a previous instance is re-attached to this one.
		MyAsync = (MyAsync) getLastNonConfigurationInstance();
		if(MyAsync != null){
	  		MyAsync.link(this);
	  	}
		Toolbar tb = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(tb);
		if (tb != null) tb.setVisibility(View.GONE);
		username = (EditText) findViewById(R.id.etRegisterUsername);
		password = (EditText) findViewById(R.id.etRegisterPassword);
		confirmPassword = (EditText) findViewById(R.id.etRegisterConfirmPassword);
		email = (EditText) findViewById(R.id.etRegisterEmail);
		ivLoading = (ImageView) findViewById(R.id.ivLoading);
		tvLoginStatus = (TextView) findViewById(R.id.tvLoginStatus);
		mSettings = getSharedPreferences("SavedInformation", MODE_PRIVATE);	
	}
	
	public void clickHaveAcc(View view){
		Intent haveAcc = new Intent(RegisterActivity.this, SignIn.class);
		startActivity(haveAcc);
		finish();
	}
	
	public void clickRegister(View view){
		final ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		
		if(activeNetInfo != null && activeNetInfo.isConnected() == true){
			
			// The username is lowercased and the password URL-encoded up front; both go into path
			// segments of the two URLs below.
			String uname = username.getText().toString().toLowerCase();
			String pass = URLEncoder.encode(password.getText().toString());
		
			
			// When any field is empty, every problem is gathered into one newline-separated
			// message. For example, an empty username with mismatched passwords gives "Username is
			// empty\nPasswords do not match".
			if(username.getText().toString().equals("")||
					password.getText().toString().equals("")||
					confirmPassword.getText().toString().equals("")||
					email.getText().toString().equals("")){
				String errorMessage = "";
			
			
			if(username.getText().toString().equals("")) errorMessage += "Username is empty";
			if(password.getText().toString().equals("")){
				if(!errorMessage.equals("")) errorMessage += "\n";
				errorMessage += "Password is empty";
			}
			if(confirmPassword.getText().toString().equals("")){
				if(!errorMessage.equals("")) errorMessage += "\n";
				errorMessage += "Confirm Password field is empty";
			}
			if(!confirmPassword.getText().toString().equals("") && !password.getText().toString().equals("")){
				if(!(password.getText().toString().equals(confirmPassword.getText().toString()))){
					if(!errorMessage.equals("")) errorMessage += "\n";
					errorMessage += "Passwords do not match";
				}
			}
			if(email.getText().toString().equals("")){
				if(!errorMessage.equals("")) errorMessage += "\n";
				errorMessage += "Email field is empty";
			}

				Toast.makeText(RegisterActivity.this, errorMessage,Toast.LENGTH_LONG).show();
			}
			else if(!(password.getText().toString().equals(confirmPassword.getText().toString()))){
				Toast.makeText(RegisterActivity.this, "Passwords do not match",Toast.LENGTH_SHORT).show();
			}
			else if(!(password.getText().toString().matches(getResources().getString(R.string.regular)))){
				Toast.makeText(RegisterActivity.this, "mPassword should be 7 Characters in Length, contain UpperCase and Numbers", Toast.LENGTH_LONG).show();
			}
			else  {
				String apiUrl = APiUrlHelper.getInstance(this).getUrl();
				// The registration URL carries the email, a fixed ip segment, the encoded password
				// and the username. SignInUrl is the same session check that MyActivity builds,
				// with encoded values.
				String RegisterApi = apiUrl+ "/input/registeruser/email/"
						+URLEncoder.encode(email.getText().toString())
						+"/ip/203.0.113.30.1/password/"
						+pass
						+"/username/"
						+URLEncoder.encode(uname)+".json";
				String SignInUrl = apiUrl + "/query/checksession/username/"
						+URLEncoder.encode(uname)
						+"/password/"
						+pass
						+".json";
				// Saves the lowercased username and the raw password, not its encoded form, before
				// the task starts.
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putString("username", username.getText().toString().toLowerCase());
				editor.putString("password", password.getText().toString());
				editor.apply();
				atGetRegisterUser = new GetRegisterUser();
				MyAsync = atGetRegisterUser;
				atGetRegisterUser.link(this);
				// The task receives its arguments in this order: session URL, username, encoded
				// password, registration URL.
				atGetRegisterUser.execute(SignInUrl,uname,pass,RegisterApi );

			}
			}else
			{
				Toast.makeText(RegisterActivity.this, "Troubles connecting to internet" ,
					Toast.LENGTH_SHORT).show();
			} 
	}
}
