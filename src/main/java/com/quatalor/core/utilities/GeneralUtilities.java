/*
 * Small helpers used across the app: counting substrings, finding an e-mail address among the
 * device accounts, checking for Play services and the network, opening links, showing the
 * keyboard, and adding a sign-up e-mail to the profile. Failures from the platform (a missing
 * permission, no browser) are reported through ErrorReportHandler rather than thrown.
 */
package com.quatalor.core.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quatalor.core.validator.ValidationRule;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FillrEnv;

import net.nordedex.ProfileStore;
import net.nordedex.schema.Element;
import net.nordedex.schema.FillrSchemaConst;
import net.nordedex.schema.ProfileManager;

public class GeneralUtilities {

    /**
     * Counts non-overlapping occurrences: the search resumes after the end of each match, so
     * "aaaa" with "aa" gives 2, not 3.
     */
    public static int countMatches(String text, String sub) {
        // An empty sub must return here, because indexOf("") would match at the same index forever
        // and the loop would never end.
        if (text == null || sub == null || sub.length() == 0) {
            return 0;
        }
        int count = 0;
        for (int i = text.indexOf(sub); i >= 0; i = text.indexOf(sub, i + sub.length())) {
            count++;
        }
        return count;
    }

    /**
     * The first e-mail address among the device's accounts, or null.
     */
    public static String getEmailAddress(Context context) {
        // Reading accounts can throw SecurityException without the account permission; that case
        // is reported and gives null, like finding no address.
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                // Account names that fail the e-mail rule are skipped, so the first valid address
                // in account order is returned.
                if (ValidationRule.isEmailValid(account.name)) {
                    return account.name;
                }
            }
        } catch (SecurityException e) {
            ErrorReportHandler.reportException(e);
        }
        return null;
    }

    public static boolean isEbatesFlavour() {
        // Delegates to FillrEnv so callers need not depend on it directly.
        return FillrEnv.isEbates();
    }

    /**
     * Whether Google Play services (the Places lookup) can be used on this device.
     */
    public static boolean isGooglePlayServiceEnabled(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isNetworkAvailable(Context context) {
        return ConnectionUtil.isConnected(context);
    }

    /**
     * Opens the link in the device's browser.
     */
    public static void showDownloadDialog(Activity activity, String url) {
        // With no app able to open the link, the error is reported and nothing is shown.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            ErrorReportHandler.reportException(e);
        }
    }

    public static void showKeybard(Context context, EditText editText) {
        // The view takes focus first, because the input method shows the keyboard only for the
        // focused view.
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Adds the e-mail as a new ContactDetails.Emails entry; the caller stores and reloads.
     */
    public static void storeSignUpEmailAddress(Context context, String email, ProfileManager profileManager,
                                               ProfileStore profileStore) {
        Element emails = profileStore.getSchema().getElement(FillrSchemaConst.EMAIL_ARRAY_PATH);
        // Adds one more entry to the e-mail array and returns how many entries there are now, so
        // the new entry's index is count - 1 (count 3 gives index 2).
        int count = profileManager.addNamespaceToProfile(emails, false);
        // The e-mail goes into the new entry's address path, built from the template and that
        // index; nothing is saved here.
        profileStore.setData(String.format(FillrSchemaConst.EMAIL_ADDRESS_NAMEPATH, count - 1), email);
    }
}
