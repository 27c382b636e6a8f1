/*
 * Lists the known schema versions, each with a major version, endpoint path, description, file
 * name and full version string, and fixes SCHEMA_V5 as the one in use. getEndPoint builds a
 * download URL from a host picked by major version, which the fillr.server system property can
 * override, followed by the version, the path, an optional suffix and the ".xsd.gz" ending.
 */
package com.quatalor.core;

import android.util.Log;

public enum FillrSchemaConfig
{

    SCHEMA_V1(1, "/fillr-schema", "version 1 of the schema", "fillr-schema.xsd", "1.0"),
    SCHEMA_V2(2, "/fillr-schema", "version 2 of the schema", "fillr-schema.xsd", "2.0"),
    SCHEMA_V3(3, "/fillr-schema", "version 3 of the schema", "fillr-schema.xsd", "3.0"),
    /**
     * The full version string is independent of the major number; here major 4 maps to "4.69".
     */
    SCHEMA_V4(4, "/fillr-schema", "version 4 of the schema", "fillr-schema.xsd", "4.69"),
    SCHEMA_V5(5, "/fillr-schema", "version 5 of the schema (usernames)", "fillr-schema.xsd", "5.0"),
    ;

    public static final FillrSchemaConfig schema = SCHEMA_V5;
    public static final int TIME_OUT = 10000;
    private final static String BASE_URL = "http://cdn.vendor.example";
    private final static String POST_FIX = ".xsd.gz";
    private static final String TAG = FillrSchemaConfig.class.getSimpleName();
    private final static String BASE_URL2 = "https://schema.vendor.example";
    private int majorVersion;
    private String fullVersion;
    private String mEndpoint;
    private String mDescription;
    private String mFileName;

    FillrSchemaConfig(int major, String endpoint, String description, String fileName, String fullVersion)
    {
        this.majorVersion = major;
        this.mEndpoint = endpoint;
        this.mDescription = description;
        this.mFileName = fileName;
        this.fullVersion = fullVersion;
    }

    public String getEndPoint()
    {
        // Delegating with null adds no suffix to the file name.
        return getEndPoint(null);
    }

    /**
     * Builds the download URL of the schema.
     * @param demoPostFix Optional suffix appended to the schema file name, e.g. fillr-schema-demo.xsd.gz
     * @return The URL ending in fillr-schema.xsd.gz if demoPostFix is null, otherwise in fillr-schema-{demoPostFix}.xsd.gz
     */
    public String getEndPoint(String demoPostFix)
    {
        String baseUrl = BASE_URL;
        // Version 2 and later are served from the second host
        if (majorVersion >= 2)
        {
            baseUrl = BASE_URL2;
        }
        // When the property is set, it replaces the host for every version, including version 1.
        baseUrl = System.getProperty(FillrEnv.SERVER_SETTING, baseUrl);
        String endPoint = baseUrl + "/" + "v" + majorVersion + mEndpoint + (demoPostFix != null ? "-" + demoPostFix : "") + POST_FIX;
        Log.d(TAG, "getEndPoint: " + endPoint);
        return endPoint;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getFileName()
    {
        return mFileName;
    }

    public String getVersion()
    {
        return fullVersion;
    }
}
