/*
 * Builds two views of a calling app's identity from PackageManager data looked up by UID.
 * getWhitelist loads a JSON config file once into a static field, collects the caller's granted
 * permissions through getGrantedPerms, and returns the class IDs of entries whose permissions are
 * all granted. getCredentials encodes the UID, the current time and, for application UIDs, the
 * package flags, name, signing certificates and granted permissions into a CBOR map keyed by the
 * TAG_* bytes. It uses builder subclasses that mark every map and array as non-chunked.
 */
package com.qualcomm.qti.qms.credential.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.builder.AbstractBuilder;
import co.nstant.in.cbor.builder.ArrayBuilder;
import co.nstant.in.cbor.builder.MapBuilder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities to process credential information of a caller.
 */
public class CredentialHelper {

    private static final String LOGTAG = "CredentialHelper";

    /**
     * Expected shape: an object with a "whitelist" array whose entries hold an int "classId" and a
     * "permissions" array of strings, as read by getWhitelist.
     */
    private static final String TZ_WHITELIST_CONFIG = "/vendor/etc/ssg/tz_whitelist.json";
    /**
     * Parsed config, set by readConfig on the first successful read and then kept for the life of
     * the process by every caller.
     */
    private static JSONObject sClassWhitelist;

    // Tags of the credential blob map
    private static final byte TAG_UID          = 0x1;
    /**
     * Each tag is widened to a long when used as a map key in getCredentials; TAG_PKGCERT and
     * TAG_PERMISSIONS key arrays, the others key single values.
     */
    private static final byte TAG_PKG_FLAGS    = 0x2;
    private static final byte TAG_PKGNAME      = 0x3;
    private static final byte TAG_PKGCERT      = 0x4;
    private static final byte TAG_PERMISSIONS  = 0x5;
    private static final byte TAG_SYSTEM_TIME  = 0x6;

    /**
     * Returns the class IDs whose required permissions are all granted to the caller.
     *
     * @param context   Context Object
     * @param pid       Process ID
     * @param uid       User ID
     * @return          int[] array of the TAs a user can use
     */
    public static int[] getWhitelist(Context context, int pid, int uid) {
        // Stays empty unless the loop finishes, so a JSONException part-way through still returns
        // an empty array.
        int trustlets[] = new int[0];
        try {
            ArrayList<Integer> tas = new ArrayList<Integer>();
            // Loads the config lazily; a failed read leaves sClassWhitelist null, so the next call
            // tries the file again.
            if (sClassWhitelist == null && !readConfig()){
                Log.e(LOGTAG, "Unable to get whitelist: Read Config Failed");
                return trustlets;
            }
            // This list is empty when the package lookup fails, so then only entries with an empty
            // permissions list can match.
            ArrayList<String> grantedPermissions = getGrantedPerms(context, pid, uid);
            JSONArray whitelist = sClassWhitelist.getJSONArray("whitelist");
            for (int i = 0; i < whitelist.length(); i++) {
                JSONObject trustlet = (JSONObject) whitelist.get(i);
                // Determine if user has all required permissions. If so, include it in the
                // response TA List.
                JSONArray permissions = trustlet.getJSONArray("permissions");
                boolean include = true;

                // Every listed permission must be granted, and an entry with an empty list is
                // always included. Example: with {A, B} granted, an entry needing [A] is included
                // and one needing [A, C] is not.
                for (int j = 0; j < permissions.length(); j++) {
                    if (!grantedPermissions.contains(permissions.get(j))) {
                        include = false;
                    }
                }
                if (include) {
                    tas.add(trustlet.getInt("classId"));
                }
            }

            // Copies the boxed IDs into a primitive array, keeping config order.
            trustlets = new int[tas.size()];

            for (int i =0; i < tas.size(); i++) {
                trustlets[i] = tas.get(i);
            }

        } catch (JSONException e) {
            Log.e(LOGTAG,
                    "Exception in parsing whitelist config "+ e.getMessage());
        }

        return trustlets;
    }

