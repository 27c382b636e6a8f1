/*
 * Default UI flow. It shows a one-time tutorial tracked by a flag in the default shared
 * preferences and supplies the footer layout for the form-approve screen. A tap on that footer
 * opens an info dialog naming the host browser, and missing fields are reported through a dialog
 * delegated to DialogUtil. showTour checks shouldShowTutorial before building the tour, and
 * markTutorialAsComplete passes the same default preferences to the tutorial class.
 */
package com.quatalor.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.model.FillrBrowserProperties;

import net.nordedex.helper.DialogUtil;

public class FEDefaultFlow implements UIFlow{

    @Override
    public void showTour(BaseActionbarActivity activity, DialogInterface.OnDismissListener listener) {
        if (shouldShowTutorial(activity)==true) {
            new FETutorialDefault(activity).showTour(listener);
        }
    }

    @Override
    public boolean shouldShowTutorial(Context context) {
        if(context!= null) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // An unset flag reads as false, so the tutorial shows until it is marked complete; a
            // null context gives false and no tour.
            return !preferences.getBoolean(
                    FETutorialDefault.PREF_KEY_TUTORIAL, false);
        }
        else
            return false;
    }

    @Override
    public int getFormApproveFooter() {
        return R.layout.com_quatalor_form_approve_footer;
    }

    @Override
    public void onFormApproveFooterTapped(final Activity activity, View rootView) {
        FillrBrowserProperties props = Fillr.getInstance().getBrowserProps();
        // Without browser properties, the tap does nothing.
        if(props!=null) {
            final String browserName = props.getBrowserName();

            // The browser name fills both placeholders, the second in possessive form: a name of
            // Demo gives Demo and Demo's.
            String infoText = activity.getString(R.string.com_quatalor_more_info_body, browserName, String.format("%s's",browserName));
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.com_quatalor_more_info);

            View view = dialog.findViewById(R.id.outer_frame);
            TextView textView = (TextView) view.findViewById(R.id.txtFooterInfoBody);
            textView.setText(infoText);
            if (dialog.getWindow() != null) {
                // A transparent window background leaves only the layout's own frame visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            Button closeBtn = (Button)view.findViewById(R.id.btn_close);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }


    @Override
    public void showMissingFieldsDialog(Activity targetActivity, String message, String title, String no, String
            yes, DialogInterface.OnClickListener fillClick, DialogInterface.OnClickListener cancelAction,
                                        CompoundButton.OnCheckedChangeListener checkboxListener) {
        DialogUtil.showFillDialog(targetActivity, message, title, no, yes, fillClick, cancelAction, checkboxListener);
    }

    @Override
    public void markTutorialAsComplete(Context context) {
        FETutorialDefault.markTutorialAsCompleted(PreferenceManager.getDefaultSharedPreferences(context));
    }
}
