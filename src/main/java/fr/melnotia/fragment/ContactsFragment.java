/*
 * Shows the user's friends in a pull-to-refresh list and records short voice messages from a
 * microphone button owned by MainActivity. On the first view creation, friends are read from the
 * SQLite singleton into the shared `users` list that backs the adapter. If a network is connected,
 * LoadingFriendTask then posts the stored token to the server, replaces the friend rows with the
 * parsed JSON and rebuilds the list from the database. Tapping a row opens ProfileActivity with
 * request code 3, and its result either starts UnfriendedTask, which drops the selected friend
 * locally after a 2xx reply, or reloads the list. Holding the mic button plays a beep, records up
 * to seven seconds to a 3GP file in internal storage, and on release passes the file to
 * MessageReceiverList.
 */
package fr.melnotia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;

import fr.melnotia.R;
import fr.melnotia.activity.MainActivity;
import fr.melnotia.activity.MessageReceiverList;
import fr.melnotia.activity.ProfileActivity;
import fr.melnotia.bean.Alarm;
import fr.melnotia.bean.User;
import fr.melnotia.singleton.RequestQueueSingleton;
import fr.melnotia.singleton.SQLite;
import fr.melnotia.util.CircleImageView;
import fr.melnotia.util.NextAlarm;
import fr.melnotia.util.ReadIt;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactsFragment extends Fragment {

    /**
     * The adapter is built over the same `users` list object, so code that refills or edits
     * `users` only needs notifyDataSetChanged to refresh the rows.
     */
    private StableArrayAdapter mAdapter = null; // Adapter binds the list of friends to list items
    private LoadingFriendTask loadingFriendTask = null;
    private ConnectivityManager connectivityManager = null;
    /**
     * Cleared and refilled by loadFriendsFromDatabase, and shrunk by UnfriendedTask when a friend
     * is removed.
     */
    private List<User> users = new ArrayList<User>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Holds "cookie", which is sent as the authToken header, and "account", which prefixes each
     * recording's file name.
     */
    private SharedPreferences prefs = null;

    private TextView timeRemaining;
    private CountDownTimer countDownTimer;

    /**
     * It also acts as a cache: once set, later onCreateView calls return this view without
     * inflating, loading or wiring listeners again.
     */
    private View rootView = null; //Inflating needs this parameter, it is used to apply the layout
    /**
     * Set on each row tap and read again when UnfriendedTask succeeds, so it must still be the
     * tapped friend when the profile result comes back.
     */
    private User userSelected = null;

    private SQLite myDb = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(rootView == null) {

            rootView = inflater.inflate(R.layout.swiperefresh_contact, container, false);

            final ListView listview = (ListView) rootView.findViewById(R.id.contacts_listview);

            mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);

            myDb = SQLite.getInstance(getActivity());

            connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE); // Connectivity Manager can report about changes in network connectivity and access either the WiFi or the cellular network for data transmission
            prefs = getActivity().getSharedPreferences("OlySec", Context.MODE_PRIVATE);
            // Read once here; the refresh and mic listeners below keep this value, so they do not
            // see a token stored later.
            final String mAuthToken = prefs.getString("cookie", null);

            mAdapter = new StableArrayAdapter(getActivity(), R.layout.fragment_contacts, users);

            listview.setAdapter(mAdapter); // Bind the adapter to the list backed by the friends list

            // Loading Friend from SQLite DB
            Cursor res = loadFriendsFromDatabase();
            // loadFriendsFromDatabase returns null when the table is empty, so the adapter is only
            // notified when cached rows were actually loaded into `users`.
            if (res != null && res.getCount() > 0) {
                mAdapter.notifyDataSetChanged();
            }

            // Loading Friend from server through web service and connectivity
            if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
                // The server sync runs only with an active, connected network; without one, the
                // list shows only the cached rows.
                loadingFriendTask = new LoadingFriendTask(mAuthToken);
                loadingFriendTask.execute((Void) null);
            }

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is the User held by the adapter; its account, photo, alarm time,
                    // summary and firebase token are passed as extras, and request code 3 is
                    // matched in onActivityResult.
                    userSelected = (User) listview.getItemAtPosition(position);
                    Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
                    profileIntent.putExtra("account", userSelected.getAccount());
                    profileIntent.putExtra("photo", userSelected.getId_photo());
                    profileIntent.putExtra("time", userSelected.getNextAlarm().getDateTostring());
                    profileIntent.putExtra("description", userSelected.getNextAlarm().getAlarm().getSummary());
                    profileIntent.putExtra("firebaseToken", userSelected.getFirebaseToken());
                    startActivityForResult(profileIntent, 3);
                }
            });

            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A new task is started on each pull; its onPostExecute stops the refresh
                    // spinner whatever the outcome.
                    loadingFriendTask = new LoadingFriendTask(mAuthToken);
                    loadingFriendTask.execute((Void) null);
                }
                });


            /******************* Mic FAB *******************/

            timeRemaining = MainActivity.timeRemaining;
            timeRemaining.setText("7");
            // Runs 8 s with 1 s ticks and shows whole seconds left by integer division, so a tick
            // with 6500 ms left shows 6. The auto-release fires at 7 s and cancels the timer
            // first, so onFinish normally runs only if that release is skipped.
            countDownTimer = new CountDownTimer(8000, 1000) {
                public void onTick(long millisUntilFinished) {
                    long secondsRemaining = millisUntilFinished / 1000;
                    timeRemaining.setText(String.valueOf(secondsRemaining));
                }

                public void onFinish() {
                    timeRemaining.setVisibility(View.GONE);
                }
            };

            final Animation vanish = AnimationUtils.loadAnimation(getActivity(), R.anim.vanish);
            final FloatingActionButton fab_mic = MainActivity.fab_mic;

            // Recordings go in the app's internal files directory; this path and the file name are
            // handed to MessageReceiverList.
            mFilePath = getActivity().getFilesDir().getAbsolutePath();

            fab_mic.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(final View v, final MotionEvent motionEvent) {


                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                        // On press, the button starts its vanish animation and the beep starts
                        // playing, before any recording.
                        fab_mic.startAnimation(vanish);
                        mPlayer = MediaPlayer.create(getActivity(), R.raw.bip);
                        mPlayer.start();
                        // The name is the stored account plus the hash of the current Date, so
                        // account "bob" with hash 12345 gives "bob12345.3gp".
                        mFileName = prefs.getString("account", null) + new Date().hashCode() + ".3gp";
                        // Marks this press as active; every release sets it back to true, which is
                        // what the completion listener and the release branch check.
                        ignore = false;

                        // Recording starts only after the bip has finished playing, so the bip
                        // itself is not in the file, and not at all if the button was released
                        // during the bip.
                        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                // A release during the beep has already set ignore to true, so no
                                // timer, countdown or recording is started for that press.
                                if (ignore) {
                                    return;
                                }

                                // Simulate releasing the button once the maximum recording time is reached
                                Handler mHandler = new Handler();
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After 7000 ms a synthetic ACTION_UP is sent to the
                                        // button, so the normal release branch stops the recording
                                        // and opens the receiver list. If the user already let go,
                                        // ignore is true and this event only returns false.
                                        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0));
                                    }
                                }, 7000);

                                timeRemaining.setVisibility(View.VISIBLE);
                                timeRemaining.setText("7");
                                // The countdown label is shown and reset to 7 only once recording
                                // is about to begin.
                                countDownTimer.start();

                                startRecording();
                            }
                        });

                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // Only the first release of a press is acted on, whether it comes from the
                        // user or from the delayed synthetic event.
                        if (!ignore) {
                            stopRecording();

                            timeRemaining.setVisibility(View.GONE);
                            countDownTimer.cancel();
                            Intent intent = new Intent(getActivity(), MessageReceiverList.class);
                            intent.putExtra("mFilePath", mFilePath);
                            intent.putExtra("mFileName", mFileName);
                            intent.putExtra("auth_token", mAuthToken);
                            // REORDER_TO_FRONT with CLEAR_TOP brings an existing
                            // MessageReceiverList instance forward rather than stacking another.
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                        // Closes the press, so a beep finishing later or the pending synthetic
                        // release does nothing.
                        ignore = true;
                        return false;
                    }

                    // Other actions, such as moves, are forwarded to the button's own handler;
                    // returning true keeps the gesture's later events, including ACTION_UP, coming
                    // to this listener.
                    v.onTouchEvent(motionEvent);
                    return true;
                }

            });
        }
        return rootView;
    }

    private String mFilePath = null;
    private String mFileName = null;

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    private boolean ignore = false;

    /**
     * A new MediaRecorder is built per recording. MediaRecorder needs this order before prepare:
     * audio source, then output format, then output file and encoder. If prepare fails, the stack
     * trace is printed and nothing is recorded.
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFilePath + "/" + mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops, resets and releases the recorder. Any exception, such as stop failing when too little
     * audio was captured, is caught and printed, so the release path still goes on to open the
     * receiver list.
     */
    private void stopRecording() {
        if(mRecorder != null) {
            try {
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen frees the recorder and beep player and nulls both, so stopRecording
        // skips a recorder that is already released.
        super.onPause();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    //method for loading data
    public void reloadFriend(String mAuthToken){
        // Starts a new download with no connectivity check; onActivityResult calls it when the
        // profile screen returns result code 2.
        new LoadingFriendTask(mAuthToken).execute((Void) null);
    }

    public Cursor loadFriendsFromDatabase() {
        // Columns are read by index: 1 account, 2 alarm time, 3 summary, 4 alarm id, 5 photo id, 6
        // firebase token; column 0 is not read.
        Cursor res = myDb.loadFriend();

        // `users` is cleared only when rows exist; an empty table returns null and leaves the
        // current list as it was.
        if (res.getCount() > 0) {
            users.clear();
            while (res.moveToNext()) {
                String account = res.getString(1);
                String alarmTime = res.getString(2);
                String summary = res.getString(3);
                int id_alarm_friend = res.getInt(4);
                String id_photo = res.getString(5);
                String firebase_token = res.getString(6);

                // The int alarm id is widened to Long and the second Alarm argument is null.
                // NextAlarm pairs the alarm with the stored time string that getView later splits
                // on ':'.
                Alarm alarm = new Alarm(Long.valueOf(id_alarm_friend), null, summary);
                NextAlarm nextAlarm = new NextAlarm(alarm, alarmTime);
                User user = new User(account, id_photo, nextAlarm, firebase_token);
                users.add(user);
            }
        } else {
            res = null;
        }
        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 comes from a row tap. RESULT_OK with an "account" extra starts the unfriend
        // request, result 2 reloads the list, and any other result is ignored.
        if (requestCode == 3) {
            // Make sure the request was successful and not canceled
            if(resultCode == Activity.RESULT_OK){
                // The server request uses the returned account, but a successful reply removes
                // `userSelected` locally.
                new UnfriendedTask(prefs.getString("cookie", null), data.getStringExtra("account")).execute((Void) null);
            } else if(resultCode == 2) {
                reloadFriend(prefs.getString("cookie", null));
            }
        }
    }

    /**
     * Keeps its own reference to the list passed in, which is the fragment's `users`, so getView
     * reads the same objects the fragment edits.
     */
    public static class StableArrayAdapter extends ArrayAdapter<User> {

        private List<User> userCollection;
        private ImageLoader mImageLoader;


        public StableArrayAdapter(final Context context, final int textViewResourceId, final List<User> users) {
            super(context, textViewResourceId, users);
            this.userCollection = users;
        }

        /*
         * Called every time when a new item is asked to be rendered.
         * We inflate the XML layout and logic for each item
         * in the list.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The image loader is taken from the request queue singleton on each call.
            mImageLoader = RequestQueueSingleton.getInstance(getContext()).getImageLoader();

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated for every position requested.
            final View rowView = inflater.inflate(R.layout.fragment_contacts, parent, false);


            CircleImageView profilePicture = (CircleImageView) rowView.findViewById(R.id.icon);
            // A null or empty photo id shows the default person icon with 15 px padding; otherwise
            // the id is loaded as a URL through the image loader, and any exception is printed.
            if (userCollection.get(position).getId_photo() == null || userCollection.get(position).getId_photo() == "" || userCollection.get(position).getId_photo().length() == 0) {
                profilePicture.setDefaultImageResId(R.drawable.ic_person_white_48dp);
                profilePicture.setPadding (15,15,15,15);
            } else {
                try {
                    profilePicture.setImageUrl(userCollection.get(position).getId_photo(), mImageLoader);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            TextView textView_account = (TextView) rowView.findViewById(R.id.firstLine);
            textView_account.setText(userCollection.get(position).getAccount());

            TextView textView_nextAlarm = (TextView) rowView.findViewById(R.id.secondLine);
            // With no next alarm or time string, the second line keeps whatever text the row
            // layout defines.
            if(userCollection.get(position).getNextAlarm() != null && userCollection.get(position).getNextAlarm().getDateTostring() != null) {

                String[] time = userCollection.get(position).getNextAlarm().getDateTostring().split(":");
                String hour = time[0];
                String minute = time[1];
                // Pads one-digit minutes, so "7:5" becomes "7:05"; the hour is left as stored.
                if(minute.length() == 1){
                    minute = "0" + minute;
                }

                String alarm_time = hour + ":" + minute;
                String summary = userCollection.get(position).getNextAlarm().getAlarm().getSummary();

                // A non-empty summary is appended, as in "7:05 - Gym"; an empty one shows the time
                // alone.
                if (alarm_time != null && !summary.equals("")) {
                    textView_nextAlarm.setText(alarm_time + " - " + summary);
                } else if (alarm_time != null && summary.equals("")){
                    textView_nextAlarm.setText(alarm_time);
                }
            }
            return rowView;
        }

    }

    /**
     * Fetches the friend list in the background and, on the main thread, rewrites the local friend
     * table and refreshes the list from it.
     */
    public class LoadingFriendTask extends AsyncTask<Void, Void, StringBuffer> {

        private final String mAuthToken;

        public LoadingFriendTask(String authToken) {
            mAuthToken = authToken;
        }

        @Override
        protected StringBuffer doInBackground(Void... params) {
            StringBuffer buffer = null;

            // getString needs the fragment to be attached, so a detached fragment returns null and
            // onPostExecute then only stops the spinner.
            if (isAdded()) {
                try {
                    String url = getString(R.string.server) + "rest/friend/getfriends";

                    // Getting back data(s) about Friend from the return of the web service
                    buffer = downloadUrl(url, mAuthToken);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return buffer;
        }

        /* Downloading Data from URL from getting back return of the web service */
        private StringBuffer downloadUrl(String myurl, String mAuthToken) throws IOException {

            InputStream inputStream = null;
            StringBuffer content;

            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Chunk length 0 selects the default chunk size for the request body stream.
                conn.setChunkedStreamingMode(0);

                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("authToken", mAuthToken);

                // Starts the query
                conn.connect();
                inputStream = conn.getInputStream();

                // Converting the inputStream into a string
                content = ReadIt.readIt(inputStream);

            } finally {
                if (inputStream != null) {
                    // The stream is closed in the finally block, so it is released even when
                    // reading throws.
                    inputStream.close();
                }
            }

            return content;
        }

        @Override
        protected void onPostExecute(StringBuffer content) {
            // Variable data stored of the return of the web service
            if (isAdded() && getActivity() != null && content != null) {

                Gson gson = new Gson();
                // The body is expected to be a JSON array of User objects.
                User[] friends = gson.fromJson(content.toString(), User[].class);

                // The table is emptied and refilled first, and the list is then rebuilt from the
                // database, so the screen shows what was stored rather than the raw parsed
                // objects.
                myDb.deleteFriend();
                for(User friend : friends) {
                    myDb.insertFriend(friend);
                }

                loadFriendsFromDatabase();

                mAdapter.notifyDataSetChanged();
            }
            // Runs on every outcome, including a failed download or a detached fragment, so the
            // refresh spinner never stays on.
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
    }

    /**
     * Sends the unfriend request and, on a 2xx reply, removes the selected friend from the list
     * and the database.
     */
    public class UnfriendedTask extends AsyncTask<Void, Void, Integer> {

        private final String mAuthToken;
        private final String mAccount;

        UnfriendedTask(String auth_token, String account) {
            mAuthToken = auth_token;
            mAccount = account;
        }

        // Sends the unfriend request in the background
        @Override
        protected Integer doInBackground(Void... params) {
            Integer response = null;

            // With no connected network the result stays null, and onPostExecute then does
            // nothing.
            if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
                try {
                    String url = getString(R.string.server) + "rest/friend/unfriend";
                    response = downloadUrl(url, mAuthToken, mAccount);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return response;
        }

        /* Calls the unfriend web service and returns the HTTP response code, or 0 on failure */
        private int downloadUrl(String myurl, String mAuthToken, String mAccount) throws IOException {

            int response = 0;

            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("authToken", mAuthToken);
                conn.setRequestProperty("account", mAccount);

                conn.connect();
                response = conn.getResponseCode();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(Integer response) {
            // Only 200 to 299 counts as success, so 204 removes the friend while 0 or 404 leaves
            // the list and database unchanged.
            if(response != null && response <= 299 && response >= 200) {
                users.remove(userSelected);
                myDb.deleteFriend(userSelected.getAccount());
                mAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
