/*
 * Maps a tree of schema Element objects onto the flat key/value entries of a
 * ProfileStoreInterface. Fields are addressed by dotted paths, and a bracketed number such as
 * "X[3].Y" selects one entry of a repeating array. Each array keeps two bookkeeping keys beside
 * its entries: the path plus ".Count", a counter that addNamespaceToProfile raises by one per new
 * entry, and the path plus ".All", a comma-separated list of live indices that new entries append
 * to and removeProfileData shrinks. Reading helpers turn that list back into Element clones
 * re-indexed with alterPathForArrays, and the static helpers extract, strip or swap the bracketed
 * indices for them. Matching helpers pair form fields with stored entries by comparing primary-key
 * values case-insensitively and record what to fill in a caller-supplied PopArrayValues map, while
 * the remaining tree walks copy stored values into elements or count and collect fields that are
 * still blank.
 */
package net.nordedex.schema;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.utilities.SchemaTranslation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nordedex.ProfileStoreInterface;
import net.nordedex.helper.HelperFunctions;
import net.nordedex.schema.arrays.PopArrayGroupedElements;
import net.nordedex.schema.arrays.PopArrayProfileSelection;
import net.nordedex.schema.arrays.PopArrayValues;

public class ProfileManager {

    /**
     * Backing store for every instance method; all reads, writes and deletions go through it
     * unless a method is handed its own ProfileStoreInterface, and writes persist only when
     * store() is called.
     */
    private ProfileStoreInterface profileStore;

    private static final String TAG = "ProfileManager";
    public static final String KEY_UNCATEGORIZED = "Details";
    /**
     * Suffix of the key that holds an array's entry counter; after the increment, a new entry gets
     * the index counter minus one.
     */
    public static final String COUNT = ".Count";
    /**
     * Suffix of the key that holds an array's live indices as text such as "0,2,3"; gaps appear
     * once entries are removed.
     */
    public static final String ALL = ".All";

    public ProfileManager(ProfileStoreInterface profileStore) {
        this.profileStore = profileStore;
    }

    /**
     * Returns the number inside the first bracket pair only, so "A[4].B[7]" gives 4 and a path
     * with no brackets gives -1; brackets holding anything but an integer, such as "[]", make
     * parseInt throw NumberFormatException.
     */
    public static int extractIndex(String path) {
        // Create a Regular Expression
        Pattern pattern = Pattern.compile("\\[(.*?)\\]");
        Matcher matcher = pattern.matcher(path);

        //check if the string contains the Regular Expression.
        if (matcher.find()) {
            // The lazy group stops at the first closing bracket, which keeps "[4].B[7]" from being
            // read as one token.
            return Integer.parseInt(matcher.group(1));
        }
        // -1 is the "no index" signal that callers test for before using the value.
        return -1;
    }

    /**
     * Removes every "[n]" and a single trailing dot, so "A[2].B[0]." becomes "A.B"; this unindexed
     * form is what schema lookups and leaf comparisons use. Null in gives null out.
     */
    public static String getFormattedPathKey(String path) {
        if (path != null) {
            return path.replaceAll("\\[\\d+\\]|\\.$|", "");
        }
        return null;
    }

    /**
     * Every bracketed index in the path is replaced, so "X[13].Y" with 5 becomes "X[5].Y". A
     * negative nameSpace gives null.
     */
    public static String replaceIndex(String path, int nameSpace) {
        // A path without any brackets comes back unchanged.
        if (nameSpace >= 0)
            return path.replaceAll("\\[\\d+\\]", "[" + nameSpace + "]");

        return null;
    }

    /**
     * Deletes one array entry's stored keys and removes its index from the ".All" list, returning
     * how many indices remain. The index comes from the first bracket of element's path, and the
     * list key is built from element's parent path, so element is expected to be an entry whose
     * parent path is the array path. This method does not write the array's counter.
     */
    public int removeProfileData(Element namespace, Element element, boolean load, Context ctx) {

        Element clonedNamespace = namespace.getFirstChildElement().clone();

        // Delete all data from profile
        deleteProfileData(namespace, element, ctx);

        // A path with no brackets yields -1, which matches no stored index, so the list is
        // rewritten unchanged.
        int index = extractIndex(element.getPathKey());
        // getAllArrayElements rebuilds the list from the counter when its key is missing, so the
        // filter below has a list to work from.
        int[] elementCount = getAllArrayElements(element);
        int occurrences = 0;

        StringBuilder sb = new StringBuilder();
        // Keeps every index except the removed one, in stored order: list "0,1,3" with index 1
        // becomes "0,3" and the method returns 2.
        for (int ele : elementCount) {
            if (ele != index) {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(ele);
                occurrences += 1;
            }
        }
        String data = sb.toString();
        String allElements = element.getParentPathKey() + ALL;
        profileStore.setData(allElements, data);

        // Changes reach persistent storage only when load is true; otherwise the caller has to
        // store later.
        if (load) {
            profileStore.store();
        }

        return occurrences;
    }

    /*
     * Method that adds a new array entry for the namespace to the profile
     * */
    public int addNamespaceToProfile(Element namespace, boolean load) {

        // Reloads the store first so the counter and list read below come from persisted data.
        if (load) {
            profileStore.load();
        }
        Element firstLeafElement = namespace.getFirstChildElement();

        // A namespace without children gives no path for the counter key, so the method logs and
        // returns -1 without writing anything.
        if (null == firstLeafElement) {
            Log.e(getClass().toString(), "Ciritical error, could not find element");
            return -1;
        }

        // The counter key is the first child's parent path plus ".Count"; the list key below uses
        // the namespace's own path, so both name the same array when that child's parent is the
        // namespace.
        String arrayPath = getArrayElementCountPath(firstLeafElement);
        Log.d("->", "creating array for path " + arrayPath);
        int counter = getProfileElementCount(firstLeafElement);
        // A stored count of 2 becomes 3 and the new entry takes index 2; a missing counter reads
        // as 0, so the first entry gets index 0.
        counter++;
        profileStore.setData(arrayPath, String.valueOf(counter));

        String allElements = namespace.getPathKey() + ALL;
        String data = profileStore.getData(allElements);
        // A missing list starts empty here; unlike getAllArrayElements, this does not rebuild it
        // from the counter.
        data = (data == null) ? "" : data;

        StringBuilder sb = new StringBuilder(data);
        if (sb.length() > 0)
            sb.append(",");
        // Appends the new index, so "0,2" with a new index 3 becomes "0,2,3".
        sb.append(counter - 1);

        data = sb.toString();
        profileStore.setData(allElements, data);

        // Counting commas gives the number of entries listed before the new one: "0,2,3" has two,
        // so a new password gets the nickname "Password 3".
        int occurrences = GeneralUtilities.countMatches(data, ",");

        // Pre-fill data for the newly created namespace
        preFillFirstAndLastName(firstLeafElement.getPathKey(), counter, occurrences);
        // As with the load above, nothing is persisted unless load is true.
        if (load) {
            profileStore.store();
        }
        // Returns the counter, which is one more than the new entry's index, or -1 from the early
        // exit.
        return counter;
    }

