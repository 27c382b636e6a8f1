/*
 * Merges address results from a lookup into the address elements of a ProfileStore.
 * assignAddressDetails takes typed components: it clears the selected address, maps each
 * component's type to a leaf, persists, refreshes the host listener and shows a toast if nothing
 * was stored. saveAddressDetails takes param/value components: it reuses a stored address with the
 * same street number and name, or writes into the selected one. It then records that entry's
 * position in the preferences for the domain and form schema. Street names are split into name and
 * type using the street-type list the schema holds for the StreetType element.
 */
package com.quatalor.profile;

import android.content.Context;
import android.widget.Toast;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.model.FillrAddressComponent;
import com.quatalor.core.model.FillrAddressComponentList;
import com.quatalor.core.model.FillrAddressParseComponent;
import com.quatalor.core.model.FillrAddressParseComponentList;
import com.quatalor.core.utilities.AppPreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class AddressUtility {

    /**
     * Only set through setAddressElement; onManualEntry passes it to the host listener, so it is
     * null there unless the setter ran first.
     */
    private Element mSelectedAddress;
    private Schema mSchema = null;
    private Context mContext = null;
    private ProfileStore profileStore = null;
    private AppPreferenceStore mPreferences;
    /**
     * Optional host listener; refreshView and onManualEntry are skipped while it is null.
     */
    private FillrBaseUIEventListener mHostingFrag;
    private ProfileManager profileManager;

    public AddressUtility(Context context, ProfileStore profileStore)
    {
        this.profileStore = profileStore;
        mContext = context;
        profileManager = new ProfileManager(profileStore);

        mPreferences = new AppPreferenceStore(mContext);
        mSchema = Schema_.getInstance_(mContext);

    }

    public void assignAddressDetails(FillrAddressComponentList addressComponentList) {

        Element addressElement = addressComponentList.getSelectedAddress();

        List<FillrAddressComponent> mapped = addressComponentList.getComponentList();

        // storeAddressMapping returns true once at least one leaf was written, so this flag is
        // true when the selected element is null or no component type matched a leaf.
        boolean noAddressMatch = !storeAddressMapping(mapped.iterator(), addressElement);

        // Persists even when nothing matched, so the cleared fields are saved as well.
        profileStore.store();

        if(mHostingFrag != null)
        {
            mHostingFrag.refreshView();
        }

        if(noAddressMatch && this.mContext != null) {
            Toast.makeText(mContext, mContext.getString(R.string.address_error), Toast.LENGTH_SHORT).show();
        }

    }

    public void saveAddressDetails(FillrAddressParseComponentList addressComponentList, String formSchema){

        Element addressElement = addressComponentList.getSelectedAddress();

        // Without a selected address there is nowhere to write, so no data or preference changes.
        if(addressElement == null){
            return;
        }

        List<FillrAddressParseComponent> mapped = addressComponentList.getComponentList();

        // Every stored entry of the selected element's array is a candidate for reuse; the first
        // one whose street fields agree with the parsed values wins.
        ArrayList<Element> completedAddressElements = (new ProfileManager(profileStore)).readAllArrayElemetsForNameSpace(addressElement);

        Element existingElement = null;
        for(int i  = 0; i < completedAddressElements.size(); i++) {
            Element currentElem = completedAddressElements.get(i);
            List<Element> mAddressChildElements = currentElem.getChildElements();

            // Starts as a match and is only cleared by a disagreeing street field, so an entry
            // with no StreetNumber or StreetName child, or no component for them, counts as
            // matching.
            boolean existingAddress = true;
            for(Element childElem: mAddressChildElements) {

                // Only the StreetNumber and StreetName children are compared, both of them, and an
                // empty stored value never counts as a match.
                if(childElem.getFormattedPathKey().equals("AddressDetails.Address.StreetNumber") ||
                        childElem.getFormattedPathKey().equals("AddressDetails.Address.StreetName")) {
                    String data = profileStore.getData(childElem.getPathKey());

                    for(FillrAddressParseComponent fillrAddressParseComponent : mapped) {
                        String param = fillrAddressParseComponent.getParam();
                        String value = fillrAddressParseComponent.getValue();

                        // Uses the same key and value translation as the save step, so a
                        // StreetName component is compared against the split name and type rather
                        // than the raw string.
                        String formKey = getCorrectFormKey(param, childElem.getElementName());
                        String formData = getCorrectFormData(param, value, addressElement, childElem.getElementName());
                        if (childElem.getElementName().equals(formKey)) {
                            boolean isEmpty = data == null || data.length() <= 0;

                            if (isEmpty || !data.equals(formData)) {
                                existingAddress = false;
                                break;
                            }
                        }
                    }
                }
            }
            if(existingAddress){
                existingElement = currentElem;
                break;
            }
        }

        int position = -1;

        // An existing entry only has its empty fields filled, keeping what the user already
        // stored; otherwise the selected element is filled with the parsed values overwriting its
        // fields.
        if(existingElement != null){
            saveAddressComponentsIntoProfileElement(mapped, existingElement, false);
            position = existingElement.getPosition();
        } else {
            saveAddressComponentsIntoProfileElement(mapped, addressElement, true);
            position = addressElement.getPosition();
        }

        try {

            // The index is remembered per domain and form schema only when a domain is present;
            // preference failures are reported but do not undo the profile writes above.
            if(addressComponentList.getDomain() != null){
                mPreferences.setSelectedArrayIndex(addressComponentList.getDomain(), formSchema, position, true);
            }

        } catch (Exception e){
            ErrorReportHandler.reportException(e);
        }
    }

    /**
     * Lets a StreetName component also target the StreetType child: with param "StreetName" and
     * key "StreetType" the key becomes "StreetType"; any other pair returns param unchanged.
     */
    private String getCorrectFormKey(String param, String key){
        if(param.equals("StreetName")){
            if(key.equals("StreetName")){
                return "StreetName";
            } else if (key.equals("StreetType")){
                return "StreetType";
            }
        }

        return param;
    }

    /**
     * When the address has a StreetType leaf, a StreetName value is split; e.g. "Elm Park Road"
     * with "Road" in the type list gives "Elm Park" for key StreetName and "Road" for key
     * StreetType. If no type matches, the type is "" and the name is unchanged.
     */
    private String getCorrectFormData(String param, String data, Element addressElement, String key){
        if(param.equals("StreetName")){
            Element streetType = Element.findLeafElementWithSuffix(addressElement, "StreetType");

            if(streetType != null){
                String st = getTypeFromStreetName(data, streetType);
                String sn = getStreetName(data, st);

                // We will save streetname and streettype if both exists if not parsed address will save
                // the street name with the street type included into it.
                // key coresponds to either streetname or streettype so return according to that.
                if(key.equals("StreetName")){
                    return sn;
                } else if(key.equals("StreetType")){
                    return st;
                }
            }
        }

        return data;
    }

    /**
     * For each child, writes the first component whose translated key equals the child's name and
     * whose value is non-empty; empty values never clear stored data, and with
     * overwriteExistingData false, children that already hold data are left as they are.
     */
    private void saveAddressComponentsIntoProfileElement(List<FillrAddressParseComponent> mapped, Element addressElement, boolean overwriteExistingData){

        List<Element> mAddressChildElements = addressElement.getChildElements();

        for(Element childElem : mAddressChildElements) {
            String data = profileStore.getData(childElem.getPathKey());

            if(overwriteExistingData || (data == null || data.length() <= 0)){
                for(FillrAddressParseComponent fillrAddressParseComponent : mapped) {
                    String param = fillrAddressParseComponent.getParam();
                    String value = fillrAddressParseComponent.getValue();

                    String formKey = getCorrectFormKey(param, childElem.getElementName());
                    String formData = getCorrectFormData(param, value, addressElement, childElem.getElementName());
                    if (childElem.getElementName().equals(formKey) && formData != null && formData.length() > 0) {
                        profileStore.setData(childElem.getPathKey(), formData);
                        break;
                    }
                }
            }
        }

        // Persists once after all children are processed.
        profileStore.store();
    }

    /**
     * Returns true if at least one component was written. A component writes at most one leaf: the
     * first of its types that maps to an existing leaf. A later component mapping to the same leaf
     * replaces the earlier value.
     */
    private boolean storeAddressMapping(Iterator<FillrAddressComponent> addressComponents, Element elemDetail){
        boolean noAddressMatch = false;
        //clear elements first
        if(elemDetail == null)
        {
            noAddressMatch = true;
            return !noAddressMatch;
        }

        List<Element> mAddressChildElements = elemDetail.getChildElements();

        for(Element childElem: mAddressChildElements) {
            // Clears both the element's in-memory value and the stored value, so fields the new
            // result does not cover end up empty rather than stale.
            childElem.setElementValue("");

            profileStore.setData(childElem.getPathKey(),"");
        }

        //assign new values
        Element addressElement = mSchema.getElement(elemDetail.getFormattedPathKey());
        // Gives the schema element the selected element's path before keys are built from it with
        // getAppendablePathKey, so writes land on the selected entry.
        addressElement.setPath(elemDetail.getPathKey());

        HashMap<String, String> addressTypeMappings = buildAddressTypeMappings();


        for(;addressComponents.hasNext();)
        {
            FillrAddressComponent cElem = addressComponents.next();
            String longName = cElem.getLongName();
            String[] types = cElem.getTypes();

            // E.g. types ["locality", "political"] stop at "locality" and write the long name into
            // the Suburb leaf.
            for (String type:types )
            {
                if(addressTypeMappings.containsKey(type))
                {
                    String leafSuffix = addressTypeMappings.get(type);
                    Element leafElement = Element.findLeafElementWithSuffix(addressElement, leafSuffix);

                    if(leafElement != null)
                    {
                        if(type.equals("route")) {
                            //populate StreetType
                            Element streetTypeElement = Element.findLeafElementWithSuffix(addressElement, "StreetType");
                            // The street type comes from the full route name and only a matched
                            // type is cut off, e.g. "Elm Park Road" is stored as "Elm Park" and
                            // "Elm Park" stays "Elm Park".
                            if(streetTypeElement != null){
                                String streetType = getTypeFromStreetName(longName, streetTypeElement);
                                profileStore.setData(addressElement.getAppendablePathKey() + "StreetType", streetType);

                                //Remove Street Type from street name
                                longName = getStreetName(longName, streetType);
                            }
                        }
                        profileStore.setData(addressElement.getAppendablePathKey() + leafElement.getElementName(), longName);
                        String pathKeyOfLeafElement = addressElement.getAppendablePathKey() + leafElement.getElementName();

                        // One analytics event is sent per stored leaf, labelled with its full key.
                        profileAnalyticsEvent(pathKeyOfLeafElement,"SAVE NEW DATA");


                        noAddressMatch =true;
                        break;
                    }
                }
            }


        }

        return noAddressMatch;
    }

    /**
     * Param/value variant of storeAddressMapping: clears the element, writes each param into the
     * leaf whose name ends with it, and returns true if any leaf was written.
     */
    private boolean storeAddressParseMapping(Iterator<FillrAddressParseComponent> addressComponents, Element elemDetail){

        boolean noAddressMatch = false;
        //clear elements first
        if(elemDetail == null)
        {
            noAddressMatch = true;
            return !noAddressMatch;
        }

        List<Element> mAddressChildElements = elemDetail.getChildElements();

        //Clear the data
        for(Element childElem: mAddressChildElements) {
            childElem.setElementValue("");

            profileStore.setData(childElem.getPathKey(),"");
        }

        Map<String, String> parseMap = new HashMap<>();

        //parse data
        for(;addressComponents.hasNext();) {
            FillrAddressParseComponent comp = addressComponents.next();

            // Duplicate params collapse to the last value seen; the map's iteration order below
            // does not follow the input order.
            parseMap.put(comp.getParam(), comp.getValue());
        }

        for (Map.Entry<String, String> entry: parseMap.entrySet())
        {
            String data = entry.getValue();
            String param = entry.getKey();

            Element leafElement = Element.findLeafElementWithSuffix(elemDetail, param);

            if(leafElement != null)
            {
                if(param.equals("StreetName")) {
                    //populate StreetType
                    Element streetTypeElement = Element.findLeafElementWithSuffix(elemDetail, "StreetType");

                    // The street type is derived from the street name only when no separate
                    // StreetType param was given, so an explicit type is not overwritten by the
                    // derived one.
                    boolean hasStreetType = parseMap.containsKey("StreetType");
                    if(streetTypeElement != null && !hasStreetType){
                        String streetType = getTypeFromStreetName(data, streetTypeElement);
                        profileStore.setData(streetTypeElement.getPathKey(), streetType);

                        //Remove Street Type from street name
                        data = getStreetName(data, streetType);
                    }
                }

                profileStore.setData(leafElement.getPathKey(), data);

                noAddressMatch = true;
            }


        }

        return noAddressMatch;
    }

    /**
     * Fixed screen and category; only the action and the label vary.
     */
    private void profileAnalyticsEvent(String pathKeyOfLeafElement,String action) {
        AnalyticsEvent event = new AnalyticsEvent();

        event.setScreen("Profile Details View");
        event.setCategory("FILLEXT_PROFILE");
        event.setAction(action);
        event.setLabel(pathKeyOfLeafElement);
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);

        FillrAnalyticsServiceBuilder.build().sendEvent(this.mContext,event);

    }

    /**
     * Built anew on each call. Both "locality" and "postal_town" feed Suburb, so when both are
     * present the component that comes later wins.
     */
    private static final HashMap<String, String> buildAddressTypeMappings()
    {
        HashMap<String, String> mappings = new HashMap<String, String>();
        mappings.put("subpremise", "UnitNumber");
        mappings.put("street_number", "StreetNumber");
        mappings.put("route", "StreetName");
        mappings.put("locality", "Suburb");
        mappings.put("postal_town", "Suburb");
        mappings.put("administrative_area_level_1", "AdministrativeArea");
        mappings.put("country", "Country");
        mappings.put("postal_code", "PostalCode");

        return mappings;
    }

    /**
     * Removes every occurrence of a space followed by the type, not only a trailing one; e.g.
     * "Park Avenue" with "Avenue" becomes "Park". An empty or null type, or a null name, returns
     * the name unchanged.
     */
    private String getStreetName(String currentName, String streetType) {
        if (currentName != null && streetType != null && !"".equals(streetType)) {
            currentName = currentName.replace(" " + streetType, "");
        }

        return currentName;
    }

    /**
     * Returns the first item of the element's list, in list order, that ends the street name, or
     * "" when none does or the name is null.
     */
    private String getTypeFromStreetName(String streetName, Element streetNameElement) {
        List<String> lookup = Schema_.getInstance_(mContext).getElementType(streetNameElement).getListItems();
        String listItemStreetType = "";
        for (String s : lookup) {
            if (streetName != null && streetName.endsWith(s)) {
                listItemStreetType = s;
                break;
            }
        }
        return listItemStreetType;
    }


    public void setAddressElement(Element addressElement) {
        mSelectedAddress = addressElement;
    }

    public void setFillrBaseUIEventListener(FillrBaseUIEventListener baseUIEventListener)
    {
            mHostingFrag = baseUIEventListener;
    }

    /**
     * Hands manual address entry to the host listener with the element last given to
     * setAddressElement.
     */
    public void onManualEntry(){
        if (mHostingFrag != null){
            mHostingFrag.onManualEntry(mSelectedAddress);
        }
    }


    /**
     * Callback for turning a free-text query into an address for the given element, language code
     * and country code.
     */
    public interface AddressMappingUtilityListener {
        void convertQueryToAddress(String query, Element addressElement1,
                                   String languageCode, String countryCode);
    }
}
