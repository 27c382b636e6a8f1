/*
 * Shows the privacy-policy consent and keeps a single flag in the default shared preferences
 * recording that it was accepted. A caller checks isPrivacyPolicyAsRead, calls
 * showDialogForPrivacyPolicy when the flag is false, and on the positive button calls
 * markedPrivacyPolicyAsRead. The instance holds the dialog it last showed, so repeated calls do
 * not stack dialogs.
 */
package com.quatalor.core.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.quatalor.core.R;

/**
 * The privacy-policy consent. Its listener gets BUTTON_POSITIVE (accepted) or BUTTON_NEGATIVE
 * (declined); the caller records the acceptance with {@link #markedPrivacyPolicyAsRead}.
 */
public class PrivacyPolicyDialog {

    /**
     * The preference key under which acceptance is stored; both static methods must use the same
     * key.
     */
    private static final String PREF_PRIVACY_POLICY_READ = "com_quatalor_privacy_policy_read";

    /**
     * The dialog last shown by this instance, used only to avoid showing a second one on top of
     * it.
     */
    private AlertDialog mDialog;

    public static boolean isPrivacyPolicyAsRead(Context context) {
        // False until markedPrivacyPolicyAsRead has run, including on a fresh install.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PRIVACY_POLICY_READ, false);
    }

    public static void markedPrivacyPolicyAsRead(Context context) {
        // apply writes in the background; the value is visible to later reads right away.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_PRIVACY_POLICY_READ, true).apply();
    }

    /** Shows the consent, unless the activity is closing or the consent is already showing. */
    public void showDialogForPrivacyPolicy(Activity activity, DialogInterface.OnClickListener listener) {
        // Showing on a finishing activity would attach a window to a closing one, so that case
        // does nothing.
        if (activity.isFinishing() || (mDialog != null && mDialog.isShowing())) {
            return;
        }
        // Both buttons share the listener, which tells accept from decline by the button it
        // receives. Because the dialog is not cancelable, back or an outside tap cannot close it
        // without a choice.
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_policy_dialog_title)
                .setMessage(R.string.privacy_policy_dialog_body)
                .setPositiveButton(R.string.privacy_policy_dialog_accept, listener)
                .setNegativeButton(R.string.privacy_policy_dialog_decline, listener)
                .setCancelable(false)
                .show();
    }
}
