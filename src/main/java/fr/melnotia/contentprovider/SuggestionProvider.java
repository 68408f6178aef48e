/*
 * Serves friend-search suggestions as a content provider. query checks the authority and a
 * non-empty selection, then getSuggestions sends that selection with the stored auth cookie to the
 * server through a LoadingSuggestionsTask and blocks until it finishes. Gson turns the JSON reply
 * into User objects, and each becomes one MatrixCursor row of id, account, photo id and Firebase
 * token. Failures while fetching or parsing leave the cursor empty. insert, update, delete and
 * getType return only null or 0.
 */
package fr.melnotia.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import fr.melnotia.R;
import fr.melnotia.activity.MainActivity;
import fr.melnotia.bean.User;
import fr.melnotia.util.ReadIt;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

/**
 * Correspond au "content provider" pour la recherche d'amis.
 */

public class SuggestionProvider extends ContentProvider {

    /**
     * query compares the requested Uri's authority against this value, and CONTENT_URI is built
     * from it.
     */
    static final String PROVIDER_NAME = "fr.melnotia.provider.user";
    static final String URL = "content://" + PROVIDER_NAME;
    public static final Uri CONTENT_URI = Uri.parse(URL);


    /**
     * These are the column names of the returned cursor, in the same order as the values that each
     * addRow call supplies.
     */
    static final String _ID = "_ID";
    static final String NAME = "SUGGEST_COLUMN_TEXT_1";
    static final String PHOTO = "SUGGEST_COLUMN_ICON_1";
    static final String FTOKEN = "SUGGEST_COLUMN_FTOKENN_1"; //Firebase Token

    /**
     * This task is replaced on every getSuggestions call, and prefs is reloaded there each time.
     */
    private LoadingSuggestionsTask loadingSuggestionsTask = null;
    private SharedPreferences prefs;


    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * Lorsqu'une recherche est effectuée, la fonction fait un Cursor à partir des résultats
     * de la recherche
     */

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Collection<User> suggestions = null;

        String[] columns = new String[] {_ID,
                 NAME, PHOTO,
                FTOKEN };

        MatrixCursor c = new MatrixCursor(columns);

        // A Uri with another authority, or a null or empty selection, skips the network and
        // returns the cursor with no rows.
        if (uri.getAuthority().equals(PROVIDER_NAME) && selection != null && selection.length() > 0) {

            try {
                // Exceptions from the request, the wait or the parsing are only printed, so
                // suggestions stays null and the cursor stays empty.
                suggestions = getSuggestions(selection);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (suggestions != null) {

                for (User u : suggestions) {

                    // The row id is the User's hash code as text. For example, a reply holding two
                    // users gives two rows, each with that id, the account, the photo id and the
                    // token.
                    c.addRow(new String[]{String.valueOf(u.hashCode()),  u.getAccount(), u.getId_photo(), u.getFirebaseToken() });
                }

            }
        }
        return c;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public Collection<User> getSuggestions(String query) throws IOException, ExecutionException, InterruptedException {
        // The auth token is the "cookie" value from the "OlySec" preferences; if it is absent,
        // null is passed to the task.
        prefs = MainActivity.fa.getSharedPreferences("OlySec", Context.MODE_PRIVATE);
        String mAuthToken = prefs.getString("cookie", null);
        StringBuffer content;

        Collection<User> suggestions = null;

        // execute starts the download, and the get() call right after it blocks this thread until
        // doInBackground returns. That wait is why the method declares ExecutionException and
        // InterruptedException.
        loadingSuggestionsTask = new LoadingSuggestionsTask(mAuthToken, query);
        loadingSuggestionsTask.execute((Void) null);

        //On attend que la tache soit finie, puis on la stocke dans content
        content = loadingSuggestionsTask.get();

        //Désérialisation
        if (content != null) {
            Gson gson = new Gson();
            // The reply must be a JSON array of users, and Gson fills each User by matching field
            // names.
            User[] friends = gson.fromJson(content.toString(), User[].class);
            suggestions = new ArrayList<>();

            for (User u : friends) {
                suggestions.add(u);
            }
        }

        // The result is null when the download produced no content.
        return suggestions;
    }


    /**
     * Télécharge les suggestions d'amis dans un thread différent de celui de la UI
     */

    public class LoadingSuggestionsTask extends AsyncTask<Void, Void, StringBuffer> {

        private final String mAuthToken;
        private final String mQuery;

        public LoadingSuggestionsTask(String mAuthToken, String mQuery) {

            this.mAuthToken = mAuthToken;
            this.mQuery = mQuery;
        }

        @Override
        protected StringBuffer doInBackground(Void... params) {

            StringBuffer content = null;
            try {
                // An IOException from the request is printed and null is returned, which
                // getSuggestions treats as having no suggestions.
                String url = MainActivity.fa.getString(R.string.server) + "rest/friend/getsuggestions";
                content = downloadUrl(url, mAuthToken, mQuery);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return content;
        }

        private StringBuffer downloadUrl(String myurl, String mAuthToken, String query) throws IOException {

            InputStream is = null;
            StringBuffer content;

            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // A read waits at most 10 seconds and connecting waits at most 15 seconds.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // The query and the token are sent as request headers, and nothing is written to
                // the request body.
                conn.setRequestProperty("query", query);
                conn.setRequestProperty("authToken", mAuthToken);

                conn.connect();
                is = conn.getInputStream();

                content = ReadIt.readIt(is);

            } finally {
                // The stream is closed only if it was opened, and it is closed even when reading
                // throws.
                if (is != null) {
                    is.close();
                }
            }
            return content;
        }
    }
}
