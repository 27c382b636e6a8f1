/*
 * Hosts the SDK settings: FESettingsFragment is the base screen, and the other screens are pushed
 * onto the back stack above it. Screens that need the encrypted profile go through
 * openProfileThen. It runs the screen directly when the stored PIN loads, or otherwise starts
 * FESDKMainActivity for the PIN and keeps the screen in showOnceOpen until onActivityResult. The
 * action-bar search uses the same path to show SearchResultFragment.
 */
package com.quatalor.embedded.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.embedded.settings.FESettingsFragment;
import com.quatalor.home.SearchResultFragment;

import net.nordedex.ProfileStore_;

/**
 * The SDK's settings, as the host opens them from its own menu: the settings list, and the screens
 * it leads to stacked above it. The action bar's search looks through the profile.
 */
public class FEMainActivity extends BaseActionbarActivity {

    /** The code the PIN screen gives its "enter your PIN" subtitle for the settings. */
    public static final int REQUEST_CODE_OPEN_PROFILE = 20;

    /**
     * The screen waiting for the PIN screen to return; it is set only while a PIN request is
     * pending and is cleared by onActivityResult whatever the outcome.
     */
    private Runnable showOnceOpen;

    @Override
    public void onInitView(Bundle saveInstanceState) {
        setContentView(R.layout.fe_main_activity);
        // After recreation the fragment manager restores the fragments itself, so the list is
        // added only on a fresh start to avoid a duplicate.
        if (saveInstanceState == null) {
            showSettingsFragment(false);
        }
    }

    /** Pops every screen above the settings list. */
    public void clearBackstack() {
        // A null name with INCLUSIVE pops every back-stack entry, leaving the settings list, which
        // was added without a back-stack entry.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Shows the settings list; refresh rebuilds it when it is already there. */
    public void showSettingsFragment(boolean refresh) {
        // Without refresh, an existing list is kept, so repeated calls do not rebuild it.
        if (refresh || fragmentManager.findFragmentByTag(FESettingsFragment.TAG) == null) {
            replaceFragment(new FESettingsFragment(), FESettingsFragment.TAG);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem search = menu.add(R.string.search_profile);
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Uses the action bar's themed context so the search field matches the bar's styling.
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                // Returning true marks the submit as handled, so SearchView does not also start
                // its own search.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does not search; results appear only on submit.
                return false;
            }
        });
        search.setActionView(searchView);
        return true;
    }

    /** Lists the profile's fields whose name or value holds the text. */
    public void search(String text) {
        final Bundle args = new Bundle();
        // SearchResultFragment reads the query from the "data" argument.
        args.putString("data", text);
        openProfileThen(new Runnable() {
            @Override
            public void run() {
                pushFragmentOntoStack(SearchResultFragment.newInstance(args), SearchResultFragment.TAG);
            }
        });
    }

    /**
     * Opens the encrypted profile as a fill does, with the remembered PIN or else the PIN screen,
     * and then shows the screen; a cancelled PIN screen shows nothing.
     */
    public void openProfileThen(Runnable show) {
        // When the stored PIN opens the profile, the screen is shown immediately and no PIN screen
        // appears.
        if (ProfileStore_.getInstance_(this).loadStoredPin()) {
            show.run();
            return;
        }
        // A later call before the result arrives replaces the pending screen, so only the latest
        // request is shown.
        showOnceOpen = show;
        Intent intent = new Intent(this, FESDKMainActivity.class);
        // The extras tell FESDKMainActivity to load the profile and give it this screen's tag and
        // code, which it uses for the PIN prompt.
        intent.putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE, true);
        intent.putExtra(FESDKMainActivity.EXTRA_ORIGINATING_VIEW, FESettingsFragment.TAG);
        intent.putExtra(FESDKMainActivity.EXTRA_ORIGINATING_CODE, REQUEST_CODE_OPEN_PROFILE);
        startActivityForResult(intent, REQUEST_CODE_OPEN_PROFILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_OPEN_PROFILE) {
            // Only RESULT_OK runs the pending screen; a cancel or any other code drops it.
            if (resultCode == RESULT_OK && showOnceOpen != null) {
                showOnceOpen.run();
            }
            showOnceOpen = null;
        }
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        // The action bar may be absent and a null title is skipped, so the activity title is still
        // set in those cases.
        if (getSupportActionBar() != null && title != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onMenuToggled() {
    }

    @Override
    protected void setActionbarColor(BaseFragment fragment) {
    }

    @Override
    public void setMenuProfileImage() {
    }

    @Override
    public boolean shouldShowSignUp() {
        return false;
    }
}
