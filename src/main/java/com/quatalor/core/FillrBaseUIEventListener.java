package com.quatalor.core;

import net.nordedex.schema.Element;

/**
 * A screen that shows profile data and can be told that the data changed.
 */
public interface FillrBaseUIEventListener {

    /** The profile data shown changed: redraw. */
    void refreshView();

    /** The user chose to enter this element's value by hand (e.g. no address was found). */
    void onManualEntry(Element element);
}
