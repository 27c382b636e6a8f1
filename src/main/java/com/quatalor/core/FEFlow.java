/*
 * Wraps another UIFlow and forwards every call to it with the same arguments, returning its result
 * unchanged. The wrapped flow is fixed at construction and never checked, so a null flow throws
 * NullPointerException on the first call.
 */
package com.quatalor.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

/**
 * The flow of the embedded SDK: hands every step to the flow it is given.
 */
public class FEFlow implements UIFlow {

    /**
     * Final, so one wrapper always delegates to the same flow.
     */
    private final UIFlow mFlow;

    public FEFlow(UIFlow flow) {
        mFlow = flow;
    }

    @Override
    public void showTour(BaseActionbarActivity activity, DialogInterface.OnDismissListener listener) {
        mFlow.showTour(activity, listener);
    }

    @Override
    public boolean shouldShowTutorial(Context context) {
        return mFlow.shouldShowTutorial(context);
    }

    @Override
    public int getFormApproveFooter() {
        // The wrapped flow's layout id is returned as is, including 0 for no footer.
        return mFlow.getFormApproveFooter();
    }

    @Override
    public void onFormApproveFooterTapped(Activity activity, View rootView) {
        mFlow.onFormApproveFooterTapped(activity, rootView);
    }

    @Override
    public void showMissingFieldsDialog(Activity activity, String title, String message, String positiveLabel,
                                        String negativeLabel, DialogInterface.OnClickListener fillClick,
                                        DialogInterface.OnClickListener cancelClick,
                                        CompoundButton.OnCheckedChangeListener dontAskAgainListener) {
        // The three listeners are passed through untouched, so the caller's own handlers answer
        // the buttons and the check box.
        mFlow.showMissingFieldsDialog(activity, title, message, positiveLabel, negativeLabel, fillClick, cancelClick,
                dontAskAgainListener);
    }

    @Override
    public void markTutorialAsComplete(Context context) {
        mFlow.markTutorialAsComplete(context);
    }
}
