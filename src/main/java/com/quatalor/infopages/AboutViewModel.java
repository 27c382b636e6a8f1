/*
 * Builds the About screen's list of sections and records a screen-view analytics event. A caller
 * passes file names to getPageInfoFromAssets, which maps each name to a JSON string resource
 * through readInfoPageFromAsset. It parses each string's Title, Content and Url into an
 * AboutSectionModel and publishes the whole list through the LiveData returned by getInfoPage.
 */
package com.quatalor.infopages;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.support.annotation.NonNull;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutViewModel extends ViewModel {

    private MutableLiveData<List<AboutSectionModel>> infoPage;

    /**
     * Creates the LiveData lazily on first call, so observers and the loader share one instance
     * whichever of them runs first.
     */
    @NonNull MutableLiveData<List<AboutSectionModel>> getInfoPage() {
        if (infoPage == null) {
            infoPage = new MutableLiveData<>();
        }

        return infoPage;
    }

    void getPageInfoFromAssets(@NonNull Context context, @NonNull String[] fileNames) {
        List<AboutSectionModel> pageSections = new ArrayList<>();
        for (String s : fileNames) {
            String pageString = readInfoPageFromAsset(context, s);

            // Unknown names yield null and blank strings are skipped, so a bad name drops only
            // that section rather than failing the whole list.
            if (pageString != null && pageString.trim().length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(pageString);
                    // getString throws JSONException when a key is absent, so all three keys must
                    // be present or the section is left out after the error is reported.
                    String title = jsonObject.getString("Title");
                    String content = jsonObject.getString("Content");
                    String url = jsonObject.getString("Url");

                    pageSections.add(new AboutSectionModel(title, content, url));
                } catch (JSONException e) {
                    ErrorReportHandler.reportException(e);
                    e.printStackTrace();
                }
            }
        }
        // The list is published even when it is empty; setValue must run on the main thread.
        getInfoPage().setValue(pageSections);
    }

    private String readInfoPageFromAsset(@NonNull Context context, @NonNull String assetFileName) {
        String pageString = null;

        // Matching is exact and case-sensitive, and the JSON text comes from string resources
        // rather than asset files.
        if ("about.json".equals(assetFileName))
        {
            pageString = context.getString(R.string.about_json);
        }
        else if ("privacy.json".equals(assetFileName))
        {
            pageString = context.getString(R.string.privacy_json);
        }
        else if ("terms.json".equals(assetFileName))
        {
            pageString = context.getString(R.string.terms_json);
        }
        else if ("security.json".equals(assetFileName))
        {
            pageString = context.getString(R.string.security_json);
        }
        else if ("partner_privacy.json".equals(assetFileName))
        {
            pageString = context.getString(R.string.partner_privacy_policy);
        }

        return pageString;
    }

    public void aboutPageAnalyticsEvent(Context context){
        AnalyticsEvent viewEvent = new AnalyticsEvent();

        viewEvent.setScreen("About Screen");
        viewEvent.setCategory("SCREEN_VIEW");
        viewEvent.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);

        FillrAnalyticsServiceBuilder.build().sendEvent(context,viewEvent);
    }

}
