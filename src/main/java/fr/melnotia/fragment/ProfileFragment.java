/*
 * Shows the profile preferences and sends each edit of the email, phone or region field to the
 * server, with a logout action as well. onCreate reads "auth_token" from the fragment arguments
 * and gives it to every background task it creates. The logout click starts UserLogoutTask, and a
 * listener on the default preferences starts one change task per edited key. onDestroy unregisters
 * that listener. Each task checks connMgr off the main thread, then POSTs the token and the value
 * as request headers to a path appended to the server string resource, and ignores the reply.
 */
package fr.melnotia.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import fr.melnotia.R;
import fr.melnotia.activity.LoginActivity;
import fr.melnotia.activity.MainActivity;
import fr.melnotia.singleton.SQLite;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ProfileFragment extends PreferenceFragment {

	/**
	 * The private "OlySec" preferences, which logout empties. They are separate from the default
	 * preferences that hold the profile fields.
	 */
	private SharedPreferences prefs;

	/**
	 * Set in onCreate and read from every task's background thread, so it must be assigned before
	 * any task runs.
	 */
	ConnectivityManager connMgr;

	/**
	 * Kept in a field so that onDestroy unregisters the same instance that onCreate registered,
	 * and so that the listener stays strongly reachable while registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener = null;

	private SQLite myDb = null;

	/**
	 * These task fields hold only the most recent task of each kind. A new edit replaces the
	 * reference and does not cancel a task already running.
	 */
	UserLogoutTask mLogoutTask = null;

	ChangeEmailTask mChangeEmailTask = null;

	ChangePhoneTask mChangePhoneTask = null;

	ChangeCityTask mChangeCityTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		prefs = getActivity().getSharedPreferences(
				"OlySec",
				Context.MODE_PRIVATE);

		myDb =SQLite.getInstance(this.getActivity().getApplicationContext());

		connMgr = (ConnectivityManager)
				getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

		// The profile preferences persist their values in the default preferences, so the change
		// listener has to be registered there and not on prefs.
		SharedPreferences sharedPref = PreferenceManager.
				getDefaultSharedPreferences(this.getActivity().getApplicationContext());

		addPreferencesFromResource(R.xml.profile_preferences);

		getActivity().setTitle(getString(R.string.action_profile));

		// getArguments() must be non-null here. The token is read once and captured by every task
		// this fragment later creates.
		final String mAuthToken = getArguments().getString("auth_token");

		// The logout preference is found by the same string resource that also serves as the
		// progress dialog message.
		Preference button = findPreference(getString(R.string.logout));

		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {

				// A new task is built on every click because an AsyncTask instance can be executed
				// only once.
				mLogoutTask = new UserLogoutTask(mAuthToken);
				mLogoutTask.execute((Void) null);
				return true;
			}
		});

		// Push each edited profile field to the server
		prefListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Each change reports a single key, so at most one of the three branches starts a
				// task. A removed value arrives as null.
				if(key.equals("preference_email")){
					final String mEmail=sharedPreferences.getString(key, null);

					mChangeEmailTask = new ChangeEmailTask(mAuthToken, mEmail);
					mChangeEmailTask.execute((Void) null);
				}
				if(key.equals("preference_phone")){
					final String mPhone=sharedPreferences.getString(key, null);

					mChangePhoneTask = new ChangePhoneTask(mAuthToken, mPhone);
					mChangePhoneTask.execute((Void) null);
				}
				if(key.equals("preference_region")){
					final String mCity=sharedPreferences.getString(key, null);

					mChangeCityTask = new ChangeCityTask(mAuthToken, mCity);
					mChangeCityTask.execute((Void) null);
				}
			}
		};

		// Registered only after the listener object exists, so no change can reach a null
		// listener.
		sharedPref.registerOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in onCreate. Without it, edits made after the fragment
		// is gone would still start tasks.
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(prefListener);
	}

	/**
	 * Sends the region value under the header "town" to rest/user/changetown. Nothing is reported
	 * back to the screen.
	 */
	public class ChangeCityTask extends AsyncTask<Void, Void, Void> {

		private final String mAuthToken;

		private final String mCity;

		ChangeCityTask(String authToken, String city) {
			mAuthToken = authToken;
			mCity = city;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// With no connected network the request is skipped entirely and is not retried.
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isConnected()) {

				try {
					// The path has no leading slash, so the server string must end with one. For
					// example, "x/" gives "x/rest/user/changetown".
					String url = MainActivity.fa.getString(R.string.server) + "rest/user/changetown";
					downloadUrl(url, mAuthToken, mCity);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return null;
		}

		private void downloadUrl(String myurl, String mAuthToken, String mCity) throws IOException {

			try {
				final URL url = new URL(myurl);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// The timeouts are in milliseconds: 10 s to read and 15 s to connect.
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// Nothing is written to the output stream, so the token and the value travel only
				// in the headers set here.
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("authToken",mAuthToken);
				conn.setRequestProperty("town",mCity);
				conn.connect();

				// Asking for the response code sends the request and waits for the status line.
				// The returned code is discarded.
				conn.getResponseCode();
				conn.disconnect();

			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same flow as the city task, but the value goes under the header "phone" to
	 * rest/user/changephone.
	 */
	public class ChangePhoneTask extends AsyncTask<Void, Void, Void> {

		private final String mAuthToken;

		private final String mPhone;

		ChangePhoneTask(String authToken, String phone) {
			mAuthToken = authToken;
			mPhone = phone;
		}

		@Override
		protected Void doInBackground(Void... params) {
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isConnected()) {

				try {
					String url = MainActivity.fa.getString(R.string.server) + "rest/user/changephone";
					downloadUrl(url, mAuthToken, mPhone);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return null;
		}

		private void downloadUrl(String myurl, String mAuthToken, String mPhone) throws IOException {

			try {
				final URL url = new URL(myurl);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("authToken",mAuthToken);
				conn.setRequestProperty("phone",mPhone);
				conn.connect();

				conn.getResponseCode();
				conn.disconnect();

			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same flow as the city task, but the value goes under the header "email" to
	 * rest/user/changeemail.
	 */
	public class ChangeEmailTask extends AsyncTask<Void, Void, Void> {

		private final String mAuthToken;

		private final String mEmail;

		ChangeEmailTask(String authToken, String email) {
			mAuthToken = authToken;
			mEmail = email;
		}

		@Override
		protected Void doInBackground(Void... params) {
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isConnected()) {

				try {
					String url = MainActivity.fa.getString(R.string.server) + "rest/user/changeemail";
					downloadUrl(url, mAuthToken, mEmail);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return null;
		}

		private void downloadUrl(String myurl, String mAuthToken, String mEmail) throws IOException {

			try {
				final URL url = new URL(myurl);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("authToken",mAuthToken);
				conn.setRequestProperty("email",mEmail);
				conn.connect();

				conn.getResponseCode();
				conn.disconnect();

			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void loginActivity(){
		// Started from the main screen, which outlives this one, so a closed profile screen
		// still leads to the login.
		Intent intent = new Intent(MainActivity.fa.getApplicationContext(), LoginActivity.class);
		// With SINGLE_TOP, a LoginActivity already at the top of the task is reused instead of a
		// second one being stacked on it.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		MainActivity.fa.startActivity(intent);
	}

	/**
	 * Shows a progress dialog, posts the logout request, then always clears the local session and
	 * opens the login screen, whatever the network or server outcome.
	 */
	public class UserLogoutTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;

		private final String mAuthToken;

		UserLogoutTask(String authToken) {
			mAuthToken = authToken;
			// The dialog is built when the task is constructed, on the logout click, so the
			// activity is attached at that point.
			progressDialog = new ProgressDialog(getActivity(),R.style.Theme_MyDialog);
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			progressDialog.setMessage(getString(R.string.logout)+"...");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			// When offline, the request is skipped, but onPostExecute still runs, so the logout
			// always takes effect locally.
			if (networkInfo != null && networkInfo.isConnected()) {

				try {
					String url = MainActivity.fa.getString(R.string.server)+"rest/auth/logout";
					downloadUrl(url, mAuthToken);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Dismissed before the activities finish so the dialog window is not left attached to
			// a finished activity. A profile screen closed meanwhile took its dialog with it.
			if (getActivity() != null) {
				progressDialog.dismiss();
			}

			SharedPreferences.Editor editor = prefs.edit();

			editor.clear();
			// commit() writes synchronously, so the session data is gone before the login screen
			// starts.
			editor.commit();

			// Local data in the SQLite helper is removed along with the preferences.
			myDb.deleteFriend();

			loginActivity();

			if (getActivity() != null) {
				getActivity().finish();
			}

			// MainActivity.fa is finished last, after it has been used to start the login screen.
			MainActivity.fa.finish();

		}

		/**
		 * Unlike the change tasks, this request carries only the token header.
		 */
		private void downloadUrl(String myurl, String mAuthToken) throws IOException {

			try {
				final URL url = new URL(myurl);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("authToken",mAuthToken);
				conn.connect();

				conn.getResponseCode();
				conn.disconnect();

			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
