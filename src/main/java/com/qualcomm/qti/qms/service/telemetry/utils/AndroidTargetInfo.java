/*
 * Gathers device, memory, connectivity, storage and locale details into a nested CBOR map that
 * buildSystemInfo returns under a version, timestamp and GUID header. Values come from Build
 * fields, system services, and proc or sysfs text read through FileUtils. fromMultipleProcLines
 * turns "key: value" proc text into map entries, and assignSimpleValue gives each value a number
 * or string type. The CPU info text, model name, kernel string and CPU-info check result are
 * cached in static fields on first use, so later calls reuse them.
 */
package com.qualcomm.qti.qms.service.telemetry.utils;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;

public final class AndroidTargetInfo {
    private static final String LOGTAG = "SMART_PROTECT";
    /**
     * Null means the CPU-info check has not run yet; after the first check it holds the result.
     */
    private static Boolean sIsFiftyOne;
    /**
     * Shared by getCpuInfo and isImplementorFiftyOne, so /proc/cpuinfo is read once per process.
     */
    private static String sCachedCpuInfo;
    private static String sSafeModelName = null;
    private static String sKernelString = null;


    private AndroidTargetInfo() {
    }

    //Build the DataItems object to store the system info
    public static Map buildSystemInfo(Context context) {
        Map systemInfoMap = new Map();
        String telemetryVersion = "2.0";
        systemInfoMap.put("c_version", telemetryVersion);
        // Wall-clock time in milliseconds since the epoch.
        systemInfoMap.put("c_date", System.currentTimeMillis());
        systemInfoMap.put("guid", ServerLinkUtils.getGuid());

        Map systemMap = new Map();
        Map deviceMap = new Map();
        deviceMap.put("android_api_version", Build.VERSION.SDK_INT);
        deviceMap.put("cpu_abi", Build.CPU_ABI);
        deviceMap.put("cpu_info", getCpuInfo());
        deviceMap.put("os_build", Build.ID);
        deviceMap.put("os_kernel_version", getKernelString());
        deviceMap.put("os_version", Build.VERSION.RELEASE);
        deviceMap.put("device_model", getSafeModelName());
        deviceMap.put("device_build", Build.DEVICE);

        // The CPU-info check or a board-name pattern match adds a fixed prefix to the board name;
        // otherwise the raw board name is sent.
        deviceMap.put("device_board", isSnapChipset() ? "Snapdragon " + Build.BOARD : Build.BOARD);

        deviceMap.put("device_hardware", Build.HARDWARE);
        deviceMap.put("product_name", Build.PRODUCT);
        deviceMap.put("product_manufacturer", Build.MANUFACTURER);
        deviceMap.put("product_brand", Build.BRAND);
        systemMap.put("device", deviceMap);

        Map memoryMap = new Map();
        Map memInfo = getMemoryInfo();
        // getMemoryInfo hands back these values as digit-only strings, for example "3805320" from
        // "MemTotal: 3805320 kB", so each is converted to an int here.
        memoryMap.put("mem_free", Integer.valueOf(memInfo.getString("MemFree")).intValue());
        memoryMap.put("mem_total", Integer.valueOf(memInfo.getString("MemTotal")).intValue());
        memoryMap.put("swap_free", Integer.valueOf(memInfo.getString("SwapFree")).intValue());
        memoryMap.put("swap_total", Integer.valueOf(memInfo.getString("SwapTotal")).intValue());
        systemMap.put("memory", memoryMap);

        systemMap.put("connectivity_status", getConnectivityInfo(context));
        systemMap.put("storage", getStorageInfo(context));
        Map localeMap = new Map();
        Locale locale = Locale.getDefault();
        localeMap.put("language_en", locale.getDisplayLanguage(Locale.ENGLISH));
        localeMap.put("country_code", locale.getCountry());
        systemMap.put("locale", localeMap);

        systemInfoMap.put("system", systemMap);
        return systemInfoMap;
    }

    //Retrieve the model name
    private static String getSafeModelName() {
        // Build.MODEL is read once; a null or empty model is replaced by a fixed placeholder so
        // the map never carries an empty name.
        if (sSafeModelName != null) {
            return sSafeModelName;
        }
        sSafeModelName = Build.MODEL;
        if (sSafeModelName == null || sSafeModelName.isEmpty()) {
            sSafeModelName = "Mystery Device";
        }
        return sSafeModelName;
    }

