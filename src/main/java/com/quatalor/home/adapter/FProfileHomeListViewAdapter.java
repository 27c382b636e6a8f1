/*
 * Lists the profile's top-level elements through the base adapter and returns -1 from getDrawable
 * for every path, so the rows have no icon.
 */
package com.quatalor.home.adapter;

import android.content.Context;

import net.nordedex.schema.Element;

import java.util.List;

/**
 * The profile's sections on the profile screen, one row each, without icons.
 */
public class FProfileHomeListViewAdapter extends BaseProfileHomeListViewAdapter {

    public FProfileHomeListViewAdapter(Context context, List<Element> elementList, ProfileHomeListItemListener listener) {
        super(context, elementList, listener);
    }

    @Override
    protected int getDrawable(String pathKey) {
        // The same -1 for every path.
        return -1;
    }
}
