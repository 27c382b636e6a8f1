/*
 * Base activity that builds the services a screen shares, lets subclasses build their views, and
 * tracks whether the screen is in the foreground. onCreate sets up the preference store, the
 * Google API client, the fragment manager, an API repository whose client reports back to this
 * activity, and the analytics service, and only then calls onInitView. The foreground flag is
 * raised in onCreate, onResume and onActivityResult and lowered in onPause, and
 * onBeforeAPICallback returns it. Fragment helpers place fragments in one container, and
 * setCustomActionBar wires a custom toolbar view whose taps reach onMenuToggled.
 */
package com.quatalor.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClientImp;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.apiclientv2.Repository;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseActionbarActivity extends AppCompatActivity implements ConsumerAPIClientListener,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "com.quatalor";

    protected AppPreferenceStore preferenceStore = null;

    protected GoogleApiClient mGoogleApiClient = null;

    /**
     * True from onCreate or onResume until the next onPause; read by onBeforeAPICallback.
     */
    protected boolean mbIsActive = false;

    protected FragmentManager fragmentManager = null;

    protected ActionBar mActionbar = null;

    protected TextView txtTitle = null;
    protected ImageView imgLogo = null;
    protected ImageButton imbButton = null;
    protected Repository repository = null;

    protected FillrAnalyticsService mAnalytics = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mbIsActive = true;

        preferenceStore = new AppPreferenceStore(this);

        mGoogleApiClient = new FillrGoogleAPIClient().getClient(this, this);

        fragmentManager = getSupportFragmentManager();

        // The API client gets this activity as its listener, so its callbacks arrive in the
        // ConsumerAPIClientListener methods below.
        repository = new Repository(new ConsumerAPIClientImp(this));
        mAnalytics = FillrAnalyticsServiceBuilder.build();

        // Runs last, so subclasses can use every field set above while building their views.
        onInitView(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mbIsActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mbIsActive = false;
        // Queued analytics events are flushed each time the screen leaves the foreground.
        if(mAnalytics!=null) {
            mAnalytics.flushEvents(this);
        }
    }

    public boolean isActive() {
        return mbIsActive;
    }

    abstract public void onInitView(Bundle saveInstanceState);

    public AppPreferenceStore getAppPreferenceStore() {
        return preferenceStore;
    }

    /**
     *  Fragment helper functions
     *
     */
    public void pushFragmentOntoStack(BaseFragment fragment, String title) {
        pushFragmentOntoStack(fragment, true, title);
    }

    /**
     * The fragment is added, not replaced, into fragment_container with the title as its tag and,
     * if requested, as its back-stack entry name. A null fragment or title does nothing, while a
     * missing fragment manager finishes the activity.
     */
    public void pushFragmentOntoStack(Fragment fragment, boolean bAddToBackStack, String title) {
        if(fragment!=null && title!=null && fragmentManager!=null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(R.id.fragment_container, fragment, title);

            if(bAddToBackStack) {
                fragmentTransaction.addToBackStack(title);
            }
            fragmentTransaction.commit();
        } else if(fragmentManager==null)  {
            finish();
        }
    }

    public void replaceFragment(BaseFragment fragment, String title) {
        if(fragment!=null && title!=null && fragmentManager!=null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.fragment_container, fragment, title);
            // Lets the subclass restyle the action bar for the incoming fragment; unlike
            // pushFragmentOntoStack, nothing goes on the back stack.
            setActionbarColor(fragment);

            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android delivers results before onResume, so raising the flag here makes
        // onBeforeAPICallback answer true while a result is handled.
        mbIsActive = true;
    }

    /**
     * Must run before setTitle, which relies on the views found here; the custom view needs the
     * burger, title, logo and button ids, and the activity layout needs the toolbar.
     */
    protected void setCustomActionBar(View custom) {
        // attach the menu toggle listener to the burger, logo and button
        RelativeLayout menuBurger = (RelativeLayout) custom
                .findViewById(R.id.f_menu_burger);

        txtTitle = (TextView) custom.findViewById(R.id.f_txt_title);
        imgLogo = (ImageView) custom.findViewById(R.id.f_logo);
        imbButton = (ImageButton) custom.findViewById(R.id.f_menu_burger_image);


        menuBurger.setOnClickListener(onMenuToggleClicked);
        imgLogo.setOnClickListener(onMenuToggleClicked);
        imbButton.setOnClickListener(onMenuToggleClicked);

        //set custom title on action bar

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        mActionbar = getSupportActionBar();
        if (mActionbar != null) {
            mActionbar.setCustomView(custom);
            mActionbar.setDisplayShowCustomEnabled(true);
            mActionbar.setDisplayShowHomeEnabled(true);
            mActionbar.setTitle("");
        }
    }

    /**
     * A null or blank title, or a call before setCustomActionBar, leaves the bar unchanged;
     * otherwise the text replaces the logo. A String argument selects this overload rather than
     * Activity.setTitle(CharSequence).
     */
    public void setTitle(String title){
        if(title!= null && !title.trim().isEmpty() && imgLogo!= null) {
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(title);
            imgLogo.setVisibility(View.GONE);
        }
    }
    public void showLogo() {
    }

    public abstract void onMenuToggled();


    /**
     * One listener serves the burger area, the logo and the button, so a tap on any of them calls
     * onMenuToggled.
     */
    protected View.OnClickListener onMenuToggleClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onMenuToggled();
        }
    };

    protected abstract void setActionbarColor(BaseFragment fragment);

    public abstract void setMenuProfileImage();


    public void setMenuSubTitle() {
    }


    public void setLaunchedInAppActivity() {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public abstract boolean shouldShowSignUp();

    /**
     * ConsumerAPIClientListener
     */

    @Override
    public boolean onBeforeAPICallback() {
        // Answers the API client's pre-callback check with the foreground flag.
        return mbIsActive;
    }

    /**
     * The log and progress-start hooks only write debug output under TAG; the end, error and data
     * hooks do nothing here and can be overridden.
     */
    public void onConsumerAPILog( int nReqID, String message ) {
        Log.d(TAG, message);
    }

    public void onConsumerAPICallProgressStart ( int nReqID, String endpoint ) {
        Log.d(TAG, endpoint);
    }


    public void onConsumerAPICallProgressEnd( int nReqID, ConsumerAPIResponse response) {
    }

    public void onConsumerAPIError( int nReqID, APIEndpoint endpoint, ConsumerClientException error) {
    }

    public void onConsumerAPIData( int nReqID, APIEndpoint endpoint, ModelBase data) {
    }

    @Override
    protected void onDestroy() {
        // The client is disconnected and this listener removed before the reference is dropped, so
        // the client stops calling back into the destroyed activity.
        super.onDestroy();
        if(mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient = null;
        }
    }
}
