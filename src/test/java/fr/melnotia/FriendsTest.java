/*
 * Checks the friends list, a friend's profile and people search against BackendStub. friendsOf
 * makes a user, one friend with a 7:05 "gym" alarm and a MainActivity, and returns the contacts
 * list once it has two rows. rowOf finds a row by account name and secondLine renders that row's
 * second line. The tests follow a click to ProfileActivity or SearchableActivity, then check the
 * server, SQLite and the list.
 */
package fr.melnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import fr.melnotia.activity.MainActivity;
import fr.melnotia.activity.ProfileActivity;
import fr.melnotia.activity.SearchableActivity;
import fr.melnotia.bean.Alarm;
import fr.melnotia.bean.User;
import fr.melnotia.fragment.ContactsFragment;
import fr.melnotia.singleton.SQLite;
import fr.melnotia.util.NextAlarm;
import stubs.BackendStub;

/** The friends list, a friend's profile and the search for people. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends OlyTestBase {

    private MainActivity main;
    /**
     * The logged-in user's token, set by friendsOf or by the search test and reused for later
     * calls.
     */
    private String token;

    /** The main screen of a user with one friend whose next alarm is 7:05 "gym"; the friends list. */
    private ListView friendsOf(String name, String friend) throws Exception {
        token = loggedIn(name);
        String friendToken = account(friend);
        call("rest/friend/addfriend", "authToken", token, "account", friend);
        call("rest/alarm/createalarm", "authToken", friendToken, "alarm_time", "7:05", "summary", "gym", "frequency", "");
        main = Robolectric.buildActivity(MainActivity.class, mainIntent(token, name)).setup().get();
        // The list sits in the fragment tagged "ContactsFragmentTag".
        ListView list = main.getSupportFragmentManager().findFragmentByTag("ContactsFragmentTag").getView().findViewById(R.id.contacts_listview);
        // Two rows are awaited before any test reads the list, since loading goes on after setup.
        await(() -> list.getAdapter().getCount() == 2);
        return list;
    }

    /**
     * Searches the rows in order by account and answers -1 when none matches.
     */
    private static int rowOf(ListView list, String account) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((User) list.getAdapter().getItem(i)).getAccount().equals(account)) {
                return i;
            }
        }
        return -1;
    }

    private static String secondLine(ListView list, int position) {
        // Asks the adapter for a fresh view, with null as the view to reuse, so the text comes
        // from the adapter's data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.secondLine)).getText().toString();
    }

    @Test
    public void friendsListLoadsStoresShowsAndRefreshes() throws Exception {
        ListView list = friendsOf("lister", "listed");
        assertEquals(2, SQLite.getInstance(context).loadFriend().getCount());
        // The second line is the time, then " - ", then the label.
        assertEquals("7:05 - gym", secondLine(list, rowOf(list, "listed")));

        account("latecomer");
        call("rest/friend/addfriend", "authToken", token, "account", "latecomer");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        // mListener is private, so reflection fetches the listener, and onRefresh is then called
        // as a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // With latecomer added there are three rows, both in the list and in SQLite.
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, SQLite.getInstance(context).loadFriend().getCount());
    }

    @Test
    public void offlineTheStoredFriendsShow() throws Exception {
        SQLite.getInstance(context).insertFriend(new User("kept", null, new NextAlarm(new Alarm(3L, null, ""), "6:30"), "t"));
        // A next alarm that comes without its alarm
        SQLite.getInstance(context).insertFriend(new User("bare", null, new NextAlarm(null, "8:15"), "t2"));
        // With no active network the screen shows only what SQLite holds, and it is read without
        // waiting.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(MainActivity.class, mainIntent("offline-token", "me")).setup().get();
        ListView list = main.findViewById(R.id.contacts_listview);
        assertEquals(2, list.getAdapter().getCount());
        // An empty label leaves only the time, with no " - ".
        assertEquals("6:30", secondLine(list, rowOf(list, "kept")));
        // A NextAlarm without an Alarm still shows its time.
        assertEquals("8:15", secondLine(list, rowOf(list, "bare")));
    }

    @Test
    public void nextAlarmTextPadsTheMinuteAndLeavesOutAnEmptyLabel() {
        ContactsFragment.StableArrayAdapter adapter = new ContactsFragment.StableArrayAdapter(context, R.layout.fragment_contacts, Arrays.asList(
                new User("a", null, new NextAlarm(new Alarm(1L, null, ""), "7:5"), "t")));
        // The FrameLayout only serves as a parent for the inflated row.
        assertEquals("7:05", ((TextView) adapter.getView(0, null, new FrameLayout(context)).findViewById(R.id.secondLine)).getText().toString());
    }

    @Test
    public void friendsProfileUnfriends() throws Exception {
        ListView list = friendsOf("breaker", "broken");
        // The click starts ProfileActivity for a result, and the test then builds that activity
        // itself from the recorded intent.
        list.performItemClick(null, rowOf(list, "broken"), 0);
        Intent profileIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
        assertEquals("broken", ((TextView) profile.findViewById(R.id.firstLine)).getText().toString());
        assertEquals("7:05 - gym", ((TextView) profile.findViewById(R.id.secondLine)).getText().toString());

        // Here the friend button removes the friend and finishes with RESULT_OK.
        profile.findViewById(R.id.friend_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        // The result is handed to main by hand, since the two activities are built apart; main
        // then drops the row.
        shadowOf(main).receiveResult(profileIntent, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        await(() -> list.getAdapter().getCount() == 1);
        assertFalse(BackendStub.accounts.get("breaker").friends.contains("broken"));
        // SQLite is down to one row, as is the list.
        assertEquals(1, SQLite.getInstance(context).loadFriend().getCount());
    }

    @Test
    public void searchFindsPeopleAndAddsOneAsFriend() throws Exception {
        token = loggedIn("seeker");
        account("Alicia");
        account("alina");
        account("bob");
        account("bobby");
        main = Robolectric.buildActivity(MainActivity.class, mainIntent(token, "seeker")).setup().get();
        SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class).setup().get();
        await(() -> find(search.getWindow().getDecorView(), SearchView.class) != null);
        // "ali" matches both Alicia and alina, so the match ignores case and the count is 2.
        find(search.getWindow().getDecorView(), SearchView.class).setQuery("ali", false);
        ListView list = search.findViewById(R.id.contacts_listview);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // As many matches as before, but others
        find(search.getWindow().getDecorView(), SearchView.class).setQuery("bo", false);
        // Both bob and bobby must be among the rows.
        await(() -> rowOf(list, "bob") >= 0 && rowOf(list, "bobby") >= 0);
        // A typo, then erased
        find(search.getWindow().getDecorView(), SearchView.class).setQuery("aliz", false);
        // A search with no match leaves the list without an adapter and shows the no-matches text.
        await(() -> list.getAdapter() == null);
        assertEquals(search.getString(R.string.search_no_matches), ((TextView) search.findViewById(R.id.search_text)).getText().toString());
        find(search.getWindow().getDecorView(), SearchView.class).setQuery("ali", false);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        list.performItemClick(null, rowOf(list, "alina"), 0);
        Intent profileIntent = shadowOf(search).getNextStartedActivity();
        // The default of true makes this check fail unless the extra is present and false.
        assertFalse(profileIntent.getBooleanExtra("isFriended", true));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
        Button add = profile.findViewById(R.id.friend_button);
        // For someone who is not yet a friend, the button offers to add them.
        assertEquals(profile.getString(R.string.add_friend), add.getText().toString());
        add.performClick();
        await(profile::isFinishing);
        // Adding finishes the profile with result code 2.
        assertEquals(2, shadowOf(profile).getResultCode());
        assertTrue(BackendStub.accounts.get("seeker").friends.contains("alina"));
        String alinaToken = BackendStub.accounts.get("alina").pushToken;
        // alina gets a push whose second field begins with the seeker's account followed by a
        // space.
        assertTrue(BackendStub.pushes.stream().anyMatch(p -> alinaToken.equals(p[0]) && p[1].startsWith("seeker ")));
    }
}
