/*
 * Holds one entry of a repeated profile section: the primary key path and its value, both fixed at
 * construction, plus a list that collects the elements belonging to that entry.
 */
package net.nordedex.schema.arrays;

import java.util.ArrayList;

import net.nordedex.schema.Element;

/**
 * The fields of one array entry, grouped under the entry's primary key.
 */
public class PopArrayGroupedElements {

    private String primaryKey;
    private String primaryKeyValue;
    private ArrayList<Element> groupedElements = new ArrayList<Element>();

    public PopArrayGroupedElements(String primaryKey, String primaryKeyValue) {
        this.primaryKey = primaryKey;
        this.primaryKeyValue = primaryKeyValue;
    }

    /** The indexed schema path of the primary key. */
    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    /**
     * Returns the live list, so callers add elements to the group through it.
     */
    public ArrayList<Element> getGroupedElements() {
        return groupedElements;
    }
}
