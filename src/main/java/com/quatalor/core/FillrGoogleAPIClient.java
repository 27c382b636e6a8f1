/*
 * Builds a Google API client for the Places geo-data API, bound to the given activity; returns
 * null when Google Play services are not enabled.
 */
package com.quatalor.core;

import android.support.v4.app.FragmentActivity;

import com.quatalor.core.utilities.GeneralUtilities;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;

public class FillrGoogleAPIClient {

  public GoogleApiClient getClient(FragmentActivity fragmentActivity, GoogleApiClient.OnConnectionFailedListener activity) {
    GoogleApiClient mGoogleApiClient = null;
    if (GeneralUtilities.isGooglePlayServiceEnabled(fragmentActivity)) {

      GoogleApiClient.Builder builder = new GoogleApiClient.Builder(fragmentActivity);

      // Auto-management ties connect and disconnect to the activity's lifecycle under client id 1,
      // and failures go to the given listener.
      builder.enableAutoManage(fragmentActivity, 1, activity);
      builder.addApi(Places.GEO_DATA_API);

      mGoogleApiClient = builder.build();
    }
    return mGoogleApiClient;
  }
}
