/*
 * Builds and shows the app's modal dialogs, and keeps no state between calls. Most methods wrap an
 * AlertDialog.Builder in a ContextThemeWrapper over R.style.cust_dialog, set the title, message
 * and buttons, then create and show the dialog at once and return nothing. The Dialog-based
 * methods instead inflate a fixed layout with no window title and a transparent window background,
 * then wire its buttons and show it. The feedback, import-auth and sync variants return that
 * Dialog so the caller can dismiss it later. Shorter overloads delegate to fuller ones, passing
 * null for a missing No listener or true for cancelable.
 */
package net.nordedex.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.core.R;
import com.quatalor.sync.helper.PinEntryDialogHelper;

import net.nordedex.preferences.AuthenticationStore;

public class DialogUtil {
    
    /**
     * Passes a null noListener, so the fuller overload gives No a button that only dismisses.
     */
    public static void showConfirmationDialog(Context context, String title, String message, DialogInterface.OnClickListener yesListener) {
        showConfirmationDialog(context, title, message, yesListener, null);
    }
    
    public static void showConfirmationDialog(Context context, String title, String message, 
                                         DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        // The button labels are read through the wrapper, so they and the builder both resolve
        // against the cust_dialog style rather than the caller's theme.
        ContextThemeWrapper themecontext = new ContextThemeWrapper(context, R.style.cust_dialog);

        AlertDialog.Builder db = new AlertDialog.Builder(themecontext);
        db.setTitle(title);
        db.setPositiveButton(themecontext.getString(R.string.dialog_btn_yes), yesListener);

        // A null noListener still yields a working No button, which just closes the dialog.
        if (noListener == null) {
            db.setNegativeButton(themecontext.getString(R.string.dialog_btn_no),
                                 new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                 });
        } else {
            db.setNegativeButton(themecontext.getString(R.string.dialog_btn_no), noListener);
        }
        db.setMessage(message);
        
