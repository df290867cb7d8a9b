/*
 * Shows the privacy statement for a pending collection request and records the user's response.
 * onCreate reads the pending request type and finishes at once for null, for THIRD_PARTY or when
 * no cached statement exists. Otherwise it picks a layout through a map: OPTIN gets accept and
 * decline buttons, while OPTOUT and INFORMATION get one close button that counts as accepting. The
 * statement's Title and Body fill the layout and the manager is told the user was notified. A
 * button press reports the choice, reports the notification again and closes the activity.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualcomm.qti.qms.service.telemetry.CollectionRequest.RequestType;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Activity that is responsible for displaying the UI for requesting opt-in and any other
 * telemetry data collection disclosure UI.
 */
public class CollectionRequestActivity extends Activity {
    private static final String LOG_TAG = "TelemetryCollectionRequestActivity";

    /**
     * Filled during construction with method references bound to this instance. It covers every
     * type that survives the checks in onCreate, so the lookup there never returns null.
     */
    private final HashMap<RequestType, Runnable> mDisplayUIMap = createUIMap();

    private CollectionPermissionManager mCollectionMgr;
    private RequestType mRequestType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCollectionMgr = new CollectionPermissionManager(getApplicationContext());
        mRequestType = mCollectionMgr.getCurrentRequestType(CollectionPermissionManager.PENDING_REQUEST_LEVEL_SP_KEY);

        // THIRD_PARTY has no entry in the UI map, so it is rejected together with null.
        if (null == mRequestType || RequestType.THIRD_PARTY == mRequestType) {
            Log.e(LOG_TAG, "Invalid pending request type : " + mRequestType + ".");
            finish();
            return;
        }

        JSONObject contents = mCollectionMgr.getCachedPrivacyStatement();

        if (contents == null) {
            Log.e(LOG_TAG, "No privacy statement to display, exiting.");
            finish();
            return;
        }

        Log.d(LOG_TAG, "displaying notice for " + mRequestType.name());
        // This must run before the findViewById calls below, because the chosen method sets the
        // layout that holds those views.
        mDisplayUIMap.get(mRequestType).run();

        TextView title = findViewById(R.id.privacy_statement_title);
        TextView body = findViewById(R.id.privacy_statement_body);
        body.setMovementMethod(LinkMovementMethod.getInstance());
        // A missing Title or Body key throws, gets logged, and leaves the layout's default text;
        // the link colour and notification steps still run.
        try {
            title.setText(contents.get("Title").toString());
            body.setText(Html.fromHtml(contents.get("Body").toString(), Html.FROM_HTML_MODE_LEGACY));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to get privacy statement components from text. Error: "
                    + e + " Message: " + e.getMessage());
        }
        body.setLinkTextColor(getColor(R.color.colorAccent));
        // The notification is recorded as soon as the statement is shown, even if the user leaves
        // without pressing a button.
        mCollectionMgr.onNotifiedUser(mRequestType);
    }

    /**
     * Start accepts collection and end declines it, passing true or false.
     */
    private void displayDecisionUI() {
        setContentView(R.layout.collection_request_activity);
        Button startButton = findViewById(R.id.button_start);
        startButton.setOnClickListener(button -> updateCollectionPreference(true));
        Button endButton = findViewById(R.id.button_end);
        endButton.setOnClickListener(button -> updateCollectionPreference(false));
    }

    /**
     * The close button passes true, so dismissing a notice counts as approval, and the start
     * button is hidden.
     */
    private void displayNoticeUI() {
        setContentView(R.layout.collection_request_activity);
        Button endButton = findViewById(R.id.button_end);
        endButton.setText(R.string.button_close);
        endButton.setOnClickListener(button -> updateCollectionPreference(true));
        Button startButton = findViewById(R.id.button_start);
        startButton.setVisibility(View.GONE);
    }

    /**
     * The preference is saved before the notification is recorded again and the activity closes.
     */
    private void updateCollectionPreference(boolean value) {
        mCollectionMgr.onPreferenceUpdate(value);
        mCollectionMgr.onNotifiedUser(mRequestType);
        finish();
    }

    private HashMap<RequestType, Runnable> createUIMap() {
        HashMap<RequestType, Runnable> map = new HashMap<>();
        map.put(RequestType.OPTIN, this::displayDecisionUI);
        map.put(RequestType.OPTOUT, this::displayNoticeUI);
        map.put(RequestType.INFORMATION, this::displayNoticeUI);
        return map;
    }
}
