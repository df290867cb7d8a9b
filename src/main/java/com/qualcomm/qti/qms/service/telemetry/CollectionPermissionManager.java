/*
 * Decides whether telemetry data types may be collected, using request-type levels that
 * DatabaseManager assigns to each data type. Shared preferences hold the highest level the user
 * was notified of, the highest level still pending, and a collection choice. A data type above the
 * notified level is queued in a static pending list, the pending level is raised, and a privacy
 * statement is fetched through ServerLink. The response callback caches the statement and posts a
 * persistent notification, and onNotifiedUser later records the notified level and clears the
 * cache and list. Stored levels are written only through updateRequestType, which never lowers
 * them.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.qualcomm.qti.qms.service.telemetry.common.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CollectionPermissionManager {

    private static final String LOG_TAG = "TelemetryCollectionPermissionManager";

    /**
     * The {requesttype} placeholder is replaced with the enum name of the pending request type in
     * cachePrivacyStatement.
     */
    private final static String BASE_URL = "https://privacy-api.example/ALPHA?request-type={requesttype}";
    /**
     * Fixed ID, so each collection notification replaces the one before it instead of stacking.
     */
    private final static int COLLECTION_NOTIFICATION_ID = -654;

    /**
     * Boolean user choice, read by isCollectionOfDataApproved once a data type's level is covered;
     * reset to the level's default whenever the notified level rises.
     */
    static final String COLLECTION_PREFERENCE_SP_KEY = "COLLECTION.PREFERENCE.SHARED.PREFERENCE.KEY";

    // Keys to store values for the max notified and pending collection request types in shared preferences.
    static final String NOTIFIED_REQUEST_LEVEL_SP_KEY =
            "MAX.NOTIFIED.REQUEST.LEVEL.SHARED.PREFERENCE.KEY";
    static final String PENDING_REQUEST_LEVEL_SP_KEY =
            "PENDING.REQUEST.LEVEL.SHARED.PREFERENCE.KEY";

    private Context mContext;

    private SharedPreferences mSharedPreferences;

    // A list of data types that need to be collected.
    private static List<String> mPendingDataTypes = new ArrayList<>();

    // The most recently downloaded privacy statement.
    private static JSONObject mCachedPrivacyStatement;

    /**
     * On first use this also writes THIRD_PARTY's default approval into the collection preference,
     * because updateRequestType stores that only when the notified level rises.
     */
    public CollectionPermissionManager(Context c) {
        mContext = c;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Start with the lowest possible notified level if none is stored yet.
        updateRequestType(CollectionRequest.RequestType.THIRD_PARTY,
                NOTIFIED_REQUEST_LEVEL_SP_KEY);
    }

    /**
     * Set up the collection permission manager to prepare for collection of provided data type.
     * If the user has already been notified at this level or a higher one, return true.
     * Otherwise record the data type as pending, raise the pending request level and
     * download the privacy statement, after which the user is notified.
     *
     * @param dataType The data type to prepare for collection.
     * @return True if the user was already notified, otherwise whether the privacy statement
     *         was requested.
     */
    public boolean prepareForCollection(String dataType) {
        CollectionRequest.RequestType requestType = getRequestTypeForDataType(dataType);

        Log.d(LOG_TAG, "Preparing for " + dataType);

        if (!requestTypeIsHigherLevelThanCurrent(requestType, NOTIFIED_REQUEST_LEVEL_SP_KEY)) {
            Log.d(LOG_TAG, "User has already been notified at " + requestType);
            return true;
        }

        // Duplicates are skipped. The list is static, so all instances share it until
        // onNotifiedUser clears it, and each call that reaches here requests the statement again.
        if (!(mPendingDataTypes.contains(dataType))) {
            mPendingDataTypes.add(dataType);
        }

        // Raise the pending request level.
        updateRequestType(requestType, PENDING_REQUEST_LEVEL_SP_KEY);

        // Download the privacy statement.
        return cachePrivacyStatement();
    }

    /**
     * Do we allow collection for the provided dataType?
     *
     * Third party collection is always allowed. If we have already notified the user for the
     * type of data collection requested by this dataType, return the stored collection
     * preference.
     *
     * Else, start collection preparation for dataType and return the default collection
     * approval for its request type.
     *
     * @return Whether or not collection of data with type dataType is allowed.
     */
    public boolean isCollectionOfDataApproved(String dataType) {
        CollectionRequest.RequestType requestType = getRequestTypeForDataType(dataType);

        if (requestType == null) {
            Log.e(LOG_TAG, "The request type for " + dataType + " is unknown. Do not collect it.");
            return false;
        }

        if (requestType == CollectionRequest.RequestType.THIRD_PARTY) {
            // Third party collection. Allowed regardless of preference.
            return true;
        }

        // Example: with a stored notified value of 1 and a data type needing value 2, preparation
        // starts and the default for value 2 is returned until the user has been notified.
        if (requestTypeIsHigherLevelThanCurrent(requestType, NOTIFIED_REQUEST_LEVEL_SP_KEY)) {
            // Start preparation for notifying the user
            // and meanwhile use the default approval for this request type.
            prepareForCollection(dataType);
            return CollectionRequest.defaultCollectionApproved(requestType);
        }

        // Reached when the notified level already covers this type; the stored choice is false if
        // it was never written.
        return mSharedPreferences.getBoolean(COLLECTION_PREFERENCE_SP_KEY, false);
    }

    /**
     * Download the privacy statement for the pending request level from the backend server to be
     * cached in memory and then notify the user of data collection needs.
     *
     * @return Whether a request was made to download the privacy statement.
     */
    public boolean cachePrivacyStatement() {
        // Uses the pending level rather than any single data type, so one download covers every
        // queued type.
        CollectionRequest.RequestType requestType =
                getCurrentRequestType(PENDING_REQUEST_LEVEL_SP_KEY);

        if (requestType == null) {
            Log.d(LOG_TAG, "No pending request type to cache a privacy statement for.");
            return false;
        }

        // Construct the URL being requested.
        String url = BASE_URL.replace("{requesttype}", requestType.name());

        // Generate headers to be used including Accept-Language data.
        Map<String, String> headers = generateHeaderForPrivacyStatement();

        ServerLink.ResponseCallbacks responseCallbacks = generatePrivacyStatementCallbacks();

        ServerLink.Request request =
                new ServerLink.Request(url, "GET", headers, null);

        // The request runs asynchronously; the true below means only that it was handed to
        // ServerLink, and the result arrives in the callbacks.
        ServerLink.send(request, responseCallbacks);

        return true;
    }

    /**
     * Re-resolves each pending data type after a configuration change, drops types the database no
     * longer knows, and raises the pending level if a type now needs more. Any raise starts a
     * fresh statement download.
     */
    public void onConfigurationChange() {
        boolean madeUpdate = false;
        DatabaseManager dbM = DatabaseManager.getInstance(mContext);

        Iterator<String> dataTypesIterator = mPendingDataTypes.iterator();
        while (dataTypesIterator.hasNext()) {
            String dataType = dataTypesIterator.next();
            CollectionRequest.RequestType newDataRequestType =
                    dbM.getRequestTypeForDataType(dataType);

            if (newDataRequestType == null) {
                Log.e(LOG_TAG, "Pending data type is not valid, removing: " + dataType);
                // Removing through the iterator avoids a ConcurrentModificationException on the
                // list being walked.
                dataTypesIterator.remove();
            } else if (requestTypeIsHigherLevelThanCurrent(newDataRequestType,
                    PENDING_REQUEST_LEVEL_SP_KEY)) {
                updateRequestType(newDataRequestType, PENDING_REQUEST_LEVEL_SP_KEY);
                madeUpdate = true;
            }
        }

        if (madeUpdate) {
            // We have a newly higher request level, so download a new privacy policy that
            // reflects the new needs.
            cachePrivacyStatement();
        }
    }

    /**
     * Stores the user's choice; turning collection off also deletes optionally collected data
     * through DatabaseManager. The stored levels are left alone.
     */
    void onPreferenceUpdate(boolean collectionAllowed) {
        // Store the collection value.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(COLLECTION_PREFERENCE_SP_KEY, collectionAllowed);
        editor.apply();

        if (!collectionAllowed) {
            // The user has turned off optional data collection,
            // so delete all stored optional data.
            DatabaseManager.getInstance(mContext).clearAllOptionallyCollectedData();
        }
    }

    /**
     * Null until a statement response parses, and null again after onNotifiedUser.
     */
    JSONObject getCachedPrivacyStatement() {
        return mCachedPrivacyStatement;
    }

    /**
     * Called once the user has seen the notice at requestType. It raises the notified level, which
     * also resets the collection preference to that level's default, then drops the cached
     * statement and the shared pending list.
     */
    void onNotifiedUser(CollectionRequest.RequestType requestType) {
        Log.d(LOG_TAG, "Notified user at " + requestType);

        updateRequestType(requestType, NOTIFIED_REQUEST_LEVEL_SP_KEY);
        updateRequestType(CollectionRequest.RequestType.THIRD_PARTY,
                PENDING_REQUEST_LEVEL_SP_KEY);

        // Clear the old privacy policy and pending data, since it's not needed anymore.
        mCachedPrivacyStatement = null;
        mPendingDataTypes.clear();
    }

    /**
     * Passes -1 when the key was never written; callers treat a null result as no recorded level.
     */
    CollectionRequest.RequestType getCurrentRequestType(String key) {
        return CollectionRequest.getRequestTypeForValue(mSharedPreferences.getInt(key, -1),
                false);
    }

    private Map<String, String> generateHeaderForPrivacyStatement() {
        Map<String, String> headers = new HashMap<>();

        LocaleList defaultLocales = LocaleList.getDefault();
        String localeListString = defaultLocales.toLanguageTags();
        String[] localeArray = localeListString.split(",");

        List<String> acceptLanguageOptions = new ArrayList<>();

        // Build an Accept-Language header with decreasing quality values
        float qValue = 1;
        // Splits 1 into (locale count + 1) steps, so an English entry added at the end still gets
        // a positive weight. Example: "fr-FR,de-DE" gives fr-FR;q=1.0, de-DE at about 0.67 and en
        // at about 0.33.
        float decrementValue = 1 / ((float) localeArray.length + 1);

        for (String locale : localeArray) {
            acceptLanguageOptions.add(locale + ";q=" + qValue);
            qValue -= decrementValue;
        }

        // indexOf compares whole Locale objects, so a list holding only a regional English such as
        // en-US still gets a plain en entry.
        if (defaultLocales.indexOf(Locale.ENGLISH) == -1) {
            // Add English if it's not currently present
            acceptLanguageOptions.add("en;q=" + qValue);
        }

        String acceptLanguageValue = TextUtils.join(", ", acceptLanguageOptions);

        Log.d(LOG_TAG, "Generated headers: " + acceptLanguageValue);

        headers.put("Accept-Language", acceptLanguageValue);

        return headers;
    }

    private ServerLink.ResponseCallbacks generatePrivacyStatementCallbacks() {
        return new ServerLink.ResponseCallbacks() {
            @Override
            public void onExceptionReceived(Exception e) {
                Log.e(LOG_TAG, "Exception received while retrieving privacy statement. "
                        + "Error: " + e + " Message: " + e.getMessage());
            }

            @Override
            public void onTaskTimedOut() {
                Log.e(LOG_TAG, "A timeout occurred. But we didn't request one");
            }

            @Override
            public void onResponseReceived(ServerLink.Response r) {
                // If the body does not parse, the previous cache is kept and no notification is
                // posted.
                try {
                    // Create the JSON object and notify the user if necessary.
                    mCachedPrivacyStatement = new JSONObject(r.getResponseBody());
                    notifyUserOfCollectionIfNeeded();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to get JSON from response. Exception: " + e
                            + " Message: " + e.getMessage());
                }
            }

        };
    }

    private CollectionRequest.RequestType getRequestTypeForDataType(String dataType) {
        DatabaseManager dbM = DatabaseManager.getInstance(mContext);
        return dbM.getRequestTypeForDataType(dataType);
    }

    /**
     * True when the stored level is absent or strictly below requestType; a null requestType is
     * never higher. Example: with 1 stored, a request for 2 gives true and a request for 1 gives
     * false.
     */
    private boolean requestTypeIsHigherLevelThanCurrent(CollectionRequest.RequestType requestType,
                                                        String requestLevelKey) {
        if (requestType == null) {
            // Invalid request type
            return false;
        }

        CollectionRequest.RequestType currentRequestType = getCurrentRequestType(requestLevelKey);

        return currentRequestType == null
                || currentRequestType.getValue() < requestType.getValue();
    }

    /**
     * Only ever raises a stored level. Raising the notified level also overwrites the collection
     * preference with the new level's default, so a choice made at a lower level does not carry
     * over.
     */
    private void updateRequestType(CollectionRequest.RequestType requestType, String key) {
        if (!requestTypeIsHigherLevelThanCurrent(requestType, key)) {
            // Provided requestType is lower or the same as the recorded value.
            return;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, requestType.getValue());

        if (key.equals(NOTIFIED_REQUEST_LEVEL_SP_KEY)) {
            // Only update collection preference if updating an already notified level.
            // We won't update it for pending values.
            editor.putBoolean(COLLECTION_PREFERENCE_SP_KEY,
                    CollectionRequest.defaultCollectionApproved(requestType));
        }

        editor.apply();
    }

    /**
     * Runs from the statement callback. Nothing is posted when the pending level is absent or
     * THIRD_PARTY, or when the notification manager or the notification cannot be obtained.
     */
    private void notifyUserOfCollectionIfNeeded() {
        CollectionRequest.RequestType pendingRequestType =
                getCurrentRequestType(PENDING_REQUEST_LEVEL_SP_KEY);

        if (pendingRequestType == null
                || pendingRequestType == CollectionRequest.RequestType.THIRD_PARTY) {
            // We're on the default value, so no need to notify the user.
            return;
        }

        NotificationManager nm =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null) {
            Log.e(LOG_TAG, "Notification manager is null, no way to notify user.");
            return;
        }

        Notification notification = buildCollectionNotification(pendingRequestType);

        if (notification == null) {
            Log.e(LOG_TAG, "Failed to build notification.");
            return;
        }

        Log.d(LOG_TAG, "Notifying user of " + pendingRequestType.name() + " collection.");


        updateRequestType(pendingRequestType, PENDING_REQUEST_LEVEL_SP_KEY);

        // Flag: FLAG_ONGOING_EVENT
        // Prevents the notification from being dismissed or cleared.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // Flag: FLAG_NO_CLEAR
        // Doesn't disappear when the user presses the 'Clear all' button.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Flag: FLAG_ONLY_ALERT_ONCE - Alert only the first time the notification is posted.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        // Flag: FLAG_AUTO_CANCEL - Disappear when the user interacts with the notification.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The notified level is left unchanged here and is raised only when onNotifiedUser is
        // called.
        nm.notify(COLLECTION_NOTIFICATION_ID, notification);
    }

    /**
     * Returns null when there is no request type or no launch intent for this app; tapping the
     * notification opens the app's launcher activity.
     */
    private Notification buildCollectionNotification(CollectionRequest.RequestType requestType) {
        if (requestType == null) {
            Log.e(LOG_TAG, "Provided request type is null, cannot build a notification.");
            return null;
        }

        // Set up the intent for opening the 'main' activity.
        Intent intent = mContext.getPackageManager().
                getLaunchIntentForPackage(mContext.getPackageName());

        if (intent == null) {
            Log.e(LOG_TAG, "Failed to get intent for collection request activity.");
            return null;
        }

        // Wrap the launch intent in a pending intent.
        PendingIntent openActivityPendingIntent =
                PendingIntent.getActivity(mContext, 0, intent,
                        Intent.FLAG_ACTIVITY_NEW_TASK);

        // OPTIN gets the actionable-request title; every other level gets the notice-of-collection
        // title.
        String contentTitle = (requestType == CollectionRequest.RequestType.OPTIN) ?
                mContext.getString(R.string.actionable_collection_request) :
                mContext.getString(R.string.notice_of_collection);

        String contentText =
                mContext.getString(R.string.notification_collection_more_details);

        Notification.Builder builder =
                new Notification.Builder(mContext)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setVibrate(new long[0])
                        .setContentIntent(openActivityPendingIntent)
                        .setAutoCancel(true);

        return builder.build();
    }
}
