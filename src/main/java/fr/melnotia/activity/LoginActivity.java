/*
 * Logs a user in against the server and hands the returned token to MainActivity. The sign-in
 * button first checks for a connected network. attemptLogin then validates both fields and starts
 * one UserLoginTask at a time, with the mAuthTask field as the guard against a second request. The
 * task posts the account, password and time zone id and reads the response body as the token. On
 * success it stores the token under cookie in the OlySec preferences, with the account and
 * password, before opening MainActivity. Any failure comes back as null and is shown as a wrong
 * password.
 */
package fr.melnotia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fr.melnotia.R;
import fr.melnotia.util.ReadIt;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

/**
 * Class to log in with an account and its password, or to go and create one.
 */

public class LoginActivity extends AppCompatActivity {

    private EditText mAccountView, mPasswordView;
    private SharedPreferences prefs;
    private ConnectivityManager connectivityManager;
    /**
     * Non-null while a login request runs; it is cleared in onPostExecute and onCancelled so that
     * a later attempt can start.
     */
    private UserLoginTask mAuthTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // SharedPreferences to store cookie data persistently
        prefs = this.getSharedPreferences("OlySec", Context.MODE_PRIVATE);

        mAccountView = (EditText) findViewById(R.id.account);
        mPasswordView = (EditText) findViewById(R.id.password);

        Button mSignInButton = (Button) findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A login is attempted only with a connected active network; otherwise a toast is
                // shown and nothing is sent.
                if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
                    attemptLogin();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button mRegisterButton = (Button) findViewById(R.id.register_button);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, SigninActivity.class));
            }
        });
    }

    private void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mAccountView.setError(null);
        mPasswordView.setError(null);

        String mAccount = mAccountView.getText().toString();
        String mPassword = mPasswordView.getText().toString();

        View focusView = null;

        // The account is checked last so that, when both fields are empty, both show an error and
        // the focus lands on the account field.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        }
        if (TextUtils.isEmpty(mAccount)) {
            mAccountView.setError(getString(R.string.error_field_required));
            focusView = mAccountView;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            // The device's time zone id, such as Europe/Paris, is sent along with the credentials.
            mAuthTask = new UserLoginTask(mAccount, mPassword, TimeZone.getDefault().getID());
            mAuthTask.execute((Void) null);
        }
    }

    public class UserLoginTask extends AsyncTask<Void, Void, String> {

        private final String mAccount;
        private final String mPassword;
        private final String mZoneId;

        UserLoginTask(String account, String password, String zoneId) {
            mAccount = account;
            mPassword = password;
            mZoneId = zoneId;
        }

        @Override
        protected String doInBackground(Void... params) {
            String authToken = null;
            try {
                // The server base comes from a string resource and must end with a slash, since
                // the path is appended to it directly.
                URL url = new URL(getString(R.string.server) + "rest/auth/login");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The credentials and the zone are sent as request headers, and no body is
                // written.
                conn.setRequestProperty("account", mAccount);
                conn.setRequestProperty("password", mPassword);
                conn.setRequestProperty("zoneId", mZoneId);
                conn.connect();

                // Get auth_token from instream, an error status throws
                authToken = ReadIt.readIt(conn.getInputStream()).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return authToken;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            mAuthTask = null;

            if (authToken != null) {
                // Cookie saved as a persistent source
                SharedPreferences.Editor editor = prefs.edit();
                // Line breaks are stripped before the token is stored and passed on, since other
                // requests send it back as a header value.
                editor.putString("cookie", authToken.replace("\n", ""));
                editor.putString("account", mAccount);
                editor.putString("pass", mPassword);
                // commit writes synchronously, so the values are already saved when MainActivity
                // starts.
                editor.commit();

                // Go to the MainActivity
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.putExtra("auth_token", authToken.replace("\n", ""));
                intent.putExtra("account", mAccount);
                startActivity(intent);
                // Finishing takes the login screen off the stack, so Back from MainActivity does
                // not come back here.
                finish();
            } else {
                // Every null token lands here, including timeouts and server errors, so the
                // message shown is always the wrong-password one.
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }
}
