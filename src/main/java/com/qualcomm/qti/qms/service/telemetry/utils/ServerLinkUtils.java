/*
 * Reads carrier identity values from the device's TelephonyManager and the maker from Build,
 * returning an empty string in place of null (and, for the split getters, in place of an empty
 * operator) so callers can put them straight into request headers. It also creates a random UUID
 * per call and saves and loads certificate bytes through FileUtils under one shared file name.
 * Plain variants read the serving network, Sim variants read the SIM card's operator, and each
 * call looks the service up again, so no state is kept between calls.
 */
package com.qualcomm.qti.qms.service.telemetry.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

public final class ServerLinkUtils {
    private static final String TAG = "ServerLinkUtils";
    /**
     * File name shared by setCachedCert and getCachedCert, so the bytes written by one are the
     * ones looked up by the other.
     */
    public static final String TELEM_CERT_CACHED = "telem_cert_cached.der";

    private ServerLinkUtils() {}

    /**
     * Operator strings are the 3-digit MCC followed by the 2- or 3-digit MNC, so dropping the
     * first three characters leaves the MNC; for example "310260" gives "260".
     */
    public static String getMnc(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mnc = telephonyManager.getNetworkOperator();
        if (!TextUtils.isEmpty(mnc)) {
            mnc = mnc.substring(3);
        } else {
            mnc = "";
        }
        return mnc;
    }
    /**
     * Same split as getMnc but on the SIM's operator code, so the value can differ from the
     * network one while roaming.
     */
    public static String getMncSim(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mnc = telephonyManager.getSimOperator();
        if (!TextUtils.isEmpty(mnc)) {
            mnc = mnc.substring(3);
        } else {
            mnc = "";
        }
        return mnc;
    }
    /**
     * Keeps the first three characters, the MCC; with "310260" this returns "310".
     */
    public static String getMcc(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mcc = telephonyManager.getNetworkOperator();
        if (!TextUtils.isEmpty(mcc)) {
            mcc = mcc.substring(0, 3);
        } else {
            mcc = "";
        }
        return mcc;
    }
    public static String getMccSim(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mcc = telephonyManager.getSimOperator();
        if (!TextUtils.isEmpty(mcc)) {
            mcc = mcc.substring(0, 3);
        } else {
            mcc = "";
        }
        return mcc;
    }
    /**
     * Returns the whole operator string unsplit, MCC followed by MNC, only mapping null to "".
     */
    public static String getMncMcc(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mnc_mcc = telephonyManager.getNetworkOperator();
        if (mnc_mcc == null) {
            mnc_mcc = "";
        }
        return mnc_mcc;
    }

    public static String getMncMccSim(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mnc_mcc = telephonyManager.getSimOperator();
        if (mnc_mcc == null) {
            mnc_mcc = "";
        }
        return mnc_mcc;
    }

    /**
     * Country code of the registered network; null becomes "" while an empty value passes through
     * unchanged.
     */
    public static String getCountryIso(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telephonyManager.getNetworkCountryIso();
        if (countryIso == null) {
            countryIso = "";
        }
        return countryIso;
    }
    public static String getCountryIsoSim(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telephonyManager.getSimCountryIso();
        if (countryIso == null) {
            countryIso = "";
        }
        return countryIso;
    }

    /**
     * Build.MANUFACTURER is a static device constant, so this returns the same value on every
     * call.
     */
    public static String getOem() {
        String manufacturer = Build.MANUFACTURER;

        if (manufacturer == null) {
            manufacturer = "";
        }
        return manufacturer;
    }

    /**
     * A new random UUID on every call, so each URL built by ServiceUtils gets its own value in
     * place of "{uuid}".
     */
    public static String getGuid() {
        return UUID.randomUUID().toString();
    }

    /*
     * Reads the contents of a text file fully, optionally stripping out empty lines.
     */
    private static String performTextFileRead(String fileName, boolean stripEmptyLines) {
        BufferedReader br = null;
        StringBuilder buffer = new StringBuilder();

        try {
            br = new BufferedReader(new FileReader(fileName));
            String line = "";
            while ((line = br.readLine()) != null) {
                if (!stripEmptyLines || line.length() > 0) {
                    buffer.append(line);
                    buffer.append('\n');
                }
            }
        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "File not found for reading: '" + fileName + "'");
        } catch (Exception e) {
            Log.w(TAG, "Error reading from '" + fileName + "'");
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        return buffer.toString().trim();
    }

    /**
     * Returns FileUtils' success flag; ServiceUtils hands a downloaded certificate to its
     * callbacks only when this write returns true.
     */
    public static boolean setCachedCert(Context context, byte[] out) {
        return FileUtils.writePackageFile(context, TELEM_CERT_CACHED, out);
    }

    /**
     * ServiceUtils treats a null result as no cached certificate and then sends no If-None-Match
     * header.
     */
    public static byte[] getCachedCert(Context context) {
        return FileUtils.readBinaryAppDataFile(context, TELEM_CERT_CACHED);
    }
}
