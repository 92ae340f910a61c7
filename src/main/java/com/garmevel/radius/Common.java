/*
 * Gathers device facts and persistent key-value storage for the native module's Java side.
 * Identity helpers derive a stable device id from ANDROID_ID and a per-install id that is
 * generated once and kept in the shared preferences file, while the generic helpers read and write
 * strings and booleans in that file, using the empty string and false as missing-value defaults.
 * Analytics helpers do the same against a separate preferences file named by the caller's token.
 * The native declarations expose payload limits, the version and the initialization state from the
 * native library.
 */
package com.garmevel.radius;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

class Common {

    private Context mContext;
    /**
     * Name of the preferences file used by every non-analytics helper; changing it leaves all
     * stored values, including the install id, behind in the old file.
     */
    private String sharedPrefLocation = "GARMEVEL-Core-data";

    Common(Context applicationContext) {
        mContext = applicationContext;
    }

    /**
     * Reports true only for an active cellular network; no active network, Wi-Fi or any other type
     * gives false.
     */
    boolean isMobileConnection(){
        ConnectivityManager cm =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        else{
            return false;
        }
    }

    boolean hasMicrophonePermission()
    {
        String permission = "android.permission.RECORD_AUDIO";
        int res = mContext.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Hashes the ANDROID_ID bytes into a name-based UUID, so the same ID always yields the same
     * string and the raw ID itself is not returned.
     */
    String getUniqueDeviceID(){
        String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] bytes = id.getBytes();
        UUID uuid = UUID.nameUUIDFromBytes(bytes);
        return uuid.toString();
    }

    String getOSVersion(){
        return android.os.Build.VERSION.RELEASE;
    }

    String getDeviceModel(){
        return android.os.Build.MODEL;
    }

    String getDeviceManufacture(){
        return android.os.Build.MANUFACTURER;
    }

    String getPlatformSDKVersion(){
        return "1.1.0";
    }

    /**
     * An empty stored value counts as absent: a random UUID is created and saved, and later calls
     * return that same value.
     */
    String getInstallID(){
        String installID = getStringFromSharedPrefs("systeminfo.installID");
        if(installID.isEmpty()){
            installID = UUID.randomUUID().toString();
            putStringIntoSharedPrefs("systeminfo.installID", installID);
        }
        return installID;
    }

    /**
     * apply() writes asynchronously and reports no failure, but the in-memory preferences already
     * hold the value for the next read in this process.
     */
    void putStringIntoSharedPrefs(String key, String value){
        SharedPreferences sharedPref = mContext.getSharedPreferences(sharedPrefLocation, Context.MODE_PRIVATE);
        sharedPref.edit().putString(key, value).apply();
    }

    /**
     * Returns the empty string when the key is absent, which getInstallID relies on to detect a
     * first run.
     */
    String getStringFromSharedPrefs(String key){
        SharedPreferences sharedPref = mContext.getSharedPreferences(sharedPrefLocation, Context.MODE_PRIVATE);
        return sharedPref.getString(key, "");
    }

    void putBoolIntoSharedPrefs(String key, boolean value){
        SharedPreferences sharedPref = mContext.getSharedPreferences(sharedPrefLocation, Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean(key, value).apply();
    }

    boolean getBoolFromSharedPrefs(String key){
        SharedPreferences sharedPref = mContext.getSharedPreferences(sharedPrefLocation, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);
    }

    void removePreference(String key){
        SharedPreferences sharedPref = mContext.getSharedPreferences(sharedPrefLocation, Context.MODE_PRIVATE);
        sharedPref.edit().remove(key).apply();
    }

    String[] getSharedPrefKeys(){
        SharedPreferences sharedPref = mContext.getSharedPreferences(sharedPrefLocation, Context.MODE_PRIVATE);
        Map<String, ?> map = sharedPref.getAll();
        // Copies the key set into a String[]; an empty file gives an empty array.
        return Arrays.copyOf(map.keySet().toArray(), map.keySet().toArray().length, String[].class);
    }

    Map<String, ?> getAllSharedPrefs(){
        SharedPreferences sharedPref = mContext.getSharedPreferences(sharedPrefLocation, Context.MODE_PRIVATE);
        return sharedPref.getAll();
    }

    /**
     * token names the preferences file, so each token has its own separate store.
     */
    void putAnalyticsStringIntoSharedPrefs(String key, String value, String token){
        SharedPreferences sharedPref = mContext.getSharedPreferences(token, Context.MODE_PRIVATE);
        sharedPref.edit().putString(key, value).apply();
    }

    /**
     * Returns the empty string when the key is absent from that token's file.
     */
    String getAnalyticsStringFromSharedPrefs(String key, String token){
        SharedPreferences sharedPref = mContext.getSharedPreferences(token, Context.MODE_PRIVATE);
        return sharedPref.getString(key, "");
    }

    void removeAnalyticsPreference(String key, String token){
        SharedPreferences sharedPref = mContext.getSharedPreferences(token, Context.MODE_PRIVATE);
        sharedPref.edit().remove(key).apply();
    }

    String[] getAnalyticsSharedPrefKeys(String token){
        SharedPreferences sharedPref = mContext.getSharedPreferences(token, Context.MODE_PRIVATE);
        Map<String, ?> map = sharedPref.getAll();
        return Arrays.copyOf(map.keySet().toArray(), map.keySet().toArray().length, String[].class);
    }

    // These are used to expose various available functions from the native module.
    static native int getMaxPayloadSizeBytes(String profile);

    static native String getVersion(); // getVersion will return the version code from the native module

    // Clear any pending transactions that the native audio system needs to track.
    native void clearPendingTx();

    native boolean isInitialized(); // isInitialized reports whether the native module is initialized
}
