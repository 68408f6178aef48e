/*
 * Shows the ringing screen over the lock screen, then plays the downloaded messages one by one.
 * The dismiss button asks RingtonePlayingService to stop the alarm; when the intent carries
 * isScreenOn, that step is skipped and playback starts at once. playMessages takes a snapshot of
 * the folder into tracks. playNextTrack then calls itself from each completion or failure, with
 * the field track as the only cursor. Past the last file, every listed file is deleted and the
 * activity finishes, and onDestroy releases any player still held.
 */
package fr.melnotia.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import fr.melnotia.R;
import fr.melnotia.service.RingtonePlayingService;

import java.io.File;

/**
 * Ringing screen, shown over the lock screen: dismisses the alarm, then plays the friends'
 * messages that MessageService fetched into the "Oly" folder, one after another.
 */
public class AlarmActivity extends AppCompatActivity {

    private File dir;
    private File[] tracks;
    private int track = 0;
    private MediaPlayer mPlayer;
    private boolean mSwitchMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the screen wake and appear above the keyguard while the alarm rings, and keeps it
        // on during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_alarm);

        dir = new File(getFilesDir(), "Oly");
        mSwitchMessage = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkbox_messages", true);

        final Button dismissButton = (Button) findViewById(R.id.dismiss_button);
        // Opened after a dismissal from the notification: the messages play at once
        if (getIntent().getBooleanExtra("isScreenOn", false)) {
            dismissButton.setVisibility(View.GONE);
            playMessages();
        } else {
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hands back the position and alarm id this screen was started with, 0 when
                    // missing, so the service acts on the same alarm.
                    Intent intentService = new Intent(AlarmActivity.this, RingtonePlayingService.class);
                    intentService.putExtra("dismissFromAlarm", true);
                    intentService.putExtra("position", getIntent().getIntExtra("position", 0));
                    intentService.putExtra("alarmId", getIntent().getLongExtra("alarmId", 0));
                    startService(intentService);
                    // Hiding the button keeps further taps from starting the service and the
                    // playback a second time.
                    dismissButton.setVisibility(View.GONE);
                    playMessages();
                }
            });
        }
    }

    private void playMessages() {
        if (!mSwitchMessage) {
            // With messages switched off the screen simply closes, and the downloaded files stay
            // where they are.
            finish();
            return;
        }
        tracks = dir.listFiles();
        track = 0;
        playNextTrack();
    }

    /**
     * Plays the next file; after the last one the folder is emptied and the screen closes.
     */
    private void playNextTrack() {
        // Stops on a null listing, an empty folder or an index past the end; with 3 files, the
        // fourth call sees track 3 and finishes.
        if (tracks == null || track >= tracks.length) {
            if (tracks != null) {
                for (File file : tracks) {
                    file.delete();
                }
            }
            finish();
            return;
        }
        mPlayer = new MediaPlayer();
        try {
            // The index moves on before prepare, so a file that fails is skipped, not retried.
            mPlayer.setDataSource(tracks[track++].getAbsolutePath());
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    playNextTrack();
                }
            });
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            mPlayer.release();
            playNextTrack();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.release();
        }
    }
}