    //Retrieve the kernel version of the current device
    private static String getKernelString() {
        // If the property read throws, a fallback string is cached instead, so the failure is
        // logged only once.
        if (sKernelString == null) {
            try {
                sKernelString = System.getProperty("os.version");
                if (sKernelString == null) {
                    sKernelString = "unknown";
                }

            } catch (Exception e) {
                Log.e(LOGTAG, "error parsing sys version");
                sKernelString = "unknwon";
            }
        }
        return sKernelString;
    }

    //Retrieve the connectivity information of the current device
    private static Map getConnectivityInfo(Context context) {
        Map connectivityMap = new Map();
        // Connection and telephony lookups sit in separate try blocks, so a failure in one still
        // lets the other's entries through.
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // Any active network that is not WiFi is labelled MOBILE, and with no active
                // network the key is left out.
                connectivityMap.put("connection_type", networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Error extracting the connection details" + e.getMessage());
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            connectivityMap.put("network_operator", telephonyManager.getNetworkOperator());
            connectivityMap.put("sim_operator", telephonyManager.getSimOperator());
        } catch (Exception e) {
            Log.e(LOGTAG, "Error extracting the telephony details" + e.getMessage());
        }
        return connectivityMap;
    }

    //Retrieve the CPU information of the current device
    private static Map getCpuInfo() {
        // Passing null keys keeps every parsable line of cpuinfo.
        return fromMultipleProcLines(readProcCpuInfo(), null);
    }

