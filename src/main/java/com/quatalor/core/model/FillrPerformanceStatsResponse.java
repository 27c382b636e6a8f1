/*
 * Model for the performance-stat response: it reads the required "result" string and carries it
 * through a Parcel as a single string. A missing key makes the constructor throw JSONException,
 * which ConsumerAPIResultProcessor wraps as a decoding error.
 */
package com.quatalor.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.apiclientv2.ConsumerAPIClientParams;

import org.json.JSONException;
import org.json.JSONObject;

public class FillrPerformanceStatsResponse extends ModelBase {

	/**
	 * The empty default holds only until a constructor runs; the JSON constructor always
	 * overwrites it, and the Parcel constructor can set it to null.
	 */
	private String result = "";
	
	@Override
	public String getDisplayName() {
		return "";
	}
	
	public FillrPerformanceStatsResponse(JSONObject jsonObject, ConsumerAPIClientParams clientParams) throws JSONException{
		// org.json's getString turns a non-string value such as a number into text, and throws
		// when the key is absent.
		result = jsonObject.getString("result");
	}

	public String getResult() {
		return result;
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
		dest.writeString(result);
	}
	
	/**
	 * Reads the single string in the same position that writeToParcel wrote it.
	 */
	protected FillrPerformanceStatsResponse(Parcel in) {
		result = in.readString();
	}
	
	public static final Parcelable.Creator<FillrPerformanceStatsResponse> CREATOR = new Parcelable.Creator<FillrPerformanceStatsResponse>() {
        @Override
        public FillrPerformanceStatsResponse createFromParcel(Parcel source) {
            return new FillrPerformanceStatsResponse(source);
        }
        @Override
        public FillrPerformanceStatsResponse[] newArray(int size) {
            return new FillrPerformanceStatsResponse[size];
        }
    };
}
