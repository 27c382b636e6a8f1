/*
 * Base fragment for info pages that adds a visibility check and a null-guarded way to set the host
 * activity's title from a string resource.
 */
package com.quatalor.infopages;

import android.support.annotation.StringRes;

import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;

import org.androidannotations.annotations.EFragment;

@EFragment
public class BaseInfoFragment extends BaseFragment {

    /**
     * True only when the fragment is both attached and currently shown.
     */
    public boolean isActive() {
        return this.isAdded() && this.isVisible();
    }

    public void setTitle(@StringRes int title) {
        BaseActionbarActivity activity = getMainActivity();
        // Without a host activity the title change is silently skipped.
        if (activity != null) {
            activity.setTitle(getString(title));
        }
    }

    @Override
    public void onBackStackChanged() {
        // to be implemented by sub classes
    }
}
