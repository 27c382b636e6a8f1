/*
 * Static helpers that filter and reshape form field data against a profile schema.
 * removeFieldsNotRequiredInHistory looks up each field path in the schema and copies into the
 * caller's map only the elements marked for history or as passwords. Password values are replaced
 * by the nickname saved in the profile, and array fields get their index applied to the path. The
 * other two helpers strip extra namespace data out of values and return new maps.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema_;

public class DAOUtility {


	/**
	 * Fields with no schema element, or with neither flag set, are skipped; allowedFields is
	 * changed in place under the original key, so a repeated key overwrites the earlier entry.
	 */
	public static void removeFieldsNotRequiredInHistory(Context context, Schema_ schema, HashMap<String, Element> allowedFields, Set<Map.Entry<String, String>> fields) {
		for (Map.Entry<String, String> entry : fields) {
			Element element = schema.getElement(ProfileManager.getFormattedPathKey(entry.getKey()));
			if (element != null) {
				// Cloning keeps the value and path changes below off the shared schema element.
				element = element.clone();
				boolean shouldStoreInHistory = element.shouldStoreInHistory();
				boolean isPassword = element.isPassword();
				if (shouldStoreInHistory || isPassword) {  // Passwords are kept with their nickname instead of the actual value
					String value = entry.getValue();
					if (isPassword) {
						// Becomes null when no nickname is found, and that null is what gets
						// stored.
						value = getNickname(context, schema, allowedFields, entry, element);
					}
					element.setElementValue(value);
					addElementIndex(entry, element);
					allowedFields.put(entry.getKey(), element);
				}
			}
		}
	}

	/**
	 * Finds the password's parent group, builds the nickname path at the same array index, and
	 * reads it from the profile store; returns null if the group or the nickname is missing.
	 */
	private static String getNickname(Context context, Schema_ schema, HashMap<String, Element> allowedFields, Map.Entry<String, String> entry, Element element) {
		Element passwordsGroup = schema.getElement(element.clone().getParentPathKey());
		if (passwordsGroup != null) {
			String nicknamePath = getNicknamePath(entry, passwordsGroup.clone());
			String nicknameValue = ProfileStore_.getInstance_(context).getData(nicknamePath);
			if (nicknameValue != null) {
				return nicknameValue;
			}
		}
		return null;
	}

	private static String getNicknamePath(Map.Entry<String, String> entry, Element passwordsGroup ) {
		// The index comes from the profile namespace inside the value, not from the key.
		int index = ProfileManager.extractIndex(Element.extractProfileNamespaceKey(entry.getValue()));
		if (index == -1) index = 0;  // No index in the path means the first entry
		if (index >= 0) passwordsGroup.alterPathForArrays(index);
		// passwordsGroup is a clone here, so changing its path leaves the schema alone.
		return Element.findLeafElement(passwordsGroup, "Passwords.Password.NickName").getPathKey();
	}

	private static void addElementIndex(Map.Entry<String, String> entry, Element element) {
		// Only array fields get an index, and only when the key contains one (index 0 or above).
		if (element.isFieldArray()) {
			int index = ProfileManager.extractIndex(entry.getKey());
			if (index >= 0) {
				element.alterPathForArrays(index);
			}
		}
	}

    /**
     * The Element objects from the input are changed in place and put into the new map; a null
     * input gives an empty map.
     */
    public static HashMap<String,Element> removeExtraJSONInfo(HashMap<String,Element> elementMap){
		HashMap<String, Element> updatedMap = new HashMap<String, Element>();
		if(elementMap != null){
        	Set<Map.Entry<String, Element>> entrySet = elementMap.entrySet();
        	for(Map.Entry<String, Element> entry: entrySet){
				Element element = entry.getValue();
				// Read once before it is overwritten, so the form key and profile path below come
				// from the original value.
				String value = element.getElementValue();
				element.setElementValue(Element.extractFieldValue(value));
				element.setFormKey(Element.extractFormNamepsaceKey(value));
				element.setProfilePath(Element.extractProfileNamespaceKey(value));
				updatedMap.put(entry.getKey(),element);
			}
		}
        return updatedMap;
    }
    
    /**
     * Only the value part is kept; the input map is not changed, and a null input gives an empty
     * map.
     */
    public static HashMap<String,String> removeExtraJSONInfoFromValue(Map<String,String> elementMap){
		HashMap<String, String> updatedMap = new HashMap<String, String>();
		if(elementMap != null){
        	Set<Map.Entry<String, String>> entrySet = elementMap.entrySet();
        	for(Map.Entry<String, String> entry: entrySet){
				String value = entry.getValue();
				value = Element.extractFieldValue(value);
				updatedMap.put(entry.getKey(), value);
			}
		}
        return updatedMap;
    }
}
