package fr.melnotia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.melnotia.OlyTestBase;
import fr.melnotia.R;
import stubs.BackendStub;

/** Signing up and logging in, with their field checks and error answers. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends OlyTestBase {

    private SigninActivity signin(String account, String password, String confirm) {
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.account)).setText(account);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.confirm_password)).setText(confirm);
        activity.findViewById(R.id.register_button).performClick();
        return activity;
    }

    private LoginActivity login(String account, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.account)).setText(account);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        return activity;
    }

    private static CharSequence error(android.app.Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    @Test
    public void signUpRegistersLogsInAndOpensMain() {
        SigninActivity activity = signin("newcomer", "password1", "password1");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("password1", BackendStub.accounts.get("newcomer").password);
        SharedPreferences prefs = context.getSharedPreferences("OlySec", Context.MODE_PRIVATE);
        assertEquals("newcomer", BackendStub.sessions.get(prefs.getString("cookie", null)));
    }

    @Test
    public void signUpChecksFieldsAndShowsServerRefusals() throws Exception {
        SigninActivity empty = signin("", "", "");
        assertEquals("This field is required", error(empty, R.id.account).toString());
        assertEquals(empty.getString(R.string.error_field_required), error(empty, R.id.password).toString());
        assertEquals(empty.getString(R.string.error_field_required), error(empty, R.id.confirm_password).toString());

        SigninActivity invalid = signin("shorty", "abc", "abd");
        assertEquals(invalid.getString(R.string.error_invalid_password), error(invalid, R.id.password).toString());
        assertEquals(invalid.getString(R.string.error_match_password), error(invalid, R.id.confirm_password).toString());
        assertFalse(BackendStub.accounts.containsKey("shorty"));

        account("taken");
        SigninActivity taken = signin("taken", "password1", "password1");
        await(() -> error(taken, R.id.account) != null);
        assertEquals(taken.getString(R.string.error_email_used), error(taken, R.id.account).toString());

        // The server's own password rule: 512
        SigninActivity weak = Robolectric.buildActivity(SigninActivity.class).setup().get();
        weak.new SigninTask("weak", "abc", "UTC").execute();
        await(() -> error(weak, R.id.password) != null);
        assertEquals(weak.getString(R.string.error_invalid_password), error(weak, R.id.password).toString());

        // Any other answer, 400 for an empty account here: the dialog closes on the server's error
        SigninActivity refused = Robolectric.buildActivity(SigninActivity.class).setup().get();
        refused.new SigninTask("", "password1", "UTC").execute();
        await(() -> refused.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logInKeepsTheSessionAndOpensMain() throws Exception {
        account("returning");
        LoginActivity activity = login("returning", "password1");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = context.getSharedPreferences("OlySec", Context.MODE_PRIVATE);
        assertEquals("returning", BackendStub.sessions.get(prefs.getString("cookie", null)));
        assertEquals("password1", prefs.getString("pass", null));

        activity.findViewById(R.id.register_button).performClick();
        assertEquals(SigninActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logInRefusesAWrongPasswordAndEmptyFields() throws Exception {
        account("careful");
        LoginActivity wrong = login("careful", "password2");
        await(() -> error(wrong, R.id.password) != null);
        assertEquals(wrong.getString(R.string.error_incorrect_password), error(wrong, R.id.password).toString());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        LoginActivity empty = login("", "");
        assertEquals(empty.getString(R.string.error_field_required), error(empty, R.id.account).toString());
        assertEquals(empty.getString(R.string.error_field_required), error(empty, R.id.password).toString());
    }

    @Test
    public void withoutConnectionNothingIsSent() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login("offline", "password1");
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        signin("offline", "password1", "password1");
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
        assertFalse(BackendStub.accounts.containsKey("offline"));
    }
}
