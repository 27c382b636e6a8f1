/*
 * Builds the About screen from AboutViewModel. It observes the model's page, then asks the model
 * to load the sections from the named asset files and to record the analytics event. Each time the
 * page changes, the container is emptied and refilled with one row per section.
 */
package com.quatalor.infopages;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.core.R;

import java.util.List;

/**
 * The About screen: the sections of {@link AboutViewModel}, each a title over its text and link.
 */
public class AboutFragment extends BaseInfoFragment {

    public static final String TAG = "AboutFragment";

    /**
     * Asset file names passed to the model; the sections appear in the order the model gives them.
     */
    private static final String[] SECTIONS = {"about.json", "privacy.json", "terms.json", "security.json"};

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fe_about_fragment, container, false);
        final LinearLayout sections = (LinearLayout) view.findViewById(R.id.main_container);
        // NewInstanceFactory makes the model through its no-argument constructor, and the provider
        // keeps it for this fragment.
        AboutViewModel model = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(AboutViewModel.class);
        model.getInfoPage().observe(this, new Observer<List<AboutSectionModel>>() {
            @Override
            public void onChanged(@Nullable List<AboutSectionModel> page) {
                // Clears the container first, so each new page replaces the old rows instead of
                // adding to them.
                sections.removeAllViews();
                for (AboutSectionModel section : page) {
                    View row = inflater.inflate(R.layout.fe_about_section, sections, false);
                    ((TextView) row.findViewById(R.id.fe_txt_title)).setText(section.getTitle());
                    ((TextView) row.findViewById(R.id.fe_txt_desc)).setText(section.getContent() + "\n" + section.getUrl());
                    sections.addView(row);
                }
            }
        });
        // Loading starts after the observer is registered; the rows are drawn when the page is
        // published.
        model.getPageInfoFromAssets(getActivity(), SECTIONS);
        model.aboutPageAnalyticsEvent(getActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.fillr_about);
    }
}
