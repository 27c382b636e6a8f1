package com.quatalor.core;

/**
 * Special exception class for the classes that belong to the core package.
 */
public class FillrException extends Exception {
    // Error descriptions
    public static final String ERROR_DESC_001 = "Cannot find parent element when syncing temp store";

    /**
     * Constructs a new {@code FillrException} that includes the current stack trace.
     */
    public FillrException() {
    }

    /**
     * Constructs a new {@code FillrException} with the current stack trace and the specified detail
     * message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public FillrException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code FillrException} with the current stack trace, the specified detail
     * message and the specified cause.
     *
     * @param detailMessage the detail message for this exception.
     * @param throwable     the cause of this exception.
     */
    public FillrException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code FillrException} with the current stack trace and the specified cause.
     *
     * @param throwable the cause of this exception.
     */
    public FillrException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Determines if an exception should be reported, based on the top frame of its cause.
     *
     * @param throwable The throwable to be tested.
     * @return True, if this throwable should be reported. False otherwise.
     */
    public static boolean shouldReport(Throwable throwable) {
        // Returns false for a null throwable, a null cause, or a cause with no stack frames.
        boolean found = false;
        if (throwable != null) {
            Throwable cause = throwable.getCause();
            if (cause != null) {
                StackTraceElement[] stackTraceElements = cause.getStackTrace();
                if (stackTraceElements != null && stackTraceElements.length > 0) {
                    StackTraceElement element = stackTraceElements[0];
                    String className = element.getClassName();
                    // Only the cause's top frame is checked, not the throwable itself. This is a
                    // substring match, so either prefix may appear anywhere in the class name.
                    found = className != null && (className.contains("com.quatalor") || className.contains("net.nordedex"));
                }
            }
        }

        return found;
    }
}
