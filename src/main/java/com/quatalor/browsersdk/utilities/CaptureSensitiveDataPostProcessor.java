/*
 * Filters sensitive values out of a field-mapping result, then either hands them to a listener at
 * once or holds them until the user answers a prompt. checkAndFilterMappingResultForSensitiveData
 * sorts password and credit-card keys into two pending maps and broadcasts one prompt request per
 * kind. The inner receiver takes the answer broadcast, updates the static per-kind flags, and on a
 * yes passes the pending map to saveSensitiveDataListener. resetStatus reloads the flags from
 * stored preferences and empties both maps, so it belongs before a new round of filtering.
 */
package com.quatalor.browsersdk.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.quatalor.browsersdk.FeatureToggleManagerImp;
import com.quatalor.core.utilities.AppPreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CaptureSensitiveDataPostProcessor {

    private static final String EXTRA_KEY_IS_PASSWORD = "is_password";
    private static final String EXTRA_KEY_DO_NOT_ASK_AGAIN = "do_not_ask_again";
    private static final String EXTRA_KEY_SAVE_TO_PROFILE = "save_to_profile";
    private static final String ACTION_PROMPT = "com.quatalor.service.CaptureFieldsMappingService.SensitiveData";
    private static final String ACTION_SAVE= "com.quatalor.service.CaptureFieldsMappingService.SensitiveDataSave";

    /**
     * Values held back for the password prompt, keyed as in the mapping result; emptied after each
     * hand-off to the listener and by resetStatus.
     */
    private Map<String, String> passwordData = new HashMap<String, String>();
    private Map<String, String> creditCardData = new HashMap<String, String>();
    private Context mContext;
    /**
     * When null, a save still clears the pending map, so its values are lost.
     */
    public SaveSensitiveDataListener saveSensitiveDataListener;
    private AppPreferenceStore preferenceStore;
    /**
     * Static, so all instances share these four flags; a prompt flag drops to false once the user
     * answers, and the capture flag follows the answer.
     */
    private static boolean shouldShowPasswordPrompt = true;
    private static boolean shouldShowCreditCardPrompt = true;
    private static boolean shouldCapturePasswordValue = true;
    private static boolean shouldCaptureCreditCardValue = true;
    /** The newest processor's receiver: only it answers the prompt, as resetStatus starts anew. */
    private static BroadcastReceiver sBoardReceiver;

    public interface SaveSensitiveDataListener {
        void onUserAgreeToSaveSensitiveData(Map<String, String> sensitiveData);
    }


    public CaptureSensitiveDataPostProcessor(Context context) {
        super();
        mContext      = context;
        preferenceStore = new AppPreferenceStore(mContext);
        // Unregistering the previous instance's receiver before registering a new one keeps a
        // single receiver answering at a time.
        if (sBoardReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(sBoardReceiver);
        }
        BoardResponseReceiver boardReceiver = new BoardResponseReceiver();
        sBoardReceiver = boardReceiver;
        IntentFilter filtera = new IntentFilter(ACTION_SAVE);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(boardReceiver, filtera);
    }

    public void resetStatus(){
        shouldShowPasswordPrompt = preferenceStore.shouldShowPasswordPrompt();
        shouldShowCreditCardPrompt = preferenceStore.shouldShowCreditCardPrompt();
        shouldCapturePasswordValue = preferenceStore.shouldCapturePasswordValue();
        shouldCaptureCreditCardValue = preferenceStore.shouldCaptureCreditCardValue();
        if(passwordData!=null) {
            passwordData.clear();
        }
        if(creditCardData!=null) {
            creditCardData.clear();
        }
    }

    public void checkAndFilterMappingResultForSensitiveData(Map<String, String> data, boolean fillSensitiveFields) {
        // Iterating over a copy of the keys lets the loop remove entries from data without
        // disturbing the iteration.
        List<String> keyList = new ArrayList<String>(data.keySet());
        for(String key:keyList){
            // Example: with the password prompt on, {"Passwords.Password.Value": v} moves into
            // passwordData and leaves data; with the prompt off but capture on, the key stays in
            // data; with both off, it is dropped and not kept.
            if(key.contains("Passwords.Password")) {
                if(shouldShowPasswordPrompt){
                    passwordData.put(key, data.get(key));
                }

                if(shouldShowPasswordPrompt || !shouldCapturePasswordValue) {
                    data.remove(key);
                }
            }
            else if (key.contains("CreditCards.CreditCard") && !key.endsWith(".Type")) {
                // Card keys ending in .Type are never held or removed, so the card type stays in
                // the mapping result.
                if(shouldShowCreditCardPrompt){
                    creditCardData.put(key, data.get(key));
                }

                if(shouldShowCreditCardPrompt || !shouldCaptureCreditCardValue) {
                    data.remove(key);
                }
            }
        }

        // With the prompt feature off and filling requested, both kinds go to the listener without
        // asking, even when a pending map is empty.
        if(!FeatureToggleManagerImp.getInstance().isSensitiveFieldsPromptEnabled() && fillSensitiveFields) {
            saveCreditcardData();
            savePasswordData();
        }
        else {
            // Both prompt broadcasts use the same action and differ only in the is_password extra,
            // which the answer carries back.
            if(passwordData.size() > 0 && shouldShowPasswordPrompt){
                Intent intent = new Intent(ACTION_PROMPT);
                Bundle extras = new Bundle();
                extras.putBoolean(EXTRA_KEY_IS_PASSWORD, true);
                intent.putExtras(extras);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
            if(creditCardData.size() > 0 && shouldShowCreditCardPrompt){
                Intent intent = new Intent(ACTION_PROMPT);
                Bundle extras = new Bundle();
                extras.putBoolean(EXTRA_KEY_IS_PASSWORD, false);
                intent.putExtras(extras);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

        }
    }

    /**
     * Expects an extras bundle on the answer intent; any missing boolean reads as false.
     */
    private class BoardResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean saveToProfile = intent.getExtras().getBoolean(EXTRA_KEY_SAVE_TO_PROFILE);
            boolean isPassword = intent.getExtras().getBoolean(EXTRA_KEY_IS_PASSWORD);
            // Any answer stops further prompts of that kind until resetStatus reloads the stored
            // preference.
            if(isPassword){
                shouldShowPasswordPrompt = false;
            }
            else{
                shouldShowCreditCardPrompt = false;
            }
            // A yes enables capture for that kind and saves what is pending; a no disables
            // capture, so later matching keys are stripped from the data.
            if(saveToProfile) {
                if(isPassword){
                    shouldCapturePasswordValue = true;
                    savePasswordData();
                }
                else{
                    shouldCaptureCreditCardValue = true;
                    saveCreditcardData();
                }
            }
            else{
                if(isPassword){
                    shouldCapturePasswordValue = false;
                }
                else{
                    shouldCaptureCreditCardValue = false;
                }
            }
            // Only do-not-ask-again writes to preferences: it turns the prompt off there, and
            // after a no it also turns capture off.
            boolean doNotAskAgain = intent.getExtras().getBoolean(EXTRA_KEY_DO_NOT_ASK_AGAIN);

            if (doNotAskAgain) {
                if(isPassword){
                    preferenceStore.doNotShowPasswordPromptAgain();
                }
                else{
                    preferenceStore.doNotShowCreditCardPromptAgain();
                }

                if(saveToProfile){
                    //do nothing here, "Save" is the default value
                }
                else{
                    if(isPassword){
                        preferenceStore.doNotCapturePasswordValue();
                    }
                    else{
                        preferenceStore.doNotCaptureCreditCardValue();
                    }
                }
            }
        }
    }

    /**
     * The listener receives the live map, which is cleared as soon as the call returns, so the
     * listener must copy any values it keeps.
     */
    private void saveCreditcardData(){
        if (saveSensitiveDataListener != null) {
            saveSensitiveDataListener.onUserAgreeToSaveSensitiveData(creditCardData);
        }
        if (creditCardData != null) {
            creditCardData.clear();
        }
    }

    /**
     * Same hand-off and clearing as saveCreditcardData, for the pending password values.
     */
    private void savePasswordData(){
        if (saveSensitiveDataListener != null) {
            saveSensitiveDataListener.onUserAgreeToSaveSensitiveData(passwordData);
        }
        if (passwordData != null) {
            passwordData.clear();
        }
    }
}
