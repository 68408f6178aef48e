package fr.melnotia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import fr.melnotia.R;
import fr.melnotia.util.ReadIt;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

/**
 *
 * Cette classe affiche la splash screen
 * puis verifie si l'utilisateur est loggué, dans ce cas là il se log en background
 * et redirige sur la MainActivity, sinon redirige sur LoginActivity
 */


public class SplashActivity extends AppCompatActivity {

    /**
     * Keep track of the task used to authenticate the user.
     */
    private UserLoginTask mAuthTask = null;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        prefs = getSharedPreferences("OlySec", Context.MODE_PRIVATE);

        String mAccount = prefs.getString("account", null);
        String mPassword = prefs.getString("pass", null);

        if (mAccount != null && mPassword != null) {

            NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
            //S'il existe un réseau actif et connecté
            if (mNetworkInfo != null && mNetworkInfo.isConnected()) {

                String zoneId = TimeZone.getDefault().getID();
                //On lance la tache "se logger" de la classe asynchrone UserLoginTask
                mAuthTask = new UserLoginTask(mAccount, mPassword, zoneId);
                mAuthTask.execute((Void) null);

            } else {

                //Sans réseau, la session enregistrée ouvre la MainActivity
                mainActivity(prefs.getString("cookie", null));

            }

        } else {

            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();

        }

    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     * doInBackground : Téléchargement de l'authToken dans un thread différent de celui de la UI
     * onPostExecute : Enregistrement de l'authToken, du compte et du mot de passe dans les
     * shared preferences, puis redirection vers la MainActivity
     **/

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

            NetworkInfo networkInfo;
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connMgr.getActiveNetworkInfo();
            String authToken = null;

            if (networkInfo != null && networkInfo.isConnected()) {

                try {
                    String url = getString(R.string.server) + "rest/auth/login";
                    authToken = downloadUrl(url, mAccount, mPassword, mZoneId);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {

                //La session enregistrée ouvre la MainActivity dans onPostExecute
                authToken = prefs.getString("cookie", null);

            }

            return authToken;
        }

        @Override
        protected void onPostExecute(final String authToken) {

            mAuthTask = null;

            if (authToken != null) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("cookie", authToken.replace("\n", ""));
                editor.putString("account", mAccount);
                editor.putString("pass", mPassword);
                editor.commit();

                //redirection sur la MainActivity
                mainActivity(authToken);
                finish();

            } else {

                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();

            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }

    }

    /**
     * Permet de lancer la requete Http
     **/

    private String downloadUrl(String myurl, String mAccount, String mPassword, String mZoneId) throws IOException {
        String authToken = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            conn.setRequestProperty("account", mAccount);
            conn.setRequestProperty("password", mPassword);
            conn.setRequestProperty("zoneId", mZoneId);

            conn.setChunkedStreamingMode(0);

            //se connecte
            conn.connect();

            //Récupère le token d'authentification
            authToken = ReadIt.readIt(conn.getInputStream()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return authToken;
    }

    /**
     * Permet de lancer la MainActivity
     **/

    public void mainActivity(String authToken) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.setType(getIntent().getType());
        intent.putExtra("auth_token", authToken);
        intent.putExtra("account", prefs.getString("account", null));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();

    }
}
