/*
 * Built from a place-details answer and the call's params. Each entry of result.address_components
 * becomes a component with its long name and every type string, and the element stored under
 * PROFILE_ELEMENT is kept alongside. As a Parcelable it writes the count, then the name and types
 * of each component, then the element as a Serializable, and the parcel constructor must read them
 * in exactly that order.
 */
package com.quatalor.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.apiclientv2.ConsumerAPIClientParams;

import java.util.ArrayList;
import java.util.List;

import net.nordedex.schema.Element;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place's address parts ("result.address_components" of a place-details answer), for the
 * profile address it was looked up for.
 */
public class FillrAddressComponentList extends ModelBase {

    private final List<FillrAddressComponent> componentList = new ArrayList<FillrAddressComponent>();
    private Element selectedAddress;

    public FillrAddressComponentList(JSONObject jsonObject, ConsumerAPIClientParams clientParams) throws JSONException {
        // A missing result gives null, which is passed on to getFilteredJSONArray as is.
        JSONObject result = jsonObject.optJSONObject("result");
        JSONArray components = getFilteredJSONArray(result, "address_components");
        // A null array leaves the list empty instead of failing.
        if (components != null) {
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.getJSONObject(i);
                // Unlike the optional result, a component lacking types or long_name throws
                // JSONException and no model is built.
                JSONArray types = component.getJSONArray("types");
                String[] typeNames = new String[types.length()];
                for (int t = 0; t < types.length(); t++) {
                    typeNames[t] = types.getString(t);
                }
                componentList.add(new FillrAddressComponent(component.getString("long_name"), typeNames));
            }
        }
        // A missing key gives null; a value of another type fails the cast.
        selectedAddress = (Element) clientParams.getSpecialParamModelObj(ConsumerAPIClientParams.PROFILE_ELEMENT);
    }

    public List<FillrAddressComponent> getComponentList() {
        return componentList;
    }

    public Element getSelectedAddress() {
        return selectedAddress;
    }

    @Override
    protected boolean onValidate() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so the reader knows how many name and types pairs follow.
        dest.writeInt(componentList.size());
        for (FillrAddressComponent component : componentList) {
            dest.writeString(component.getLongName());
            dest.writeStringArray(component.getTypes());
        }
        // A null element is written and read back as null.
        dest.writeSerializable(selectedAddress);
    }

    protected FillrAddressComponentList(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the name is read before the types,
            // matching the write order.
            componentList.add(new FillrAddressComponent(in.readString(), in.createStringArray()));
        }
        selectedAddress = (Element) in.readSerializable();
    }

    public static final Parcelable.Creator<FillrAddressComponentList> CREATOR = new Parcelable.Creator<FillrAddressComponentList>() {
        @Override
        public FillrAddressComponentList createFromParcel(Parcel source) {
            return new FillrAddressComponentList(source);
        }

        @Override
        public FillrAddressComponentList[] newArray(int size) {
            return new FillrAddressComponentList[size];
        }
    };
}
