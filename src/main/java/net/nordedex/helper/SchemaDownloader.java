package net.nordedex.helper;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.utilities.ConnectionUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import net.nordedex.DLog;
import net.nordedex.preferences.AuthenticationStore;

import org.apache.ws.commons.schema.XmlSchemaException;

/**
 * Downloads the schema into app-private storage, sending the stored ETag so an unchanged file can
 * be skipped. The result is false only on a 304, or when a 200 body was saved and contains a
 * closing schema line. Every other outcome, no connection included, is an error and returns true.
 */
public class SchemaDownloader {
    /**
     * This method requires AuthenticationStore instance so needs to called with annotated beans.
     *
     * @param context The context
     * @param store   The AuthenticationStore instance
     * @param urlText THe remove path of schema.xml
     * @param fName   the name of file stored on the device
     * @return true if an error happened, false when the stored schema is current
     */
    public static boolean performDownload(Context context, AuthenticationStore store, String urlText,
                                          String fName) {
        // Default time out of 60 seconds
        return performDownload(context, store, urlText, fName, 60000);
    }

    /**
     * This method requires AuthenticationStore instance so needs to called with annotated beans.
     *
     * @param context        The context
     * @param store          The AuthenticationStore instance
     * @param urlText        THe remove path of schema.xml
     * @param fName          the name of file stored on the device
     * @param connectTimeOut The connection timeout for the download
     * @return true if an error happened, false when the stored schema is current
     */
    public static boolean performDownload(Context context, AuthenticationStore store, String urlText,
                                          String fName, int connectTimeOut) {
        boolean errorHappened = true;

        HttpURLConnection urlConnection = null;

        try {
            if (ConnectionUtil.isConnected(context)) {
                URL url = new URL(urlText);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(connectTimeOut);
                urlConnection.setReadTimeout(connectTimeOut);

                urlConnection.setRequestMethod("GET");
                // Redirects are not followed, so a 3xx comes back as its own response code and
                // ends in the non-304 branch, which returns true.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestProperty("Accept-Encoding", "gzip");

                // Check if we can use E-Tag to cache
                if (store.xsdETag() != null) {
                    // A matching ETag lets the server answer 304 with no body, which this method
                    // turns into false.
                    urlConnection.addRequestProperty("If-None-Match", store.xsdETag());
                }

                urlConnection.setUseCaches(false);

                // Disable keep-alive on old platform versions
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    // This sets a process-wide system property, so it affects every later
                    // connection, not just this one.
                    System.setProperty("http.keepAlive", "false");
                }

                int responseCode = urlConnection.getResponseCode();

                // Only grab content if we have changed
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();

                    String encoding = urlConnection.getHeaderField("Content-Encoding");

                    // Asking for gzip does not guarantee it, so the body is unwrapped only when
                    // the response header says it was gzipped.
                    if (encoding != null && "gzip".equalsIgnoreCase(encoding)) {
                        in = new GZIPInputStream(in);
                    }

                    in = new BufferedInputStream(in);

                    // The old file is removed before writing, so a copy that fails midway leaves
                    // only a partial file on the device.
                    context.deleteFile(fName);
                    OutputStream out = context.openFileOutput(fName, Context.MODE_PRIVATE);

                    try {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }

                        out.flush();
                    } finally {
                        out.close();
                        in.close();
                    }

                    // The new ETag is stored only once this check passes, so a broken file is
                    // fetched again. The check compares trimmed lines, ignoring case; if no
                    // line equals </xs:schema>, the result is true.
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(context.openFileInput(fName)));
                    String line = "";
                    String schemaString = "";
                    boolean haveOpenedSchema = false;
                    while ((line = br.readLine()) != null) {
                        line = line.trim();
                        if (line.equalsIgnoreCase("</xs:schema>")) {
                            haveOpenedSchema = true;
                            break;
                        }
                    }
                    br.close();
                    errorHappened = !haveOpenedSchema;
                    if (haveOpenedSchema) {
                        // Cache the etag
                        store.setXsdETag(urlConnection.getHeaderField("ETag"));
                    }
                } else {
                    // Only a 304 (not modified) response returns false
                    errorHappened = responseCode != HttpURLConnection.HTTP_NOT_MODIFIED;
                }
            }
        } catch (MalformedURLException e) {
            // Every failure path reports the exception, logs it and returns true.
            ErrorReportHandler.reportException(e);
            DLog.d(context, e.toString());
            errorHappened = true;
        } catch (IOException e) {
            ErrorReportHandler.reportException(e);
            DLog.d(context, e.toString());
            errorHappened = true;
        } catch (XmlSchemaException e) {
            ErrorReportHandler.reportException(e);
            DLog.e(context, "Couldn't parse schema", e);
            errorHappened = true;
        } finally {
            // Runs on every path, including after an exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return errorHappened;
    }

    /**
     * Uses the schema_language string resource. If that is null, a default locale with country
     * "IN" gives "in"; otherwise the result is "en".
     */
    public static String getLanguage(Context ctx) {
        String schemaLanguage = null;

        Resources resources = ctx.getResources();
        if (resources != null) {
            schemaLanguage = resources.getString(R.string.schema_language);
        }

        if (schemaLanguage == null && Locale.getDefault() != null) {
            if (Locale.getDefault().getCountry().equalsIgnoreCase("IN")) {
                schemaLanguage = "in";
            }
        }

        if (schemaLanguage == null) {
            schemaLanguage = "en";
        }

        return schemaLanguage;
    }
}
