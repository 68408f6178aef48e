/*
 * Hosts the profile fragment as the whole window content, passing it the auth_token extra from the
 * launching intent as a fragment argument.
 */
package fr.melnotia.activity;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import fr.melnotia.fragment.ProfileFragment;

/**
 * Class to host the profile fragment.
 */

public class SetProfileFragment extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle bundle = new Bundle();
        String mAuthToken = getIntent().getStringExtra("auth_token");
        bundle.putString("auth_token", mAuthToken);
        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.setArguments(bundle);
        FragmentManager fm = getFragmentManager();
        // Replacing android.R.id.content needs no layout of its own.
        fm.beginTransaction().replace(android.R.id.content, profileFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, Up included, closes this screen.
        finish();
        return true;
    }
}
