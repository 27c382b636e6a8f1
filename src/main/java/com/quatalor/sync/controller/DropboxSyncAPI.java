/*
 * Keeps a Dropbox access token in private shared preferences and moves the encrypted user profile
 * to and from one Dropbox file over HTTP. startOAuthProcess shows a web-view dialog whose listener
 * stores the token; uploads and downloads send that token as a Bearer header, so they only work
 * after a successful auth. An upload writes the builder's encrypted profile to a local file,
 * streams it up in chunks and deletes it. A download streams the remote file to the same local
 * path, decrypts it with the caller's key and imports profile and history. Both transfers post
 * progress SyncEvents on the default EventBus and then one completion event, which is FAIL unless
 * every step succeeded.
 */
package com.quatalor.sync.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FillrEnv;
import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.sync.model.SyncEvent;
import com.quatalor.sync.model.UserDataBuilder;
import com.quatalor.sync.view.OAuth2WebViewDialogFragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import org.greenrobot.eventbus.EventBus;

public class DropboxSyncAPI {

    public static String tag = DropboxSyncAPI.class.getSimpleName();

    private static final String SHARED_PREF_FILE_NAME = "fillr_dropbox";
    private static final String SHARED_PREF_OAUTH_KEY = "fillr_dropbox_oauth";
    private static final String SHARED_PREF_FILE_REVISION_KEY = "fillr_dropbox_revision";
    /**
     * Used twice: as the local file name in the app's files directory and, with a leading slash,
     * as the remote path "/profile.fillr".
     */
    private static final String DROPBOX_FILENAME = "profile.fillr";

    private Context mContext;


    /**
     * ProfileSyncService sends these as ordinals in an int extra, so reordering the constants
     * changes which action an intent asks for.
     */
    public enum SyncType {
        IMPORT,
        EXPORT
    }

    /**
     * Holds the access token and file revision; the store methods skip writing while this is null.
     */
    private SharedPreferences mDropboxSharedPrefs = null;
    private UserDataBuilder mUserDataBuilder = null;
    private EventBus mEventBus;


    /**
     * Everything the instance needs is set up here: the event bus, the preferences, then the
     * profile builder.
     */
    public  DropboxSyncAPI(@NonNull Context parentContext){
        mEventBus = EventBus.getDefault();
        mContext = parentContext;
        initDropboxAuth();


        try {
            // The base builder is made first, so a failed reflective swap below leaves it in
            // place; if this constructor throws, the builder stays null and the error is only
            // reported.
            mUserDataBuilder = new UserDataBuilder(parentContext);
            ApplicationInfo info = parentContext.getApplicationInfo();
            if ("com.quatalor".equals(info.packageName)) {
                // Only the "com.quatalor" package swaps in this class by reflection. It must extend
                // UserDataBuilder and have a public (Context) constructor.
                Class<?> clazz = Class.forName("com.quatalor.sync.model.UserDataExtendedBuilder");
                Constructor<?> ctor = clazz.getConstructor(Context.class);
                mUserDataBuilder = (UserDataBuilder) ctor.newInstance(parentContext);
            }
        } catch (Exception e){
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
        }
    }

    /**
     * current and total are byte counts; the first progress event of each transfer uses 0 and 0.
     */
    public void updateProgressUI(final SyncEvent.Type type, final SyncEvent.Status status, long current,
                                 long total) {
        mEventBus.post(new SyncEvent(type, status, current, total));

    }

    public void notifyListenersDownloadComplete(final SyncEvent.Status status) {
        mEventBus.post(new SyncEvent(SyncEvent.Type.DOWNLOAD, status));
    }

    public void notifyListenersUploadComplete(final SyncEvent.Status status) {
        mEventBus.post(new SyncEvent(SyncEvent.Type.UPLOAD, status));
    }

    public void notifyListenersAuthComplete(final SyncEvent.Status status) {
        mEventBus.post(new SyncEvent(SyncEvent.Type.AUTH, status));
    }



    /** The Dropbox host, or the server that the "fillr.server" setting names. */
    private static String dropboxHost(String host) {
        // A JVM system property named by FillrEnv.SERVER_SETTING replaces the default host when
        // set, and both the auth page and the content endpoints go through this.
        return System.getProperty(FillrEnv.SERVER_SETTING, host);
    }

    private void initDropboxAuth(){
        if(mContext != null){
            mDropboxSharedPrefs = mContext.getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        }
    }


