package fr.melnotia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.BeforeClass;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import fr.melnotia.singleton.SQLite;
import fr.melnotia.util.ReadIt;
import stubs.BackendStub;

/** Starts the stand-in back-end, and helpers that act on it and wait for the app's tasks. */
public abstract class OlyTestBase {

    protected Context context;

    @BeforeClass
    public static void startStub() throws IOException {
        BackendStub.start(8765);
    }

    @Before
    public void freshDatabase() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Field instance = SQLite.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper, its clock going on, until the condition holds: AsyncTasks work on real threads. */
    protected static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** A POST to the stand-in with headers given as name, value pairs; returns the body. */
    protected static String call(String path, String... headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:8765/" + path).openConnection();
        conn.setRequestMethod("POST");
        for (int i = 0; i < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        return conn.getResponseCode() / 100 == 2 ? ReadIt.readIt(conn.getInputStream()).toString() : null;
    }

    /** Signs an account up on the stand-in and logs it in; returns its token. */
    protected static String account(String name) throws IOException {
        call("rest/auth/signin", "account", name, "password", "password1", "zoneId", "UTC");
        return call("rest/auth/login", "account", name, "password", "password1", "zoneId", "UTC");
    }

    /** Keeps an account's session in the app's preferences, as a log-in does. */
    protected String loggedIn(String name) throws IOException {
        String token = account(name);
        context.getSharedPreferences("OlySec", Context.MODE_PRIVATE).edit()
                .putString("cookie", token).putString("account", name).putString("pass", "password1").commit();
        return token;
    }

    protected Intent mainIntent(String token, String name) {
        return new Intent(context, fr.melnotia.activity.MainActivity.class).putExtra("auth_token", token).putExtra("account", name);
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
