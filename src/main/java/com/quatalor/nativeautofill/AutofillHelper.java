/*
 * Static helpers for the autofill service. filterForSupportedHints turns a node's hints and HTML
 * attributes into a deduplicated set of allowed hints, checked against an ignore list held in
 * resources. newDataset builds a Dataset whose list entry shows the filled data's name next to the
 * autofill icon.
 */
package com.quatalor.nativeautofill;

import android.content.Context;
import android.os.Build;
import android.service.autofill.Dataset;
import android.support.annotation.DrawableRes;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.Pair;
import android.view.ViewStructure;
import android.widget.RemoteViews;

import com.quatalor.core.R;
import com.quatalor.nativeautofill.model.FilledAutofillFieldCollection;

import java.util.HashSet;
import java.util.Set;

@RequiresApi(api = Build.VERSION_CODES.O)
public final class AutofillHelper {

    public static Dataset newDataset(Context c, AutofillFieldMetadataCollection allFields, FilledAutofillFieldCollection filledFields) {
        String title = filledFields.getDatasetName();
        // A collection with no name yields null, and so does one that set no field, so callers
        // must handle a null result.
        if (title == null) return null;

        @DrawableRes int icon = R.drawable.native_autofill_icon;
        RemoteViews presentation = newRemoteViews(c.getPackageName(), title, icon);

        Dataset.Builder dataset = new Dataset.Builder(presentation);

        // applyToFields writes values into the builder and reports whether it set any.
        boolean setValueAtLeastOnce = filledFields.applyToFields(allFields, dataset);

        if (!setValueAtLeastOnce) return null;

        return dataset.build();
    }

    static RemoteViews newRemoteViews(String packageName, String remoteViewsText,
                                      @DrawableRes int remoteViewsIcon) {
        RemoteViews presentation = new RemoteViews(packageName, R.layout.native_autofill_service_list_item);
        presentation.setTextViewText(R.id.text, remoteViewsText);
        presentation.setImageViewResource(R.id.icon, remoteViewsIcon);
        return presentation;
    }

    public static String[] filterForSupportedHints(Context c, String[] hints, String hint, ViewStructure.HtmlInfo htmlInfo) {
        Set<String> filteredHints = new HashSet<>();
        // Declared autofill hints take precedence; the text hint is only considered when the hints
        // array is null.
        if (hints != null) {
            for (String s : hints) {
                if (s.trim().length() > 0 && validHint(c, s)) filteredHints.add(s);
            }
        } else {
            if (hint != null && hint.trim().length() > 0 && validHint(c, hint)) {
                filteredHints.add(hint);
            }
        }
        if (htmlInfo != null && htmlInfo.getAttributes()!= null) {
            for (Pair<String, String> p : htmlInfo.getAttributes()) {
                // HTML name attributes are added on top of whichever hints were kept above.
                if ((p.first).equalsIgnoreCase("name") && validHint(c, p.second)) filteredHints.add(p.second);
                if ((p.first).equalsIgnoreCase("type") && (p.second).equalsIgnoreCase("checkbox")){
                    Log.d("Autofill", "removing object if it's a checkbox");
                    // Any checkbox type attribute discards all collected hints and returns an
                    // empty array.
                    return new String[]{};
                }
            }
        }
        // The HashSet removes duplicates but does not keep the input order.
        return filteredHints.toArray(new String[filteredHints.size()]);
    }

    private static boolean validHint(Context c, String v) {
        boolean pass = true;
        // The ignore list is reloaded from resources on every call and compared ignoring case.
        String[] exclude = c.getResources().getStringArray(R.array.autofill_ignore_hints);
        for (String i : exclude) {
            if (v.equalsIgnoreCase(i)) {
                pass = false;
                break;
            }
        }
        return pass;
    }
}