    /**
     * With no activity nothing happens and no auth event is posted.
     */
    public void startOAuthProcess(FragmentActivity activity){

        if (activity == null){
            return;
        }

        final String DROPBOX_APP_RETURN_URL = "http://localhost";

        String APPDROPBOX_KEY = "YOUR_DROPBOX_APP_KEY";

        if (activity != null){
            APPDROPBOX_KEY = activity.getString(R.string.com_quatalor_dropbox_key);
        }


        String OAUTH2_URL = String.format("%s/oauth2/authorize?response_type=token&client_id=%s&redirect_uri=%s", dropboxHost("https://www.dropbox.com"), APPDROPBOX_KEY, DROPBOX_APP_RETURN_URL);
        OAuth2WebViewDialogFragment frag = new OAuth2WebViewDialogFragment();
        frag.authenticationUrl = OAUTH2_URL;
        frag.returnUrl = DROPBOX_APP_RETURN_URL;
        frag.accessTokenName = "access_token";
        frag.listener = new OAuth2WebViewDialogFragment.OnAuthenticationListener() {

            @Override
            public void onAuthentication(boolean success, String authToken) {

                // The token is stored whenever one is given, even if success is false; the posted
                // status follows only the success flag.
                if (authToken != null){
                    // User has successfully verified the app and token needs to be stored
                    storeAppAuthInSharedPref(authToken);
                }

                SyncEvent.Status status = success ? SyncEvent.Status.SUCCESS : SyncEvent.Status.FAIL;
                notifyListenersAuthComplete(status);
            }
        };

        try {

            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(frag, "webviewDialog");
            // The dialog fragment is added with no container, and committing with state loss
            // allowed lets this run after the activity saved its state; any IllegalStateException
            // is reported, not thrown.
            ft.commitAllowingStateLoss();

        } catch (IllegalStateException stateE){
            stateE.printStackTrace();
            ErrorReportHandler.reportException(stateE);
        }

    }

    /**
     * Storing empty strings, instead of removing the keys, makes hasAuthKey return false
     * afterwards.
     */
    public void clearOAuthCredentials(){
        storeAppAuthInSharedPref("");
        storeFileRevisionInSharedPref("");
    }

    public void onActivityResumeCalled(){
        // Report the auth step as finished without a status
        notifyListenersAuthComplete(null);
    }

    // pass in an empty string to clear saved auth.
    private void storeAppAuthInSharedPref(String accessToken){
        // A null token is ignored, so only an empty string clears the saved value.
        if(accessToken != null){
            if(mDropboxSharedPrefs != null){
                SharedPreferences.Editor editor = mDropboxSharedPrefs.edit();
                editor.putString(SHARED_PREF_OAUTH_KEY, accessToken);
                // apply() writes to disk in the background, but later reads in this process see
                // the new value at once.
                editor.apply();
            }
        }
    }

    private void storeFileRevisionInSharedPref(String fileRevision){
        if(fileRevision != null){
            if(mDropboxSharedPrefs != null){
                SharedPreferences.Editor editor = mDropboxSharedPrefs.edit();
                editor.putString(SHARED_PREF_FILE_REVISION_KEY, fileRevision);
                editor.apply();
            }
        }
    }

    private String getFileRevisionEncryption(){
        return mDropboxSharedPrefs.getString(SHARED_PREF_FILE_REVISION_KEY, "");
    }

    public String getAccessToken(){
        // Returns an empty string when no token was ever stored, which is what hasAuthKey tests
        // for.
        return mDropboxSharedPrefs.getString(SHARED_PREF_OAUTH_KEY, "");
    }

    public boolean hasAuthKey(){
        if(getAccessToken().equals("")){
            return false;
        } else {
            return true;
        }
    }


    // Call this when you already have authentication for DropBox
    public void uploadUserData( ){
        startUpload( );
    }

    // Call this when you already have authentication for DropBox
    public void downloadUserData(String fillrImportKey){
        startDownload(fillrImportKey);
    }

    /**
     * Upload and download both use this one path, and each deletes the file when done.
     */
    private File createLocalDropboxFile() {
        File localFile = mContext.getFilesDir();
        return new File(localFile , DROPBOX_FILENAME );
    }


    /**
     * Errors while encrypting or writing are reported, not thrown; only close() can throw. If
     * getEncryptedProfile or the write fails, null is returned (a partly written file is deleted),
     * and the FileInputStream in startUpload then fails with status FAIL.
     */
    private File createTempFileToUpload() throws IOException, CryptorException {

        File byteStream = null;
        FileOutputStream fos = null;
        try {
            // Encryption happens before the file is opened, so a failed encryption leaves no file
            // behind.
            byte[] encryptedData = mUserDataBuilder.getEncryptedProfile();
            byteStream = createLocalDropboxFile();
            fos = new FileOutputStream(byteStream);
            fos.write(encryptedData);

        } catch (Exception e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
            if (byteStream != null) {
                byteStream.delete();
                byteStream = null;
            }
        }finally {
            if(fos != null){
                fos.close();
            }
        }

        return byteStream;
    }

