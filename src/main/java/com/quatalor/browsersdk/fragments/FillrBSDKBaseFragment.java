/*
 * Base class for the browser SDK screens: it creates an AppPreferenceStore in onCreate, remembers
 * the last user-visible hint, and gives subclasses helpers for subtitles, the terms-and-conditions
 * text and hinted edit fields. It is also the span converter handed to RichTextUtils.replaceAll,
 * so each URL link in the terms text becomes a LinkClickableSpan that hides the keyboard and opens
 * the download dialog for that link.
 */
package com.quatalor.browsersdk.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.core.R;
import com.quatalor.core.customviews.LinkClickableSpan;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.utilities.RichTextUtils;

import net.nordedex.helper.HelperFunctions;

public abstract class FillrBSDKBaseFragment extends Fragment implements RichTextUtils.SpanConverter<URLSpan, LinkClickableSpan> {

    /**
     * The last setUserVisibleHint call on this fragment decides what isVisibleToUser() returns.
     */
    private boolean m_iAmVisible = false;
    /**
     * Null until onCreate, so subclasses must call super.onCreate before using it.
     */
    protected AppPreferenceStore mPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = new AppPreferenceStore(getContext());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        m_iAmVisible = isVisibleToUser;
    }

    /**
     * Returns null when the fragment is detached, since getActivity then returns null; any other
     * host activity type fails the cast.
     */
    public FillrBaseFormApproveActivity getSDKProfileActivity() {
        return (FillrBaseFormApproveActivity) getActivity();
    }

    public boolean isVisibleToUser() {
        return m_iAmVisible;
    }

    /**
     * @return the fragment currently shown in the fragment container, or null
     */
    public FillrBSDKBaseFragment getCurrentFragment() {
        // Null when there is no activity or the container holds nothing; a container fragment of
        // another type fails the cast.
        FillrBSDKBaseFragment fragment = null;
        if (getActivity() != null) {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            if (manager != null) {
                fragment = (FillrBSDKBaseFragment) manager.findFragmentById(R.id.fragment_container);
            }
        }
        return fragment;
    }

    /**
     * Does nothing by default; subclasses override it to rebuild their views.
     */
    public void refreshView() {
    }

    protected void setSubTitle(View rootView, String myStringRes) {
        setSubTitle(rootView, myStringRes, -1);
    }

    /**
     * Writes into the view with id keystroke_counter and does nothing when the layout has none. A
     * size of 0 or less, such as the -1 from the two-argument overload, keeps the view's own text
     * size.
     */
    protected void setSubTitle(View rootView, String myStringRes, int sizeInSP) {
        TextView subTitle = (TextView) rootView.findViewById(R.id.keystroke_counter);
        if (subTitle != null) {
            subTitle.setText(myStringRes);
            if (sizeInSP > 0) {
                subTitle.setTextSize(sizeInSP);
            }
        }
    }

    protected void setTermsAndConditions(TextView view) {
        String termsCondition = getString(R.string.terms_condition_policy);
        termsCondition = termsCondition.replace("fillrweb", "http");
        CharSequence htmlSequence = Html.fromHtml(termsCondition);
        view.setText(htmlSequence);
        view.setMovementMethod(LinkMovementMethod.getInstance());

        // Reads back the displayed text as Spanned and swaps each URLSpan for the span returned by
        // convert.
        Spanned spanned = (Spanned) view.getText();
        spanned = RichTextUtils.replaceAll(spanned, URLSpan.class, this);
        view.setText(spanned);
    }

    @Override
    public LinkClickableSpan convert(URLSpan spanToConvert) {
        // The click handler receives the link's URL and shows the download dialog for it instead
        // of opening it directly.
        final LinkClickableSpan span = new LinkClickableSpan(spanToConvert.getURL(), new LinkClickableSpan.OnClickListener() {
            @Override
            public void onClick(String url) {
                HelperFunctions.hideKeyboard(getActivity());
                GeneralUtilities.showDownloadDialog(getActivity(), url);
            }
        });
        return span;
    }

    /**
     * Sets the text colour, a hint built from text_hint_sdk with hintArg, and a text size of 16
     * sp; tipArg is not read.
     */
    protected void setMaterialTextProperties(final String hintArg, String tipArg, EditText editText) {
        editText.setTextColor(getResources().getColor(R.color.com_quatalor_listview_profile_text));
        editText.setHint(getString(R.string.text_hint_sdk, new Object[]{hintArg}));
        editText.setTextSize(16);
    }
}
