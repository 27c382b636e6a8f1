package net.nordedex;

import android.util.Base64;

import com.quatalor.core.ErrorReportHandler;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

import org.cryptonode.jncryptor.AES256JNCryptor;
import net.nordedex.preferences.AuthenticationStore;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Class that uses the jncryptors to generate secret keys for encryption.
 *
 */
@EBean(scope = EBean.Scope.Singleton)
public class PopEncryptorV2 {

    @Bean
    AuthenticationStore authStore;
    private boolean isInit = false;

    SecretKey encryptionKey = null;
    SecretKey hmacKey = null;
    AES256JNCryptor cryptor = null;

    /**
     * If anything throws, both keys are left null. init sets isInit only after both keys are
     * derived, so callers should check isInit or a null key before use.
     */
    public void init(char[] passwd) {
        try {
            cryptor = new AES256JNCryptor();
            byte[] encryptionSalt = null;
            byte[] hmacSalt = null;

            // Stored salts are reused so that the same password derives the same keys on every
            // run.
            if (authStore.getEncryptionSalt() != null && authStore.getEncryptionhmac() != null) {
                encryptionSalt = Base64.decode(authStore.getEncryptionSalt(), Base64.NO_WRAP);
                hmacSalt = Base64.decode(authStore.getEncryptionhmac(), Base64.NO_WRAP);
            }
            else {
                // New 8-byte salts are made unless both stored values exist. They are
                // persisted as NO_WRAP Base64 before the keys are derived.
                encryptionSalt = getSecureRandomData(8);
                hmacSalt = getSecureRandomData(8);
                authStore.setEncryptionSalt(Base64.encodeToString(encryptionSalt, Base64.NO_WRAP));
                authStore.setEncryptionhmac(Base64.encodeToString(hmacSalt, Base64.NO_WRAP));
            }
            encryptionKey = cryptor.keyForPassword(passwd, encryptionSalt);
            // Both keys come from one password but use separate salts, so they differ.
            hmacKey = cryptor.keyForPassword(passwd, hmacSalt);

            isInit = true;
        }
        catch (Exception e) {
            ErrorReportHandler.reportException(e);
            encryptionKey = null;
            hmacKey = null;
            e.printStackTrace();
            ErrorReportHandler.reportException(e);
        }
    }

    private static byte[] getSecureRandomData(int length) {
        byte[] data = new byte[length];
        new SecureRandom().nextBytes(data);
        return data;
    }

    /**
     * This function will return the key used for encryption.
     *
     * @return : The key used for encrypting the text.
     */
    public SecretKey getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * This function will return the hmac key used in encryption.
     *
     * @return : The key used for generating the hmac signature.
     */
    public SecretKey getHmacKey() {
        return hmacKey;
    }

    /*
    Function to return the status of the initialization of class -
    */
    public boolean isInit() {
        return isInit;
    }

    /*
    Sets the initialization flag.
    */
    public void setInit(boolean init) {
        isInit = init;
    }

}
