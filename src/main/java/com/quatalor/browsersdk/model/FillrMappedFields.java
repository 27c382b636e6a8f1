/*
 * Wraps the mapping server's JSON reply together with the JSON request that produced it. Both
 * round-trip through a Parcel as strings, followed by the cached flag. The request's flow text
 * picks FILL or HEADLESS and defaults to FILL when missing or unknown. Validation only requires a
 * fields key in the reply. updateRequestParamsForCache marks a reused reply and takes the new
 * request when there is one.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.apiclientv2.ConsumerAPIClientParams;
import com.quatalor.core.model.ModelBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mapping server's answer for one form: which profile namespace each form field (pop_id)
 * takes, the page's domain, the fill id and any error codes; with the request it answers.
 */
public class FillrMappedFields extends ModelBase {

    public enum MappingsFlow {
        FILL("fill"),
        HEADLESS("headless");

        private final String desc;

        MappingsFlow(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Looks for an exact text match; anything else, null included, gives FILL.
         */
        static MappingsFlow fromDesc(String desc) {
            for (MappingsFlow flow : values()) {
                if (flow.desc.equals(desc)) {
                    return flow;
                }
            }
            return FILL;
        }
    }

    private JSONObject response;
    private JSONObject request;
    private boolean cachedResponse;

    public FillrMappedFields(JSONObject json, Context context, ConsumerAPIClientParams clientParams) throws JSONException {
        response = json;
        // An empty object stands in when there are no params or no request, so getFlow and
        // writeToParcel always have a request to read.
        request = clientParams == null || clientParams.getRequest() == null ? new JSONObject() : clientParams.getRequest();
    }

    /**
     * A stored answer reused for a new, identical request.
     */
    public void updateRequestParamsForCache(ConsumerAPIClientParams clientParams) {
        // A null new request keeps the old one; the cached flag is set either way.
        if (clientParams.getRequest() != null) {
            request = clientParams.getRequest();
        }
        cachedResponse = true;
    }

    public boolean isCachedResponse() {
        return cachedResponse;
    }

    public JSONObject getResponse() {
        return response;
    }

    public JSONObject getRequest() {
        return request;
    }

    public MappingsFlow getFlow() {
        // For example {"flow":"headless"} gives HEADLESS, while {} or {"flow":"x"} gives FILL.
        return MappingsFlow.fromDesc(request.optString("flow", MappingsFlow.FILL.getDesc()));
    }

    @Override
    protected boolean onValidate() {
        return response.has("fields");
    }

    @Override
    public String getDisplayName() {
        return "Fillr Mapped Fields";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order: response, request, flag.
        dest.writeString(response.toString());
        dest.writeString(request.toString());
        dest.writeInt(cachedResponse ? 1 : 0);
    }

    protected FillrMappedFields(Parcel in) {
        try {
            response = new JSONObject(in.readString());
            request = new JSONObject(in.readString());
        } catch (JSONException e) {
            // Unparseable JSON from the parcel becomes an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
        cachedResponse = in.readInt() == 1;
    }

    public static final Parcelable.Creator<FillrMappedFields> CREATOR = new Parcelable.Creator<FillrMappedFields>() {
        @Override
        public FillrMappedFields createFromParcel(Parcel source) {
            return new FillrMappedFields(source);
        }

        @Override
        public FillrMappedFields[] newArray(int size) {
            return new FillrMappedFields[size];
        }
    };
}