    private void startUpload() {
        // Starts as FAIL and only becomes SUCCESS on an HTTP 200, so every exception path reports
        // FAIL.
        SyncEvent.Status status = SyncEvent.Status.FAIL;

        File byteStream = null;
        FileInputStream fis = null;
        HttpURLConnection connection = null;
        try{
            updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS,
                    0, 0);

            byteStream = createTempFileToUpload();

            fis = new FileInputStream( byteStream);

            DataOutputStream outputStream = null;

            String dropboxFileName = String.format("%s%s", "/", DROPBOX_FILENAME);
            // Builds the Dropbox-API-Arg JSON, for example {"path": "/profile.fillr","mode":
            // "overwrite",...}, so each upload replaces the previous remote profile.
            String pathArg = String.format("{\"path\": \"%s\",\"mode\": \"overwrite\",\"autorename\": false,\"mute\": false}", dropboxFileName);
            String dropBoxUrl = dropboxHost("https://content.dropboxapi.com") + "/2/files/upload";

            URL url = new URL(dropBoxUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // setRequestProperty replaces a header, so on SDK levels above 13 the earlier
            // Keep-Alive value becomes "close".
            if(Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13){
                connection.setRequestProperty("Connection","close");
            }
            // Create Full version of Token
            String authToken = String.format("Bearer %s", getAccessToken());
            connection.setRequestProperty("Authorization", authToken);
            connection.setRequestProperty("Dropbox-API-Arg", pathArg);

            outputStream = new DataOutputStream(connection.getOutputStream());

            // For a local file, available() gives the bytes left to read, which is used as the
            // progress total.
            int totalSize = fis.available();
            int totalBytesRead = 0;
            // Chunks are at most 256 KiB (262144 bytes).
            int maxBufferSize = 256 * 1024;

            try {
                int bufferSize = Math.min(fis.available(), maxBufferSize);
                byte[] buffer = new byte[bufferSize];
                int bytesRead = fis.read(buffer, 0, bufferSize);

                // For a 600000-byte file the chunks are 262144, 262144 and 75712 bytes, with
                // progress 262144/600000, 524288/600000 and 600000/600000; then available() is 0,
                // a zero-length read returns 0 and the loop ends. An empty file sends no body.
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bufferSize);
                    outputStream.flush();

                    totalBytesRead = totalBytesRead + bufferSize;

                    bufferSize = Math.min(fis.available(), maxBufferSize);
                    buffer = new byte[bufferSize];
                    // read the next chunk of the file
                    bytesRead = fis.read(buffer, 0, bufferSize);

                    // get notified of how much has been uploaded this way
                    updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS,
                            totalBytesRead, totalSize);
                }
                fis.close();

            } catch (Exception e) {
                ErrorReportHandler.reportException(e);
                e.printStackTrace();
                // A partial profile must not be sent: the request fails unsent
                throw e;
            }

            // close streams
            outputStream.flush();
            outputStream.close();

            // getResponseCode waits for the server's reply to the body already written and closed.
            final int code = connection.getResponseCode();
            String message = connection.getResponseMessage();

            if (code == HttpURLConnection.HTTP_OK) {
                status = SyncEvent.Status.SUCCESS;
            } else {
                // read the error response
                status = SyncEvent.Status.FAIL;
                StringBuilder sb = new StringBuilder();
                // Any status other than 200 is treated as a failure; the error body is read line
                // by line only to be logged.
                BufferedInputStream bis = new BufferedInputStream(connection.getErrorStream());
                String responseStr = "";
                BufferedReader br = new BufferedReader(new InputStreamReader(bis));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                responseStr = sb.toString();
                Log.e(tag, String.format("Dropbox Upload Failed: %d %s %s", code, message, responseStr));
            }
        }catch(Exception e){
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
        } finally {
            // The cleanup runs on success and on failure: the connection is dropped, the stream
            // closed and the local encrypted copy deleted, each step reporting its own errors.
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                ErrorReportHandler.reportException(e);
            }

            try {
                if (byteStream != null) {
                    byteStream.delete();
                }
            } catch (Exception e){
                ErrorReportHandler.reportException(e);
                e.printStackTrace();
            }
        }

        // Posted on every path once the cleanup has run.
        notifyListenersUploadComplete(status);
    }


    private void startDownload(String fillrImportKey){
        SyncEvent.Status status = SyncEvent.Status.FAIL;

        try{

            String plainTextJson;

            // Progress starts at 0 and 0 before any network work, as in the upload.
            updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS,
                    0, 0);

            plainTextJson = getUserDataFromDropBox(fillrImportKey);
            // Profile and history are both imported from the same decrypted JSON; if either
            // throws, the reset below is skipped and FAIL is posted.
            mUserDataBuilder.importProfile(plainTextJson);
            mUserDataBuilder.importHistoryData(plainTextJson);

            AppPreferenceStore appPreferenceStore = new AppPreferenceStore(mContext);
            appPreferenceStore.resetWeightedArraySelection();

            status = SyncEvent.Status.SUCCESS;

        }catch(Exception e){
            e.printStackTrace();

            // A CryptorException, raised when decryption fails, still ends in FAIL but is not sent
            // to the error reporter.
            if(!(e instanceof CryptorException)) {
                ErrorReportHandler.reportException(e);
            }
        }

        notifyListenersDownloadComplete(status);
    }

    @NonNull
    private String getUserDataFromDropBox(String fillrImportKey) throws IOException, CryptorException {
        AES256JNCryptor crypt = new AES256JNCryptor();
        HttpURLConnection connection;
        File file;
        FileOutputStream fileOutputStream;
        String plainTextJson;

        file = createLocalDropboxFile();
        // Opened before the try, so failing to create the file throws straight to startDownload.
        fileOutputStream = new FileOutputStream(file);
        try{

            String dropboxFileName = String.format("%s%s", "/", DROPBOX_FILENAME);
            // The download argument only names the path, "/profile.fillr".
            String pathArg = String.format("{\"path\": \"%s\"}", dropboxFileName);
            String dropBoxUrl = dropboxHost("https://content.dropboxapi.com") + "/2/files/download";
            URL url = new URL(dropBoxUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "");
            // Create Full version of Token

            String authToken = String.format("Bearer %s", getAccessToken());
            connection.setRequestProperty("Authorization", authToken);
            connection.setRequestProperty("Dropbox-API-Arg", pathArg);

            connection.connect();

            final int code = connection.getResponseCode();
            String message = connection.getResponseMessage();


            // stream to file ...
            if(code == HttpURLConnection.HTTP_OK) {
                InputStream httpRequestResponseInputStream = connection.getInputStream();

                // available() on an HTTP stream gives only what can be read without blocking, so
                // this total can be lower than the real file size.
                int totalSize = httpRequestResponseInputStream.available();
                int totalBytesRead = 0;
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                int len = 0;

                // Copies in 1024-byte reads until end of stream and posts the running byte count
                // after each read.
                while ((len = httpRequestResponseInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                    totalBytesRead += len;
                    updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS,
                            totalBytesRead, totalSize);
                }

                fileOutputStream.close();
                httpRequestResponseInputStream.close();
            } else {
                // read the error response
                StringBuilder sb = new StringBuilder();
                // On any status other than 200, nothing is written to the file and the error body
                // is only logged.
                BufferedInputStream bis = new BufferedInputStream(connection.getErrorStream());
                String responseStr = "";
                BufferedReader br = new BufferedReader(new InputStreamReader(bis));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                responseStr = sb.toString();
                Log.e(tag, String.format("Dropbox Upload Failed: %d %s %s", code, message, responseStr));
            }
        }catch(IOException io){
            // An IOException during the request is reported and not rethrown, so the code below
            // still reads and decrypts whatever reached the file.
            ErrorReportHandler.reportException(io);
            io.printStackTrace();
        } finally {
            fileOutputStream.close();
        }

        //Go read that file
        byte[] fileBytes = new byte[(int) file.length()];
        FileInputStream fileInputStream = new FileInputStream(file);
        fileInputStream.read(fileBytes);
        fileInputStream.close();
        // The local copy is deleted before decryption, so it is gone even when decryption then
        // throws.
        file.delete();
        // Decryption errors are thrown as CryptorException to startDownload.
        byte[] plainTextBytes = crypt.decryptData(fileBytes, fillrImportKey.toCharArray());
        // The bytes are decoded with the platform's default charset.
        plainTextJson = new String(plainTextBytes);

        return plainTextJson;
    }

    public boolean isDropboxServiceRunning() {
        // Checks whether ProfileSyncService is running by comparing each running service's class
        // name with its fully qualified name.
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.quatalor.sync.ProfileSyncService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
