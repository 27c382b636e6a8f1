/*
 * Model for an address query response. The constructor reads the "results" array, converts each
 * entry into a FillrAddressQueryResult through Gson, and keeps the profile Element passed in
 * clientParams as the selected address. Parcelling writes only the result list, so an instance
 * rebuilt from a Parcel has a null selected address. onValidate returns true, so a response with
 * no results is accepted as well.
 */
package com.quatalor.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.apiclientv2.ConsumerAPIClientParams;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.nordedex.schema.Element;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FillrAddressQueryResultList extends ModelBase implements Serializable {

	private List<FillrAddressQueryResult> mComponentList = new ArrayList<>();
	/**
	 * A single static Gson instance is shared by every list for the per-item conversion.
	 */
	protected static Gson gson = new Gson();
	private Element mSelectedAddress;

	@Override
	public String getDisplayName() {
		return "";
	}

	public FillrAddressQueryResultList(JSONObject jsonObject, ConsumerAPIClientParams clientParams) throws JSONException{

		extractAddressComponentList(getFilteredJSONArray(jsonObject, "results"));
		// A special parameter of any type other than Element makes this cast throw
		// ClassCastException; a missing one leaves the field null.
		mSelectedAddress = (Element) clientParams.getSpecialParamModelObj(ConsumerAPIClientParams.PROFILE_ELEMENT);
	}

	private void extractAddressComponentList(JSONArray jsonArray) throws JSONException {

		if(null!= jsonArray) {
			int arrayLen = jsonArray.length();
			// Each entry must be a JSON object, otherwise getJSONObject throws JSONException and
			// construction stops.
			for(int i=0;i<arrayLen;i++) {
				JSONObject queryResultTypeJson = jsonArray.getJSONObject(i);
				// The org.json object is turned back into text and parsed again by Gson, with a
				// new parser for each item.
				JsonParser jsonParser = new JsonParser();
				JsonElement addressQueryResult = jsonParser.parse(queryResultTypeJson.toString());
				FillrAddressQueryResult fillrAddressQueryResult = gson.fromJson(addressQueryResult, FillrAddressQueryResult.class);
				mComponentList.add(fillrAddressQueryResult);
			}
		}
	}

	/**
	 * Returns the internal list itself, so changes made by the caller change this object.
	 */
	public List<FillrAddressQueryResult> getAddressQueryResultList() {
		return mComponentList;
	}

	@Override
	protected boolean onValidate() {
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(mComponentList);
	}

	public Element getSelectedAddress() {
		return mSelectedAddress;
	}

	/**
	 * Reads the list back with FillrAddressQueryResult's class loader, mirroring writeToParcel;
	 * mSelectedAddress is not restored.
	 */
	protected FillrAddressQueryResultList(Parcel in) {
		mComponentList = new ArrayList<>();
		in.readList(mComponentList, FillrAddressQueryResult.class.getClassLoader());
	}

	public static final Parcelable.Creator<FillrAddressQueryResultList> CREATOR = new Parcelable.Creator<FillrAddressQueryResultList>() {
		@Override
		public FillrAddressQueryResultList createFromParcel(Parcel source) {
			return new FillrAddressQueryResultList(source);
		}

		@Override
		public FillrAddressQueryResultList[] newArray(int size) {
			return new FillrAddressQueryResultList[size];
		}
	};
}
