/*
 * Exposes four feature switches through one shared instance, plus a text dump of them. The fields
 * are final and set to true, so every getter and the dump always report true.
 */
package com.quatalor.browsersdk;

/**
 * The SDK's feature switches. Nothing sets them from outside, so each holds its built-in value:
 * every feature is on.
 */
public class FeatureToggleManagerImp {

    private static final FeatureToggleManagerImp INSTANCE = new FeatureToggleManagerImp();

    private final boolean sendDemographicStats = true;
    private final boolean captureCreditCard = true;
    private final boolean sensitiveFieldsPrompt = true;
    private final boolean androidNativeAutofill = true;

    public static FeatureToggleManagerImp getInstance() {
        return INSTANCE;
    }

    public boolean isSendDemographicStatsEnabled() {
        return sendDemographicStats;
    }

    public boolean isCaptureCreditCardEnabled() {
        return captureCreditCard;
    }

    public boolean isSensitiveFieldsPromptEnabled() {
        return sensitiveFieldsPrompt;
    }

    public boolean isAndroidNativeAutofillEnabled() {
        return androidNativeAutofill;
    }

    /**
     * One line per switch, each ending in a newline, for example "Capture credit cards: true".
     */
    public String getToggleCollectionAsStringOutput() {
        return "Send demographic stats: " + sendDemographicStats + "\n"
                + "Capture credit cards: " + captureCreditCard + "\n"
                + "Sensitive fields prompt: " + sensitiveFieldsPrompt + "\n"
                + "Android native autofill: " + androidNativeAutofill + "\n";
    }
}
