/*
 * Shows the user's data collection preference screen and a button that wipes all of the app's user
 * data. The activity and its nested fragment each ask CollectionPermissionManager for the highest
 * request type the user was notified of. Only for OPTIN or OPTOUT does the fragment build one
 * switch bound to the collection preference key. For any other type the activity hides the
 * fragment and, unless the type is INFORMATION, also hides the title text. The fragment listens
 * for preference changes so that the switch follows values written elsewhere.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualcomm.qti.qms.service.telemetry.CollectionRequest.RequestType;

import java.util.Objects;

/**
 * Activity that is responsible for displaying the opted-in collection preference.
 */
public class CollectionPreferencesActivity extends PreferenceActivity {
    private static final String LOG_TAG = "TelemetryCollectionPreferenceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_preference_activity);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView title = findViewById(R.id.preference_text);
        // LinkMovementMethod makes any links in the title text clickable.
        title.setMovementMethod(LinkMovementMethod.getInstance());

        CollectionPermissionManager collectionMgr = new CollectionPermissionManager(this);
        RequestType notifiedRequestType = collectionMgr
                .getCurrentRequestType(CollectionPermissionManager.NOTIFIED_REQUEST_LEVEL_SP_KEY);

        // Hide the preference fragment unless the user was notified of an opt-in or opt-out request.
        if (notifiedRequestType != RequestType.OPTIN
                && notifiedRequestType != RequestType.OPTOUT) {
            // In this case the fragment's own onCreate returns before setting a preference screen,
            // so hiding it keeps an empty fragment off the screen.
            Fragment preferences = getFragmentManager()
                    .findFragmentById(R.id.preference_fragment);
            getFragmentManager().beginTransaction().hide(preferences).commit();
            // Example: INFORMATION hides only the fragment and keeps the title, while THIRD_PARTY
            // or a null type hides both.
            if (notifiedRequestType != RequestType.INFORMATION) {
                title.setVisibility(View.GONE);
            }
        }

        Button button = findViewById(R.id.clear_data_button);
        button.setOnClickListener((View v) -> clearData());
    }

    /**
     * Wipes all of this app's stored data, including the shared preferences that hold the
     * collection switch; nothing happens when the activity service is unavailable.
     */
    private void clearData() {
        // Call clearApplicationUserData to clear all data for the application.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null) {
            Log.d(LOG_TAG, "Clearing app data.");
            am.clearApplicationUserData();
        }
    }

    /**
     * Builds its preference screen in code instead of from XML, so the switch exists only for the
     * OPTIN and OPTOUT cases.
     */
    public static class CollectionPreferenceFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            CollectionPermissionManager collectionMgr = new CollectionPermissionManager(
                    getContext());
            RequestType notifiedRequestType = collectionMgr
                    .getCurrentRequestType(CollectionPermissionManager.NOTIFIED_REQUEST_LEVEL_SP_KEY);

            // Returning here skips registering the listener, so the change callback below never
            // runs for a fragment without a switch.
            if (notifiedRequestType != RequestType.OPTIN
                    && notifiedRequestType != RequestType.OPTOUT) {
                return;
            }

            PreferenceManager manager = getPreferenceManager();
            SharedPreferences sharedPreference = manager.getSharedPreferences();
            PreferenceScreen preferenceScreen = manager.createPreferenceScreen(getContext());
            sharedPreference.registerOnSharedPreferenceChangeListener(this);

            setPreferenceScreen(preferenceScreen);

            // The key ties the switch to the stored value, and setChecked shows that value, which
            // is false when nothing has been stored yet.
            SwitchPreference preference = new SwitchPreference(preferenceScreen.getContext());
            preference.setKey(CollectionPermissionManager.COLLECTION_PREFERENCE_SP_KEY);
            preference.setTitle(R.string.collection_preference_title);
            preference.setSummary(R.string.collection_preference_switch_summary);
            preference.setChecked(sharedPreference.getBoolean(CollectionPermissionManager.COLLECTION_PREFERENCE_SP_KEY,
                    false));

            preferenceScreen.addPreference(preference);
        }

        /**
         * Unregisters the listener registered in onCreate, so the shared preferences stop calling
         * back into a destroyed fragment.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            // Don't forget to unregister the SharedPreferenceChangedListener
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Objects.equals tolerates a null key, so such a change is simply ignored.
            if (Objects.equals(key, CollectionPermissionManager.COLLECTION_PREFERENCE_SP_KEY)) {
                PreferenceScreen preferences = getPreferenceScreen();
                SwitchPreference preference =
                        (SwitchPreference) preferences.findPreference(key);
                // The switch is refreshed from the stored boolean, which again defaults to false
                // when missing.
                if (preference != null) {
                    preference.setChecked(sharedPreferences.getBoolean(key, false));
                }
            }
        }
    }
}
