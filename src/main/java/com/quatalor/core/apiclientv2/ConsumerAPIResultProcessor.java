/*
 * Turns a raw API response string into a model object chosen by the request's endpoint, and
 * returns cached model objects ready for reuse. getModelObjectFromJSON parses the text with
 * JSONTokener, picks a model constructor from the endpoint in clientParams, and then rejects a
 * null or invalid result with ConsumerClientException. Any exception raised while parsing or
 * building the model is passed to ErrorReportHandler and rethrown as a ConsumerClientException
 * that keeps only the message. getUpdatedCacheObject changes only a FillrMappedFields object
 * requested for GET_MAPPED_FIELDS and hands any other object back unchanged.
 */
package com.quatalor.core.apiclientv2;

import android.content.Context;

import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.model.FillrAddressComponentList;
import com.quatalor.core.model.FillrAddressParseComponentList;
import com.quatalor.core.model.FillrAddressQueryResultList;
import com.quatalor.core.model.FillrPerformanceStatsResponse;
import com.quatalor.core.model.ModelBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConsumerAPIResultProcessor {

    /**
     * Returns jsonObject[subGroupName][arrayName], or null when either key is absent or holds JSON
     * null; for example {"a":{"b":[1]}} gives [1], while {"a":null} gives null. A value that is
     * present but of the wrong type makes getJSONObject or getJSONArray throw JSONException.
     */
    private static JSONArray getJSONArray(JSONObject jsonObject, String subGroupName, String arrayName) throws JSONException {

        JSONArray jsonArray = null;
        if(!jsonObject.isNull(subGroupName)){
            JSONObject subGroup = jsonObject.getJSONObject(subGroupName);
            if( null!= subGroup) {

                if (!subGroup.isNull(arrayName)) {
                    jsonArray = subGroup.getJSONArray(arrayName);
                }
            }
        }

        return jsonArray;
    }

    /**
     * Single-level form of the helper above: null for an absent or JSON-null key, and
     * JSONException if the value is not an array.
     */
    private static JSONArray getJSONArray(JSONObject jsonObject, String arrayName) throws JSONException {

        JSONArray jsonArray = null;
        if(!jsonObject.isNull(arrayName)){
            jsonArray = jsonObject.getJSONArray(arrayName);
        }

        return jsonArray;
    }

    public static ModelBase getModelObjectFromJSON(Context context, String response,
                                                   ConsumerAPIClientParams clientParams)
    throws ConsumerClientException {

        ModelBase modelObject = null;
        // Only null is rejected here; an empty or malformed string fails inside the try block and
        // is reported as a decoding error instead.
        if(null == response) {
            throw new ConsumerClientException("Received empty response from API.");
        }

        APIEndpoint apiEndpoint = clientParams.getEndpoint();

        try {

            JSONTokener tokener = new JSONTokener(response);
            // nextValue can also yield a JSONArray or a primitive, so the JSONObject casts below
            // throw ClassCastException, which the catch block wraps.
            Object json = tokener.nextValue();

            // A null endpoint makes this switch throw NullPointerException, which is also caught
            // and wrapped.
            switch(apiEndpoint) {

                case GET_MAPPED_FIELDS:
                    modelObject = new FillrMappedFields((JSONObject)json, context, clientParams);
                    break;
                case GET_PLACE_DETAILS:
                    modelObject = new FillrAddressComponentList((JSONObject)json, clientParams);
                    break;
                case GET_PLACE_QUERY:
                    modelObject = new FillrAddressQueryResultList((JSONObject)json, clientParams);
                    break;
                case GET_PARSED_ADDRESS:
                    modelObject = new FillrAddressParseComponentList((JSONObject)json, clientParams);
                    break;
                case FILL_PERFORMANCE_STAT:
                    modelObject = new FillrPerformanceStatsResponse((JSONObject)json, clientParams);
                    break;

                // Endpoints without a case leave modelObject null, so they fail below with the
                // endpoint's description rather than inside the try block.
                default:
                    break;

            }

        } catch(Exception e) {
            // The original exception is reported here because the ConsumerClientException thrown
            // next keeps only its message text.
            ErrorReportHandler.reportException(e);
            throw(new ConsumerClientException("Error decoding response: " + e.getMessage()) );
        }

        if(null == modelObject) {
            throw(new ConsumerClientException("No data conversion is defined for : " + apiEndpoint.getDesc()) );
        }

        else if(!modelObject.isValid()) {
            // A model that parsed but fails its own isValid check is rejected rather than
            // returned.
            throw(new ConsumerClientException("Received invalid result for : " + apiEndpoint.getDesc()) );
        }

        return modelObject;
    }

    /**
     * Always returns the same object it was given; the only change is an in-place update of a
     * FillrMappedFields object's request parameters when the endpoint is GET_MAPPED_FIELDS. Any
     * exception from that update is reported and rethrown as a ConsumerClientException.
     */
    public static ModelBase getUpdatedCacheObject(ModelBase itemObj, ConsumerAPIClientParams clientParams) throws ConsumerClientException
    {
        ModelBase updatedCacheObj = null;
        APIEndpoint apiEndpoint = clientParams.getEndpoint();
        try {
            if(APIEndpoint.GET_MAPPED_FIELDS == apiEndpoint) {
                if(itemObj instanceof FillrMappedFields) {
                    FillrMappedFields fillrMappedFields = (FillrMappedFields)itemObj;
                    fillrMappedFields.updateRequestParamsForCache(clientParams);
                    updatedCacheObj = fillrMappedFields;
                } else {
                    updatedCacheObj = itemObj;
                }
            }
            else {
                updatedCacheObj = itemObj;
            }

        }
        catch(Exception e) {
            ErrorReportHandler.reportException(e);
            throw(new ConsumerClientException("Error decoding response: " + e.getMessage()) );
        }

        return updatedCacheObj;
    }
}
