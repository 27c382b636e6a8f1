/*
 * Shows a dialog whose content is a WebView loading authenticationUrl; the caller must set the
 * four public fields before the view is created. The WebViewClient intercepts any navigation whose
 * URL begins with returnUrl. tokenFrom pulls the accessTokenName parameter from that URL, and
 * answer reports it to the listener once and dismisses. Cancelling the dialog reports failure
 * through the same once-only path.
 */
package com.quatalor.sync.view;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Signs in through a web page: shows the authorize URL, and when the page redirects to the return
 * URL, hands the access token from the redirect (fragment or query) to the listener.
 */
public class OAuth2WebViewDialogFragment extends DialogFragment {

    public interface OnAuthenticationListener {
        void onAuthentication(boolean success, String authToken);
    }

    public String authenticationUrl;
    public String returnUrl;
    public String accessTokenName;
    public OnAuthenticationListener listener;

    /**
     * Set by the first answer; later redirects or a cancel then do nothing, so the listener is
     * called at most once.
     */
    private boolean answered = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A prefix match, so any URL starting with returnUrl counts, whatever follows it;
                // returning true stops the WebView from loading that URL itself.
                if (url != null && url.startsWith(returnUrl)) {
                    answer(tokenFrom(url));
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(authenticationUrl);
        return webView;
    }

    /** The access token in the redirect URL, or null. */
    private String tokenFrom(String url) {
        Uri uri = Uri.parse(url);
        // The fragment is preferred and the query is read only when there is none. Example:
        // "...#access_token=abc%3D&x=1" with accessTokenName "access_token" yields "abc=".
        String params = uri.getEncodedFragment() != null ? uri.getEncodedFragment() : uri.getEncodedQuery();
        if (params != null) {
            for (String pair : params.split("&")) {
                // The limit of 2 keeps any '=' inside the value; pairs with no '=' or with an
                // empty value are skipped.
                String[] parts = pair.split("=", 2);
                if (parts.length == 2 && parts[0].equals(accessTokenName) && parts[1].length() > 0) {
                    return Uri.decode(parts[1]);
                }
            }
        }
        return null;
    }

    private void answer(String token) {
        if (!answered) {
            answered = true;
            if (listener != null) {
                // Success means only that a token was found; a redirect without one reports false
                // with a null token.
                listener.onAuthentication(token != null, token);
            }
            // Allowing state loss lets the dialog close even if the redirect arrives after the
            // host has saved its state.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A user cancel is reported as failure with a null token, unless an answer was already
        // given.
        answer(null);
    }
}