    /**
     * Fills a default field in the freshly added entry at index counter minus one. Card, licence
     * and passport entries get the stored first and last names joined by a space; password and
     * username entries get a numbered nickname built from occurrences plus one. Matching is by
     * substring, so any path containing one of these array names qualifies.
     */
    private void preFillFirstAndLastName(String pathKey, int counter, int occurrences) {
        // If the namespace is any of CreditCards.CreditCard,
        // IdentificationDetails.Licenses.License or IdentificationDetails.Passports.Passport,
        // Pre-fill first name and last name for Passwords and Usernames we label the Name as
        // Password 1, 2 , 3 or Username 1, 2, 3

        if (pathKey != null) {
            if (pathKey.contains("CreditCards.CreditCard") ||
                    pathKey.contains("IdentificationDetails.Licenses.License") ||
                    pathKey.contains("IdentificationDetails.Passports.Passport")) {
                String firstName = profileStore.getData("PersonalDetails.FirstName");
                String lastName = profileStore.getData("PersonalDetails.LastName");
                firstName = (firstName == null) ? "" : firstName;
                lastName = (lastName == null) ? "" : lastName;
                String fullName = firstName + " " + lastName;
                // Both names missing give a single space, which trims to empty and writes nothing;
                // one name alone is written with the space kept, such as "Ann ".
                if (fullName.trim().length() > 0) {
                    if (pathKey.contains("CreditCards.CreditCard")) {
                        // The "{index}" placeholder becomes the new entry's index, so counter 3
                        // writes to "CreditCards.CreditCard[2].NameOnCard".
                        String cardName = "CreditCards.CreditCard[{index}].NameOnCard".replace("{index}", Integer.toString(counter - 1));
                        profileStore.setData(cardName, fullName);
                    }

                    if (pathKey.contains("IdentificationDetails.Licenses.License")) {
                        String licenseName = "IdentificationDetails.Licenses.License[{index}].Name".replace("{index}", Integer.toString(counter - 1));
                        profileStore.setData(licenseName, fullName);
                        Log.d("pop_generic", licenseName + "|" + fullName);
                    }

                    if (pathKey.contains("IdentificationDetails.Passports.Passport")) {
                        String passportName = "IdentificationDetails.Passports.Passport[{index}].Name".replace("{index}", Integer.toString(counter - 1));
                        profileStore.setData(passportName, fullName);
                    }
                }
            } else if (pathKey.contains("Passwords.Password")) {
                // Reached only when the path matches none of the three name-bearing arrays; the
                // nickname does not depend on the personal details.
                String passPath = "Passwords.Password[{index}].NickName".replace("{index}", Integer.toString(counter - 1));
                profileStore.setData(passPath, "Password " + Integer.toString(occurrences + 1));
            } else if (pathKey.contains("Usernames.Username")) {
                String userPath = "Usernames.Username[{index}].NickName".replace("{index}", Integer.toString(counter - 1));
                profileStore.setData(userPath, "Username " + Integer.toString(occurrences + 1));
            }
        }
    }

    /**
     * Counter key for the array that directly contains e, built from e's parent path.
     */
    public String getArrayElementCountPath(Element e) {
        return e.getParentPathKey() + COUNT;
    }

    private String getArrayElementCountPath(String pathKey) {
        return pathKey + COUNT;
    }

    /**
     * Resolves through element's parent path, so pass a child of the array rather than the array
     * element itself.
     */
    public int[] getAllArrayElements(Element element) {
        return getAllArrayElements(element.getParentPathKey());
    }

    /**
     * Parses the ".All" list into ints in stored order. When the list key is absent, it is
     * synthesised from the counter and written back without calling store(): a count of 3 gives
     * "0,1,2", and a count of 0 gives an empty list.
     */
    public int[] getAllArrayElements(String pathKey) {
        String allElements = pathKey + ALL;
        String data = profileStore.getData(allElements);
        if (data == null) {
            int counter = getProfileElementCount(pathKey);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < counter; i++) {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(i);
            }
            data = sb.toString();

            profileStore.setData(allElements, data);
        }

        // Empty tokens are dropped, so "" or "1,,2" parse without error; any other non-numeric
        // token makes parseInt throw.
        String[] elements = data.split(",");
        List<String> eleList = new ArrayList<>();
        for (String element : elements) {
            if (element.length() > 0)
                eleList.add(element);
        }
        int[] ret = new int[eleList.size()];
        for (int i = 0; i < eleList.size(); i++) {
            ret[i] = Integer.parseInt(eleList.get(i));
        }

