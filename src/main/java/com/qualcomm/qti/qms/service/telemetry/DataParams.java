/*
 * Carries one telemetry payload across a Parcel: a data type, the sending package, the raw bytes
 * and an urgency flag. writeToParcel and the Parcel constructor must keep the same order: two
 * strings, a byte count, the byte array, then the flag as one byte. CREATOR rebuilds instances
 * through the Parcel constructor.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * DataParams includes the parameters used to send telemetry data.
 */
public final class DataParams implements Parcelable {
    public final String dataType;
    public final String packageName;
    public final byte[] data;
    public final boolean transmitImmediately;


    /**
     * Create a DataParams object.
     *
     * @param type      The dataType used to describe the data for data routing.
     * @param sender    The name of the package that is sending the data.
     * @param inData    The data to be sent.
     * @param isUrgent  Indicates if data should be sent immediately.
     */
    public DataParams(String type,
               String sender,
               byte[] inData,
               boolean isUrgent) {

        dataType = type;
        packageName = sender;
        data = inData;
        transmitImmediately = isUrgent;
    }

    public DataParams(Parcel in) {
        dataType = in.readString();
        packageName = in.readString();

        int dataLength = in.readInt();
        // The count is checked before allocating, so a negative or oversized value throws
        // BadParcelableException. Example: a count of 100 with only 40 bytes left is rejected.
        if (dataLength < 0 || dataLength > in.dataAvail()) {
            throw new BadParcelableException("Invalid data length: " + dataLength);
        }
        data = new byte[dataLength];
        // readByteArray reads the length prefix that writeByteArray wrote and throws if it differs
        // from the array's size.
        in.readByteArray(data);
        // Any nonzero byte reads back as true.
        transmitImmediately = (in.readByte() != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dataType);
        dest.writeString(packageName);
        // This extra count, ahead of the array's own length prefix, is the value the Parcel
        // constructor checks before allocating.
        dest.writeInt(data.length);
        dest.writeByteArray(data);
        dest.writeByte((byte) (transmitImmediately ? 1 : 0));
    }

    public static final Creator<DataParams> CREATOR = new Creator<DataParams>() {
        @Override
        public DataParams createFromParcel(Parcel in) {
            return new DataParams(in);
        }

        @Override
        public DataParams[] newArray(int size) {
            return new DataParams[size];
        }
    };

}
