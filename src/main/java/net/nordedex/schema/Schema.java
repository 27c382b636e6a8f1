/*
 * Parses the profile XSD into a tree of Element objects and answers lookups, type questions and
 * sort orders against it. loadSchema picks the source, and read buffers the whole text and parses
 * it with XmlSchemaCollection. read then walks each top-level element through build, which
 * recurses depth-first and calls readSimpleType for simple types. The tree, a path-keyed map in
 * pre-order and a map of simple types by name are built aside and replace the current ones only
 * once parsing succeeds. Lookups normalise paths through ProfileManager.getFormattedPathKey, and
 * the two sorters rank paths by their position in that map. loadSchema(Context) must run before
 * any lookup, since the fields start empty and context starts null.
 */
package net.nordedex.schema;

import android.content.Context;

import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FillrSchemaConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import net.nordedex.ProfileStore;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * The profile schema: the element tree read from the XSD. The downloaded, language-specific copy
 * (files dir, FillrSchemaConfig's file name) is used when it parses; otherwise the copy shipped in
 * the assets.
 */
public class Schema {

    /**
     * Local names of the XSD types treated as dates. build marks their elements non-recursive, and
     * getElementType maps them to DATE and MONTHYEAR before consulting types.
     */
    private static final String DATE_TYPE = "DateType";
    private static final String MONTH_YEAR_TYPE = "MonthYearType";
    /**
     * Captures the version attribute of the opening xs:schema tag. The match needs the literal xs:
     * prefix and whitespace before version; otherwise read uses the configured default version.
     */
    private static final Pattern VERSION_ATTRIBUTE = Pattern.compile("<xs:schema[^>]*\\sversion=\"([^\"]*)\"");

    /** Leaves that identify an entry of a multi-entry section. */
    private static final List<String> PRIMARY_KEYS = Arrays.asList(
            "ContactDetails.Emails.Email.Address",
            "ContactDetails.CellPhones.CellPhone.Number",
            "ContactDetails.LandlinePhones.LandlinePhone.Number",
            "AddressDetails.Address.StreetName",
            "CreditCards.CreditCard.Number",
            "Passwords.Password.NickName",
            "Usernames.Username.NickName",
            "IdentificationDetails.Licenses.License.Number",
            "IdentificationDetails.Passports.Passport.Number");

    /** Values filled in by the SDK itself, which do not count as data the user entered. */
    private static final List<String> IGNORED_DATA = Arrays.asList(
            "CreditCards.CreditCard.NickName",
            "CreditCards.CreditCard.Type",
            "Passwords.Password.NickName",
            "Usernames.Username.NickName");

    /** Optional parts of an address, not flagged as missing. */
    private static final List<String> OPTIONAL_FIELDS = Arrays.asList(
            "AddressDetails.Address.UnitNumber",
            "AddressDetails.Address.LevelNumber",
            "AddressDetails.Address.BuildingName",
            "AddressDetails.Address.Quadrant",
            "AddressDetails.Address.POBox",
            "ContactDetails.LandlinePhones.LandlinePhone.Extension");

    /** Masking for HelperFunctions.maskValuesIfNecessary: keep the last four card digits, hide codes and passwords. */
    private static final Map<String, Integer> MASKING = new HashMap<String, Integer>();

    static {
        MASKING.put("CreditCards.CreditCard.Number", -4);
        MASKING.put("CreditCards.CreditCard.CCV", 0);
        MASKING.put("Passwords.Password.Password", 0);
    }

    /**
     * Must be set before the no-argument loadSchema runs, which reads the files dir and the assets
     * through it.
     */
    protected Context context;

    /**
     * Null until a read succeeds.
     */
    private String version;
    private List<Element> rootElements = new ArrayList<Element>();
    /** Every element by unindexed path, in document order. */
    private LinkedHashMap<String, Element> elements = new LinkedHashMap<String, Element>();
    /**
     * Simple types by local name, filled only by readSimpleType; DateType and MonthYearType are
     * answered before this map is consulted.
     */
    private HashMap<String, ElementType> types = new HashMap<String, ElementType>();

    /**
     * Tries the downloaded copy first. Any exception from it, including a schema with no elements,
     * is reported and the shipped asset is read instead; if both fail, the previous tree, maps and
     * version stay in place.
     */
    void loadSchema() {
        File downloaded = new File(context.getFilesDir(), FillrSchemaConfig.schema.getFileName());
        if (downloaded.exists()) {
            try {
                read(new FileInputStream(downloaded));
                return;
            } catch (Exception e) {
                // A partial or undecoded download: fall back to the shipped schema
                ErrorReportHandler.reportException(e);
            }
        }
        try {
            read(context.getAssets().open(FillrSchemaConfig.schema.getFileName()));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReportHandler.reportException(e);
        }
    }

    public void loadSchema(Context ctx) {
        // Stores the application context when there is one, else the context given.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        loadSchema();
    }

    private void read(InputStream in) throws IOException {
        // The whole text is buffered because it is used twice: parsed from a StringReader and
        // scanned for the version attribute.
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buffer = new char[4096];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                text.append(buffer, 0, len);
            }
        } finally {
            // Closing the InputStreamReader also closes the stream passed in.
            reader.close();
        }
        XmlSchema xmlSchema = new XmlSchemaCollection().read(new StringReader(text.toString()), null);

        // Results go into fresh collections and replace the fields only after every element is
        // built, so an exception anywhere leaves the old schema intact.
        LinkedHashMap<String, Element> newElements = new LinkedHashMap<String, Element>();
        HashMap<String, ElementType> newTypes = new HashMap<String, ElementType>();
        List<Element> newRoots = new ArrayList<Element>();
        XmlSchemaObjectCollection items = xmlSchema.getItems();
        // Only top-level element declarations become roots; top-level types are reached through
        // the elements that use them.
        for (int i = 0; i < items.getCount(); i++) {
            XmlSchemaObject item = items.getItem(i);
            if (item instanceof XmlSchemaElement) {
                newRoots.add(build(xmlSchema, (XmlSchemaElement) item, null, newElements, newTypes));
            }
        }
        // Throwing here makes loadSchema fall back to the asset copy.
        if (newRoots.isEmpty()) {
            throw new IOException("The schema has no elements");
        }
        Matcher matcher = VERSION_ATTRIBUTE.matcher(text);
        version = matcher.find() ? matcher.group(1) : FillrSchemaConfig.schema.getVersion();
        rootElements = newRoots;
        elements = newElements;
        types = newTypes;
    }

    private Element build(XmlSchema xmlSchema, XmlSchemaElement xsElement, Element parent,
                          Map<String, Element> newElements, Map<String, ElementType> newTypes) {
        String name = xsElement.getName();
        // Paths join names with dots, e.g. child Email of ContactDetails.Emails becomes
        // ContactDetails.Emails.Email; roots get the empty string as parent path.
        String path = parent == null ? name : parent.getPathKey() + "." + name;
        Element element = new Element(name, path, parent == null ? "" : parent.getPathKey());

        XmlSchemaType type = xsElement.getSchemaType();
        QName typeName = xsElement.getSchemaTypeName();
        // An inline type comes from getSchemaType; a named type is resolved by name in this
        // schema.
        if (type == null && typeName != null) {
            type = xmlSchema.getTypeByName(typeName);
        }
        String typeLocalName = typeName == null ? "" : typeName.getLocalPart();

        String label = null;
        if (xsElement.getAnnotation() != null) {
            Annotation annotation = new Annotation(xsElement);
            label = annotation.hasLabel() ? annotation.getLabel() : null;
        }
        // Joins labels, or names where there is no label, with " > ". A root has no prefix, so a
        // labelled child of a root shown as Contact reads Contact followed by " > " and its label.
        String visiblePath = (parent == null || parent.getUserVisiblePath().length() == 0 ? "" : parent.getUserVisiblePath() + " > ")
                + (label != null ? label : name);

        boolean repeated = xsElement.getMaxOccurs() > 1;
        // A repeated element's item depth is its own path depth: ContactDetails.Emails.Email with
        // maxOccurs above 1 gives 3. Descendants inherit that depth, and elements with no repeated
        // ancestor have 0.
        int itemDepth = repeated ? path.split("\\.").length : (parent == null ? 0 : parent.getItemDepth());
        boolean nonRecursive = DATE_TYPE.equals(typeLocalName) || MONTH_YEAR_TYPE.equals(typeLocalName);

        // -1 means no maxLength facet; complex types never set one.
        int maxLength = -1;
        if (type instanceof XmlSchemaSimpleType) {
            maxLength = readSimpleType(typeLocalName, (XmlSchemaSimpleType) type, newTypes);
        }
        element.setSchemaFacts(typeLocalName, label, visiblePath, itemDepth, repeated, nonRecursive, maxLength);
        // Flags come from the path lists. Passwords.Password.NickName, listed as both primary key
        // and ignored data, is a primary key and ignored, and gets the third flag false, since
        // that flag is true only for paths in neither OPTIONAL_FIELDS nor IGNORED_DATA. Paths
        // without a MASKING entry pass -99.
        element.setRules(PRIMARY_KEYS.contains(path), false, !OPTIONAL_FIELDS.contains(path) && !IGNORED_DATA.contains(path),
                IGNORED_DATA.contains(path), MASKING.containsKey(path) ? MASKING.get(path) : -99);
        // The element is stored before its children are built, so elements keeps pre-order
        // document order, which orderOf and the sorters rely on.
        newElements.put(path, element);

        // Only a sequence particle yields children; other particles, and non-element items inside
        // the sequence, are skipped.
        if (type instanceof XmlSchemaComplexType
                && ((XmlSchemaComplexType) type).getParticle() instanceof XmlSchemaSequence) {
            XmlSchemaObjectCollection children = ((XmlSchemaSequence) ((XmlSchemaComplexType) type).getParticle()).getItems();
            List<Element> childElements = new ArrayList<Element>();
            for (int i = 0; i < children.getCount(); i++) {
                if (children.getItem(i) instanceof XmlSchemaElement) {
                    childElements.add(build(xmlSchema, (XmlSchemaElement) children.getItem(i), element, newElements, newTypes));
                }
            }
            element.setChildElements(childElements);
        }
        return element;
    }

    /**
     * Registers the simple type's ElementType under its name and returns its maxLength facet, or -1.
     */
    private int readSimpleType(String typeName, XmlSchemaSimpleType simpleType, Map<String, ElementType> newTypes) {
        int maxLength = -1;
        List<String> listItems = new ArrayList<String>();
        if (simpleType.getContent() instanceof XmlSchemaSimpleTypeRestriction) {
            XmlSchemaObjectCollection facets = ((XmlSchemaSimpleTypeRestriction) simpleType.getContent()).getFacets();
            for (int i = 0; i < facets.getCount(); i++) {
                XmlSchemaObject facet = facets.getItem(i);
                if (facet instanceof XmlSchemaEnumerationFacet) {
                    // Enumeration values keep facet order, which becomes the LIST order.
                    listItems.add(String.valueOf(((XmlSchemaEnumerationFacet) facet).getValue()));
                } else if (facet instanceof XmlSchemaMaxLengthFacet) {
                    // A non-numeric maxLength throws NumberFormatException, which aborts read and
                    // sends loadSchema to its fallback.
                    maxLength = Integer.parseInt(String.valueOf(((XmlSchemaMaxLengthFacet) facet).getValue()));
                }
            }
        }
        // The first registration of a type name wins; later uses of the same type only return
        // their maxLength.
        if (!newTypes.containsKey(typeName)) {
            ElementType.Type kind = ElementType.Type.TEXT;
            // Enumerations take precedence over the type name, so an EmailType restricted to
            // listed values becomes LIST.
            if (!listItems.isEmpty()) {
                kind = ElementType.Type.LIST;
            } else if ("EmailType".equals(typeName)) {
                kind = ElementType.Type.EMAIL;
            } else if ("NumberType".equals(typeName)) {
                kind = ElementType.Type.NUMBER;
            } else if ("ImageType".equals(typeName)) {
                kind = ElementType.Type.IMAGE;
            }
            newTypes.put(typeName, new ElementType(kind, listItems));
        }
        return maxLength;
    }

    /**
     * A copy of the element at the path (indexes are ignored), or null when the schema has none.
     */
    public Element getElement(String path) {
        Element element = elements.get(ProfileManager.getFormattedPathKey(path));
        return element == null ? null : element.clone();
    }

    /**
     * Never null: elements of unknown or built-in types are TEXT.
     */
    public ElementType getElementType(Element element) {
        String typeName = element == null ? "" : element.getElementTypeName();
        // Date kinds are decided by type name alone and get fresh instances with no list items;
        // other names return the shared instance registered by readSimpleType.
        if (DATE_TYPE.equals(typeName)) {
            return new ElementType(ElementType.Type.DATE, null);
        }
        if (MONTH_YEAR_TYPE.equals(typeName)) {
            return new ElementType(ElementType.Type.MONTHYEAR, null);
        }
        ElementType type = types.get(typeName);
        return type != null ? type : new ElementType(ElementType.Type.TEXT, null);
    }

    public List<Element> getRootElements() {
        // A new list of clones on every call, so callers can reorder it without touching
        // rootElements.
        List<Element> copies = new ArrayList<Element>();
        for (Element root : rootElements) {
            copies.add(root.clone());
        }
        return copies;
    }

    /**
     * The "AddressDetails" container, whose first child is the repeated Address.
     */
    public Element addressRootElement() {
        return getElement("AddressDetails");
    }

    public String getVersion() {
        return version;
    }

    public boolean isDate(String formattedPath) {
        // A path the schema lacks gives a null element, which getElementType answers as TEXT, so
        // the result is false.
        return getElementType(elements.get(ProfileManager.getFormattedPathKey(formattedPath))).type == ElementType.Type.DATE;
    }

    public boolean isMonthYear(String formattedPath) {
        return getElementType(elements.get(ProfileManager.getFormattedPathKey(formattedPath))).type == ElementType.Type.MONTHYEAR;
    }

    /**
     * The number of fields a user can fill: leaves, with a date or month-year counted once.
     */
    public int getTotalCountFields() {
        int count = 0;
        for (Element element : elements.values()) {
            // A leaf counts unless isParentNonRecursiveType says otherwise, and an element marked
            // non-recursive counts whether or not it has children.
            if ((!element.hasChildElements() && !element.isParentNonRecursiveType(this)) || element.isNonRecursiveType()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Position of the normalised path in the insertion order of elements, found by a linear scan;
     * unknown paths get Integer.MAX_VALUE.
     */
    private int orderOf(String path) {
        String formatted = ProfileManager.getFormattedPathKey(path);
        int i = 0;
        for (String key : elements.keySet()) {
            if (key.equals(formatted)) {
                return i;
            }
            i++;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Sorts profile paths in schema order; paths the schema lacks come last.
     */
    public Comparator<String> createFieldSorter() {
        return new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Integer.compare keeps MAX_VALUE from overflowing, and two unknown paths compare
                // equal.
                return Integer.compare(orderOf(a), orderOf(b));
            }
        };
    }

    /**
     * Sorts form values in schema order; with sortForMissingFields, those whose element is among
     * the empty fields or holds no data come first.
     */
    public Comparator<ExtensionDataObject> createFieldSorterDataObject(final ProfileStore profileStore,
                                                                      final ProfileManager profileManager,
                                                                      final boolean sortForMissingFields,
                                                                      final HashMap<String, Element> emptyFields) {
        return new Comparator<ExtensionDataObject>() {
            @Override
            public int compare(ExtensionDataObject a, ExtensionDataObject b) {
                // With missing-first on, the missing flag decides first and schema order only
                // breaks ties.
                if (sortForMissingFields) {
                    boolean aMissing = isMissing(a);
                    if (aMissing != isMissing(b)) {
                        return aMissing ? -1 : 1;
                    }
                }
                // Namespaces are ranked as profile paths.
                return Integer.compare(orderOf(a.getNamespace()), orderOf(b.getNamespace()));
            }

            private boolean isMissing(ExtensionDataObject o) {
                Element element = o.getElement();
                // Values without an element never count as missing.
                if (element == null) {
                    return false;
                }
                // A path listed in emptyFields counts as missing without asking the profile;
                // emptyFields may be null.
                return (emptyFields != null && emptyFields.containsKey(element.getPathKey()))
                        || !profileManager.hasData(profileStore, element);
            }
        };
    }
}
