/*
 * Ties a native QDMA session to a Java object. The static block loads two native libraries, the
 * constructor stores the handle that initialize returns, and uploadData passes that handle with
 * each payload to native code. checkQDMASupport reads an enable flag from the default shared
 * preferences, defaulting to true, and caches it in static fields.
 */
package com.qualcomm.qti.qms.qdma;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Facilitate uploading data via QDMA1 with the
 * life cycle bound to a java object
 */
class QDMA1Impl extends QDMA {

    private static String ENABLE_QDMA_SHARED_PREFERENCES_KEY = "shared_preferences_enable_qdma_key";

    static {
        System.loadLibrary("qdma_file_agent");
        System.loadLibrary("qdma-jni");
    }

    public static native long initialize(String pubKey);

    public static native int uploadData(long key, byte[] payload);

    private long mNativeQDMA;
    /**
     * After the first check the cached answer is reused, so later changes to the preference are
     * not read again in this process.
     */
    private static boolean mCheckedPresence = false;
    private static boolean mIsPresent = false;


    QDMA1Impl (String pubKey) {
       mNativeQDMA = initialize(pubKey);
    }

    /**
     * If user/developers have disabled the SharedPreference key of ENABLE_QDMA_SHARED_PREFERENCES_KEY
     * in SharedPreference, return QDMA is disabled
     */
    public static boolean checkQDMASupport(Context context) {
        if (!mCheckedPresence) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            mIsPresent = sharedPrefs.getBoolean(ENABLE_QDMA_SHARED_PREFERENCES_KEY, true);
            mCheckedPresence = true;
        }

        return mIsPresent;
    }

    @Override
    public int uploadData(byte[] data){
        return uploadData(mNativeQDMA, data);
    }

}
