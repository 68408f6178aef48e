/*
 * Shows the user's alarms from the local SQLite store in a RecyclerView and keeps them in step
 * with a REST server and with AlarmManager. Adding goes through the '+' button, a time picker and
 * CreateAlarmTask, which posts the time, reads back the new alarm id, schedules an AlarmReceiver
 * broadcast, inserts the row locally and pushes a Firebase notification to friends. Each row's
 * switch, checkbox, delete icon and summary start their own AsyncTask and mirror the change in the
 * database and in mAlarms. The fragment and its adapter share mAlarms and mPendingIntents, which
 * are read by index together. onAttach must have run before these paths, because several of them
 * end in the activity callback.
 */
package fr.melnotia.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import fr.melnotia.R;
import fr.melnotia.activity.MainActivity;
import fr.melnotia.bean.Alarm;
import fr.melnotia.bean.User;
import fr.melnotia.receiver.AlarmReceiver;
import fr.melnotia.receiver.MessageReceiver;
import fr.melnotia.singleton.SQLite;
import fr.melnotia.util.AlarmModelForList;
import fr.melnotia.util.NextAlarm;
import fr.melnotia.util.ReadIt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

// Class for fragment containing all alarms

public class AlarmsFragment extends Fragment {

    /**
     * Set in onAttach from the hosting activity; called after a create, a clear, and through mRun
     * after delete and state updates.
     */
    private OnAlarmListener mCallback;

    private AlarmManager alarmManager;
    private ConnectivityManager connectivityManager;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;

    /**
     * Hour and minute picked in the time dialog, kept until CreateAlarmTask.onPostExecute
     * schedules them; a second pick before the first task finishes overwrites both.
     */
    private int hourPrompt, minutePrompt;

    /**
     * This same list instance is handed to RecyclerAdapter, so adding, removing or clearing here
     * changes what the adapter shows; a notify call has to follow each change.
     */
    private List<AlarmModelForList> mAlarms = null;

    /**
     * Time text built in the picker as hour plus two-digit minute, e.g. 7 and 5 give "7:05"; the
     * hour is not padded here.
     */
    private String mAlarmTime;
    private CreateAlarmTask createAlarmTask = null;
    /**
     * Cached so onCreateView inflates and wires everything only once per fragment instance; later
     * calls just return this view.
     */
    private View rootView = null;

    private SQLite myDb = null;

    /**
     * Cursor from the last loadAlarm call; reloadAlarm closes it after reading every row.
     */
    private Cursor res = null;

    /**
     * Kept in step with mAlarms: the entry at index i is the broadcast for the row at index i,
     * created with the alarm's id as request code. Deleting a row removes from both lists at the
     * same index.
     */
    private List<PendingIntent> mPendingIntents = null;
    /**
     * The broadcast most recently scheduled by CreateAlarmTask; the row switch handler also reads
     * it when it re-arms an alarm.
     */
    private PendingIntent pendingIntent;

    /**
     * Activity context captured in onCreateView before the adapter is built, because the adapter
     * constructor uses it to get the SQLite singleton.
     */
    private Context fa;

    /**
     * Set to the current time when '+' is tapped, then moved to the picked time in
     * CreateAlarmTask.onPostExecute, so its date comes from the tap.
     */
    private Calendar calendar;

    /**
     * Opened in onCreateView; holds the auth token under "cookie", the user's "account", and the
     * per-time repeat flags written by the row checkbox.
     */
    private SharedPreferences prefs;

    /**
     * Shared by the delete and state tasks: each removes any pending mRun before posting a new
     * one, so a burst of updates produces one callback.
     */
    private Handler mHandler;
    private Runnable mRun;

    // Layout instructions for fragment
    private ProgressBar progressBar;
    private ImageView alarmImg;
    private TextView alarmText;

    /**
     * The hosting activity has to implement this; onAttach turns a missing implementation into a
     * ClassCastException with a readable message.
     */
    public interface OnAlarmListener {
        void onAlarmCreated();
    }