    /**
     * Reads the whole file into a buffer sized by available(), decodes it as UTF-8 JSON and caches
     * it; returns false on an I/O or parse error and leaves the cache as it was.
     */
    private static boolean readConfig(){
        InputStream inputStream = null;
        try {
            File file = new File(TZ_WHITELIST_CONFIG);
            inputStream = new FileInputStream(file);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            sClassWhitelist = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Splits x into four bytes, least significant first: 0x01020304 gives {0x04, 0x03, 0x02,
     * 0x01}. For i = 3 the mask is negative and >> sign-extends, but the byte cast keeps only the
     * low 8 bits.
     */
    private static byte[] intToBytes(int x) {
        byte[] bts = new byte[4];

        for (int i =0; i <bts.length; i++) {
            int mask = 255 << 8 * i;
            bts[i] = (byte) ((x & mask) >> 8 * i);
        }
        return bts;
    }

    /**
     * Top-level builder whose startMap marks the map non-chunked, so it is encoded with its entry
     * count up front. It returns the custom map builder so that nested arrays get the same
     * treatment.
     */
    private static class CborChunklessBuilder extends CborBuilder {
        @Override
        public MapBuilder<CborBuilder> startMap() {
            Map map = new Map();
            map.setChunked(false);
            add(map);
            return new CborChunklessMapBuilder(this, map);
        }
    }

    // A custom MapBuilder that creates chunkless CBOR arrays.
    private static class CborChunklessMapBuilder<T extends AbstractBuilder<?>> extends MapBuilder<T> {

        public CborChunklessMapBuilder(T aparent, Map map) {
            super(aparent, map);
        }

        @Override
        public ArrayBuilder<MapBuilder<T>> startArray(DataItem key) {
            Array array = new Array();
            array.setChunked(false);
            put(key, array);
            return new ArrayBuilder<>(this, array);
        }

    }

    // Retrieve the credentials that apply to the calling application.
    // The returned buffer is encoded as a CBOR map keyed by the TAG_* values.
    public static byte[] getCredentials(Context context, int pid, int uid)
            throws PackageManager.NameNotFoundException, CertificateException {
        // Sanity checks.
        if (uid < 0) {
            // Negative UIDs get null, unlike the empty array returned after an encoding failure.
            return null;
        }
        Log.v(LOGTAG, "Processing credentials for uid = " + uid);

        // OK, proceed with building the credentials.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        CborEncoder encoder = new CborEncoder(baos);
        // Opens the root map; builder.end() closes it, and build() yields the items the encoder
        // writes.
        MapBuilder<CborBuilder> builder = new CborChunklessBuilder().startMap();
        try {
            // Add UID to the request
            builder.put((long) TAG_UID, (long) uid);

            // Add system time to the credentials
            builder.put((long) TAG_SYSTEM_TIME, System.currentTimeMillis());

            // Add additional credentials for non system users
            if (uid >= Process.FIRST_APPLICATION_UID && uid <= Process.LAST_APPLICATION_UID) {
                // Determine package name.
                PackageManager pm = context.getPackageManager();
                // Reached only for UIDs in the application range; any other UID yields a map with
                // just TAG_UID and TAG_SYSTEM_TIME.
                String pkgName = pm.getNameForUid(uid);
                if (TextUtils.isEmpty(pkgName)) {
                    Log.d(LOGTAG, "No package info found for uid:" + uid);
                    // With no package name, encodes the UID and time already added and returns
                    // early.
                    encoder.encode(builder.end().build());
                    return baos.toByteArray();
                }

                // Add package flags to the request.
                ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
                // A missing package makes getApplicationInfo throw NameNotFoundException, which
                // reaches the caller.
                builder.put((long) TAG_PKG_FLAGS, ai.flags);

                // Add package name to the request
                builder.put((long) TAG_PKGNAME, pkgName);

                // Add package signature to the request
                ArrayBuilder<MapBuilder<CborBuilder>> arraybuilder =
                        builder.startArray((long) TAG_PKGCERT);
                // Each signature is parsed as an X.509 certificate and its encoded form is added
                // to the TAG_PKGCERT array; a parse failure throws CertificateException out of
                // this method.
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                PackageInfo pkgInf = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                Signature[] sig = pkgInf.signatures;
                for (Signature s : sig) {
                    byte[] signature = s.toByteArray();
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(
                            new ByteArrayInputStream(signature));
                    arraybuilder.add(cert.getEncoded());
                }
                // Closes the certificate array before the next map entry is added.
                arraybuilder.end();

                // Add all of the permissions that the app has been granted.
                pkgInf = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
                String[] permissions = pkgInf.requestedPermissions;
                // The flags line up by index with requestedPermissions, and only entries with the
                // GRANTED bit are added. The TAG_PERMISSIONS key is left out when either array is
                // null.
                int[] pflags = pkgInf.requestedPermissionsFlags;
                if ((pflags != null) && (permissions != null)) {
                    arraybuilder = builder.startArray((long) TAG_PERMISSIONS);
                    for (int i = 0; i < pflags.length; i++) {
                        if ((pflags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                            arraybuilder.add(permissions[i]);
                        }
                    }
                    arraybuilder.end();
                }
            }
            encoder.encode(builder.end().build());
            return baos.toByteArray();
        } catch (CborException e) {
            Log.e(LOGTAG, "Could not encode credentials");
        }
        // Reached only after a CborException, so callers get an empty array rather than null.
        return new byte[0];
    }

    /**
     * Applies the same granted-permission filter as getCredentials to the package that
     * PackageManager names for uid; a missing package yields an empty list.
     */
    private static ArrayList<String> getGrantedPerms(Context context, int pid, int uid) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pkgInf = pm.getPackageInfo(pm.getNameForUid(uid),PackageManager.GET_PERMISSIONS);
            ArrayList<String> grantedPermissions = new ArrayList<>();

            String[] permissions = pkgInf.requestedPermissions;
            int[] pflags = pkgInf.requestedPermissionsFlags;
            if ((pflags != null) && (permissions != null)) {
                for (int i = 0; i < pflags.length; i++) {
                    if ((pflags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                        grantedPermissions.add(permissions[i]);
                    }
                }
            }
            return grantedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOGTAG, "Cannot find package info for Package: " + pm.getNameForUid(uid));
        }

        return new ArrayList<String>();
    }
}
