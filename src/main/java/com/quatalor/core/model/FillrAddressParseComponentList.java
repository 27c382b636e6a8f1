/*
 * Built from the server's parse answer and the call's params; the profile element from
 * PROFILE_ELEMENT and the optional domain are kept alongside. Parceling writes the count, each
 * param and value, the domain, then the element, and the parcel constructor reads them back in
 * that same order.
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
 * A free-text address split into parts by the server: "results" of {"param": namespace, "value"}.
 * Each part is kept under the leaf's name ("StreetName"), which is what the address code matches.
 */
public class FillrAddressParseComponentList extends ModelBase {

    private final List<FillrAddressParseComponent> componentList = new ArrayList<FillrAddressParseComponent>();
    private Element selectedAddress;
    private String domain;

    public FillrAddressParseComponentList(JSONObject jsonObject, ConsumerAPIClientParams clientParams) throws JSONException {
        JSONArray results = getFilteredJSONArray(jsonObject, "results");
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                // A result without param throws JSONException and no model is built; a missing
                // value only becomes null.
                String param = result.getString("param");
                // Keeps the text after the last dot: "address.StreetName" becomes "StreetName". A
                // param with no dot has lastIndexOf -1, so substring(0) keeps it whole.
                componentList.add(new FillrAddressParseComponent(param.substring(param.lastIndexOf('.') + 1),
                        result.optString("value", null)));
            }
        }
        // A missing domain stays null rather than becoming an empty string.
        domain = jsonObject.optString("domain", null);
        // A missing key gives null; a value of another type fails the cast.
        selectedAddress = (Element) clientParams.getSpecialParamModelObj(ConsumerAPIClientParams.PROFILE_ELEMENT);
    }

    public List<FillrAddressParseComponent> getComponentList() {
        return componentList;
    }

    public Element getSelectedAddress() {
        return selectedAddress;
    }

    public String getDomain() {
        return domain;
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
        // The count comes first so the reader knows how many param and value pairs follow.
        dest.writeInt(componentList.size());
        for (FillrAddressParseComponent component : componentList) {
            dest.writeString(component.getParam());
            dest.writeString(component.getValue());
        }
        // writeString accepts null, so a missing domain or value comes back as null.
        dest.writeString(domain);
        dest.writeSerializable(selectedAddress);
    }

    protected FillrAddressParseComponentList(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, so param is read before value, as they were
            // written.
            componentList.add(new FillrAddressParseComponent(in.readString(), in.readString()));
        }
        domain = in.readString();
        selectedAddress = (Element) in.readSerializable();
    }

    public static final Parcelable.Creator<FillrAddressParseComponentList> CREATOR = new Parcelable.Creator<FillrAddressParseComponentList>() {
        @Override
        public FillrAddressParseComponentList createFromParcel(Parcel source) {
            return new FillrAddressParseComponentList(source);
        }

        @Override
        public FillrAddressParseComponentList[] newArray(int size) {
            return new FillrAddressParseComponentList[size];
        }
    };
}
