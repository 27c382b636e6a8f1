/*
 * Holds one static error-report listener and forwards reports to it; registering replaces any
 * earlier listener, and with none registered each report is ignored.
 */
package com.quatalor.core;

import android.content.Context;

public class ErrorReportHandler {
    private static ErrorReportListener mErrorReportListener = null;

    public static  void initProvider(Context context) {

    }

    public static void registerSubscriber(ErrorReportListener listener) {
        mErrorReportListener = listener;
    }

    public static void unregisterSubscriber() {
        mErrorReportListener = null;
    }

    public static void reportException(String errorMessage) {
        if(mErrorReportListener!=null)
            mErrorReportListener.reportException(errorMessage);
    }

    public static void reportException(Exception exception) {
        if(mErrorReportListener!=null) {
            // Exceptions are wrapped in the module's own exception type before forwarding, so the
            // listener never receives the original object directly.
            FillrException fillrException =  new FillrException(exception);
            mErrorReportListener.reportException(fillrException);
        }
    }

    public interface ErrorReportListener {
        void reportException(String error);
        void reportException(Exception error);
    }
}
