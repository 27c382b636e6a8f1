/*
 * Callbacks from the rows of a fill list to the screen that hosts them, covering array choice,
 * address selection, field editing, focus, collapsing, long-press deletion and completion. The
 * implementing screen reacts to each callback; the rows only report what happened.
 */
package com.quatalor.embedded;

import com.quatalor.browsersdk.model.ExtensionDataObject;

/**
 * What the rows of a fill list tell the screen that shows them.
 */
public interface FillrFormListListener {

    /** An array group's row was tapped: choose which entry to use. */
    void onArrayClicked(ExtensionDataObject data);

    void onAddressSelectionFinished(ExtensionDataObject data);

    void onAddressSelectionCanceled(ExtensionDataObject data, boolean entriesCleared);

    void updateMissingFormFields();

    void onTitleViewCollapsed();

    void onArraySelected();

    void onFocusChanged();

    /** A group's title was long-pressed: offer to delete the entry. */
    void onTitleLongPress(ExtensionDataObject data);

    void onDoneClicked(ExtensionDataObject data);

    void userEditingField(boolean hasFocus, boolean isInlineEdit);
}
