/*
 * Static helpers with no shared state, each reading what it needs from the Context passed in or
 * from singletons. They delete a profile's stored JPEG from the app's files directory and convert
 * between pixels, dp and sp. They also mask strings with bullet characters and hide the soft
 * keyboard. The rest assemble version and build-info strings from PackageInfo, BuildConfig and SDK
 * singletons, and read the schema version.
 */
package net.nordedex.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quatalor.browsersdk.FeatureToggleManagerImp;
import com.quatalor.browsersdk.Fillr;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;

import java.io.File;

import net.nordedex.DLog;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class HelperFunctions {
    
    
    /* pass in profileGuid and it will try to find the file and if the file exists, delete it */
    public static void deleteImage(Context context, String profileGuid) {
        // The file is <filesDir>/<profileGuid>.jpg, so "abc" maps to abc.jpg. Only the non-temp
        // name is deleted, and the result of delete() is ignored, so a missing or undeletable file
        // is silently left alone.
        String path = new ContextWrapper(context).getFilesDir().getPath();
        String fileName = path + "/" + getFileName(profileGuid, false);
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * With isTemp set, "abc" becomes "abc.tmp.jpg", and without it "abc.jpg".
     */
    private static String getFileName(String profileGuid, boolean isTemp) {
        String newName = profileGuid;
        // If this is a temp file, add ".tmp" to the name.
        
        if (isTemp) {
            newName = newName + ".tmp";                
        }
        return newName + ".jpg";
    }
    
    
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // DENSITY_DEFAULT is 160, so on a 480 dpi screen 24 px gives 24 / 3 = 8.
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
    
    /**
     * A negative count leaves the last |charsToMask| characters visible, so "secret1" with -3
     * gives "••••et1". If |charsToMask| is the length or more, end is 0 or below and nothing is
     * masked. Zero masks every character, and a positive count masks the first n characters. Null
     * or empty input is returned unchanged.
     */
    public static String maskValuesIfNecessary(String value, int charsToMask) {
        if (value == null || value.equals("") || value.length() <= 0) {
            return value;
        }

        int start = 0, end = 0;
        if (charsToMask < 0) {
            //  ****aaa
            start = 0;
            end = value.length() - Math.abs(charsToMask);
        } else if (charsToMask == 0) {
            start = 0;
            end = value.length();
        } else {
            // ****aaa
            start = 0;
            end = charsToMask;
        }
        
        char[] image = value.toCharArray();
        // mask it from start to end
        for (int i = start; i < end; i++) {
            // This guard stops a positive count longer than the value from overrunning, so "abc"
            // with 5 gives "•••".
            if (i < image.length) {
                image[i] = '\u2022';
            }
        }
        return new String(image);
    }
    
  //--------------------------------------------------------------------------------------

    public static float dp2px(Resources resources, float dp){
      final float scale = resources.getDisplayMetrics().density;
      // The 0.5 makes a later (int) cast round instead of truncate, so at density 1.5 a value of 5
      // gives 7.5 + 0.5 = 8.
      return  dp * scale + 0.5f;
    }

    public static float sp2px(Resources resources, float sp){
      final float scale = resources.getDisplayMetrics().scaledDensity;
      // There is no rounding offset here, so a caller's int cast truncates, and 14 sp at
      // scaledDensity 1.5 gives 21.
      return sp * scale;
    }
    
    /**
     * Hides the keyboard through the given view's window token with HIDE_NOT_ALWAYS. A null view
     * or a missing InputMethodManager does nothing.
     */
    public static void hideKeyboard(Context ctx, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Uses whichever view currently has focus. With no Activity or no focused view there is no
     * token, so nothing is hidden.
     */
    public static void hideKeyboard(Activity ctx) {
        if (ctx != null) {
            View view = ctx.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }


    /**
     * For the two listed host package names, the string carries both the host's versionName and
     * BuildConfig.VERSION_NAME, and for any other package only the latter. A lookup failure is
     * reported and the initial value is returned.
     */
    public static final String getFillrVersion(Context context) {
        String fillrVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if ("com.quatalor".equals(packageInfo.packageName) || "com.quatalor.dolphin".equals(packageInfo.packageName)) {
                fillrVersion = "Fillr App Version: " + packageInfo.versionName + ", Fillr Embedded Version: " + BuildConfig.VERSION_NAME;
            } else {
                fillrVersion = "Fillr Embedded Version: " + BuildConfig.VERSION_NAME;
            }
        } catch (PackageManager.NameNotFoundException e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
        }
        return fillrVersion;
    }

    public static final String getFillrVersionNumber(Context context) {
        String fillrVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Only "com.quatalor" reports its own versionName here, unlike getFillrVersion, which
            // also accepts "com.quatalor.dolphin".
            if ("com.quatalor".equals(packageInfo.packageName)) {
                fillrVersion = packageInfo.versionName;
            } else {
                // Every package other than the one checked above reports the library's own
                // BuildConfig version.
                fillrVersion = BuildConfig.VERSION_NAME;
            }
        } catch (PackageManager.NameNotFoundException e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
        }
        return fillrVersion;
    }

    /**
     * Three fixed header lines always come first. The SDK values follow, each on its own line. Any
     * exception from the SDK singletons stops the appending and is reported, and the lines added
     * before it are kept.
     */
    public static final String getQaBuildInfo(Context context) {
        String buildInfo = "\n";
        buildInfo += "Endpoint: https://api.quatalor.com\n";
        buildInfo += "Flavour: fillrEmbeddedPartnerLite\n";
        buildInfo += "Variant: release\n";

        try {
            buildInfo += "Widget Version: " + Fillr.getInstance().getWidgetVersion() + "\n";
            buildInfo += "Widget Source: " + Fillr.getInstance().getWidgetSource() + "\n";
            buildInfo += "Dev Key: " + Fillr.getInstance().getDeveloperKey() + "\n";
            buildInfo += "Secret Key: " + Fillr.getInstance().getSecretKey() + "\n";
            buildInfo += "Fill Mode: " + Fillr.getInstance().getFillMode() + "\n";
            buildInfo += "Cart Information Extraction: " + Fillr.getInstance().cartInformationExtractionEnabled() + "\n";
            buildInfo += "\nFeature Toggles: \n\n" + FeatureToggleManagerImp.getInstance().getToggleCollectionAsStringOutput() + "\n";
        } catch (Exception ex) {
            ErrorReportHandler.reportException(ex);
            DLog.d("Could not reference com.quatalor.browsersdk package to retrieve build info.");
        }

        return buildInfo;
    }

    /**
     * Returns null when the schema singleton is null. Otherwise it returns whatever getVersion
     * reports.
     */
    public static String getSchemaVersion(Context context) {
        String versionNumber = null;
        Schema schema = Schema_.getInstance_(context);
        if (schema != null) {
            versionNumber = schema.getVersion();
        }
        return versionNumber;
    }
}