        AlertDialog alert = db.create();
        // The buttons are recoloured after show() because AlertDialog only creates them once the
        // dialog is shown. The null checks keep a missing button from throwing.
        alert.show();
        
        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(Color.WHITE);
        }
        
        Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(Color.WHITE);
        }
    }

    /**
     * Builds a full-width input that callers pass to showEditTextDialogConfirmation.
     */
    public static EditText getEditText(Context context) {
        // Set up the input
        EditText dialogEditText = new EditText(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margins go through convertPixelsToDp, so 16 on a 320 dpi screen becomes 16 / (320 /
        // 160) = 8 px on each side, and on a 160 dpi screen it stays 16 px.
        params.setMargins((int) HelperFunctions.convertPixelsToDp(16, context), 0, (int) HelperFunctions.convertPixelsToDp(16, context), 0);
        dialogEditText.setLayoutParams(params);
        return dialogEditText;
    }

    /**
     * Unlike the other builders, this one uses the raw context without the cust_dialog theme.
     * There is only a Yes button, so the yesListener must read editText itself. The view must not
     * already have a parent, because setView cannot add a view that is attached elsewhere, so pass
     * a fresh one from getEditText each time.
     */
    public static void showEditTextDialogConfirmation(Context context, String title, String message,
                                                 DialogInterface.OnClickListener yesListener, EditText editText) {
        AlertDialog.Builder db = new AlertDialog.Builder(context);
        db.setTitle(title);
        db.setMessage(message);
        db.setView(editText);
        
        db.setPositiveButton(context.getString(R.string.dialog_btn_yes), yesListener);
        
        db.show();
    }
    
    /**
     * The OK button only dismisses, and the dialog keeps the builder's default of being
     * cancelable.
     */
    public static void showGenericDialog(Context context, String title, String message, String okLabel) {
        ContextThemeWrapper themecontext = new ContextThemeWrapper(context, R.style.cust_dialog);

        AlertDialog.Builder db = new AlertDialog.Builder(themecontext);
        db.setTitle(title);
        db.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        db.setMessage(message);
        
        AlertDialog alert = db.create();
        alert.show();
    }

    public static void showGenericDialog(Context context, String title, String message, String okLabel, DialogInterface.OnClickListener okClickListener) {
        showGenericDialog(context, title, message, okLabel, okClickListener, true);
    }

    /**
     * With cancelable false, back presses and outside taps no longer close the dialog, leaving the
     * button as the only exit. A null okClickListener still closes it, since AlertDialog dismisses
     * after any button click.
     */
    public static void showGenericDialog(Context context, String title, String message, String okLabel,
                                         DialogInterface.OnClickListener okClickListener, boolean cancelable) {
        ContextThemeWrapper themecontext = new ContextThemeWrapper(context, R.style.cust_dialog);

        AlertDialog.Builder db = new AlertDialog.Builder(themecontext);
        db.setTitle(title);
        db.setPositiveButton(okLabel, okClickListener);
        db.setMessage(message);
        db.setCancelable(cancelable);

        AlertDialog alert = db.create();
        alert.show();
    }

    /**
     * Passes a null noListener, so the No button just dismisses.
     */
    public static void showGenericDialog(Context context, String title, String message, String yesLabel, String noLabel, DialogInterface.OnClickListener yesListener) {
        showGenericDialog(context, title, message, yesLabel, noLabel, yesListener, null);
    }

    /**
     * Layout contract: main_container holds f_dialog_fill_body, the "don't ask again" box and both
     * action buttons, and outer_frame holds the title and btn_close; a missing id gives a
     * NullPointerException here.
     */
    public static void showFillDialog(Activity context, String title, String message, String negativeButtonLabel, String positiveButtonLabel, final DialogInterface.OnClickListener positiveButtonListner, final DialogInterface.OnClickListener negativeButtonListner, CompoundButton.OnCheckedChangeListener checkChangeListener) {
        final Dialog alertDialog = new Dialog(context);
        // requestWindowFeature has to run before setContentView, because Android refuses window
        // features once content has been added.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.f_dialog_missing_fields_prompt);

        View mainView = alertDialog.findViewById(R.id.main_container);
        View outerFrame = alertDialog.findViewById(R.id.outer_frame);
        
        // A transparent window background, so only the inflated layout's own background shows.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView messageTextView = (TextView)mainView.findViewById(R.id.f_dialog_fill_body);
        Button completeMissingFieldButton = (Button)mainView.findViewById(R.id.btn_complete_missing_fields);
        Button proceedFillButton = (Button)mainView.findViewById(R.id.btn_proceed_anyway);
        Button closeButton = (Button)outerFrame.findViewById(R.id.btn_close);
        ((TextView) outerFrame.findViewById(R.id.f_dialog_fill_title)).setText(title);
        completeMissingFieldButton.setText(negativeButtonLabel);
        proceedFillButton.setText(positiveButtonLabel);
        CheckBox dontAskAgain = (CheckBox) mainView.findViewById(R.id.f_dialog_dont_ask_again);
        // The checkbox listener fires on every toggle, whichever button later closes the dialog.
        dontAskAgain.setOnCheckedChangeListener(checkChangeListener);

        // Each action button closes the dialog, then tells its listener.
        completeMissingFieldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the callback sees it
                // already closed. Both listeners must be non-null, or the click ends in a
                // NullPointerException.
                alertDialog.dismiss();
                negativeButtonListner.onClick(alertDialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        
        proceedFillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                positiveButtonListner.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        
        // The close button dismisses without calling either button listener, so the only callback
        // a caller sees in that case comes from checkChangeListener.
        closeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        
        messageTextView.setText(message);
        alertDialog.show();
    }

    /**
     * One listener serves all three buttons, so it must tell them apart by view id. None of the
     * buttons dismisses the dialog, so the caller has to close it through the returned Dialog.
     */
    public static Dialog showFeedbackDialog(Context context, View.OnClickListener listener) {
        
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.com_quatalor_feedback_dialog);

        View mainView = alertDialog.findViewById(R.id.main_container);
        
        Button skipButton = (Button)mainView.findViewById(R.id.btn_feedback_skip);
        Button rateButton = (Button)mainView.findViewById(R.id.btn_feedback_rateus);
        Button shareButton = (Button)mainView.findViewById(R.id.btn_feedback_share);

        skipButton.setOnClickListener(listener);
        rateButton.setOnClickListener(listener);
        shareButton.setOnClickListener(listener);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        return alertDialog;
    }
    
    public static Dialog showImportProfileAuthDialog(Context context, final PinEntryDialogHelper.PinEntryDialogListener listener) {
        
        // Uses the full-screen Holo light theme with no action bar instead of the default dialog
        // theme. mainView, listener and the dialog are handed to the PinEntryDialogHelper, which
        // is not kept here.
        final Dialog alertDialog = new Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.com_quatalor_sync_import_profile_auth);

        /* View that holds the main layout */
        View mainView = alertDialog.findViewById(R.id.main_container);
        
        /* Initiate pin entry dialog helper */
        new PinEntryDialogHelper(mainView, listener, alertDialog);
        
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
               
        alertDialog.show();
        return alertDialog;
    }
    
    /**
     * layoutId must contain main_container holding btn_sync_ok, otherwise the lookups below throw
     * a NullPointerException. The OK button only dismisses the dialog.
     */
    public static Dialog showSyncDialog(Context context, int layoutId) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(layoutId);
        
        /* View that holds the main layout */
        View mainView = alertDialog.findViewById(R.id.main_container);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View okBtn = mainView.findViewById(R.id.btn_sync_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Works like showConfirmationDialog but takes caller-supplied labels and leaves the button
     * colours unchanged. A null noListener falls back to plain dismissal.
     */
    public static void showGenericDialog(Context context, String title, String message, String yesLabel, String noLabel, final DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        ContextThemeWrapper themecontext = new ContextThemeWrapper(context, R.style.cust_dialog);

        AlertDialog.Builder db = new AlertDialog.Builder(themecontext);
        db.setTitle(title);
        db.setPositiveButton(yesLabel, yesListener);
        if (noListener == null) {
            db.setNegativeButton(noLabel,
                                 new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                 });
        } else {
            db.setNegativeButton(noLabel, noListener);
        }
        db.setMessage(message);

        AlertDialog alert = db.create();
        alert.show();
    }

    /**
     * Same result as the six-argument showGenericDialog with cancelable set to false.
     */
    public static void showGenericDialogNonCancellable(Context context, String title, String message, String okLabel, final DialogInterface.OnClickListener okListener) {
        ContextThemeWrapper themecontext = new ContextThemeWrapper(context, R.style.cust_dialog);

        AlertDialog.Builder db = new AlertDialog.Builder(themecontext);
        db.setTitle(title);
        db.setPositiveButton(okLabel, okListener);
        db.setMessage(message);
        db.setCancelable(false);

        AlertDialog alert = db.create();
        alert.show();
    }

    /**
     * The title and message are fixed English text built around the pop string. The negative
     * button delivers the "don't show again" choice, while a cancel through back or an outside tap
     * calls neither listener.
     */
    public static void showDialogBeforeShare(AuthenticationStore authenticationStore,
            Context context, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener dontShowAgainListener) {
        String pop = "Pop!";
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.cust_dialog);
        AlertDialog.Builder db = new AlertDialog.Builder(contextWrapper);
        db.setTitle(pop + " Recipient");
        db.setMessage("This contact/number will be listed as the recipient of this " + pop + " in your History.");
        db.setPositiveButton("Ok", okListener);
        db.setNegativeButton("Don't show this again", dontShowAgainListener);
        AlertDialog dialog = db.create();
        dialog.show();
    }

    /**
     * title is a string resource id and items a string-array resource id. okListener receives the
     * tapped row's index as which, and a tap on a row closes the dialog.
     */
    public static void showListviewDialog(Context context, int title,
                                   int items, DialogInterface.OnClickListener okListener) {
        ContextThemeWrapper themecontext = new ContextThemeWrapper(context, R.style.cust_dialog);

        AlertDialog.Builder db = new AlertDialog.Builder(themecontext);
        db.setTitle(title);
        db.setItems(items, okListener);

        AlertDialog dialog = db.create();
        dialog.show();
    } 

    public static void showListviewDialog(Context context, String title,
                                          String[] items, DialogInterface.OnClickListener okListener) {
        // A null array shows nothing at all, while an empty array still shows a dialog with only
        // its title. A null title becomes a blank one.
        if (items == null) {
            return; // No items to show, early out.
        }
        ContextThemeWrapper themecontext = new ContextThemeWrapper(context, R.style.cust_dialog);

        AlertDialog.Builder db = new AlertDialog.Builder(themecontext);
        db.setTitle(title != null ? title : "");
        db.setItems(items, okListener);

        AlertDialog dialog = db.create();
        dialog.show();
    }
}
