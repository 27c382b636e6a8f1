/*
 * Groups the tutorial check and tour, the approve footer and its tap handler, and the
 * missing-fields prompt, so one implementation can replace all of them together.
 */
package com.quatalor.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

/**
 * The parts of the fill flow an integration can change: the tour, the approve screen's footer and
 * the missing-fields prompt.
 */
public interface UIFlow {

    /**
     * The listener lets the caller learn when the tour is dismissed.
     */
    void showTour(BaseActionbarActivity activity, DialogInterface.OnDismissListener listener);

    boolean shouldShowTutorial(Context context);

    /** The footer layout added under the approve screen's fields; 0 for none. */
    int getFormApproveFooter();

    void onFormApproveFooterTapped(Activity activity, View rootView);

    /**
     * fillClick and cancelClick answer the two buttons; dontAskAgainListener gets the state of the
     * don't-ask-again check.
     */
    void showMissingFieldsDialog(Activity activity, String title, String message, String positiveLabel,
                                 String negativeLabel, DialogInterface.OnClickListener fillClick,
                                 DialogInterface.OnClickListener cancelClick,
                                 CompoundButton.OnCheckedChangeListener dontAskAgainListener);

    void markTutorialAsComplete(Context context);
}
