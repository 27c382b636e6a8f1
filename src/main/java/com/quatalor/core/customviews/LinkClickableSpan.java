/*
 * A text span that passes its stored URL to a listener when it is tapped; with a null listener, a
 * tap does nothing.
 */
package com.quatalor.core.customviews;

import android.text.style.ClickableSpan;
import android.view.View;

public class LinkClickableSpan extends ClickableSpan {

    private OnClickListener mListener;
    private String url;

    public LinkClickableSpan(String url, OnClickListener mListener) {
        this.url = url;
        this.mListener = mListener;
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            mListener.onClick(url);
        }
    }

    /**
     * Receives the URL string given to the span's constructor, unchanged.
     */
    public interface OnClickListener {
        void onClick(final String url);
    }

}
