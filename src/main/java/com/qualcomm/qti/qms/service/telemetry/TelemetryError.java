/*
 * Parcelable wrapper around one int error code whose expected values are the constants from 0 to 9
 * declared here. It is written to and read from a Parcel as exactly one int, so both ends must
 * agree on these numbers.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.os.Parcel;
import android.os.Parcelable;

public class TelemetryError implements Parcelable {
    public static final int CALLER_UNAUTHORIZED          = 0;
    public static final int POLICY_NOT_INITIALIZED       = 1;
    public static final int POLICY_ALREADY_INITIALIZED   = 2;
    public static final int POLICY_SETTING_ERROR         = 3;
    public static final int SERVICE_TYPE_NOT_SUPPORTED   = 4;
    public static final int INVALID_CALLBACK             = 5;
    public static final int CALLBACK_REGISTRATION_FAILED = 6;
    public static final int CALLBACK_NOT_FOUND           = 7;
    public static final int ERROR_SETTING_CERT           = 8;
    public static final int INTERNAL_ERROR               = 9;

    public int err;

    /**
     * Delegates to readFromParcel so that CREATOR and reuse of an existing instance share one
     * parcel layout.
     */
    protected TelemetryError(Parcel in) {
        readFromParcel(in);
    }

    public TelemetryError() { }

    public static final Creator<TelemetryError> CREATOR = new Creator<TelemetryError>() {
        @Override
        public TelemetryError createFromParcel(Parcel in) {
            return new TelemetryError(in);
        }

        @Override
        public TelemetryError[] newArray(int size) {
            return new TelemetryError[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(err);
    }

    public void readFromParcel(Parcel in) {
        err = in.readInt();
    }
}
