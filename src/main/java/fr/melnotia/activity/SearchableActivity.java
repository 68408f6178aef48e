/*
 * Shows a live user search: each change of the search text starts an asynchronous content-provider
 * query, and the query handler either refills the shared user list or shows a prompt or no-match
 * placeholder. The list adapter renders rows from that same list object, so the handler only
 * clears and adds users and then notifies the adapter. Tapping a row opens the profile screen with
 * the chosen user's account, photo and Firebase token. The Up button first hides the keyboard and
 * releases focus, and leaves the screen only when nothing holds focus.
 */
package fr.melnotia.activity;

import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import fr.melnotia.R;
import fr.melnotia.bean.User;
import fr.melnotia.contentprovider.SuggestionProvider;
import fr.melnotia.singleton.RequestQueueSingleton;
import fr.melnotia.util.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to search users and open their profile.
 */

public class SearchableActivity extends AppCompatActivity {

    private QueryHandler mQhandler;
    private StableArrayAdapter mAdapter = null;
    private ListView listView;
    /**
     * Passed by reference to the adapter and changed only in onQueryComplete, which
     * AsyncQueryHandler runs on the thread that created the handler (here the UI thread).
     */
    private List<User> users = new ArrayList<>();
    private User userSelected = null;
    /**
     * The icon and the text below it form the placeholder shown while the list has no results; the
     * query handler hides or reshows them.
     */
    private ImageView searchImg;
    private TextView searchText;
    private int mCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contacts_listview);

        listView = (ListView) findViewById(R.id.contacts_listview);
        // The adapter keeps this same list object, so later clear and add calls on users change
        // what it displays.
        mAdapter = new StableArrayAdapter(getApplicationContext(), R.layout.fragment_contacts, users);
        listView.setAdapter(mAdapter);

        // Created in onCreate on the UI thread, so its onQueryComplete callbacks arrive there and
        // may touch views.
        mQhandler = new QueryHandler(getContentResolver());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        searchImg = (ImageView) findViewById(R.id.search_img);
        searchImg.setColorFilter(Color.GRAY);
        searchText = (TextView) findViewById(R.id.search_text);
        // The placeholder starts visible with the prompt text because no query has run yet.
        searchImg.setVisibility(View.VISIBLE);
        searchText.setVisibility(View.VISIBLE);
        searchText.setText(getString(R.string.searchText));
        searchImg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down tints icon and text blue; up or cancel restores gray and returns false,
                // leaving the event unconsumed; every other action, down included, is passed to
                // the view's own handler and reported as consumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    searchImg.setColorFilter(Color.parseColor("#64B5F6"));
                    searchText.setTextColor(Color.parseColor("#64B5F6"));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    searchImg.setColorFilter(Color.GRAY);
                    searchText.setTextColor(Color.GRAY);
                    return false;
                }
                v.onTouchEvent(event);
                return true;
            }
        });
        // One intent is built once and reused; each click overwrites the same four extras before
        // starting the profile.
        final Intent profileIntent = new Intent(this, ProfileActivity.class);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row object is the User that onQueryComplete added, read back through the
                // adapter.
                userSelected = (User) listView.getItemAtPosition(position);
                profileIntent.putExtra("account", userSelected.getAccount());
                profileIntent.putExtra("photo", userSelected.getId_photo());
                profileIntent.putExtra("firebaseToken", userSelected.getFirebaseToken());
                // Users reached from search are always opened with isFriended set to false.
                profileIntent.putExtra("isFriended", false);
                startActivity(profileIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // With a view focused, the first Up press hides the keyboard, and
                // setFocusable(false) drops the focus, while setFocusableInTouchMode(true) lets
                // the view be focused again by touch; Up only navigates back when nothing has
                // focus.
                View v = this.getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.setFocusable(false);
                    v.setFocusableInTouchMode(true);
                } else onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_options_search, menu);

        SearchManager searchManager = (SearchManager)  getSystemService(Context.SEARCH_SERVICE);
        SearchView mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Expanding the action view opens the search field as soon as the menu is built, without a
        // tap.
        menu.findItem(R.id.action_search).expandActionView();
        // Links the field to this activity's searchable configuration, which supplies the
        // SearchView's default submit behavior.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.requestFocus();

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submission to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s){
                // The typed text goes as the cookie and as the selection string, so
                // onQueryComplete can tell an empty query ("") apart from a query with no matches.
                mQhandler.startQuery(0, s, SuggestionProvider.CONTENT_URI, null, s, null, null);
                return true;
            }
        });

        return true;
    }

    /**
     * Renders each User as a row with a round photo, the account name and, when present, the next
     * alarm time and summary.
     */
    public static class StableArrayAdapter extends ArrayAdapter<User> {

        private List<User> userCollection;
        private ImageLoader mImageLoader;

        public StableArrayAdapter(Context context, int textViewResourceId, List<User> objects) {
            super(context, textViewResourceId, objects);
            this.userCollection = objects;

        }

        /**
         * Inflates a fresh row on every call without reusing convertView, and fetches the shared
         * Volley image loader for the photo.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // 1. Create inflater
            mImageLoader = RequestQueueSingleton.getInstance(getContext()).getImageLoader();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // 2. Get rowView from inflater
            View rowView = inflater.inflate(R.layout.fragment_contacts, parent, false);

            // 3. Get the profile picture view from the rowView
            CircleImageView profilePicture = (CircleImageView) rowView.findViewById(R.id.icon);

            // A non-empty photo URL is loaded from the network; otherwise the default person icon
            // is set with 15 px padding.
            if (userCollection.get(position).getId_photo() != null &&
                    (userCollection.get(position).getId_photo() != "") &&
                    userCollection.get(position).getId_photo().length() != 0) {
                try {
                    profilePicture.setImageUrl(userCollection.get(position).getId_photo(), mImageLoader);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                profilePicture.setDefaultImageResId(R.drawable.ic_person_white_48dp);
                profilePicture.setPadding(15, 15, 15, 15);
            }

            // 4. Set the text for textView
            TextView textView_account = (TextView) rowView.findViewById(R.id.firstLine);
            textView_account.setText(userCollection.get(position).getAccount());
            textView_account.setTextColor(Color.BLACK);

            // 5. set the text for textView
            TextView textView_nextAlarm = (TextView) rowView.findViewById(R.id.secondLine);
            if (userCollection.get(position).getNextAlarm() != null &&
                    userCollection.get(position).getNextAlarm().getDateTostring() != null) {
                // The alarm string is split on ':' into hour and minute; a one-digit minute is
                // padded, so "7:5" shows as "7:05".
                String time[] = userCollection.get(position).getNextAlarm().getDateTostring().split(":");
                String hour = time[0];
                String minute = time[1];

                if (minute.length() == 1) minute = "0" + minute;

                String alarm_time = hour + ":" + minute;
                String summary = userCollection.get(position).getNextAlarm().getAlarm().getSummary();
                // An empty summary shows only the time, such as "7:05"; a non-empty one is
                // appended, as in "7:05 - Gym"; otherwise the second line keeps its inflated text.
                if (alarm_time != null && summary.equals("")) {
                    textView_nextAlarm.setText(alarm_time);
                } else if (alarm_time != null && summary != null && !summary.equals("")) {
                    textView_nextAlarm.setText(alarm_time + " - " + summary);
                }
            }

            // 6. return rowView
            return rowView;
        }
    }

    /**
     * Inner class so that it can reach the activity's list, adapter and placeholder views from
     * onQueryComplete.
     */
    public class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {

            super.onQueryComplete(token, cookie, c);

            String account;
            String photo;
            String firebaseToken;

            if (cookie.toString().length() == 0) mCount = 0;
            // There are three outcomes: rows found fill the list; zero rows for non-empty text
            // show the no-match message; a null cursor or an empty query restores the prompt.
            if ((c != null) && (c.getCount() > 0)) {
                // Each query's matches replace the list, even when they are as many as before
                users.clear();
                // The adapter is attached again because the other two branches detach it with
                // null.
                listView.setAdapter(mAdapter);
                while (c.moveToNext()) {
                    // Column 0 is skipped; columns 1 to 3 are read as account, photo and Firebase
                    // token.
                    account = c.getString(1);
                    photo = c.getString(2);
                    firebaseToken = c.getString(3);
                    users.add(new User(account, photo, firebaseToken));
                }
                searchImg.setVisibility(View.GONE);
                searchText.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
                mCount = c.getCount();
            } else if ((c != null) && (c.getCount() == 0) && (!cookie.equals("")) ) {
                users.clear();
                mCount = 0;
                listView.setAdapter(null);
                searchImg.setVisibility(View.VISIBLE);
                searchText.setVisibility(View.VISIBLE);
                searchText.setText(getString(R.string.search_no_matches));
            } else {
                users.clear();
                listView.setAdapter(null);
                searchImg.setVisibility(View.VISIBLE);
                searchText.setVisibility(View.VISIBLE);
                searchText.setText(getString(R.string.searchText));
            }
            // The cursor is closed after all branches have read from it, and only when the query
            // returned one.
            if (c != null) {
                c.close();
            }
        }
    }
}
