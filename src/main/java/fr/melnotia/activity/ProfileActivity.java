/*
 * Shows one person's profile from intent extras and offers a single friend action. A friend gets
 * an unfriend button, and friend is the default when isFriended is missing. That button only
 * returns RESULT_OK with the account to the caller. Anyone else gets an add button that runs
 * AddFriendTask. The task posts to the server with the stored token and, on a 2xx answer, sends a
 * push notification to the person's Firebase token. It then returns result code 2 and closes the
 * screen.
 */
package fr.melnotia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import fr.melnotia.R;
import fr.melnotia.singleton.RequestQueueSingleton;
import fr.melnotia.util.CircleImageView;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A person's profile: a friend can be unfriended, anyone else added as a friend.
 */

public class ProfileActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * Account of the person shown, taken from the intent; it is sent back on unfriend and used in
     * the add-friend request.
     */
    private String mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        prefs = getSharedPreferences("OlySec", Context.MODE_PRIVATE);

        final Intent intent = getIntent();
        mAccount = intent.getStringExtra("account");
        String photo = intent.getStringExtra("photo");
        String time = intent.getStringExtra("time");

        CircleImageView profilePicture = (CircleImageView) findViewById(R.id.icon);
        // A missing or empty photo URL shows the default icon, and no network load is made.
        if (photo == null || photo.length() == 0) {
            profilePicture.setDefaultImageResId(R.drawable.ic_person_white_48dp);
        } else {
            profilePicture.setImageUrl(photo, RequestQueueSingleton.getInstance(this).getImageLoader());
        }

        ((TextView) findViewById(R.id.firstLine)).setText(mAccount);

        // The next alarm as the friends list writes it: "7:05 - label", or the time alone
        if (time != null) {
            // The value needs a colon: "7:5" splits into 7 and 5, the minute is padded to "05",
            // and the line reads 7:05.
            String[] split = time.split(":");
            String minute = split[1].length() == 1 ? "0" + split[1] : split[1];
            String summary = intent.getStringExtra("description");
            String alarm_time = split[0] + ":" + minute;
            ((TextView) findViewById(R.id.secondLine)).setText(
                    summary == null || summary.equals("") ? alarm_time : alarm_time + " - " + summary);
        }

        Button friendButton = (Button) findViewById(R.id.friend_button);
        // A missing extra counts as friended, so the unfriend button shows by default.
        if (intent.getBooleanExtra("isFriended", true)) {
            friendButton.setText(getString(R.string.unfriend));
            friendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ContactsFragment removes the friend on RESULT_OK
                    setResult(RESULT_OK, new Intent().putExtra("account", mAccount));
                    finish();
                }
            });
        } else {
            friendButton.setText(getString(R.string.add_friend));
            friendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The token is read from the stored cookie at tap time; the Firebase token
                    // comes from the caller's extras.
                    new AddFriendTask(prefs.getString("cookie", null), mAccount, intent.getStringExtra("firebaseToken")).execute((Void) null);
                }
            });
        }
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

    public class AddFriendTask extends AsyncTask<Void, Void, Integer> {

        private final String mAuthToken;
        private final String mAccount;
        private final String mFirebaseToken;

        AddFriendTask(String authToken, String account, String firebaseToken) {
            mAuthToken = authToken;
            mAccount = account;
            mFirebaseToken = firebaseToken;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // 0 means no answer was read; onPostExecute treats anything outside 200 to 299 as a
            // failure.
            int response = 0;
            try {
                URL url = new URL(getString(R.string.server) + "rest/friend/addfriend");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The token and the target account go as headers, and no body is written.
                conn.setRequestProperty("authToken", mAuthToken);
                conn.setRequestProperty("account", mAccount);
                conn.connect();
                // getResponseCode sends the request and returns the status without throwing on
                // error codes.
                response = conn.getResponseCode();

                // Tells the new friend through Firebase
                if (response >= 200 && response <= 299) {
                    JSONObject child = new JSONObject();
                    // The notification text is the user's own stored account name followed by a
                    // localized phrase.
                    child.put("body", prefs.getString("account", null) + " " + getString(R.string.add_friend_message));
                    child.put("tag", "friend");
                    JSONObject obj = new JSONObject();
                    obj.put("notification", child);
                    obj.put("to", mFirebaseToken);

                    HttpURLConnection push = (HttpURLConnection) new URL(getString(R.string.push_url)).openConnection();
                    push.setReadTimeout(10000 /* milliseconds */);
                    push.setConnectTimeout(15000 /* milliseconds */);
                    push.setRequestMethod("POST");
                    push.setDoOutput(true);
                    push.setRequestProperty("Content-Type", "application/json");
                    push.setRequestProperty("Authorization", "key=" + getString(R.string.firebase_key));
                    OutputStreamWriter writer = new OutputStreamWriter(push.getOutputStream());
                    writer.write(obj.toString());
                    writer.close();
                    // Reading the status completes the push; its value is ignored, so a failed
                    // push still counts as a friend added.
                    push.getResponseCode();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(Integer response) {
            // On failure nothing is shown and the screen stays open, so the button can be tapped
            // again.
            if (response >= 200 && response <= 299) {
                Toast.makeText(getApplicationContext(), getString(R.string.friend_added), Toast.LENGTH_SHORT).show();
                // ContactsFragment reloads its list on 2
                setResult(2);
                finish();
            }
        }
    }
}
