/*
 * Holds a read-only telemetry collection policy (request type, expiration, rate limit, extra
 * flags, a debug-mode flag and a cellular flag) and carries it across Binder as a Parcelable. The
 * shorter constructors chain to the six-argument one with OPTIN as the request type. The Parcel
 * constructor reads fields in the exact order writeToParcel writes them, and CREATOR delegates to
 * it. isEqual compares two policies field by field, optionally skipping debug mode.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.os.Parcel;
import android.os.Parcelable;

public class Policy implements Parcelable {

    public final CollectionRequest.RequestType requestType;
    public final long expirationTime;
    public final long rateLimit;
    public final long extraFlags;
    /**
     * Private with no accessor, so outside code observes it only through parceling and isEqual.
     */
    private final boolean isDebugMode;
    public final boolean allowCellular;


    /**
     * Defaults to debug mode off and cellular disallowed.
     */
    public Policy(long expiration, long rateLimit, long flags) {
        this(expiration, rateLimit, flags, CollectionRequest.RequestType.OPTIN, false, false);
    }

    public Policy(long expiration, long rateLimit, long flags, boolean isDebugMode,
            boolean allowCellular) {
        this(expiration, rateLimit, flags, CollectionRequest.RequestType.OPTIN, isDebugMode,
                allowCellular);
    }

    // The isDebugMode argument is ignored; debug mode can only arrive via a parcel
    public Policy(long expiration, long rateLimit, long flags,
            CollectionRequest.RequestType requestType, boolean isDebugMode, boolean allowCellular) {
        this.expirationTime = expiration;
        this.rateLimit = rateLimit;
        this.extraFlags = flags;
        this.requestType = requestType;
        this.isDebugMode = false;
        this.allowCellular = allowCellular;
    }

    /**
     * Reads three longs, the request-type int, then two bytes, where any nonzero byte becomes
     * true; this order must match writeToParcel.
     */
    public Policy(Parcel in) {
        expirationTime = in.readLong();
        rateLimit = in.readLong();
        extraFlags = in.readLong();
        requestType = CollectionRequest.getRequestTypeForValue(in.readInt(), true);
        isDebugMode = (in.readByte() != 0);
        allowCellular = (in.readByte() != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(expirationTime);
        dest.writeLong(rateLimit);
        dest.writeLong(extraFlags);
        // A null request type is written as OPTIN's value, so null never goes on the wire.
        dest.writeInt((requestType == null) ? CollectionRequest.RequestType.OPTIN.getValue()
                : requestType.getValue());
        dest.writeByte((byte) (isDebugMode ? 1 : 0));
        dest.writeByte((byte) (allowCellular ? 1 : 0));
    }

    public static final Parcelable.Creator<Policy> CREATOR =
            new Parcelable.Creator<Policy>() {
                public Policy createFromParcel(Parcel in) {
                    return new Policy(in);
                }

                public Policy[] newArray(int size) {
                    return new Policy[size];
                }
            };

    /**
     * Returns false for null, and request types are compared with !=. Example: two policies
     * differing only in debug mode give true with compareDebugMode false and false with it true.
     */
    public boolean isEqual(Policy other, boolean compareDebugMode) {
        if (null == other) {
            return false;
        }
        if (expirationTime != other.expirationTime) {
            return false;
        }
        if (rateLimit != other.rateLimit) {
            return false;
        }
        if (extraFlags != other.extraFlags) {
            return false;
        }
        if (requestType != other.requestType) {
            return false;
        }
        if (compareDebugMode && isDebugMode != other.isDebugMode) {
            return false;
        }
        if (allowCellular != other.allowCellular) {
            return false;
        }
        return true;
    }
}
