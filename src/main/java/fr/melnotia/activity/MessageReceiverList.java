/*
 * Lets the user pick friends stored in the local SQLite database as receivers, then sends them the
 * file named by the intent through a chain of background requests. onCreate reads friend rows into
 * User objects, wraps each in a FriendModelForList and shows them through InteractiveArrayAdapter,
 * whose checkboxes keep mCheckedItemsTrue in step with the selection. The send button starts
 * CreateUrlTask; its onPostExecute starts UploadTask, which starts CreateMessageTask, which starts
 * SendMessageTask, each only when the previous response is not null. The activity finishes right
 * after starting the chain, yet the later tasks still read the intent extras auth_token, mFilePath
 * and mFileName and the checked collection from it.
 */
package fr.melnotia.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import fr.melnotia.R;
import fr.melnotia.bean.Alarm;
import fr.melnotia.bean.User;
import fr.melnotia.singleton.RequestQueueSingleton;
import fr.melnotia.singleton.SQLite;
import fr.melnotia.util.CircleImageView;
import fr.melnotia.util.FriendModelForList;
import fr.melnotia.util.MultipartUtility;
import fr.melnotia.util.NextAlarm;
import fr.melnotia.util.ReadIt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessageReceiverList extends AppCompatActivity{

    /**
     * Adapter built over friendsList itself, so models added to that list show up once
     * notifyDataSetChanged is called.
     */
    private InteractiveArrayAdapter mAdapter = null;
    private List<FriendModelForList> friendsList = new ArrayList<FriendModelForList>();
    private SendMessageTask sendMessageTask = null;
    /**
     * Friends whose checkbox is on, kept by the row listener without duplicates; CreateMessageTask
     * hands this same collection object to SendMessageTask, which iterates whatever it holds when
     * its background work runs.
     */
    private Collection<FriendModelForList> mCheckedItemsTrue = new ArrayList<FriendModelForList>();
    private SQLite myDb = null;
    /**
     * Friend cursor from loadFriend; it is read and closed within onCreate.
     */
    private Cursor res;
    /**
     * Users read from the cursor, used only to build friendsList.
     */
    private List<User> users = new ArrayList<User>();
    private ConnectivityManager connectivityManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receiver_listview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ListView listView = (ListView) findViewById(R.id.receiver_listview);
        this.mAdapter = new InteractiveArrayAdapter(getApplicationContext(), friendsList);
        listView.setAdapter(this.mAdapter);

        myDb = SQLite.getInstance(getApplicationContext());

        res = myDb.loadFriend();

        if(res.getCount()>0){

            users.clear();
            // Columns 1 to 6 are read as account, alarm time, summary, alarm id, photo URL and
            // token; column 0 is not read.
            while (res.moveToNext()) {
                String account = res.getString(1);
                String alarmTime = res.getString(2);
                String summary = res.getString(3);
                int id_alarm_friend = res.getInt(4);
                String id_photo = res.getString(5);
                String firebase_token = res.getString(6);

                // The Alarm carries only the friend's alarm id and summary, and the time string
                // goes into NextAlarm, so every User built here is given a NextAlarm object.
                Alarm alarm = new Alarm(Long.valueOf(id_alarm_friend), null, summary);
                NextAlarm nextAlarm = new NextAlarm(alarm, alarmTime);
                User user = new User(account, id_photo, nextAlarm, firebase_token);
                users.add(user);
            }
            mAdapter.notifyDataSetChanged();
        }
        res.close();

        Button sendFlatBtn = (Button) findViewById(R.id.send_flatbutton);
        sendFlatBtn.setText(getString(R.string.send));

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // friendsList is filled only after all users are read, so the notify call below is what
        // makes these rows appear.
        for(int i = 0; users.size()>i; i++){
            FriendModelForList friendModelForList = new FriendModelForList(users.get(i));
            this.friendsList.add(friendModelForList);

        }
        mAdapter.notifyDataSetChanged();

        sendFlatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sending only starts when there is an active, connected network.
                if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {

                    CreateUrlTask createUrlTask = new CreateUrlTask();
                    createUrlTask.execute((Void) null);

                    // The activity closes straight after starting the chain; the tasks keep
                    // running as inner classes of this instance.
                    MessageReceiverList.this.finish();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                    // Without a connection nothing is sent; the user is told and the screen
                    // closes.
                    MessageReceiverList.this.finish();
                }
            }
        });
    }

    //region inner class InteractiveArrayAdapter
    public class InteractiveArrayAdapter extends ArrayAdapter<FriendModelForList> {
        private final List<FriendModelForList> list;

        private ImageLoader mImageLoader;

        public InteractiveArrayAdapter(Context context, List<FriendModelForList> list) {
            super(context, R.layout.rowbuttonlayout, list);
            this.list = list;
        }


        /**
         * Builds or reuses a row. A new row gets a ViewHolder and its checkbox listener once; on
         * every call the checkbox tag is pointed at this position's model, then picture, account,
         * alarm line and check state are bound again.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            this.mImageLoader = RequestQueueSingleton.getInstance(MessageReceiverList.this.getApplicationContext()).
                    getImageLoader();

            View view = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.rowbuttonlayout, parent, false);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.checkbox = (CheckBox) view.findViewById(R.id.check_receiver);
                viewHolder.checkbox.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.checkbox
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                // The model comes from the checkbox tag rather than the captured
                                // position, because the tag is moved to another model each time
                                // the row is recycled.
                                FriendModelForList element = (FriendModelForList) viewHolder.checkbox.getTag();
                                element.setSelected(buttonView.isChecked());
                                // Only keep currently checked friends as receivers, without duplicates
                                if (buttonView.isChecked()) {
                                    if (!mCheckedItemsTrue.contains(element)) {
                                        mCheckedItemsTrue.add(element);
                                    }
                                } else {
                                    mCheckedItemsTrue.remove(element);
                                }
                            }
                        });
                view.setTag(viewHolder);
                viewHolder.checkbox.setTag(list.get(position));
            } else {
                view = convertView;
                ((ViewHolder) view.getTag()).checkbox.setTag(list.get(position));
            }
            // A recycled row is bound again, so it shows this position's friend
            CircleImageView profilePicture = (CircleImageView)view.findViewById(R.id.icon_receiver);

            // A photo value that is non-null and has a length is loaded as a URL through the
            // shared Volley ImageLoader; otherwise the default person icon is shown.
            if(this.list.get(position).getUser().getId_photo() != null
                    && this.list.get(position).getUser().getId_photo() != ""
                    && this.list.get(position).getUser().getId_photo().length() != 0){
                try {
                    profilePicture.setImageUrl(list.get(position).getUser().getId_photo(),
                            mImageLoader);
                } catch
                        (Exception e) {
                    e.printStackTrace();
                }
            } else {
                profilePicture.setDefaultImageResId(R.drawable.ic_person_white_48dp);
                // A recycled row drops the previous friend's picture
                profilePicture.setImageUrl(null, mImageLoader);
            }

            TextView textView_account = (TextView) view.findViewById(R.id.firstLine_receiver);
            textView_account.setText(list.get(position).getUser().getAccount());
            TextView textView_nextAlarm = (TextView) view.findViewById(R.id.secondLine_receiver);
            textView_nextAlarm.setText("");

            if(list.get(position).getUser().getNextAlarm()!= null){
                if(list.get(position).getUser().getNextAlarm().getDateTostring()!= null){
                    // The time string is split on colons and the minute padded to two digits, e.g.
                    // "7:5" becomes hour "7", minute "05", shown as "7:05"; the hour is not
                    // padded.
                    String[] time = list.get(position).getUser().getNextAlarm().getDateTostring().split(":");
                    String hour = time[0];
                    String minute = time[1];

                    if(minute.length()==1){
                        minute = "0"+minute;
                    }

                    String alarm_time = hour+":"+minute;
                    String summary = list.get(position).getUser().getNextAlarm().getAlarm().getSummary();

                    // With a non-empty summary the line reads e.g. "7:05 - Work"; with an empty
                    // summary only the time is shown.
                    if (alarm_time != null && !summary.equals("")) {
                        textView_nextAlarm.setText(alarm_time + " - " + summary);
                    } else if (alarm_time != null && summary.equals("")) {
                        textView_nextAlarm.setText(alarm_time);
                    }
                }
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            // The check state is set last, after the tag points at this model, so a listener call
            // it triggers updates this friend and mCheckedItemsTrue consistently.
            holder.checkbox.setChecked(list.get(position).isSelected());
            return view;
        }

        /**
         * Only checkbox is assigned by getView.
         */
        class ViewHolder {
            protected Button button;
            protected CheckBox checkbox;
            protected User user;
        }

    }
    //endregion


    public class UploadTask extends AsyncTask<Void, Void, StringBuffer> {

        /**
         * URL returned by CreateUrlTask, with quotes removed, to which the file is posted.
         */
        private final String mUrl;

        public UploadTask(String url){
            mUrl = url;
        }

        @Override
        protected StringBuffer doInBackground(Void... params) {

            StringBuffer response = null;

            try {
                // An IOException leaves the response null, which stops the chain in onPostExecute.
                response = downloadUrl(mUrl);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;

        }

        private StringBuffer downloadUrl(String myurl) throws IOException {

            MultipartUtility multipart = new MultipartUtility(myurl, "UTF-8");
            // The file path and name come from the intent that opened this activity and are joined
            // with a slash.
            String mFilePath = getIntent().getStringExtra("mFilePath");
            String mFileName = getIntent().getStringExtra("mFileName");

            multipart.addFilePart("myfile", new File(mFilePath + "/" + mFileName));

            // The reply lines are concatenated without separators, e.g. ["ab", "cd"] becomes
            // "abcd".
            List<String> response = multipart.finish();

            StringBuffer responseString = new StringBuffer();

            for (String line : response) {
                responseString.append(line);
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(StringBuffer content) {
            if(content != null){
                // The trimmed upload reply becomes the key sent when the message is created.
                CreateMessageTask createMessageTask = new CreateMessageTask(getIntent().getStringExtra("auth_token"), content.toString().trim());
                createMessageTask.execute((Void) null);
            }
        }
    }
    /**
     * Asks the upload_url server for a fresh upload URL and starts UploadTask with it.
     */
    public class CreateUrlTask extends AsyncTask<Void, Void, StringBuffer> {


        @Override
        protected StringBuffer doInBackground(Void... params) {

            StringBuffer response = null;

            try {
                String server = getString(R.string.upload_url);
                response = downloadUrl(server);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;

        }

        private StringBuffer downloadUrl(String myurl) throws IOException {

            InputStream is = null;

            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both connect and read time out after 30 seconds; a timeout surfaces as an
                // IOException and yields a null result.
                conn.setReadTimeout(30000 /* milliseconds */);
                conn.setConnectTimeout(30000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("message", "message");
                conn.setDoInput(true);
                conn.connect();

                is = conn.getInputStream();

                // The finally block closes the input stream whether reading succeeds or throws.
                return ReadIt.readIt(is);

            }

            finally {
                if (is != null) {
                    is.close();
                }
            }
        }

        @Override
        protected void onPostExecute(StringBuffer content) {
            if(content != null){
                JsonParser jsonParser = new JsonParser();
                JsonElement jsonElement = jsonParser.parse(content.toString());
                // The reply must be a JSON object with a "url" member; its string value is the
                // upload target.
                String newUrl = jsonElement.getAsJsonObject().get("url").getAsString();

                // Any double-quote characters left in the value are removed before it is used as a
                // URL.
                UploadTask u = new UploadTask(newUrl.replace("\"",""));
                u.execute((Void)null);
            }
        }

    }

    //region inner class CreateMessageTask
    public class CreateMessageTask extends AsyncTask<Void, Void, StringBuffer> {
        /**
         * Registers the uploaded file with the server as a message and returns the message id from
         * the reply.
         */
        private final String mMsgKey;
        private final String mAuthToken;

        public CreateMessageTask(String authToken, String key) {
            mAuthToken = authToken;
            mMsgKey = key;
        }

        @Override
        protected StringBuffer doInBackground(Void... params) {

            StringBuffer response = null;

            try {
                String server = getString(R.string.server) + "rest/message/createmessage";
                response = downloadUrl(server, mAuthToken, mMsgKey);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;

        }

        private StringBuffer downloadUrl(String myurl, String mAuthToken, String mMsgKey) throws IOException {

            InputStream is = null;

            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Auth token and key travel as request headers; no body is written, despite the
                // form content type.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("authToken", mAuthToken);
                conn.setRequestProperty("key", mMsgKey);

                conn.connect();

                is = conn.getInputStream();

                return ReadIt.readIt(is);

            }

            finally {
                if (is != null) {
                    is.close();
                }
            }
        }

        @Override
        protected void onPostExecute(StringBuffer content) {
            if(content != null){

                // The "sent" toast appears once the message is created, before the per-friend
                // requests run.
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.sent),
                        Toast.LENGTH_SHORT).show();

                // The trimmed reply is used as the message id for every receiver, and the task is
                // kept in the activity field.
                sendMessageTask = new SendMessageTask(mAuthToken,
                        mCheckedItemsTrue,
                        content.toString().trim());
                sendMessageTask.execute((Void) null);
            }
        }
    }
    //endregion

    //region inner class SendMessageTask
    public class SendMessageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Sends the created message to each checked friend with its own POST request.
         */
        private final String mId;
        private final String mAuthToken;
        private final Collection<FriendModelForList> mCheckedItemsTrue;

        SendMessageTask(String authToken,
                        Collection<FriendModelForList> checkedItemsTrue,
                        String id){
            mAuthToken = authToken;
            mCheckedItemsTrue = checkedItemsTrue;
            mId = id;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String server = getString(R.string.server) + "rest/message/sendmessage";
                downloadUrl(server, mCheckedItemsTrue, mId, mAuthToken);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        private void downloadUrl(String myurl,  Collection<FriendModelForList> mCheckedItemsTrue, String mId, String mAuthToken) throws IOException {

            // The collection parameter shadows the activity field of the same name; it is the one
            // passed to the constructor.
            for (FriendModelForList friendModelForList : mCheckedItemsTrue) {
                // Friends whose user has no next alarm get no request.
                if (friendModelForList.getUser().getNextAlarm() != null) {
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
                        conn.setRequestProperty("id_message", mId);
                        conn.setRequestProperty("account", friendModelForList.getUser().getAccount());
                        // A chunk length of 0 lets the connection pick its default chunk size.
                        conn.setChunkedStreamingMode(0);

                        conn.connect();

                        // Reading the response code makes the request go out and waits for the
                        // status, which is then ignored.
                        conn.getResponseCode();
                        conn.disconnect();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

        }

    }
    //endregion

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar home arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