        return ret;
    }

    /**
     * True when index appears in the live list for element's array; a removed index gives false
     * even if it is below the counter.
     */
    public boolean elementIndexExistInProfile(Element element, int index) {
        int[] elementCount = getAllArrayElements(element.getParentPathKey());

        for (int i : elementCount) {
            if (i == index)
                return true;
        }
        return false;
    }

    // Run through the element/pathKey and delete all data from the profileStore using the path extracted from the element node
    private void deleteProfileData(Element namespace, Element element, Context ctx) {
        deleteProfileData(element, ctx);
    }

    /**
     * Depth-first deletion of everything below element; element's own key is not deleted here. A
     * child with children is emptied first, and then its own key and its count key are removed. A
     * leaf loses its key and count key, and a leaf whose path contains "ImageData" also has its
     * image removed through HelperFunctions.deleteImage with ctx. Null children are skipped.
     */
    private void deleteProfileData(Element element, Context ctx) {
        List<Element> childElements = element.getChildElements();

        for (int i = 0; i < childElements.size(); i++) {
            Element currentElement = childElements.get(i);
            if (currentElement != null && currentElement.hasChildElements()) {
                deleteProfileData(currentElement, ctx);

                profileStore.deleteData(currentElement.getPathKey());
                profileStore.deleteData(getArrayElementCountPath(currentElement));
            } else if (currentElement != null && currentElement.getPathKey() != null) {
                profileStore.deleteData(currentElement.getPathKey());
                profileStore.deleteData(getArrayElementCountPath(currentElement));

                if (currentElement.getPathKey().contains("ImageData")) {
                    // if element is ImageData then delete the stored image as well
                    HelperFunctions.deleteImage(ctx, currentElement.getPathKey());
                }
            }
        }
    }

    /**
     * Deletes every stored key that contains element's path as a substring, then persists. The
     * match is textual, so with path "A.B", keys such as "A.B[0].C" and "A.B.Count" are removed,
     * as is any key like "A.Bx" that merely contains it. A null element does nothing.
     */
    public void clearAllDataForArray(Element element) {

        if (element == null)
            return;

        Properties props = profileStore.getAllProperties();
        // Keys are collected first and deleted afterwards, so the property key set is not changed
        // while it is being iterated.
        ArrayList<String> removeAll = new ArrayList<String>();
        for (Iterator iterator = props.keySet().iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            if (key.contains(element.getPathKey())) {
                removeAll.add(key);
            }
        }

        for (String key : removeAll) {
            profileStore.deleteData(key);
        }
        // Unlike removeProfileData, this method persists without checking any flag.
        profileStore.store();
    }

    /**
     * Reads the array counter; a missing key gives 0, and a non-numeric value makes parseInt
     * throw.
     */
    private int getProfileElementCount(Element element) {
        String path = getArrayElementCountPath(element);
        String numElements = profileStore.getData(path);
        int count = 0;
        if (numElements != null) {
            count = Integer.parseInt(numElements);
        }
        return count;
    }

    /**
     * Same as the Element overload, but pathKey is the array path itself rather than a child's
     * path.
     */
    public int getProfileElementCount(String pathKey) {
        String path = getArrayElementCountPath(pathKey);
        String numElements = profileStore.getData(path);
        int count = 0;
        if (numElements != null) {
            count = Integer.parseInt(numElements);
        }
        return count;
    }

    /**
     * Returns a clone of element re-indexed to the first index in the live list, which is first in
     * stored order and not necessarily the smallest; an empty list returns null. The loop exits
     * after its first pass.
     */
    public Element readFirstArrayElement(Element element) {
        Element ret = null;
        int[] indexes = getAllArrayElements(element);

        for (int index : indexes) {
            Element currentNamespace = element.clone();
            currentNamespace.alterPathForArrays(index);
            ret = currentNamespace;
            break;
        }
        return ret;
    }

    // Return all array elements for a particular element/namespace, not just the first one
    public ArrayList<Element> readAllArrayElemetsForNameSpace(Element element) {
        ArrayList<Element> array = new ArrayList<>();

        int[] indexes = getAllArrayElements(element);

        for (int i = 0; i < indexes.length; i++) {
            Element currentNamespace = element.clone();
            currentNamespace.setPosition(i);
            currentNamespace.alterPathForArrays(indexes[i]);
            array.add(currentNamespace);
        }

        return array;
    }

    /**
     * Returns the raw counter, which can exceed the number of live entries after removals;
     * getAllArrayElements gives the entries themselves.
     */
    public int getArrayElementCount(Element element) {
        String numElements = profileStore.getData(getArrayElementCountPath(element));
        if (numElements != null) {
            return Integer.parseInt(numElements);
        }
        return 0;
    }

    /**
     * For an array element, re-indexes a clone of its first child to the first index in
     * expectedPath and returns the leaf in it whose unindexed path matches namespace's. Returns
     * null when array is null or not an array.
     */
    public Element getChildOfArray(Element array, String expectedPath, Element namespace) {
        if (array != null && array.isArrayElement()) {
            Element cloned = array.getFirstChildElement().clone();
            int index = extractIndex(expectedPath);
            cloned.alterPathForArrays(index);
            return Element.findLeafElement(cloned, namespace.getFormattedPathKey());
        }
        return null;
    }

    /**
     * Finds the nearest array element enclosing path in the schema by walking up through unindexed
     * parent paths, taking one step fewer than the path has segments: for "A.B.C" it checks C and
     * then B. If neither is an array, the ancestor reached last (here A, itself unchecked) or null
     * is returned, so callers must test isArrayElement on the result.
     */
    public Element isFieldArrayElement(Schema schema, String path) {
        String formattedPath = getFormattedPathKey(path);
        Element element = null;
        if (formattedPath != null) {
            int numDots = formattedPath.split("\\.").length;
            Element hasParent = schema.getElement(formattedPath);
            if (hasParent != null) {
                for (int index = 1; index < numDots; index++) {
                    if (hasParent != null) {
                        if (hasParent.isArrayElement()) {
                            return hasParent;
                        }
                        // Moving up uses the parent's formatted path, so the schema lookup gets an
                        // unindexed path.
                        hasParent = schema.getElement(hasParent.getFormattedParentPathKey());
                    }
                }
            }
            element = hasParent;
        }
        return element;
    }

    // Recursively finds the leaf element matching the given path
    public Element findChildElementRecursively(Element element, String path) {
        String formattedPath = getFormattedPathKey(path);
        Element leafElement = null;
        if (element != null && element.hasChildElements()) {
            for (Element currentChild : element.getChildElements()) {
                leafElement = findChildElementRecursively(currentChild, path);
                if (leafElement != null) {
                    return leafElement;
                }
            }
        } else if (element.getFormattedPathKey().equals(formattedPath)) {
            leafElement = element;
        }
        return leafElement;
    }

    // finds the path of a sub ArrayElement that is within a ArrayElement
    public ArrayList<Element> isFieldArrayInArrayElement(Schema schema, String path) {
        String formattedPath = getFormattedPathKey(path);
        ArrayList<Element> elementList = new ArrayList<Element>();
        Element element = null;
        if (formattedPath != null) {
            String[] nameSpace = formattedPath.split("\\.");
            int numDots = nameSpace.length;
            element = schema.getElement(formattedPath);
            if (element != null) {
                for (String name : nameSpace) {
                    if (element != null) {
                        if (element.isArrayElement()) {
                            elementList.add(element);
                            element = schema.getElement(element.getFormattedParentPathKey());
                        } else {
                            element = schema.getElement(element.getFormattedParentPathKey());
                        }
                    }
                }
            }
        }
        return elementList;
    }

    /**
     * Reads a field from psi for a schema path. When the path carries no index, the first child's
     * path segment is replaced by Element.appendIndex of it with index 0, so a plain path reads
     * the first entry. Returns null when there is no index and namespace is null or has no
     * children.
     */
    public String mapElementsFromExtentionToProfile(ProfileStoreInterface psi, String schemaPath, Element namespace) {
        int nameSpaceIndex = extractIndex(schemaPath);
        if (nameSpaceIndex == -1 && namespace != null) {
            if (namespace.hasChildElements()) {
                Element firstChildElement = namespace.getFirstChildElement();
                String indexedPath = Element.appendIndex(firstChildElement.getPathKey(), 0, false);
                schemaPath = schemaPath.replace(firstChildElement.getPathKey(), indexedPath);
                return psi.getData(schemaPath);
            }
        } else {
            return psi.getData(schemaPath);
        }

        return null;
    }

    /**
     * Decides, per array reached by paths, whether the profile has more entries than the form
     * shows. arrayCount records the largest form index plus one seen per array path, and mapData
     * holds every stored entry of arrays for which some path has data. Arrays whose stored entry
     * count does not exceed that number are dropped from mapData: paths "X[0].a" and "X[2].a" give
     * 3, so three stored entries are dropped and four are kept. arrayCount keeps every array.
     */
    public PopArrayProfileSelection getProfileSelection(ProfileStoreInterface psi, Schema schema, ArrayList<String> paths) {
        LinkedHashMap<String, ArrayList<Element>> mapData = new LinkedHashMap<String, ArrayList<Element>>();
        LinkedHashMap<String, Integer> arrayCount = new LinkedHashMap<String, Integer>();
        // get All ArrayElements including neccessary data
        for (String path : paths) {
            Element element = isFieldArrayElement(schema, path);
            if (element != null && element.isArrayElement()) {
                String data = mapElementsFromExtentionToProfile(psi, path, element);
                int index = extractIndex(path);
                // An unindexed path counts as one slot and an indexed one as index plus one, so
                // "[2]" means three slots.
                index = (index == -1) ? 1 : index + 1;
                if (!arrayCount.containsKey(element.getPathKey())) {
                    arrayCount.put(element.getPathKey(), (index == -1) ? 1 : index);
                } else {
                    // Later paths of the same array keep the larger of the old and new counts.
                    int count = arrayCount.get(element.getPathKey());
                    // use max index
                    count = (index < count) ? count : index;
                    arrayCount.put(element.getPathKey(), count);
                }

                // don't show data if there is no data
                if (data == null)
                    continue;
                // Entries are loaded once per array, on its first path that has stored data; the
                // first child is passed so the list is read through the array's own path.
                if (!mapData.containsKey(element.getPathKey())) {
                    mapData.put(element.getPathKey(), readAllArrayElemetsForNameSpace(element.getFirstChildElement()));
                }
            }
        }
        // prune
        for (String namespace : arrayCount.keySet()) {
            int count = arrayCount.get(namespace);
            ArrayList<Element> arrayElements = mapData.get(namespace);
            if (arrayElements != null && arrayElements.size() <= count) {
                mapData.remove(namespace);
            }
        }
        return new PopArrayProfileSelection(mapData, arrayCount);
    }

    /**
     * Returns the first child of a clone of arrayElement, re-indexed to index when index is
     * non-negative or adjustIndexToArray is set; with index -1 and the flag false, the child keeps
     * its schema path.
     */
    public Element getChildElement(Element arrayElement, int index, boolean adjustIndexToArray) {
        Element ret;
        Element varElement = arrayElement.clone();
        ret = varElement.getFirstChildElement();
        if (index >= 0 || adjustIndexToArray) {
            // ensure we adjust from schema to profile store
            ret.alterPathForArrays(index);
        }
        return ret;
    }

    /**
     * Resolves a leaf inside nested arrays from a schema path. arrayChild names the array whose
     * first child's path starts schemaNamespaceArrayParent, and arrayParent names the array
     * holding the target leaf. The two index arguments are used as given unless the schema path is
     * long enough to supply its own. The found leaf's path and parent path are rebuilt so the
     * prefix carries the first index and the rest carries the second.
     */
    public Element constructArrayPath(Element arrayChild, Element arrayParent, String schemaNamespaceArrayParent,
                                      int schemaArrayIndex, int schemaFieldArrayIndex) {
        Schema schema = profileStore.getSchema();
        Element ret;
        Element schemaChildElement = schema.getElement(schemaNamespaceArrayParent);

        Element schemaArrayChild = schema.getElement(arrayChild.getPathKey()).getFirstChildElement();
        Element schemaArrayParent = schema.getElement(arrayParent.getPathKey());

        // The prefix is the first child's path plus three characters, room for "[n]" with a
        // one-digit n. With child path "A.B" and schema path "A.B[2].C[1].D", the prefix "A.B[2]"
        // gives 2 and the remainder ".C[1].D" gives 1. A two-digit index leaves a prefix not
        // ending in "]", and the first index falls back to 0.
        if (schemaNamespaceArrayParent.length() > schemaArrayChild.getPathKey().length() + 3) {

            String parentArrayParentIndex = schemaNamespaceArrayParent
                    .substring(0, (schemaArrayChild.getPathKey().length() + 3));
            String childArrayParentIndex = schemaNamespaceArrayParent
                    .substring((schemaArrayChild.getPathKey().length() + 3), schemaNamespaceArrayParent.length());

            if (parentArrayParentIndex != null && parentArrayParentIndex.endsWith("]"))
                schemaArrayIndex = ProfileManager.extractIndex(parentArrayParentIndex);
            else
                schemaArrayIndex = 0;

            // The remainder's first bracket is used, or 0 when it has none.
            if (childArrayParentIndex != null)
                schemaFieldArrayIndex = ProfileManager.extractIndex(childArrayParentIndex) == -1 ? 0 : ProfileManager
                        .extractIndex(childArrayParentIndex);
        }

        Element updatedArrayChild = schemaArrayChild;
        // The child array's first element is re-indexed to the first index, and its path is kept
        // as the prefix for the result.
        updatedArrayChild.alterPathForArrays(schemaArrayIndex);
        String actualNamespaceArrayChild = updatedArrayChild.getPathKey();

        Element updatedArrayParent = schemaArrayParent.getFirstChildElement();
        updatedArrayParent.alterPathForArrays(schemaFieldArrayIndex);
        // The leaf is looked up by the unindexed path of the schema element for
        // schemaNamespaceArrayParent, inside the second array re-indexed to the second index.
        ret = Element.findLeafElement(updatedArrayParent, schemaChildElement.getFormattedPathKey());

        if (ret != null) {
            String fixedNamespace = ret.getPathKey();
            String fixedParent = ret.getParentPathKey();

            // Swaps the leading part of the leaf's path, as long as the child's unindexed path,
            // for the child's indexed path, so the result carries both indices; the parent path is
            // rebuilt the same way.
            fixedNamespace = actualNamespaceArrayChild
                    + fixedNamespace.substring(updatedArrayChild.getFormattedPathKey().length(),
                    fixedNamespace.length());
            fixedParent = actualNamespaceArrayChild
                    + fixedParent.substring(updatedArrayChild.getFormattedPathKey().length(), fixedParent.length());

            ret.setParentPathKey(fixedParent);
            ret.setPath(fixedNamespace);
        }
        return ret;
    }

    /**
     * Builds a nested-array leaf from the list returned by isFieldArrayInArrayElement, passing its
     * first entry as the parent array and its second as the child. Both indices start at 0 so that
     * constructArrayPath takes them from schemaPath. A non-empty list needs at least two entries,
     * since the second is read whenever the list is not empty.
     */
    public Element getObjectWithIndex(ArrayList<Element> arrayElements, Element popedElement, String schemaPath) {
        Element childElement = null;
        if (arrayElements.size() > 0) {
            Element namespaceParent = arrayElements.get(0).clone();
            Element namespaceChild = arrayElements.get(1).clone();
            int parentIndex = 0;
            int namespaceIndex = 0;

            childElement = constructArrayPath(namespaceChild, namespaceParent, schemaPath, parentIndex, namespaceIndex);
        }
        return childElement;
    }

    /**
     * Handles a field inside an array nested in another array. The outer index comes from the
     * start of pathKey by the same three-character rule as constructArrayPath, and that entry's
     * primary key is looked up in primaryKeyMap. Every stored entry of the second array in the
     * list is then compared with it case-insensitively. On a match, a PopArrayValues without count
     * increment is added under pathKey; otherwise one with count increment is added, in both cases
     * only if pathKey is not yet a key. Returns null on every path.
     */
    private String multipleArraysInNamespace(ArrayList<Element> arrayElements, Element popedElement, String pathKey,
                                             Map<String, String> primaryKeyMap, LinkedHashMap<String, PopArrayValues> elementsToPop) {
        Element namespaceParent = arrayElements.get(0).clone();
        Element namespaceChild = arrayElements.get(1).clone();
        String addressChild = namespaceChild.getFirstChildElement().getFormattedPathKey();
        int parentIndex = 0;
        if (pathKey.length() > addressChild.length() + 3) {
            String parentArrayIndex = pathKey.substring(0, (addressChild.length() + 3));
            if (parentArrayIndex != null && parentArrayIndex.endsWith("]"))
                parentIndex = ProfileManager.extractIndex(parentArrayIndex);
        }

        Element schemaChildElement = getChildElement(namespaceChild, parentIndex, false);
        Element primaryKeyNS = Element.findPrimaryKeyPath(schemaChildElement);

        // Compare the primaryKey from map with PrimaryKey from profileStore
        String primaryKeyPathToCompare = null;

        if (parentIndex == -1) {
            // Take primaryKey path from Map
            primaryKeyPathToCompare = primaryKeyNS.getFormattedPathKey();
        } else {
            // Take primaryKey path from ArrayElement
            primaryKeyPathToCompare = ProfileManager.replaceIndex(primaryKeyNS.getPathKey(), parentIndex);
        }

        ArrayList<Element> namespaces = readAllArrayElemetsForNameSpace(namespaceChild.getFirstChildElement());

        // The map is searched by exact key, so the indexed primary-key path must appear in it
        // exactly as built.
        String primaryKeyVal = getPrimaryKeyValue(primaryKeyMap, primaryKeyPathToCompare);
        if (primaryKeyVal != null && namespaces != null) {

            for (Element currentNS : namespaces) {
                // find primaryKey namespace of element
                String primaryKeyPath = Element.findPrimaryKeyPath(currentNS.clone()).getPathKey();
                String primaryKeyFromProfile = null;

                if (primaryKeyPath != null) {
                    // get the primaryKey within the array namespace
                    primaryKeyFromProfile = profileStore.getData(primaryKeyPath);
                }

                // A missing stored primary key does not match any value.
                if (primaryKeyFromProfile != null && primaryKeyFromProfile.equalsIgnoreCase(primaryKeyVal)) {
                    if (elementsToPop != null) {

                        Element parent = namespaceParent.getFirstChildElement();
                        // The recorded leaf path comes from the index-0 entry of the first array
                        // in the list.
                        parent.alterPathForArrays(0);

                        Element child = Element.findLeafElement(parent, popedElement.getFormattedPathKey());
                        if (child != null) {
                            PopArrayValues arrayValues = new PopArrayValues(pathKey, child.getPathKey(),
                                    null, namespaceParent, namespaceChild);
                            // The matched entry already exists, so the count is not incremented;
                            // its parent index is the first bracket of the matched primary-key
                            // path.
                            arrayValues.setIncrementArrayCount(false);

                            // we still want to iterate over the array even though the preconditions are already met.
                            arrayValues.setIncrementChildArray(true);

                            // this flag indicates that the array contains other nested among them
                            arrayValues.containsMultipleArrays(true);

                            // index defined in the profile for the parent namespace
                            arrayValues.setArrayInArrayParentIndex((primaryKeyPath != null) ? extractIndex(primaryKeyPath) : 0);
                            arrayValues.setHasParentIndex(true);
                            if (elementsToPop != null && !elementsToPop.containsKey(pathKey)) {
                                // Return path key for values not selected from profile
                                elementsToPop.put(pathKey, arrayValues);
                                return null;
                            }
                        }
                    }
                }
            }
        }

        // Return path key for all values to be selected
        if (popedElement != null) {

            // Fallback when nothing matched: the same index-0 leaf, but flagged to increment the
            // array count.
            Element parent = namespaceParent.getFirstChildElement();
            parent.alterPathForArrays(0);

            Element child = Element.findLeafElement(parent, popedElement.getFormattedPathKey());
            if (child != null) {
                PopArrayValues arrayValues = new PopArrayValues(pathKey, child.getPathKey(),
                        null, namespaceParent, namespaceChild);
                arrayValues.setIncrementArrayCount(true);

                // we still want to iterate over the array even though the preconditions are already met.
                arrayValues.setIncrementChildArray(true);
                // this flag indicates that the array contains other nested among them
                arrayValues.containsMultipleArrays(true);

                String addressField = namespaceChild.getFirstChildElement().getFormattedPathKey();
                // The parent index is set only when pathKey is long enough to hold the prefix and
                // bracket; otherwise it keeps whatever PopArrayValues starts with.
                if (pathKey.length() > addressField.length() + 3) {
                    int parentArrayIndex = 0;
                    String arrayIndex = pathKey.substring(0, (addressField.length() + 3));
                    if (arrayIndex != null && arrayIndex.endsWith("]"))
                        parentArrayIndex = ProfileManager.extractIndex(arrayIndex);

                    arrayValues.setArrayInArrayParentIndex(parentArrayIndex);
                }

                if (elementsToPop != null && !elementsToPop.containsKey(pathKey)) {
                    // Return path key for values not selected from profile
                    elementsToPop.put(pathKey, arrayValues);
                }
            }
        }
        // Both routes report through elementsToPop, not through the return value.
        return null;
    }

    /**
     * Looks up the stored entry whose primary key matches the form's and returns its path and
     * value as a two-element array, recording a PopArrayValues for path in elementsToPop. When
     * nothing matches and the leaf is found, it records an index-0 entry flagged to increment the
     * array count and returns null. A null namespace, a namespace without children, or a null or
     * blank elementToPop returns null with nothing recorded.
     */
    public String[] getDataFromProfile(Element namespace, String path, String elementToPop, Element popedElement,
                                              Map<String, String> primaryKeyMap, LinkedHashMap<String, PopArrayValues> elementsToPop) {
        String scannedPath = null;
        if (namespace != null && namespace.getFirstChildElement() != null) {

            ArrayList<Element> namespacesFromProfile = readAllArrayElemetsForNameSpace(namespace.getFirstChildElement());

            if (elementToPop == null) {
                return null;
            }

            if (elementToPop.trim().equals("")) {
                return null;
            }

            int nameSpaceIndex = extractIndex(path);
            // With no index in path, the child keeps its schema path; with one, it is re-indexed
            // so the primary key found below belongs to that entry.
            Element schemaChildElementNS = getChildElement(namespace, nameSpaceIndex, false);
            Element primaryKeyNS = Element.findPrimaryKeyPath(schemaChildElementNS);

            // Compare the primaryKey from map with PrimaryKey from profileStore
            String primaryKeyPathToCompare = null;
            String primaryKeyValToCompare = null;

            // Without a primary key, only the nested-array route can fill elementsToPop.
            // multipleArraysInNamespace returns null every time, so this branch ends in a null
            // return after that call.
            if (primaryKeyNS == null) {
                ArrayList<Element> arrayElements = isFieldArrayInArrayElement(profileStore.getSchema(), path);
                if (arrayElements.size() > 1) {
                    // Multiple arrays with namespace, e.g Address
                    scannedPath = multipleArraysInNamespace(arrayElements, popedElement, path, primaryKeyMap, elementsToPop);
                }
                if (scannedPath == null)
                    return null;
            }

            if (primaryKeyNS != null) {
                // A form path without an index looks up the unindexed primary-key path in the map.
                // An indexed one swaps every index in the key path for the form's index, so
                // "X[0].Id" with index 2 becomes "X[2].Id".
                if (nameSpaceIndex == -1) {
                    // Take primaryKey path from Map
                    primaryKeyPathToCompare = primaryKeyNS.getFormattedPathKey();
                } else {
                    // Take primaryKey path from ArrayElement
                    primaryKeyPathToCompare = ProfileManager.replaceIndex(primaryKeyNS.getPathKey(), nameSpaceIndex);
                }
            }

            if (primaryKeyPathToCompare != null)
                primaryKeyValToCompare = getPrimaryKeyValue(primaryKeyMap, primaryKeyPathToCompare);


            // find primaryKeyValToCompare from Profile using primaryKeyValToCompare from Map
            if (primaryKeyValToCompare != null && namespacesFromProfile != null) {
                // Stored entries are examined in list order; popedElement must be non-null here,
                // and entries lacking the requested leaf are skipped.
                for (Element namespaceProfile : namespacesFromProfile) {

                    // find primaryKey namespace of element
                    Element primaryKey = Element.findPrimaryKeyPath(namespaceProfile);

                    Element elementPath = Element.findLeafElement(namespaceProfile, popedElement.getFormattedPathKey());
                    if (elementPath == null)
                        continue;

                    int elementPathIndex = extractIndex(elementPath.getPathKey());
                    // replaceIndex swaps every index, so the primary-key path takes the index of
                    // the matched field's entry.
                    String primaryKeyPathFromProfile = ProfileManager.replaceIndex(primaryKey.getPathKey(), elementPathIndex);
                    String profilelementToPop = profileStore.getData(elementPath.getPathKey());
                    String primaryKeyValFromProfile = profileStore.getData(primaryKeyPathFromProfile);

                    // Values match case-insensitively, so "abc" and "ABC" select the same entry;
                    // the first matching entry wins.
                    if (primaryKeyValFromProfile != null && primaryKeyValToCompare != null
                            && primaryKeyValFromProfile.equalsIgnoreCase(primaryKeyValToCompare)) {

                        PopArrayValues arrayValues = new PopArrayValues(path, elementPath.getPathKey(), elementToPop,
                                schemaChildElementNS, namespace);
                        if (elementsToPop != null) {
                            // A form path without an index is keyed by the matched leaf's path
                            // with every index set to 0.
                            if (extractIndex(path) == -1) path = ProfileManager.replaceIndex(elementPath.getPathKey(), 0);
                            if (elementsToPop != null && !elementsToPop.containsKey(path)) {
                                // Return path key for values not selected from profile
                                elementsToPop.put(path, arrayValues);
                            }
                        }
                        // Returns the stored path and whatever the store holds for it.
                        return new String[]{elementPath.getPathKey(), profilelementToPop};

                    }
                }
            }

            // Fallback when no stored entry matched, including when the map has no value for the
            // primary key.
            if (schemaChildElementNS != null) {

                Element namespaceCloned = namespace.clone();
                Element parent = namespaceCloned.getFirstChildElement();
                parent.alterPathForArrays(0);

                Element child = Element.findLeafElement(parent, popedElement.getFormattedPathKey());
                if (child != null) {

                    // The leaf comes from the index-0 entry, and replaceIndex forces 0 on every
                    // bracket, nested ones included.
                    String elementPath = ProfileManager.replaceIndex(child.getPathKey(), 0);

                    PopArrayValues arrayValues = new PopArrayValues(path, elementPath, elementToPop,
                            schemaChildElementNS, namespace);

                    // add this to indicate that we should update the array count in the profile
                    arrayValues.setIncrementArrayCount(true);
                    if (elementsToPop != null) {
                        // As in the matched case, an unindexed form path is keyed by the element
                        // path.
                        if (extractIndex(path) == -1) path = elementPath;
                        if (elementsToPop != null && !elementsToPop.containsKey(path)) {
                            // Return path key for values not selected from profile
                            elementsToPop.put(path, arrayValues);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear scan for an entry whose key equals path exactly; a null path or no match gives null.
     * Key matching is case-sensitive, unlike the value comparison in getDataFromProfile.
     */
    public String getPrimaryKeyValue(Map<String, String> primaryKeyMap, String path) {
        for (Map.Entry<String, String> entry : primaryKeyMap.entrySet()) {
            if (path != null && path.equals(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Same lookup, but keyed by each element's profile path instead of the map key; returns the
     * first matching element's value.
     */
    public String getPrimaryKeyValueElement(Map<String, Element> primaryKeyMap, String path) {
        for (Map.Entry<String, Element> entry : primaryKeyMap.entrySet()) {
            String keyPath = entry.getValue().getProfilePath();

            if (path != null && path.equals(keyPath)) {
                return entry.getValue().getElementValue();
            }
        }
        return null;
    }

    /**
     * Regroups every entry whose parent is a non-recursive type under its parent's path. Those
     * entries are removed from elementList, and one entry per parent path is added, holding the
     * parent element with the grouped children. When isSchema is set and the key carries an index,
     * the field is replaced by a clone of the matching leaf from the enclosing array re-indexed to
     * that index, keeping its value, and the parent comes from the same re-indexed tree. Otherwise
     * the parent is fetched from the schema by path.
     */
    public void transferFieldsToExpandable(Schema schema, Map<String, Element> elementList, boolean isSchema) {
        List<String> keytoRemove = new ArrayList<String>();

        LinkedHashMap<String, List<Element>> parentElements = new LinkedHashMap<String, List<Element>>();
        HashMap<String, Element> parentArrayLookUp = new HashMap<String, Element>();

        for (Map.Entry<String, Element> entry : elementList.entrySet()) {
            Element element = entry.getValue();
            if (element.isParentNonRecursiveType(schema)) {
                // Keys are gathered here and removed after the loop, so the map is not modified
                // while its entries are iterated.
                keytoRemove.add(entry.getKey());

                String parentPath = element.getParentPathKey();
                int currentElementIndex = extractIndex(entry.getKey());

                if (currentElementIndex >= 0 && isSchema) {
                    Element currentArrayElement = isFieldArrayElement(schema, entry.getKey());
                    currentArrayElement = currentArrayElement.clone();
                    Element clonedNameSpace = currentArrayElement.getFirstChildElement();
                    clonedNameSpace.alterPathForArrays(currentElementIndex);
                    Element updatedElement = Element.findLeafElement(clonedNameSpace, element.getFormattedPathKey());
                    Element parentElement = Element.findLeafElement(clonedNameSpace,
                            getFormattedPathKey(element.getParentPathKey()));
                    // The re-indexed parent path becomes the grouping key, so fields of "X[1]" and
                    // "X[2]" land in separate groups.
                    parentPath = updatedElement.getParentPathKey();
                    parentArrayLookUp.put(parentPath, parentElement);

                    updatedElement.setElementValue(element.getElementValue());
                    element = updatedElement.clone();
                }

                // Groups keep first-seen order because parentElements is a LinkedHashMap.
                List<Element> parentArray = parentElements.get(parentPath);
                if (parentArray == null) {
                    parentArray = new ArrayList<Element>();
                    parentElements.put(parentPath, parentArray);
                }
                parentArray.add(element);
            }
        }

        // remove
        for (String key : keytoRemove) {
            elementList.remove(key);
        }

        // rebuild ArrayElements
        Element parentArrayNS = null;

        for (Map.Entry<String, List<Element>> entry : parentElements.entrySet()) {
            if (parentArrayLookUp != null && parentArrayLookUp.get(entry.getKey()) != null) {
                parentArrayNS = parentArrayLookUp.get(entry.getKey()).clone();
            } else {
                parentArrayNS = schema.getElement(entry.getKey());
            }
            // A parent's children are replaced by exactly the grouped fields.
            parentArrayNS.setChildElements(entry.getValue());
            elementList.put(entry.getKey(), parentArrayNS);
        }
    }

    /*
     * Method that returns the primary key element of the array namespace at the element's index,
     * filled with its value from the profile.
     * */
    public Element findPrimaryKeyNamespace(Element element, Element sectionNamespace) {
        Element primaryKeyNS = null;
        if (sectionNamespace != null) {
            int elementIndex = 0;
            // The profile path, when set, takes precedence over the path key as the source of the
            // index; a path without brackets gives -1.
            String currentNameSpace = element.getProfilePath();
            currentNameSpace = (currentNameSpace == null) ? element.getPathKey() : currentNameSpace;
            elementIndex = extractIndex(currentNameSpace);

            // Extract primaryKey from Profile using ArrayEelement's elementIndex
            Element array = sectionNamespace.clone();
            if (array != null && array.getFirstChildElement() != null) {
                array = array.getFirstChildElement().clone();
                // Re-indexing a clone of the namespace's first child points its primary key at the
                // same entry as element.
                array.alterPathForArrays(elementIndex);
                primaryKeyNS = Element.findPrimaryKeyPath(array);
                // The value is read from the store at that re-indexed primary-key path.
                if (primaryKeyNS != null)
                    primaryKeyNS.setElementValue(profileStore.getData(primaryKeyNS.getPathKey()));
            }
        }
        // Null when sectionNamespace is null, has no first child, or holds no primary key.
        return primaryKeyNS;
    }

    /**
     * Turns grouped selections back into one array entry per group. The schema primary-key element
     * gets the group's value and is appended to the group's own list, and its schema parent is
     * re-indexed to the primary-key path's index. Every leaf of that parent then takes the value
     * of grouped elements with the same unindexed path. Results are keyed by the re-indexed parent
     * path, so when two groups resolve to the same entry, only the later one remains.
     */
    public LinkedHashMap<String, Element> contractElements(LinkedHashMap<String, PopArrayGroupedElements> groupedElementsMap,
                                                           Schema schema) {
        LinkedHashMap<String, Element> elementList = new LinkedHashMap<String, Element>();
        for (Map.Entry<String, PopArrayGroupedElements> entry : groupedElementsMap.entrySet()) {
            PopArrayGroupedElements groupedElements = entry.getValue();
            String primaryKey = groupedElements.getPrimaryKey();
            Element primaryKeyElement = schema.getElement(primaryKey);
            Element primaryKeyParent = schema.getElement(primaryKeyElement.getParentPathKey());

            // A primary key without an index gives -1 here, which is passed to alterPathForArrays
            // as is.
            int position = extractIndex(primaryKey);

            ArrayList<Element> elements = groupedElements.getGroupedElements();
            primaryKeyElement.setElementValue(groupedElements.getPrimaryKeyValue());
            elements.add(primaryKeyElement);
            primaryKeyParent.alterPathForArrays(position);

            if (primaryKeyParent != null && primaryKeyParent.hasChildElements()) {
                for (Element child : primaryKeyParent.getChildElements()) {
                    assignElement(child, primaryKeyParent, elements);
                }
            }
            elementList.put(primaryKeyParent.getPathKey(), primaryKeyParent);
        }

        return elementList;
    }

    /**
     * Groups array fields into one cloned array per entry and passes other elements through under
     * their own key. Fields are grouped by the index in their path key, while the primary-key
     * value comes from the store at the index in their profile path. A form field at "X[0]"
     * matched to stored entry 2 therefore groups under index 0 but shows entry 2's key.
     */
    public LinkedHashMap<String, Element> contractElementsWithProfileData(LinkedHashMap<String, Element> elementList,
                                                                          Schema schema) {
        LinkedHashMap<String, Element> contractedElement = new LinkedHashMap<String, Element>();
        for (Map.Entry<String, Element> entry : elementList.entrySet()) {
            String path = entry.getKey();
            Element element = entry.getValue();
            String profilePath = element.getProfilePath();

            Element array = isFieldArrayElement(schema, element.getPathKey());
            if (array != null && array.isArrayElement()) {
                Element arrayClone = array.clone();

                int currentElementIndex = extractIndex(element.getPathKey());
                int nameSpaceIndex = extractIndex(profilePath);

                Element cloneParent = arrayClone.getFirstChildElement();
                cloneParent.alterPathForArrays(currentElementIndex);

                // The first field of each entry creates the group, and later fields of the same
                // entry reuse it.
                Element parent = contractedElement.get(cloneParent.getPathKey());
                if (parent == null) {
                    parent = arrayClone;
                    Element primaryKey = Element.findPrimaryKeyPath(arrayClone);
                    String _PrimaryKey = ProfileManager.replaceIndex(primaryKey.getPathKey(),
                            nameSpaceIndex);
                    primaryKey.setElementValue(profileStore.getData(_PrimaryKey));
                    primaryKey.setProfilePath(_PrimaryKey);

                    arrayClone.setIsGroupedElement(true);
                    contractedElement.put(cloneParent.getPathKey(), arrayClone);

                }
                // Each field's matching leaf in the group takes the field's key as its path, along
                // with its value and profile path, so the grouped tree points back at the original
                // map keys.
                Element child = Element.findLeafElement(parent, element.getFormattedPathKey());
                if (child != null) {
                    child.setPath(path);
                    child.setElementValue(element.getElementValue());
                    child.setProfilePath(element.getProfilePath());
                }
            } else {
                contractedElement.put(path, element);
            }
        }
        return contractedElement;
    }

    /**
     * Copies values onto every leaf below element from grouped elements with the same unindexed
     * path; when several match, the last in the list wins.
     */
    private void assignElement(Element element, Element parentElement, ArrayList<Element> elements) {
        if (element.hasChildElements()) {
            for (Element child : element.getChildElements()) {
                assignElement(child, element, elements);
            }
        } else {
            Element compareTo;
            for (Element child : elements) {
                compareTo = child;
                if (compareTo.getFormattedPathKey().equals(element.getFormattedPathKey())) {
                    element.setElementValue(compareTo.getElementValue());
                }
            }
        }
    }

    /**
     * True when any leaf below element has a non-blank stored value and does not ignore its data.
     * Every level, leaves included, must report isArrayElement or isFieldArray, since anything
     * else counts as empty without a lookup. Stops at the first leaf with data.
     */
    public boolean arrayHasData(ProfileStoreInterface psi, Element element) {
        if (element == null)
            return false;

        boolean dataExits = false;
        if (element.isArrayElement() || element.isFieldArray()) {
            if (element.hasChildElements()) {
                List<Element> children = element.getChildElements();
                for (Element child : children) {
                    dataExits = arrayHasData(psi, child);
                    if (dataExits)
                        return dataExits;
                }
            } else {
                String data = psi.getData(element.getPathKey());
                if (data != null && !data.trim().equals("") && !element.ignoreElementData())
                    dataExits = true;
            }
        }
        return dataExits;
    }

    /**
     * True when any leaf below element has a non-blank stored value; unlike arrayHasData, it needs
     * no array flags and does not consult ignoreElementData. Stops at the first hit, and a branch
     * whose leaves are all blank returns false from its last child.
     */
    public boolean hasData(ProfileStoreInterface psi, Element element) {
        if (element == null)
            return false;

        boolean exists = true;
        if (element.hasChildElements()) {
            List<Element> children = element.getChildElements();
            for (int i = 0; i < children.size(); i++) {
                exists = hasData(psi, children.get(i));
                if (exists)
                    return exists;
            }
        } else {
            String data = psi.getData(element.getPathKey());
            if (data == null || data.trim().equals("")) {
                exists = false;
            }
        }
        return exists;
    }

    /**
     * Counts blank leaves below element that should show as incomplete and whose path key equals
     * that of some element among missingElements' values; filled leaves and other blank leaves add
     * nothing. Address leaves are read under the path translated by SchemaTranslation.
     */
    public int numberOfEmptyFields(ProfileStoreInterface psi, Element element, HashMap<String, Element> missingElements) {
        if (element == null)
            return 0;
        int emptyFields = 0;

        if (element.hasChildElements()) {
            List<Element> children = element.getChildElements();
            for (int i = 0; i < children.size(); i++) {
                emptyFields += numberOfEmptyFields(psi, children.get(i), missingElements);
            }
        } else {
            String path = element.getPathKey();
            if (element.isAddress()) {
                path = SchemaTranslation.translateMiddlewareNamespaceToSchemaNamespace(path);
            }
            String data = psi.getData(path);

            boolean exists = true;
            if (data == null || data.trim().equals("")) {
                exists = false;
            }

            if (exists) {
                return emptyFields; // The field has data
            }

            // The field is missing data
            if (element.shouldShowIncompleteField()) {
                for (Map.Entry<String, Element> entry : missingElements.entrySet()) {
                    Element currentElement = entry.getValue();
                    if (missingElements != null && currentElement.getPathKey().equals(element.getPathKey())) {
                        // An empty required field that should show
                        emptyFields++;
                        // A leaf is counted once even if several map entries match it.
                        break;
                    }
                }
            }
        }
        return emptyFields;
    }

    /**
     * Adds to existingMappings each blank leaf below element that is either listed in
     * missingElements and should show as incomplete, or is of non-recursive type; leaves with
     * stored data are never added. Only the keys of missingElements are used, compared against the
     * leaf's unindexed path.
     */
    public void getRelevantData(ProfileStoreInterface psi, Element element, HashSet<Element> existingMappings,
                                Map<String, Integer> missingElements, Schema schema, String schemaPath) {
        if (element == null) {
            return;
        }

        // HACK: scenario when children elements exist but have not been filtered properly. Force it into a non listed based element.
        element = restoreChildElements(psi, element, schema);
        // restoreChildElements may swap a blank non-recursive leaf for its schema element, whose
        // children are then visited like any branch; a null result ends the walk for this node.
        if (element == null) {
            return;
        }

        if (element.hasChildElements()) {
            List<Element> children = element.getChildElements();
            for (int i = 0; i < children.size(); i++) {
                getRelevantData(psi, children.get(i), existingMappings, missingElements, schema, schemaPath);
            }
        } else {
            String data = psi.getData(element.getPathKey()); // check data in PSI
            boolean exists = true;
            if (data == null || data.trim().equals("")) {
                exists = false;
            }

            String path = element.getPathKey();
            if (path != null) {
                path = ProfileManager.getFormattedPathKey(path);
                if (path != null) {
                    boolean incomplete = false;
                    // For address fields, the key becomes schemaPath plus the part of the element
                    // path after its parent path: schemaPath "S.Addr" with "P.A[0].Street" under
                    // "P.A[0]" gives "S.Addr.Street". If the parent path is the longer one, the
                    // exception is reported and the unindexed path is kept.
                    if (element.isAddress()) { // make path non indexed and generate schema path (which is used for
                        // is showing incomplete field)
                        try {

                            // New schemaPath to be used
                            String childPath = schemaPath
                                    + element.getPathKey().substring(element.getParentPathKey().length(), element.getPathKey().length());
                            path = childPath;
                        } catch (StringIndexOutOfBoundsException e) {
                            ErrorReportHandler.reportException(e);
                            Log.w(ProfileManager.class.getSimpleName(),
                                    e.getMessage() + " Could not find this fields path");
                        }
                    }
                    if (missingElements.containsKey(path) && element.shouldShowIncompleteField()) {
                        incomplete = true;
                    }

                    // Filled leaves are skipped; blank leaves are added when flagged incomplete or
                    // when of non-recursive type, and other blank leaves are treated as optional.
                    if (exists) {
                        // don't add, field has data
                    } else if (incomplete) {
                        // add, missing data and is important field
                        existingMappings.add(element);
                    } else if (!exists && element.isNonRecursiveType()) {
                        // add, missing data
                        existingMappings.add(element);
                    } else {
                        // don't add, optional field
                    }
                }
            }
        }
    }

    /**
     * For a childless non-recursive element whose stored value is present but blank, returns the
     * schema's element at the same path. A missing value or any non-blank value leaves element
     * unchanged.
     */
    private Element restoreChildElements(ProfileStoreInterface psi, Element element, Schema schema) {
        if (!element.hasChildElements()) {
            // Scenario where children elements exist for this parent, but the children have not been "scanned" properly. Element values not visible.
            if (element.isNonRecursiveType()) {
                String data = psi.getData(element.getPathKey());
                if (data != null && data.trim().equals("")) {
                    element = schema.getElement(element.getPathKey());
                }
            }
        }
        return element;
    }

    /*
     * Traverse through list of elements
     * when a match namespace is found,
     * the namespace is located in profile store and its value used to update the data.
     * */
    public void setFormDataWithProfileValues(Element elementMap, Element originalElementList) {

        iterateThroughElements(elementMap, originalElementList);
    }

    /**
     * Walks the leaves of tElement. For each, the leaf of elementMap with the same unindexed path
     * gets tElement's indexed path as its profile path and whatever the store holds there as its
     * value. If several tElement leaves share an unindexed path, such as entries 0 and 1 of an
     * array, the last one visited wins.
     */
    private void iterateThroughElements(Element elementMap, Element tElement) {
        List<Element> childElements = tElement.getChildElements();
        if (childElements != null && childElements.size() > 0) {
            for (int i = 0; i < childElements.size(); i++) {
                Element child = childElements.get(i);
                iterateThroughElements(elementMap, child);
            }

        } else {
            Element leaf = Element.findLeafElement(elementMap, tElement.getFormattedPathKey());
            if (leaf != null) {
                // update the element with the profile data
                String profileData = profileStore.getData(tElement.getPathKey());
                leaf.setProfilePath(tElement.getPathKey());

                leaf.setElementValue(profileData);
            }
        }
    }

    /**
     * Returns the first non-null child of an array flagged as an address, or null for anything
     * else.
     */
    public Element getArrayAddressElement(Element array) {
        if (array != null && array.isArrayElement() && array.isAddress()) {
            for (Element child : array.getChildElements()) {
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Lists every stored entry of that address child, read through its parent path, which is the
     * array's; empty when element is not an address array.
     */
    public List<Element> getAddressElements(Element element) {
        List<Element> ret = new ArrayList<Element>();
        Element namespace = getArrayAddressElement(element);
        if (namespace != null) {
            ret.addAll(readAllArrayElemetsForNameSpace(namespace));
        }
        return ret;
    }
}
