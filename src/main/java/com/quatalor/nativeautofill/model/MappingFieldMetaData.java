/*
 * Reads the HTML "type" attribute of a native field, if it has one.
 */
package com.quatalor.nativeautofill.model;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Pair;
import android.view.ViewStructure;

/**
 * What a native field tells the mapping server beside its hints: its HTML input type.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class MappingFieldMetaData {

    private String mType;

    public MappingFieldMetaData(String[] filteredHints, ViewStructure.HtmlInfo htmlInfo) {
        if (htmlInfo != null && htmlInfo.getAttributes() != null) {
            for (Pair<String, String> attribute : htmlInfo.getAttributes()) {
                // The name match ignores case, and when several type attributes exist the last one
                // wins; with no HTML info the type stays null.
                if ("type".equalsIgnoreCase(attribute.first)) {
                    mType = attribute.second;
                }
            }
        }
    }

    /** The HTML input type, or null. */
    public String getType() {
        return mType;
    }
}
