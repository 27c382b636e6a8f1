package com.quatalor.core;

/**
 * Each environment holds a tracking flag, an app tracking id, a browser SDK tracking id and an
 * internal-request flag. All environments share the same base URL.
 */
public enum FillrEnv{
  PROD(true,"YOUR_PROD_APP_TRACKING_ID", "YOUR_PROD_BROWSER_SDK_TRACKING_ID", false),
  QA  (true,"YOUR_TEST_APP_TRACKING_ID", "YOUR_TEST_BROWSER_SDK_TRACKING_ID", true),
  DEV (true,"YOUR_TEST_APP_TRACKING_ID", "YOUR_TEST_BROWSER_SDK_TRACKING_ID", true);
  
  private String mBaseUrl     = "https://api.vendor.example";
  private boolean isTracking  = false;
  private String mUAFillrApp = null, mUABrowserSDK=null;
  private boolean isInternalRequest = true;
  public static final String GOOGLE_MAPS_API = "https://maps.googleapis.com/maps/api";
  /**
   * System property that points every server the SDK calls at one base URL (e.g.
   * "http://127.0.0.1:8099"); unset, the built-in hosts are used.
   */
  public static final String SERVER_SETTING = "fillr.server";

  /**
   * The environment is fixed at compile time. Switching it means editing this constant.
   */
  public final static FillrEnv env = FillrEnv.PROD;

  private FillrEnv(boolean isTracking, String mUAFillrApp, String mUABrowserSDK, boolean isInternalRequest){
    this.isTracking = isTracking;
    this.mUAFillrApp = mUAFillrApp;
    this.mUABrowserSDK = mUABrowserSDK;
    this.isInternalRequest = isInternalRequest;
  }
  
  public boolean getTrackingStatus(){
    return this.isTracking;
  }

  public boolean isInternalRequest(){
    return this.isInternalRequest;
  }
  
  public String getUAFillrApp(){
    return this.mUAFillrApp;
  }

  public String getUABrowserSDK(){
    return this.mUABrowserSDK;
  }

  public String getBaseUrl(){
    return System.getProperty(SERVER_SETTING, this.mBaseUrl);
  }

  public static boolean isEbates() {
    // This build's flavour is not Ebates, so this always returns false.
    if("Ebates".equals(BuildConfig.FLAVOR)){
      return true;
    }

    return false;
  }
}
