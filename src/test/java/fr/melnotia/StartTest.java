package fr.melnotia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fr.melnotia.activity.LoginActivity;
import fr.melnotia.activity.MainActivity;
import fr.melnotia.activity.SplashActivity;

/** The launcher logs in again with the kept account, or asks for one. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends OlyTestBase {

    @Test
    public void keptAccountLogsInAgainAndOpensMain() throws Exception {
        loggedIn("starter");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("starter", next.getStringExtra("account"));
        assertEquals(stubs.BackendStub.sessions.get(next.getStringExtra("auth_token")), "starter");
    }

    @Test
    public void offlineTheKeptSessionOpensMain() throws Exception {
        String token = loggedIn("traveller");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(token, next.getStringExtra("auth_token"));
    }

    @Test
    public void noKeptAccountOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
