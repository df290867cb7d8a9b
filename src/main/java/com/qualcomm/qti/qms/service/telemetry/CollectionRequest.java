/*
 * Maps the four data collection request types to and from their names and integer levels, and
 * decides which types allow collection without an explicit yes. A lookup that fails returns OPTIN
 * when the caller asks for a default and null otherwise.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.util.Log;

import java.util.Locale;

/**
 * Contains defines related to a collection request.
 */
public class CollectionRequest {
    private static final String LOG_TAG = "CollectionRequest";

    /**
     * RequestType enum represents the expected data collection policy types.
     */
    public enum RequestType {
        THIRD_PARTY(0),
        INFORMATION(5),
        OPTOUT(10),
        OPTIN(15);
        /**
         * The integer level for each type; the four levels are 0, 5, 10 and 15, in declaration
         * order.
         */
        private int mValue = 0;

        RequestType(int value) {
            mValue = value;
        }

        int getValue() {
            return mValue;
        }
    }

    /**
     * Converts a String that contains the name of a RequestType to
     * an instance of the RequestType.
     *
     * @param name                 The name of the RequestType to convert.
     * @param returnDefaultOnError Whether OPTIN is returned when no RequestType matches.
     * @return                     The RequestType that is represented by the
     * provided name; if none matches, OPTIN or null depending on returnDefaultOnError.
     */
    public static RequestType getRequestTypeForName(String name, boolean returnDefaultOnError) {
        RequestType requestType;
        try {
            // Matching ignores case, so "optout" gives OPTOUT; a null name throws inside
            // toUpperCase and is caught below like any unknown name.
            requestType = RequestType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            requestType = null;
            Log.e(LOG_TAG, "Failed to find a RequestType for the name " + name
                    + ". Error: " + e.getMessage());
            if (returnDefaultOnError) {
                requestType = RequestType.OPTIN;
            }
        }
        return requestType;
    }

    static RequestType getRequestTypeForValue(int value, boolean returnDefaultOnError) {
        RequestType requestType;
        // These cases mirror the enum levels. Example: 7 matches no case and gives null, or OPTIN
        // when returnDefaultOnError is true.
        switch (value) {
            case 0:
                requestType = RequestType.THIRD_PARTY;
                break;
            case 5:
                requestType = RequestType.INFORMATION;
                break;
            case 10:
                requestType = RequestType.OPTOUT;
                break;
            case 15:
                requestType = RequestType.OPTIN;
                break;
            default:
                requestType = null;
                if (returnDefaultOnError) {
                    requestType = RequestType.OPTIN;
                }
                break;
        }
        return requestType;
    }


    /**
     * THIRD_PARTY, INFORMATION and OPTOUT approve collection by default; only OPTIN returns false.
     * A null type throws NullPointerException at the switch.
     */
    static boolean defaultCollectionApproved(RequestType type) {
        switch (type) {
            case THIRD_PARTY:
            case INFORMATION:
            case OPTOUT:
                return true;
            case OPTIN:
            default:
                break;
        }
        return false;
    }
}
