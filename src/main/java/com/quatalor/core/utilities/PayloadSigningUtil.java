/*
 * Computes a request signature: an HMAC-SHA256 over the request's JSON text, keyed with the given
 * key and Base64-encoded. Every failure is reported and gives null, the same result as a missing
 * key.
 */
package com.quatalor.core.utilities;

import android.util.Base64;

import com.quatalor.core.ErrorReportHandler;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Signs mapping requests with the host's secret key.
 */
public class PayloadSigningUtil {

    private static final String ALGORITHM = "HmacSHA256";

    /**
     * Base64 HMAC-SHA256 of the request's JSON text; null without a key.
     */
    public static String calculateMappingRequestSignature(JSONObject request, String signingKey) {
        // A null request, or a null or empty key, gives no signature rather than an exception.
        if (request == null || signingKey == null || signingKey.length() == 0) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            // The key is the UTF-8 bytes of the string, so the same text always gives the same
            // key.
            mac.init(new SecretKeySpec(signingKey.getBytes("UTF-8"), ALGORITHM));
            // Only this exact text is signed, so any change to key order or spacing in the JSON
            // produces a different signature. NO_WRAP keeps the result on one line.
            return Base64.encodeToString(mac.doFinal(request.toString().getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            ErrorReportHandler.reportException(e);
            return null;
        }
    }
}
