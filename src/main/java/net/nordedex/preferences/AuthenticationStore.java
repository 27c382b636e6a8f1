/*
 * Wraps AuthPreferences_ to keep the schema ETag, a per-install random identifier, encryption salt
 * and HMAC values, and an encrypted PIN. The identifier is created on first use and is then the
 * password for deriving both keys in storePin. storePin therefore needs the salt and HMAC to be
 * saved first.
 */
package net.nordedex.preferences;

import android.util.Base64;

import java.util.UUID;

import javax.crypto.SecretKey;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class AuthenticationStore {

    @Pref
    AuthPreferences_ authPrefs;

    public String xsdETag() {
        return authPrefs.xsdETag().get();
    }

    public void setXsdETag(String eTag) {
        authPrefs.edit().xsdETag().put(eTag).apply();
    }

    public void clear() {
        authPrefs.clear();
    }

    public String getInstallationID() {
        String installationID = authPrefs.installationID().get();
        // Both null and the empty default count as missing. The new UUID is saved, so later calls
        // return the same value until clear() wipes it.
        if (installationID == null || installationID.length() == 0) {
            installationID = UUID.randomUUID().toString();

            authPrefs.edit().installationID().put(installationID).apply();
        }

        return installationID;
    }

    public String getEncryptionSalt() {
        return authPrefs.encryptionSalt().getOr(null);
    }

    public void setEncryptionSalt(String salt) {
        authPrefs.edit().encryptionSalt().put(salt).apply();
    }

    public String getEncryptionhmac() {
        return authPrefs.encryptionhmac().getOr(null);
    }

    public void setEncryptionhmac(String hmac) {
        authPrefs.edit().encryptionhmac().put(hmac).apply();
    }

    public void setStorePinOffSet(int offSet) {
        authPrefs.edit().pinOffset().put(offSet).apply();
    }

    public int getPinOffSet(){
        return authPrefs.pinOffset().get();
    }

    public void storePin(String pin) throws CryptorException{

        if(pin != null){
            JNCryptor cryptor = new AES256JNCryptor();
            // The salt and HMAC are decoded as Base64 with NO_WRAP, the same flag used to encode
            // the ciphertext below.
            byte[] salt  = Base64.decode(getEncryptionSalt(), Base64.NO_WRAP );
            byte[] hmac = Base64.decode(getEncryptionhmac(), Base64.NO_WRAP);

            SecretKey encryptionKey = cryptor.keyForPassword(getInstallationID().toCharArray(), salt);
            // Both keys come from the same installation ID. After clear(), a new ID yields
            // different keys, so a PIN stored earlier cannot be decrypted with them.
            SecretKey hmacKey = cryptor.keyForPassword(getInstallationID().toCharArray(), hmac);
            byte[] encryptedPinBytes = cryptor.encryptData(pin.getBytes(), encryptionKey, hmacKey);
            authPrefs.encryptedPin().put(Base64.encodeToString(encryptedPinBytes, Base64.NO_WRAP));
        }

        else{
            authPrefs.encryptedPin().put(null);
        }
    }

    public String getEncryptedPin(){
        return   authPrefs.encryptedPin().getOr(null);
    }

    public boolean requestPin() {
        // Returns true when no choice has been saved, unlike the field's own false default.
        return authPrefs.requestPin().getOr(true);
    }

    public void setPinPreference(boolean requestPin){
        authPrefs.edit().requestPin().put(requestPin).apply();
    }
}