    /**
     * The view and every listener are built only when rootView is still null, so returning to the
     * tab keeps the same list, adapter and state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Avoid having a new view each time the tab is clicked
        if (rootView == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.fragment_alarms, container, false);

            // Retrieving system services and layout widgets from XML
            alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarAlarm);

            // Created before the adapter and before reloadAlarm, both of which hold or fill this
            // instance.
            mAlarms = new ArrayList<>();

            fa = getActivity();

            // Handler to notify MainActivity through the callback after a server update
            mHandler = new Handler();
            // The Handler was created on the main thread, so this callback runs there even when
            // posted from an AsyncTask's onPostExecute.
            mRun = new Runnable() {
                @Override
                public void run() {
                    mCallback.onAlarmCreated();
                }
            };

            // if no alarms : display a message
            alarmImg = (ImageView) rootView.findViewById(R.id.alarm_img);
            alarmText = (TextView) rootView.findViewById(R.id.alarm_text);
            // The empty-state icon and text both stay in the layout; they are only made visible
            // when there are no alarms.
            alarmText.setText(getString(R.string.alarmText));

            // Color the icon and text when user taps on it
            // Return to initial color when user releases it
            alarmImg.setOnTouchListener(new View.OnTouchListener() {
                // Pressing tints both views with the highlight colour; releasing restores the
                // colour that matches the current night mode.
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Every action except ACTION_UP is forwarded to the view by hand and reported
                    // as consumed. On ACTION_UP, returning false lets the view process the release
                    // itself.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        //click on image
                        alarmImg.setColorFilter(Color.parseColor("#F06292"));
                        //click on text
                        alarmText.setTextColor(Color.parseColor("#F06292"));
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        //released
                        if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                            // Outside night mode the resting colour is gray; in night mode a
                            // lighter colour is used instead.
                            alarmImg.setColorFilter(Color.GRAY);
                            alarmText.setTextColor(Color.GRAY);
                        } else {
                            alarmImg.setColorFilter(Color.parseColor("#B2C7E0"));
                            alarmText.setTextColor(Color.parseColor("#B2C7E0"));
                        }
                        // Returning false on release lets the ImageView run its own release
                        // handling, such as a click.
                        return false;
                    }
                    view.onTouchEvent(motionEvent);
                    return true;
                }
            });

            // The token read here is captured by the adapter and by every CreateAlarmTask built
            // from this listener; a later change of the preference is not seen by them. It is null
            // when nothing is stored.
            prefs = getActivity().getSharedPreferences("OlySec", Context.MODE_PRIVATE);
            final String mAuthToken = prefs.getString("cookie", null);

            // SQLite is a singleton, so the adapter's SQLite.getInstance call gets the same
            // database.
            myDb = SQLite.getInstance(getActivity());

            // Must exist before reloadAlarm, which appends one PendingIntent per loaded row.
            mPendingIntents = new ArrayList<>();

            // Rows never change the RecyclerView's own size, which lets it skip layout passes when
            // items change.
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            // Built after mAlarms and fa are set, since its constructor and bindings use both.
            mAdapter = new RecyclerAdapter(mAlarms, mAuthToken);
            mRecyclerView.setAdapter(mAdapter);

            // Reload existing alarms into the adapter
            // if none : show a message
            reloadAlarm();
            // Loaded rows are already in mAlarms here, so the empty message only shows when the
            // database has no alarms.
            if (mAlarms.isEmpty()) {
                alarmImg.setVisibility(View.VISIBLE);
                alarmText.setVisibility(View.VISIBLE);
            }

            //Update UI with changes in the dataset
            mAdapter.notifyItemInserted(mAlarms.size());
            // reloadAlarm already called notifyDataSetChanged; these calls start at index size,
            // past the last row.
            mAdapter.notifyItemRangeChanged(mAlarms.size(), mAlarms.size());

            // Listener for the '+' button in main activity
            FloatingActionButton fab_add_alarm = MainActivity.fab_add_alarm;
            // The button is a static field of MainActivity; its click listener is set here once,
            // when the view is first built.
            fab_add_alarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Get the current time
                    calendar = Calendar.getInstance();

                    // Create and show the picker
                    TimePickerDialog mTimePicker;
                    // The dialog opens at the current hour and minute; the last argument false
                    // asks for 12-hour display, while the callback still gets 0 to 23 hours.
                    mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Creation needs the server to hand back the alarm id, so nothing is
                            // stored or scheduled while offline; only a toast is shown.
                            if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
                                //Take the time selected by user
                                hourPrompt = hourOfDay;
                                minutePrompt = minute;

                                //Parsing
                                String minuteString;
                                // Pads the minute to two digits, e.g. 9:05 instead of 9:5;
                                // onBindViewHolder pads the hour later.
                                if (minute < 10) {
                                    minuteString = "0" + String.valueOf(minute);
                                } else {
                                    minuteString = String.valueOf(minute);
                                }
                                mAlarmTime = String.valueOf(hourOfDay) + ":" + minuteString;

                                // New alarms start with no repetition and no summary; both can be
                                // set afterwards from the row.
                                String mFrequency = "";

                                //Create default summary
                                String mSummary = "";

                                //Launch createAlarmTask to store alarm on the server
                                createAlarmTask = new CreateAlarmTask(mAuthToken, mAlarmTime, mSummary, mFrequency);
                                // The task runs the POST off the main thread; all scheduling waits
                                // for its onPostExecute.
                                createAlarmTask.execute((Void) null);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                    mTimePicker.show();
                }
            });
        }
        // Returned even on repeat calls, so the fragment keeps one view across tab switches.
        return rootView;
    }

    /**
     * Runs before onCreateView, so mCallback is set before any listener built there can use it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Communicate with MainActivity using callback
        try {
            // getActivity is already set after super.onAttach; the cast fails if the activity does
            // not implement the listener.
            mCallback = (OnAlarmListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnAlarmListener");
        }
    }

    /**
     * Rebuilds mAlarms from the database and appends one PendingIntent per row; it clears mAlarms
     * but leaves mPendingIntents as it is, so callers rely on that list being empty beforehand.
     */
    public void reloadAlarm() {
        // Columns are read by position: 0 id, 1 time, 2 summary, 3 frequency, 4 isActive, 5
        // isRepeated.
        res = myDb.loadAlarm();
        mAlarms.clear();
        while (res.moveToNext()) {
            // The id column is read as an int and widened to long, so ids here fit in 32 bits.
            Long id_alarm = (long) res.getInt(0);
            String alarm_time = res.getString(1);
            String alarm_summary = res.getString(2);
            String frequency = res.getString(3);
            int isActive = res.getInt(4);
            int isRepeated = res.getInt(5);

            AlarmModelForList alarmModelForList = new AlarmModelForList(id_alarm, alarm_time, alarm_summary, frequency, isActive, isRepeated);
            mAlarms.add(alarmModelForList);

            //Set up pending intents and add them to the list
            Intent intent = new Intent(getActivity(), AlarmReceiver.class);
            intent.putExtra("state", true);
            // Position extra is the row's index in mAlarms; the request code is the alarm's id.
            intent.putExtra("position", mAlarms.size()-1);
            intent.putExtra("alarmId", id_alarm);
            // getBroadcast with flags 0 returns the PendingIntent already registered for this
            // request code and receiver or makes a new one; nothing is scheduled here, the handles
            // serve later cancel calls.
            mPendingIntents.add(PendingIntent.getBroadcast(getActivity(), id_alarm.intValue(), intent, 0));
        }
        // Closed after the loop because the rows are fully copied into the models.
        res.close();
        //Update UI with changes in the dataset
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The callback fires right away, before ClearTask has reached the server or the local rows are
     * removed.
     */
    public void clearAlarm() {

        //Cleared on the server, then on the phone when online
        new ClearTask(prefs.getString("cookie", null)).execute((Void) null);

        //Send cleared signal to MainActivity
        mCallback.onAlarmCreated();
    }

    /**
     * Returns true when the device was online and the request was attempted, even if it failed;
     * onPostExecute then clears everything locally.
     */
    public class ClearTask extends AsyncTask<Void, Void, Boolean> {

        private final String mAuthToken;

        ClearTask(String authToken) {
            mAuthToken = authToken;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Checked on the background thread; offline it only shows a toast and returns false.
            if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
                try {
                    // getString reads fragment resources here, on the worker thread.
                    String urlString = getString(R.string.server) + "rest/alarm/clearalarm";
                    downloadUrl(urlString, mAuthToken);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // downloadUrl catches every exception itself, so this true is returned whether or
                // not the server accepted the clear.
                return true;
            } else {
                // Toasts must be shown from the UI thread
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return false;
        }

        // Offline nothing is cleared, as a row's delete
        @Override
        protected void onPostExecute(Boolean sent) {
            // Cancels every scheduled broadcast before emptying both lists, so no alarm is left
            // armed without a row.
            if (sent) {
                for (PendingIntent pendingIntent : mPendingIntents) {
                    alarmManager.cancel(pendingIntent);
                }
                mPendingIntents.clear();
                mAlarms.clear();
                // The no-argument deleteAlarm removes all alarm rows, matching the cleared list.
                myDb.deleteAlarm();
                mAdapter.notifyDataSetChanged();
                // Shows the empty-state message, since the list is now empty.
                alarmImg.setVisibility(View.VISIBLE);
                alarmText.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(),getString(R.string.cleared),Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Sends only headers; no body is written. The response code is read and dropped, and every
         * exception is caught here, so nothing reaches the caller.
         */
        private void downloadUrl(String myurl, String mAuthToken) throws IOException {
            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                //Millisecond before timeout
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The auth token travels as a request header, as in every server call in this
                // fragment.
                conn.setRequestProperty("authToken", mAuthToken);

                //Starts query
                conn.connect();
                // getResponseCode makes the request go out and waits for the reply; without it the
                // POST may not be sent.
                conn.getResponseCode();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Function to push notification with firebase to friends
    public void notifyFriends() {
        // Reads friends by column position: 1 account, 2 alarm time, 3 summary, 4 alarm id, 5
        // photo id, 6 Firebase token.
        Cursor res = myDb.loadFriend();
        List<User> users = new ArrayList<>();
        // With no friend rows no task is started; the cursor is still closed below.
        if (res.getCount() > 0) {
            while (res.moveToNext()) {
                String account = res.getString(1);
                String alarmTime = res.getString(2);
                String summary = res.getString(3);
                int id_alarm_friend = res.getInt(4);
                String id_photo = res.getString(5);
                String firebase_token = res.getString(6);

                Alarm alarm;
                User user;
                // Only id and summary are kept for the friend's alarm; the middle argument is
                // null.
                alarm = new Alarm((long) id_alarm_friend, null, summary);
                NextAlarm nextAlarm = new NextAlarm(alarm, alarmTime);
                user = new User(account, id_photo, nextAlarm, firebase_token);
                users.add(user);
            }
            // Sends one push per collected user in the background; the users are built on the
            // calling thread.
            new NotifyFriendsTask(users).execute((Void) null);
        }
        res.close();
    }

    /**
     * Sends a Firebase push to each friend except the current account; results and errors are only
     * logged.
     */
    public class NotifyFriendsTask extends AsyncTask<Void, Void, Void> {
        private final List<User> mUsers;

        NotifyFriendsTask(List<User> users) {
            mUsers = users;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Target URL comes from resources; the Firebase server key is sent in the
                // Authorization header below.
                String url = getString(R.string.push_url);
                downloadUrl(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        private void downloadUrl(String myurl) throws IOException {
            // Each user gets its own connection and try block, so one failed send does not stop
            // the rest.
            for (User u : mUsers) {
                // Entries whose account equals the stored "account" are skipped, so the user does
                // not notify themself.
                if (!prefs.getString("account", null).equals(u.getAccount())) {
                    try {
                        // Payload shape: a "notification" object with "body" and "tag", plus "to"
                        // holding the friend's device token.
                        JSONObject obj = new JSONObject();

                        final JSONObject child = new JSONObject();
                        child.put("body", prefs.getString("account", null) + " " + getString(R.string.create_alarm_message) + " !");
                        child.put("tag", "alarm");
                        obj.put("notification", child);

                        obj.put("to", u.getFirebaseToken());

                        URL url = new URL(myurl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                        //Millisecond before timeout
                        conn.setReadTimeout(10000 /* milliseconds */);
                        conn.setConnectTimeout(15000 /* milliseconds */);
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("Authorization", "key=" + getString(R.string.firebase_key));

                        // Opening the output stream connects implicitly, so the connect call below
                        // does nothing more.
                        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                        writer.write(obj.toString());
                        writer.close();

                        //Start query
                        conn.connect();
                        // Reading the status waits for the push service's reply; the code itself
                        // is ignored.
                        conn.getResponseCode();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Posts a new alarm, expects the new alarm id as the response text, then schedules, stores and
     * announces it on the main thread.
     */
    public class CreateAlarmTask extends AsyncTask<Void, Void, StringBuffer> {

        private final String mAuthToken;
        private final String mAlarmTime;
        private final String mSummary;
        private final String mFrequency;

        /**
         * Values are copied into final fields because doInBackground and onPostExecute run later
         * on other threads.
         */
        public CreateAlarmTask(String authToken, String alarmTime, String summary, String frequency) {
            mAuthToken = authToken;
            mAlarmTime = alarmTime;
            mSummary = summary;
            mFrequency = frequency;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Show progressbar
            alarmImg.setVisibility(View.GONE);
            // The empty-state views are hidden while the request runs and are not shown again by
            // this task.
            alarmText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected StringBuffer doInBackground(Void... params) {
            try {
                // Any IOException, including one thrown for an HTTP error status, ends with null,
                // which makes onPostExecute only hide the progress bar.
                String url = getString(R.string.server) + "rest/alarm/createalarm";
                return downloadUrl(url, mAuthToken, mAlarmTime, mSummary, mFrequency);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        //Get results in response stream, returns content of page
        private StringBuffer downloadUrl(String myurl, String mAuthToken, String mAlarmTime, String mSummary, String mFrequency) throws IOException {
            // Time, summary and frequency are sent as headers. getInputStream throws for an error
            // status, so only a successful response is read into the buffer.
            InputStream is = null;
            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                //Millisecond before timeout
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("authToken", mAuthToken);
                // The "H:MM" string goes to the server as it is; the hour is not padded.
                conn.setRequestProperty("alarm_time", mAlarmTime);
                conn.setRequestProperty("summary", mSummary);
                conn.setRequestProperty("frequency", mFrequency);

                //Starts query
                conn.connect();
                is = conn.getInputStream();
                // The response code is read but not checked; the earlier stream read already
                // failed for error codes.
                conn.getResponseCode();

                //Gets stream in string variable
                return ReadIt.readIt(is);

            } finally {
                //Closes Stream
                if (is != null) {
                    // Closed in finally so the stream is released even when ReadIt throws.
                    is.close();
                }
            }
        }

        //Schedule the created alarm and store it locally
        @Override
        protected void onPostExecute(final StringBuffer contentAsString) {

            //Remove progressbar
            progressBar.setVisibility(View.GONE);

            // A null result means the request failed; then nothing is scheduled or stored.
            if (contentAsString != null) {
                //Send created signal to MainActivity
                mCallback.onAlarmCreated();

                //Set intent and start it in receiver
                Intent alarmIntent = new Intent(getActivity(), AlarmReceiver.class);
                alarmIntent.putExtra("state", true);
                // The current size equals the index the new row gets once it is appended below.
                alarmIntent.putExtra("position", mAlarms.size());
                // The body must be a decimal id, possibly with surrounding whitespace; e.g. "42\n"
                // trims to 42.
                alarmIntent.putExtra("alarmId", Long.valueOf(contentAsString.toString().trim()));

                //Set clock to match with alarm time prompted by user
                calendar.set(Calendar.HOUR_OF_DAY, hourPrompt);
                calendar.set(Calendar.MINUTE, minutePrompt);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                //Add 1day if user set an old alarm time
                if (calendar.compareTo(Calendar.getInstance()) <= 0) {
                    // E.g. picked 06:30 while it is 22:00: today's 06:30 has passed, so it moves
                    // to 06:30 tomorrow; a time equal to now also moves.
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                // Request code equals the alarm's id, matching the scheme used in reloadAlarm and
                // by the switch handler, so no other alarm's PendingIntent is handed back.
                pendingIntent = PendingIntent.getBroadcast(getActivity(), Integer.valueOf(contentAsString.toString().trim()), alarmIntent, 0);
                // Appended at the same index the model gets below, so both lists stay aligned.
                mPendingIntents.add(pendingIntent);

                // From API 21 setAlarmClock schedules an exact alarm the system treats as a clock
                // alarm; older devices use set with RTC_WAKEUP, which wakes the device.
                if (Build.VERSION.SDK_INT >= 21) {
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), pendingIntent);
                } else {
                    // RTC_WAKEUP takes wall-clock milliseconds, which is what calendar gives.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }

                // The model is built without an id; it is set just below, before the row is
                // written to the database.
                AlarmModelForList alarm = new AlarmModelForList(mAlarmTime, mSummary, mFrequency, 1, 0);
                mAlarms.add(alarm);

                //Update UI with changes in the dataset
                mAdapter.notifyDataSetChanged();
                // The new row is last, so its index is size minus one.
                int alarmPos = mAlarms.size() - 1;
                mAlarms.get(alarmPos).setId_alarm(Long.valueOf(contentAsString.toString().trim()));

                // Inserted only after the id is set, so the local row carries the server's id.
                myDb.insertAlarm(mAlarms.get(alarmPos));

                //Message 2 minutes before alarm
                Intent i = new Intent(getActivity(), MessageReceiver.class);
                // The request code comes from the current time cut to an int, so each create gets
                // its own message PendingIntent.
                PendingIntent piMessage = PendingIntent.getBroadcast(getActivity(), (int) (System.currentTimeMillis()), i, 0);

                // Moves the calendar two minutes earlier, e.g. an alarm at 07:00 gives 06:58; the
                // message is skipped when that moment is already past.
                calendar.add(Calendar.MINUTE, -2);
                if (calendar.compareTo(Calendar.getInstance()) >= 0) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        // Here the message broadcast is the scheduled operation, and the alarm's
                        // own broadcast serves as the show intent.
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), piMessage);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), piMessage);
                    }
                }
                //Notify friends through Firebase that user created an alarm
                notifyFriends();
            }
        }
    }

    //Custom Adapter for RecyclerView
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

        /**
         * The latest task of each kind is kept in these fields; starting a new one replaces the
         * reference without waiting.
         */
        private UpdateSummaryTask updateSummaryTask = null;
        private DeleteAlarmTask deleteAlarmTask = null;
        private UpdateStateTask updateStateTask = null;
        private UpdateRepeatTask updateRepeatTask = null;

        /**
         * Same singleton as the fragment's myDb, fetched again through fa.
         */
        private SQLite myDb;

        /**
         * The fragment's mAlarms list, not a copy, so both sides see every change.
         */
        private List<AlarmModelForList> mAlarms;
        private final String mAuthToken;

        //For internet connectivity control
        private ConnectivityManager connectivityManager;

        //Constructor
        public RecyclerAdapter(List<AlarmModelForList> alarms, String authToken) {
            // fa has to be set before this constructor runs, which onCreateView does.
            myDb = SQLite.getInstance(fa);
            mAlarms = alarms;
            mAuthToken = authToken;
            // Used by the delete and summary handlers to refuse changes while offline.
            connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        //PROVIDE A REFERENCE TO THE VIEWS FOR EACH DATASET ITEM
        //ITEM USED IN QUESTION : time, switch (1/0), repeat (1/0), delete, summary
        public class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Widgets of one row; they are looked up once per inflated row and reused when the row
             * is recycled.
             */
            public TextView mTime;
            public SwitchCompat mSwitch;
            public CheckBox mCheckBox;
            public TextView mLabel;
            public ImageView mDelete;

            /**
             * The ids come from rowswitchlayout, inflated in onCreateViewHolder.
             */
            public ViewHolder(View v) {
                super(v);
                mTime = (TextView) v.findViewById(R.id.alarm_time);
                mSwitch = (SwitchCompat) v.findViewById(R.id.alarm_switch);
                mCheckBox = (CheckBox) v.findViewById(R.id.repeat_onoff);
                mLabel = (TextView) v.findViewById(R.id.edit_label);
                mDelete = (ImageView) v.findViewById(R.id.delete_alarm);
            }
        }

        //CREATE NEW VIEWS (INVOKED BY THE LAYOUT MANAGER)
        @Override
        public RecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //CREATE A NEW VIEW
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rowswitchlayout, parent, false);

            // attachToRoot false in the inflate above because RecyclerView adds the row itself.
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        //REPLACE THE CONTENTS OF A VIEW (INVOKED BY THE LAYOUT MANAGER)
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            //split time in hours and minutes
            String[] time = mAlarms.get(position).getAlarm_time().split(":");
            // The stored time must contain a colon; e.g. "7:05" splits into "7" and "05".
            String hour = time[0];
            String minute = time[1];

            //parse
            if (hour.length() == 1) {
                // Pads single digits, so "7:5" is shown as "07:05".
                hour = "0" + hour;
            }
            if (minute.length() == 1) {
                minute = "0" + minute;
            }
            final String alarm_time = hour + ":" + minute;

            //show time in formatted way
            holder.mTime.setText(alarm_time);

            //switch for active or inactive alarm
            //get state from db in int
            // The earlier binding's listeners go first, so setting the state fires none of them
            holder.mSwitch.setOnCheckedChangeListener(null);
            // Both listeners are cleared before the states are set, because the checkbox is also
            // set below.
            holder.mCheckBox.setOnCheckedChangeListener(null);
            // Any value other than 0 shows the switch as on.
            if (mAlarms.get(position).getIsActive() == 0) {
                holder.mSwitch.setChecked(false);
            } else {
                holder.mSwitch.setChecked(true);
            }

            // switch change :
            // if turned on, enable alarm at designated hour
            // if turned off, cancel it
            holder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // The listeners use the position captured at bind time; rows after a removal are
                // rebound by notifyItemRangeChanged, which refreshes it.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The Long id is turned into an int through its text, so ids above the int
                    // range throw NumberFormatException.
                    String idString = String.valueOf(mAlarms.get(position).getId_alarm());
                    int idInt = Integer.valueOf(idString);

                    // On: re-arms for the next occurrence of the stored time. Off: cancels the
                    // broadcast. Either way the server, database and list are updated.
                    if (isChecked) {

                        //Turn on
                        String[] time = mAlarms.get(position).getAlarm_time().split(":");
                        String hour = time[0];
                        String minute = time[1];
                        // Integer.valueOf accepts padded or unpadded parts, e.g. "05" gives 5.
                        int hourInt = Integer.valueOf(hour);
                        int minuteInt = Integer.valueOf(minute);

                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hourInt);
                        calendar.set(Calendar.MINUTE, minuteInt);
                        // Only the hour, minute and seconds are set, so the date stays today
                        // unless moved below.
                        calendar.set(Calendar.SECOND, 0);

                        //Add a day if alarm prompted by user is inferior to calendar
                        if (calendar.compareTo(Calendar.getInstance()) <= 0)
                            calendar.add(Calendar.DAY_OF_MONTH, 1);

                        // The server call runs in the background; the local state below changes
                        // without waiting for it.
                        updateStateTask = new UpdateStateTask(mAuthToken, mAlarms.get(position).getId_alarm(), (byte) 1);
                        updateStateTask.execute((Void) null);

                        // The fire intent is rebuilt with request code equal to the alarm's id. With
                        // flags 0, getBroadcast hands back the PendingIntent already registered for
                        // that code and receiver, keeping its original extras, unless turning the
                        // switch off cancelled it; in that case a fresh one carrying these extras
                        // is made. It is kept for the row, so the next off cancels it.
                        mPendingIntents.set(position, PendingIntent.getBroadcast(getActivity(), idInt,
                                new Intent(getActivity(), AlarmReceiver.class).putExtra("state", true)
                                        .putExtra("position", position)
                                        .putExtra("alarmId", mAlarms.get(position).getId_alarm()), 0));

                        //Start an intent when alarm is turned on from being off
                        if (Build.VERSION.SDK_INT >= 21) {
                            // The show intent reuses the fragment's most recently scheduled
                            // broadcast.
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent),
                                    mPendingIntents.get(position));
                        } else {
                            // Before API 21 the broadcast is scheduled with set and RTC_WAKEUP,
                            // like in CreateAlarmTask.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mPendingIntents.get(position));
                        }

                        //Store change in DB
                        myDb.updateAlarmActive(idInt, 1);

                        //Update status in mAlarms list
                        mAlarms.get(position).setIsActive(1);
                    } else {
                        //Turn off
                        updateStateTask = new UpdateStateTask(mAuthToken, mAlarms.get(position).getId_alarm(), (byte) 0);
                        updateStateTask.execute((Void) null);

                        // Cancelling the PendingIntent itself stops AlarmManager from delivering
                        // it and makes the next getBroadcast build a fresh one.
                        mPendingIntents.get(position).cancel();

                        //Store change in DB
                        myDb.updateAlarmActive(idInt, 0);

                        //Update status in mAlarms list
                        mAlarms.get(position).setIsActive(0);
                    }
                }

            });

            //Checkbox for repetition
            if (mAlarms.get(position).getIsRepeated() == 1) {
                // Set while the listener is null, so restoring a recycled row's state sends no
                // update.
                holder.mCheckBox.setChecked(true);
            } else {
                holder.mCheckBox.setChecked(false);
            }

            /**
             * When the CheckBox changes, SharedPref stores:
             * Key=hour+minute Value=true if alarm set for repetition, false otherwise
             */
            final SharedPreferences.Editor editor = prefs.edit();
            // The preference key joins the padded hour and minute, e.g. "07" and "05" give "0705".
            final String finalHour = hour;
            final String finalMinute = minute;

            // Checkbox change :
            // if checked, alarm will repeat every day at designated hour
            holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // commit writes synchronously on the main thread, so the flag is stored
                        // before the server call starts.
                        editor.putBoolean(finalHour + finalMinute, true);
                        editor.commit();
                        // When checked, the frequency "1 2 3 4 5 6 7" is sent to the server.
                        updateRepeatTask = new UpdateRepeatTask(mAuthToken, mAlarms.get(position).getId_alarm(), "1 2 3 4 5 6 7");
                        updateRepeatTask.execute((Void) null);
                        // The local flag is stored as 1, keyed by the alarm id converted to int.
                        myDb.updateAlarmRepeat(Integer.valueOf(mAlarms.get(position).getId_alarm().toString()), 1);
                        mAlarms.get(position).setIsRepeated(1);
                    } else {
                        // Unchecking stores false under the same key rather than removing it.
                        editor.putBoolean(finalHour + finalMinute, false);
                        editor.commit();
                        // An empty frequency string is sent when repetition is turned off.
                        updateRepeatTask = new UpdateRepeatTask(mAuthToken, mAlarms.get(position).getId_alarm(), "");
                        updateRepeatTask.execute((Void) null);
                        myDb.updateAlarmRepeat(Integer.valueOf(mAlarms.get(position).getId_alarm().toString()), 0);
                        mAlarms.get(position).setIsRepeated(0);
                    }
                }
            });

            // delete icon : remove the alarm locally and on the server
            holder.mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletion needs the device to be online; offline nothing is cancelled or
                    // removed, only a toast is shown.
                    if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
                        // Cancelled and removed before mAlarms is touched, at the same index, so
                        // both lists stay aligned.
                        alarmManager.cancel(mPendingIntents.get(position));
                        mPendingIntents.remove(position);
                        //Remove from server
                        if (mAlarms.get(position) != null) {
                            // The server delete runs in the background; its onPostExecute notifies
                            // the activity after a delay.
                            deleteAlarmTask = new DeleteAlarmTask(mAuthToken, mAlarms.get(position).getId_alarm());
                            deleteAlarmTask.execute((Void) null);
                            //Remove from local database
                            myDb.deleteAlarm(Integer.valueOf(mAlarms.get(position).getId_alarm().toString()));
                        }
                        //Remove from list
                        mAlarms.remove(position);
                        //Update UI with changes in the dataset
                        notifyItemRemoved(position);
                        // Rows after the removed one shift up by one and are rebound, so their
                        // listeners capture the new positions.
                        notifyItemRangeChanged(position, mAlarms.size());
                        //if empty : show a message
                        if (mAlarms.isEmpty()) {
                            // The empty-state message appears 500 ms after the last row is
                            // removed, through a Handler on the main thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    alarmImg.setVisibility(View.VISIBLE);
                                    alarmText.setVisibility(View.VISIBLE);
                                }
                            }, 500);
                        }
                    } else {
                        // getActivity is used for the string here as in the other adapter
                        // messages.
                        Toast.makeText(getActivity(), getActivity().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            //Set summary and limit length to 30 char
            holder.mLabel.setText(mAlarms.get(position).getSummary());
            // Limits the summary view to 30 characters.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(30);
            // The filter is set after setText on this view.
            holder.mLabel.setFilters(FilterArray);

            //Receives position and id from ViewHolder when user clicks on summary
            holder.mLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes both the position and the id, since the dialog changes the list by
                    // index and the database and server by id.
                    promptDialog(position, mAlarms.get(position).getId_alarm());
                }
            });
        }

        //RETURN THE SIZE OF THE DATASET (INVOKED BY THE LAYOUT MANAGER)
        @Override
        public int getItemCount() {
            // Follows the shared mAlarms list, so it changes as soon as the fragment adds or
            // removes rows.
            return mAlarms.size();
        }

        // Alert dialog to set the new summary of an alarm
        public void promptDialog(final int position, final Long id) {
            //Instantiate an AlertDialog.Builder with its constructor
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            //Set title and message of the dialog
            builder.setTitle(getActivity().getString(R.string.summary));
            // The EditText is the dialog's only content; its text is read when OK is tapped.
            final EditText input = new EditText(getActivity());
            // TYPE_TEXT_VARIATION_SHORT_MESSAGE is set without a text class flag.
            input.setInputType(InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
            builder.setView(input);

            //Set buttons and their actions
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Offline the summary is left unchanged and only a toast is shown; online the
                    // list, database and server are all updated.
                    if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
                        //Gets input from the EditText as a string
                        String text = input.getText().toString();
                        //Set summary in list
                        mAlarms.get(position).setSummary(text);
                        //Set summary in database
                        myDb.updateAlarmSummary(Integer.valueOf(id.toString()), text);
                        //Update UI with changes in the dataset
                        notifyDataSetChanged();
                        //Set summary server side
                        updateSummaryTask = new UpdateSummaryTask(getActivity().getIntent().getStringExtra("auth_token"), text, id);
                        // This task's token comes from the activity's launch intent extra
                        // "auth_token", not from the "cookie" preference the adapter holds.
                        updateSummaryTask.execute((Void) null);
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            builder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only closes the dialog; nothing is stored.
                    dialog.cancel();
                }
            });

            //Create the AlertDialog and show it
            builder.show();
        }

        //AsyncTask to delete an alarm
        public class DeleteAlarmTask extends AsyncTask<Void, Void, Integer> {

            /**
             * Holds the token and the id of the alarm to delete on the server.
             */
            private final String mAuthToken;
            private final Long mId;

            /**
             * The primitive id is boxed into mId so downloadUrl can call toString on it.
             */
            DeleteAlarmTask(String authToken, long id_alarm) {
                mAuthToken = authToken;
                mId = id_alarm;
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Returns the HTTP status, or 0 when the request could not be made.
                try {
                    String urlString = getActivity().getString(R.string.server) + "rest/alarm/deletealarm";
                    return downloadUrl(urlString, mAuthToken, mId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached only on an IOException, which downloadUrl already catches; 0 stands for
                // no status.
                return 0;

            }

            //Sends the request, returns the response code
            private int downloadUrl(String myurl, String mAuthToken, Long mId) throws IOException {
                // Token and alarm id are sent as headers; no body is written.
                try {
                    URL url = new URL(myurl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    //Millisecond before timeout
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("authToken", mAuthToken);
                    // mId cannot be null here since it comes from a primitive long.
                    conn.setRequestProperty("id_alarm", mId.toString());

                    //Starts query
                    conn.connect();
                    // getResponseCode sends the request and returns the status, e.g. 200.
                    return conn.getResponseCode();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any exception, including a timeout, gives 0.
                return 0;

            }

            //Notify MainActivity after a short delay
            @Override
            protected void onPostExecute(final Integer responseCode) {
                // The status is not checked; the activity is notified whether or not the delete
                // succeeded.
                super.onPostExecute(responseCode);
                // A pending callback is dropped first, so deleting several rows within a second
                // ends in one notification.
                mHandler.removeCallbacks(mRun);
                mHandler.postDelayed(mRun,1000);
            }
        }

        /**
         * Sends a new summary to the server; it has no onPostExecute, so the activity is not
         * notified afterwards.
         */
        public class UpdateSummaryTask extends AsyncTask<Void, Void, Integer> {
            private final String mPrompt;
            private final String mAuthToken;
            private final Long mId;

            /**
             * The primitive id is boxed into mId, as in the other tasks.
             */
            UpdateSummaryTask(String authToken, String prompt, long id_alarm) {
                mAuthToken = authToken;
                mPrompt = prompt;
                mId = id_alarm;
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // The path is appended to the server base string from resources.
                try {
                    String urlString = getActivity().getString(R.string.server)
                            + "rest/alarm/setalarmsummary";
                    return downloadUrl(urlString, mAuthToken, mPrompt, mId);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // 0 means no status was received.
                return 0;
            }

            //Sends the request, returns the response code
            private int downloadUrl(String myurl, String mAuthToken, String mPrompt, Long mId) throws IOException {
                // The summary text itself is sent as a header value.
                try {
                    URL url = new URL(myurl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    //Millisecond before timeout
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("authToken", mAuthToken);
                    // The text goes as typed in the dialog, without encoding.
                    conn.setRequestProperty("summary", mPrompt);
                    conn.setRequestProperty("id_alarm", mId.toString());

                    //Starts query
                    conn.connect();
                    // The returned status is not used by this task.
                    return conn.getResponseCode();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        }

        /**
         * Sends an alarm's active state to the server and, when done, schedules the activity
         * callback.
         */
        public class UpdateStateTask extends AsyncTask<Void, Void, Integer> {
            private final String mAuthToken;
            private final Long mId;
            private final byte mState;

            /**
             * state is 1 when the switch turns on and 0 when it turns off.
             */
            UpdateStateTask(String authToken, long id_alarm, byte state) {
                mAuthToken = authToken;
                mId = id_alarm;
                mState = state;
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // The path is appended to the server base string from resources.
                try {
                    String urlString = getActivity().getString(R.string.server)
                            + "rest/alarm/setalarmstate";
                    return downloadUrl(urlString, mAuthToken, mId, mState);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return 0;
            }

            //Sends the request, returns the response code
            private int downloadUrl(String myurl, String mAuthToken, Long mId, byte state) throws IOException {
                try {
                    URL url = new URL(myurl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    //Millisecond before timeout
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("authToken", mAuthToken);
                    conn.setRequestProperty("id_alarm", mId.toString());
                    // The byte is sent as its decimal text, "0" or "1".
                    conn.setRequestProperty("isActive", String.valueOf(state));

                    //Starts query
                    conn.connect();
                    // The status is returned to onPostExecute, which does not check it.
                    return conn.getResponseCode();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }

            @Override
            protected void onPostExecute(final Integer responseCode) {
                super.onPostExecute(responseCode);
                // A longer, three-second delay than after a delete; toggling several times within
                // it leads to one callback.
                mHandler.removeCallbacks(mRun);
                mHandler.postDelayed(mRun,3000);
            }
        }

        /**
         * Sends an alarm's repetition string to the server; it has no onPostExecute, so the
         * activity is not notified.
         */
        public class UpdateRepeatTask extends AsyncTask<Void, Void, Integer> {
            private final String mFrequency;
            private final String mAuthToken;
            private final Long mId;

            /**
             * frequency is "1 2 3 4 5 6 7" or empty, as set by the row checkbox.
             */
            UpdateRepeatTask(String authToken, long id_alarm, String frequency) {
                mAuthToken = authToken;
                mId = id_alarm;
                mFrequency = frequency;
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // The path is appended to the server base string from resources.
                    String urlString = getActivity().getString(R.string.server)
                            + "rest/alarm/setalarmfrequency";
                    return downloadUrl(urlString, mAuthToken, mId, mFrequency);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return 0;
            }

            //Sends the request, returns the response code
            private int downloadUrl(String myurl, String mAuthToken, Long mId, String frequency) throws IOException {
                try {
                    URL url = new URL(myurl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    //Millisecond before timeout
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("authToken", mAuthToken);
                    conn.setRequestProperty("id_alarm", mId.toString());
                    // An empty string is still sent as a header, which tells the server that
                    // repetition is off.
                    conn.setRequestProperty("frequency", frequency);

                    //Starts query
                    conn.connect();
                    // The status is returned but nothing reads it.
                    return conn.getResponseCode();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any caught exception gives 0, the same value doInBackground returns on
                // IOException.
                return 0;
            }
        }
    }
}
