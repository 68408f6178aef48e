/*
 * Registers a user account, then logs in with it. A button press checks connectivity and validates
 * the form, then SigninTask posts the account, password and time zone ID as request headers to the
 * signin endpoint and maps the HTTP status to a message. On 204, UserLoginTask posts the same data
 * to the login endpoint, reads the response body as the auth token, stores token, account and
 * password in shared preferences and opens MainActivity. mAuthTask blocks a second registration
 * while one is running.
 */
package fr.melnotia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fr.melnotia.R;
import fr.melnotia.util.ReadIt;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

/**
 * Class to create an user account.
 */

public class SigninActivity extends AppCompatActivity {

    private EditText mPasswordView, mAccountView , mConfirmPasswordView;
    private SharedPreferences prefs;
    private ConnectivityManager connectivityManager;
    /**
     * Non-null while a registration request is running; attemptRegister returns early in that
     * case, and onPostExecute or onCancelled clear it.
     */
    private SigninTask mAuthTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signin);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // On API 19 and older the window background is set to a solid blue.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Code for Kitkat and older here
            getWindow().getDecorView().setBackgroundColor(Color.parseColor("#3498db"));
        }

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // SharedPreferences to store cookie data persistently
        prefs = this.getSharedPreferences("OlySec", Context.MODE_PRIVATE);

        InputFilter[] FilterArrayAccount = new InputFilter[1];
        InputFilter[] FilterArrayPassword = new InputFilter[1];
        // The length filters silently cap typing at 15 account characters and 20 password
        // characters.
        int maxLengthAccount = 15;
        int maxLengthPassword = 20;
        FilterArrayAccount[0] = new InputFilter.LengthFilter(maxLengthAccount);
        FilterArrayPassword[0] = new InputFilter.LengthFilter(maxLengthPassword);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setFilters(FilterArrayPassword);
        mConfirmPasswordView = (EditText) findViewById(R.id.confirm_password);
        mConfirmPasswordView.setFilters(FilterArrayPassword);
        mAccountView = (EditText) findViewById(R.id.account);
        mAccountView.setFilters(FilterArrayAccount);

        Button mRegisterButton = (Button) findViewById(R.id.register_button);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without an active connected network the form is not validated and only a toast
                // is shown.
                if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
                    attemptRegister();
                } else {
                    Toast.makeText(getApplicationContext(), "No connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void attemptRegister() {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mAccountView.setError(null);
        mPasswordView.setError(null);
        mConfirmPasswordView.setError(null);

        String mAccount = mAccountView.getText().toString();
        String mPassword = mPasswordView.getText().toString();
        String mConfirmPassword = mConfirmPasswordView.getText().toString();
        // The device's default time zone ID is sent along with the credentials.
        String mZoneId = TimeZone.getDefault().getID();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (!TextUtils.isEmpty(mPassword) && !isPasswordValid(mPassword)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that an account name was entered.
        if (TextUtils.isEmpty(mAccount)) {
            mAccountView.setError("This field is required");
            focusView = mAccountView;
            cancel = true;
        }

        // Check that the confirmation was entered and matches the password.
        if (TextUtils.isEmpty(mConfirmPassword)) {
            mConfirmPasswordView.setError(getString(R.string.error_field_required));
            focusView = mConfirmPasswordView;
            cancel = true;
        } else if(!mPassword.equals(mConfirmPassword)) {
            mConfirmPasswordView.setError(getString(R.string.error_match_password));
            focusView = mConfirmPasswordView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            mAuthTask = new SigninTask(mAccount, mPassword, mZoneId);
            mAuthTask.execute((Void) null);
        }
    }

    private boolean isPasswordValid(String password) {
        // Needs at least seven characters: "abcdef" (6) is rejected and "abcdefg" (7) accepted.
        return password.length() > 6;
    }

    /**
     * Returns only the HTTP status code; the credentials travel as request headers and no body is
     * written.
     */
    private int downloadUrl(String myurl, String mAccount, String mPassword, String mZoneId) throws IOException {
        int response =  0;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("account", mAccount);
            conn.setRequestProperty("password", mPassword);
            conn.setRequestProperty("zoneId", mZoneId);
            conn.connect();

            // Launching connection
            response = conn.getResponseCode();
            conn.disconnect();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Returning from finally makes any exception in the try end as 0, which onPostExecute
            // reports as no connection.
            return response;
        }
    }

    public void mainActivity(String token) {
        Intent intent = new Intent(this, MainActivity.class);
        // Newlines are stripped from the token only for the intent; the preference keeps it as
        // read. The account is read from preferences, so it must have been committed before this
        // call.
        intent.putExtra("auth_token", token.replace("\n", ""));
        intent.putExtra("account", prefs.getString("account", null));
        startActivity(intent);
    }

    public class SigninTask extends AsyncTask<Void, Void, Integer> {

        private final String mAccount;
        private final String mPassword;
        private final String mZoneId;
        private ProgressDialog progressDialog;

        SigninTask(String account, String password, String zoneId) {
            mAccount = account;
            mPassword = password;
            mZoneId = zoneId;
            // The dialog is built with the activity as its context, so the task must be created on
            // the UI thread while the activity exists.
            progressDialog = new ProgressDialog(SigninActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.action_sign_in_short));
            progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.parseColor("#2196F3")));
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int response =  0;
            ConnectivityManager connMgr = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                try {
                    // doInBackground also returns 0 when no network is active, so that case shares
                    // the no-connection message.
                    String url = getString(R.string.server) + "rest/auth/signin";
                    response = downloadUrl(url, mAccount, mPassword, mZoneId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(Integer response) {
            mAuthTask = null;

            // Status mapping: 204 signin succeeded, 511 account name taken, 512 password rejected
            // by the server, 0 no request completed; any other code shows the server error toast.
            if (response == 204) {
                // Signin succeeded programmatic to process the log in
                progressDialog.dismiss();
                // The credentials are read again from the fields rather than taken from the task,
                // so they reflect the fields' current text.
                String mAccount = mAccountView.getText().toString();
                String mPassword = mPasswordView.getText().toString();
                String mZoneId = TimeZone.getDefault().getID();
                Toast.makeText(getApplicationContext(), getString(R.string.welcome), Toast.LENGTH_SHORT).show();
                // Log in with new account in background
                new UserLoginTask(mAccount, mPassword, mZoneId).execute((Void) null);
            } else if (response == 511) {
                // Display error because account is already in use
                progressDialog.dismiss();
                // The error shows on the account field and focus moves there so the user can pick
                // another name.
                mAccountView.setError(getString(R.string.error_email_used));
                mAccountView.requestFocus();
            } else if (response == 512) {
                // Display error if password is invalid
                progressDialog.dismiss();
                mPasswordView.setError(getString(R.string.error_invalid_password));
                mPasswordView.requestFocus();
            } else if (response == 0) {
                // Return no connection error
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            } else {
                // Any other answer is the server's failure
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }

    /**
     * Logs in with the newly registered credentials and turns a returned token into a saved
     * session.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String> {

        private final String mAccount;
        private final String mPassword;
        private final String mZoneId;
        private ProgressDialog progressDialog;

        UserLoginTask(String account, String password, String zoneId) {
            mAccount = account;
            mPassword = password;
            progressDialog = new ProgressDialog(SigninActivity.this);
            mZoneId = zoneId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.title_activity_login) + "...");
            progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.parseColor("#2196F3")));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String authToken =  null;
            ConnectivityManager connMgr = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                try {
                    String url = getString(R.string.server) + "rest/auth/login";
                    // A null token, from no network or any failure in the request, leads
                    // onPostExecute to the incorrect-password error.
                    authToken = downloadUrl(url, mAccount, mPassword, mZoneId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return authToken;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            mAuthTask = null;

            progressDialog.dismiss();

            // Any non-null body, even an empty one, counts as a token.
            if (authToken != null) {
                // Cookie saved as a persistent source
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("cookie", authToken);
                editor.putString("account", mAccount);
                editor.putString("pass", mPassword);
                // commit writes synchronously, so mainActivity can read the account back from
                // preferences on the next line.
                editor.commit();
                // Go to the MainActivity
                mainActivity(authToken);
                // Finishing removes the signup screen from the back stack once MainActivity is
                // started.
                finish();
            } else {
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
            }
        }

        /**
         * Uses shorter timeouts than the registration request, 10 s read and 15 s connect, and
         * returns the response body instead of the status code.
         */
        private String downloadUrl(String myurl, String mAccount, String mPassword, String mZoneId) throws IOException {
            String authToken = null;
            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("account", mAccount);
                conn.setRequestProperty("password", mPassword);
                conn.setRequestProperty("zoneId", mZoneId);
                conn.connect();

                // Get auth_token from instream
                authToken = ReadIt.readIt(conn.getInputStream()).toString();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                return authToken;
            }
        }
    }
}
