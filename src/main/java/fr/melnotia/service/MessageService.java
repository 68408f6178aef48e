/*
 * Downloads the user's pending message files into the Oly folder when a wakeful broadcast starts
 * the service. With a connected network, it asks the server for the message list using the stored
 * token and parses it with Gson. It then requests each message's file by its key and streams it to
 * disk. Both kinds of request come from the post helper. In every case, the finally block hands
 * the intent back to MessageReceiver so its wake lock is released.
 */
package fr.melnotia.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;

import fr.melnotia.R;
import fr.melnotia.bean.Message;
import fr.melnotia.receiver.MessageReceiver;
import fr.melnotia.util.ReadIt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the messages sent to the user into the files folder "Oly", where the alarm plays them.
 */
public class MessageService extends IntentService {

    public MessageService() {
        super("MessageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // Without a network the service only releases the wake lock.
            if (networkInfo != null && networkInfo.isConnected()) {
                String mAuthToken = getSharedPreferences("OlySec", MODE_PRIVATE).getString("cookie", null);

                HttpURLConnection conn = post(getString(R.string.server) + "rest/message/getmessages", mAuthToken);
                // An error status makes getInputStream throw before parsing, which ends the run.
                Message[] messages = new Gson().fromJson(ReadIt.readIt(conn.getInputStream()).toString(), Message[].class);

                File dir = new File(getFilesDir(), "Oly");
                dir.mkdirs();
                // One file a message, named by its key
                for (Message message : messages) {
                    HttpURLConnection file = post(getString(R.string.server) + "rest/message/getfile", mAuthToken);
                    // Set before getInputStream, which is what sends the request; headers cannot
                    // be added after that.
                    file.setRequestProperty("key", message.getKey());
                    // A file with the same key is overwritten, so fetching a message twice leaves
                    // one copy.
                    download(file.getInputStream(), new File(dir, message.getKey()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MessageReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Prepares a POST with the token header but does not connect; the request goes out when the
     * caller reads the response.
     */
    private HttpURLConnection post(String myurl, String mAuthToken) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("authToken", mAuthToken);
        return conn;
    }

    private void download(InputStream is, File target) throws IOException {
        OutputStream os = new FileOutputStream(target);
        try {
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } finally {
            os.close();
            is.close();
        }
    }
}
