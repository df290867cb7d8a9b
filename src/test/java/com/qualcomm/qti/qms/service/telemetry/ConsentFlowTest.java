/*
 * Opens the consent screens, CollectionRequestActivity and CollectionPreferencesActivity, under a
 * given pending request level. The tests check the text they show, their buttons, and the
 * preferences or data each button changes. pending() stores the level and puts a privacy statement
 * into CollectionPermissionManager's static cache, so the screens show it without a server. Only
 * the locale test starts stub servers, and it expects the cached statement to be replaced.
 */
package com.qualcomm.qti.qms.service.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import stubs.Host;
import stubs.HostRunner;
import stubs.StubServers;

/** The consent screens, opened from the app's own manifest and resources. */
@RunWith(HostRunner.class)
public class ConsentFlowTest {

    /**
     * Sets the pending request level, then overwrites the static statement cache by reflection,
     * with null as the target for the static field.
     */
    private void pending(CollectionRequest.RequestType type) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt(CollectionPermissionManager.PENDING_REQUEST_LEVEL_SP_KEY,
                        type.getValue()).commit();
        Field cached = CollectionPermissionManager.class.getDeclaredField("mCachedPrivacyStatement");
        cached.setAccessible(true);
        cached.set(null, new JSONObject("{\"Title\":\"Our statement\",\"Body\":\"<b>We collect</b>\"}"));
    }

    @Test
    public void optInAllowRecordsApproval() throws Exception {
        pending(CollectionRequest.RequestType.OPTIN);
        CollectionRequestActivity activity =
                Robolectric.buildActivity(CollectionRequestActivity.class).setup().get();
        assertEquals("Our statement",
                ((TextView) activity.findViewById(R.id.privacy_statement_title)).getText().toString());
        assertEquals("We collect",
                ((TextView) activity.findViewById(R.id.privacy_statement_body)).getText().toString());
        ((Button) activity.findViewById(R.id.button_start)).performClick();
        // Clicking button_start finishes the activity and stores approval; getBoolean defaults to
        // false, so the check fails if nothing was written.
        assertTrue(activity.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(CollectionPermissionManager.COLLECTION_PREFERENCE_SP_KEY, false));
    }

    @Test
    public void optInDenyRecordsRefusalAndDeletesOptionalData() throws Exception {
        Host.newProcess();
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // The same policy values as DatabaseManagerTest, so hasDataToSend sees the stored packet.
        Policy policy = new Policy(60000, 10, 0);
        java.util.HashMap<String, Policy> policies = new java.util.HashMap<>();
        policies.put("T_1", policy);
        db.updatePolicies(policies);
        assertTrue(db.storeData(new DataParams("T_1", "a.b", new byte[] {1}, false)));
        // Confirms that the packet is pending before the refusal.
        assertTrue(db.hasDataToSend("T_1", policy, false));
        pending(CollectionRequest.RequestType.OPTIN);
        CollectionRequestActivity activity =
                Robolectric.buildActivity(CollectionRequestActivity.class).setup().get();
        ((Button) activity.findViewById(R.id.button_end)).performClick();
        // Clicking button_end is the refusal. The default of true means the check passes only if
        // false was actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(CollectionPermissionManager.COLLECTION_PREFERENCE_SP_KEY, true));
        // The refusal must delete the optionally collected packet of T_1.
        assertFalse(db.hasDataToSend("T_1", policy, false));
        Host.newProcess();
    }

    @Test
    public void noticeShowsOnlyClose() throws Exception {
        pending(CollectionRequest.RequestType.INFORMATION);
        CollectionRequestActivity activity =
                Robolectric.buildActivity(CollectionRequestActivity.class).setup().get();
        Button end = activity.findViewById(R.id.button_end);
        // For an INFORMATION notice, the end button is relabelled Close and the start button is
        // hidden.
        assertEquals(activity.getString(R.string.button_close), end.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.button_start).getVisibility());
    }

    @Test
    public void preferencesShowSwitchAndClearButton() throws Exception {
        pending(CollectionRequest.RequestType.OPTIN);
        // The request screen is opened first, and then the preferences screen.
        Robolectric.buildActivity(CollectionRequestActivity.class).setup();
        CollectionPreferencesActivity activity =
                Robolectric.buildActivity(CollectionPreferencesActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preference_text).getVisibility());
        assertFalse(activity.findViewById(R.id.clear_data_button) == null);
    }

    @Test
    public void localeChangeFetchesStatementAndNotifies() throws Exception {
        StubServers servers = new StubServers(Files.createTempDirectory("reports"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            pending(CollectionRequest.RequestType.OPTIN);
            // Limiting the broadcast to the app's own package delivers it to the app's receiver.
            app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED).setPackage(app.getPackageName()));
            Host.settle();
            // Exactly one notification is expected after the locale change.
            assertEquals(1, Shadows.shadowOf(app.getSystemService(NotificationManager.class)).size());
            CollectionRequestActivity activity =
                    Robolectric.buildActivity(CollectionRequestActivity.class).setup().get();
            // The title differs from the injected "Our statement", so the cached statement was
            // replaced by one from the stub server.
            assertEquals("Privacy statement (OPTIN)", ((TextView) activity.findViewById(
                    R.id.privacy_statement_title)).getText().toString());
        } finally {
            servers.stop();
        }
    }

    @Test
    public void clearDataClearsAppData() throws Exception {
        pending(CollectionRequest.RequestType.OPTIN);
        CollectionPreferencesActivity activity =
                Robolectric.buildActivity(CollectionPreferencesActivity.class).setup().get();
        activity.findViewById(R.id.clear_data_button).performClick();
        // The ActivityManager shadow records that clearing the application's user data was
        // requested.
        assertTrue(Shadows.shadowOf(activity.getSystemService(ActivityManager.class))
                .isApplicationUserDataCleared());
    }
}