    //Parse "key: value" lines of a proc file into a CBOR map, optionally limited to the given keys
    private static Map fromMultipleProcLines(String input, HashSet<String> knownKeys) {
        Map cborObject = new Map();
        for (String line : input.split("\n")) {
            int separatorIndex = line.indexOf(':');
            // Lines with no colon, or one in the first column, are skipped.
            if (separatorIndex > 0) {
                try {
                    // Needs at least two characters after the colon. "x: 5" is kept, while "x:5"
                    // and "flags:" are skipped.
                    if (separatorIndex < line.length() - 2) {
                        int leftEndIndex = separatorIndex;
                        // Steps left over spaces or tabs before the colon so the key has no
                        // trailing blanks. If everything before the colon is whitespace, the index
                        // reaches -1 and throws, and the catch below logs and skips the line.
                        while (Character.isWhitespace(line.charAt(leftEndIndex - 1))) {
                            leftEndIndex--;
                        }
                        String key = line.substring(0, leftEndIndex);
                        // The knownKeys filter compares against the trimmed key, so it must list
                        // exact proc names.
                        if (knownKeys == null || knownKeys.contains(key)) {
                            String value = line.substring(separatorIndex + 1).trim();
                            int rightTrimIndex = key.indexOf(',');
                            if (rightTrimIndex < 0) {
                                assignSimpleValue(cborObject, key, value);
                            } else {
                                Map innerMap = new Map();
                                String innerValue = key.substring(rightTrimIndex + 1) + ": " + value;
                                while (Character.isWhitespace(key.charAt(rightTrimIndex - 1))) {
                                    rightTrimIndex--;
                                }
                                key = key.substring(0, rightTrimIndex);
                                String[] parts = innerValue.split(",");
                                for (int index = 0; index < parts.length; index++) {
                                    String part = parts[index];
                                    int sepIdx = part.indexOf(':');
                                    if (sepIdx <= 0 || sepIdx >= part.length() - 2) {
                                        Log.e(LOGTAG, "Unexpected string in CBOR object for submission: " + line);
                                    } else {
                                        // Starts at 1 to drop the one character, normally a space,
                                        // expected after each comma. Inner values stay strings and
                                        // are not passed through assignSimpleValue.
                                        String ikey = part.substring(1, sepIdx);
                                        String ivalue = part.substring(sepIdx + 2).trim();
                                        innerMap.put(ikey, ivalue);
                                    }
                                }
                                cborObject.put(key, innerMap);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, "Error building the CBOR object for submission " + e.getMessage() + ": " + line);
                }
            }
        }
        return cborObject;
    }

    /**
     * Tries base-10 int first, then double, then falls back to the raw string. "42" is stored as
     * 42, "1.5" as 1.5, and "3805320 kB" stays a string.
     */
    private static void assignSimpleValue(Map cborObject, String key, String value) {
        try {
            cborObject.put(key, Integer.parseInt(value, 10));
        } catch (NumberFormatException e) {
            try {
                cborObject.put(key, Double.parseDouble(value));
            } catch (NumberFormatException ne) {
                cborObject.put(key, value);
            }
        }
    }

    //Retrieves the memory infomation of the current device
    private static Map getMemoryInfo() {
        // /proc/meminfo values carry a unit, such as "MemTotal: 3805320 kB", so they parse as
        // strings. The loop below can therefore cast them and cut at the first space.
        String memInfo = FileUtils.readInternalInfo("/proc/meminfo", true);
        HashSet<String> keys = new HashSet();
        keys.add("MemTotal");
        keys.add("MemFree");
        keys.add("SwapTotal");
        keys.add("SwapFree");
        Map meminfo = fromMultipleProcLines(memInfo, keys);
        for (DataItem item : meminfo.getKeys()) {
            String value = ((UnicodeString) meminfo.get(item)).getString();
            value = value.substring(0, value.indexOf(' '));
            meminfo.put(item, value);
        }
        return meminfo;
    }

    //Check if the soc implementor is Qualcomm
    private static boolean isImplementorFiftyOne() {
        if (sIsFiftyOne == null) {
            // The result comes only from whether the cached cpuinfo text contains ": 0x51".
            sIsFiftyOne = readProcCpuInfo().contains(": 0x51");
        }
        return sIsFiftyOne;
    }

    //Check if the chipset running on the device is Snapdragon
    private static boolean isSnapChipset() {
        boolean ret = false;
        if (isImplementorFiftyOne()) {
            return true;
        }
        // These are regular expressions matched against the whole board name, where each dot
        // matches any single character. They are tried only when the CPU-info check fails.
        String[] snapdragonTypes = new String[]{".*7.27.*", ".*7.25.*", ".*8.25.*"};
        for (int index = 0; index < snapdragonTypes.length; index++) {
            if (Build.BOARD.matches(snapdragonTypes[index])) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private static String readProcCpuInfo() {
        if (sCachedCpuInfo == null) {
            sCachedCpuInfo = FileUtils.readInternalInfo("/proc/cpuinfo", true);
        }
        return sCachedCpuInfo;
    }

    //Retrieve the storage info
    private static Map getStorageInfo(Context context) {
        Map storageInfo = new Map();
        // "#.##" rounds to at most two decimals, so 12.345678901 is formatted as "12.35".
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        storageInfo.put("encrypted", getStorageDeviceEncrypted(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                File sdcard = Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(sdcard.getAbsolutePath());
                // Bytes are divided by 1000 twice here and once more below, giving decimal
                // gigabytes. For example, 12,345,678,901 bytes gives 12.35.
                double bytesAvailable = (sf.getAvailableBytes() / 1000.0d) / 1000.0d;
                // convertToFloat strips everything except digits and dots from the formatted text
                // before parsing it as a float.
                storageInfo.put("free", convertToFloat(df.format(bytesAvailable / 1000.0d)).floatValue());
            } catch (Exception e) {
                Log.e(LOGTAG, e.getMessage());
            }
        }
        String soType = FileUtils.readInternalInfo("/sys/block/mmcblk0/device/type");
        // mmcblk0 is used only when its type reads "MMC", ignoring case. Otherwise sda is tried,
        // and any non-empty type there is enough.
        if (soType.length() <= 0 || !soType.equalsIgnoreCase("MMC")) {
            soType = FileUtils.readInternalInfo("/sys/block/sda/device/type");
            if (soType.length() > 0) {
                double storageSize = FileUtils.readInternalInfoIntIgnoreMissing("/sys/block/sda/size");
                if (storageSize > 0.0d) {
                    // Size files count 512-byte sectors. For example, 122142720 sectors is
                    // 62537072640 bytes, reported as "62.54 GB".
                    storageSize = ((storageSize * 512.0d) / 1000.0d) / 1000.0d;
                    storageInfo.put("total", df.format(storageSize / 1000.0d) + " GB");
                }
            }
        } else {
            double save_storage_size = FileUtils.readInternalInfoIntIgnoreMissing("/sys/block/mmcblk0/size");
            if (save_storage_size > 0.0d) {
                // Uses the same sector-to-gigabyte conversion as the sda branch, but this value is
                // stored without a " GB" suffix.
                storageInfo.put("total", df.format((((save_storage_size * 512.0d) / 1000.0d) / 1000.0d) / 1000.0d));
            }
        }
        return storageInfo;
    }

    private static boolean getStorageDeviceEncrypted(Context context) {
        // A null context reports unencrypted rather than failing.
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (manager != null) {
                // A storage encryption status of 3 or higher is reported as encrypted.
                return manager.getStorageEncryptionStatus() >= DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
            }
        }
        return false;
    }

    private static Float convertToFloat(String x) {
        // The regex removes every character that is not a digit or a dot, so "12.35" parses to
        // 12.35f.
        return Float.valueOf(x.replaceAll("[^\\d.]", ""));
    }
}
