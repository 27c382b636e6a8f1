/*
 * Describes how a profile value is edited: a kind from Type plus, for LIST, the allowed values.
 * isInlineEditingField splits the kinds between in-place editing and the rest.
 */
package net.nordedex.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The kind of value an element holds, read from its XSD type: DateType and MonthYearType are
 * dates, enumerations are lists, EmailType and NumberType name their own kinds.
 */
public class ElementType implements Serializable {

    public enum Type {
        TEXT,
        NUMBER,
        EMAIL,
        DATE,
        MONTHYEAR,
        LIST,
        IMAGE
    }

    /**
     * Defaults to TEXT, but the constructor always overwrites it, so passing a null type leaves it
     * null.
     */
    public Type type = Type.TEXT;

    private List<String> listItems = new ArrayList<String>();

    public ElementType(Type type, List<String> listItems) {
        this.type = type;
        // A null list keeps the empty default, so getListItems never returns null; a given list is
        // stored as passed.
        if (listItems != null) {
            this.listItems = listItems;
        }
    }

    /**
     * The enumeration values of a LIST type, in schema order; empty for other types.
     */
    public List<String> getListItems() {
        return listItems;
    }

    /**
     * Text, number and e-mail values are edited in place; dates, lists and images open a picker.
     */
    public static boolean isInlineEditingField(ElementType elementType) {
        // A null type counts as inline, the same as TEXT.
        return elementType == null || elementType.type == Type.TEXT || elementType.type == Type.NUMBER
                || elementType.type == Type.EMAIL;
    }
}
