/*
 * Stand-in for Google Places' GeoDataApi. Predictions come from the place query
 * endpoint of the server that "fillr.server" names (the stand-in server), else Google's web API.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;
import com.quatalor.core.FillrEnv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class GeoDataApi {

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            final String query, LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<>(new Callable<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer call() {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                try {
                    String base = System.getProperty(FillrEnv.SERVER_SETTING, FillrEnv.GOOGLE_MAPS_API);
                    HttpURLConnection connection = (HttpURLConnection) new URL(base + "/place/autocomplete/json?input="
                            + URLEncoder.encode(query, "UTF-8")).openConnection();
                    if (connection.getResponseCode() != 200) {
                        return new AutocompletePredictionBuffer(Status.FAILURE, predictions);
                    }
                    JSONArray results = new JSONObject(read(connection.getInputStream())).getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        predictions.add(new AutocompletePrediction(result.getString("place_id"),
                                result.getString("description")));
                    }
                    return new AutocompletePredictionBuffer(Status.SUCCESS, predictions);
                } catch (Exception e) {
                    return new AutocompletePredictionBuffer(Status.FAILURE, predictions);
                }
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
