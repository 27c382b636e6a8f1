/*
 * Walks each window of an AssistStructure depth-first and collects the view nodes that carry
 * autofill hints, a non-empty hint or an HTML tag. A fill pass appends AutofillFieldMetadata to a
 * collection kept for the parser's lifetime, while every pass first replaces the
 * FilledAutofillFieldCollection, which only a save pass fills with FilledAutofillField values.
 * Callers therefore run the needed pass, and the save pass last, before reading getAutofillFields
 * or getClientFormData. The activity's package and class are read from the structure when the
 * parser is built.
 */
package com.quatalor.nativeautofill;

import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.app.assist.AssistStructure.WindowNode;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.quatalor.nativeautofill.model.FilledAutofillField;
import com.quatalor.nativeautofill.model.FilledAutofillFieldCollection;

/**
 * Parsed version of a {@link AssistStructure} object.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public final class StructureParser {

    private final AssistStructure mStructure;
    /**
     * Created once and never cleared, so fill passes append to it; two fill passes on one parser
     * would add the same nodes twice.
     */
    private final AutofillFieldMetadataCollection mAutofillFields;
    /**
     * Null until the first parse; each parse, including a fill pass, replaces it with an empty
     * collection.
     */
    private FilledAutofillFieldCollection mFilledAutofillFieldCollection;
    private String mPackage;
    private String mClassName;


    public StructureParser(AssistStructure structure) {
        mAutofillFields = new AutofillFieldMetadataCollection();
        mStructure = structure;
        final ComponentName componentName = mStructure.getActivityComponent();
        mPackage = componentName.getPackageName();
        mClassName = componentName.getClassName();
    }

    /**
     * Parses the {@link AssistStructure} representation.
     */
    public void parseForFill(Context context) {
        parse(true, context);
    }

    /**
     * Parses the {@link AssistStructure} to user data.
     */
    public void parseForSave(Context context) {
        parse(false, context);
    }

    private void parse(boolean forFill, Context context) {
        Log.d("Autofill", "Parsing structure for " + mStructure.getActivityComponent());
        final int nodes = mStructure.getWindowNodeCount();
        // Reset here for both pass kinds, so a fill pass leaves an empty client collection behind.
        mFilledAutofillFieldCollection = new FilledAutofillFieldCollection();
        for (int i = 0; i < nodes; i++) {
            final WindowNode node = mStructure.getWindowNodeAt(i);
            final ViewNode view = node.getRootViewNode();
            parseLocked(forFill, view, context);
        }
    }

    /**
     * Visits a node before its children, in child order, so both collections keep the screen's
     * top-to-bottom tree order; recursion depth equals the view tree depth.
     */
    private void parseLocked(boolean forFill, ViewNode viewNode, Context context) {
        final String[] autofillHints = viewNode.getAutofillHints();
        final String hint = viewNode.getHint();

        // A node qualifies if any one of the three signs is present; nodes without them are
        // skipped but their children are still searched.
        if ((autofillHints != null && autofillHints.length > 0) || (hint != null && hint.length() > 0) ||
                ((viewNode.getHtmlInfo()!= null
                        && viewNode.getHtmlInfo().getTag() != null))) {
            if (forFill) {
                mAutofillFields.add(new AutofillFieldMetadata(context, viewNode));
            } else {
                mFilledAutofillFieldCollection.add(new FilledAutofillField(context, viewNode));
            }
        }

        final int childrenSize = viewNode.getChildCount();
        if (childrenSize > 0) {
            for (int i = 0; i < childrenSize; i++) {
                parseLocked(forFill, viewNode.getChildAt(i), context);
            }
        }
    }

    public AutofillFieldMetadataCollection getAutofillFields() {
        return mAutofillFields;
    }

    public FilledAutofillFieldCollection getClientFormData() {
        return mFilledAutofillFieldCollection;
    }

    public String getPackage() {
        return mPackage;
    }

    public String getClassName() {
        return mClassName;
    }
}
