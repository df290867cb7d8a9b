/*
 * An immutable status record, holding a transmission status code and the most recent transmission
 * time, that can cross process boundaries as a Parcelable. The status codes fall into groups: 0x10
 * to 0x12 are upload outcomes, and 0x20 and 0x40 stand apart as busy and shutdown.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.os.Parcel;
import android.os.Parcelable;

public final class TransmissionStatus implements Parcelable {
    public static final int STATUS_COMPLETED = 0x10;
    public static final int STATUS_QUEUED = 0x11;
    public static final int STATUS_FAILURE = 0x12;
    public static final int STATUS_BUSY = 0x20;
    public static final int STATUS_SHUTDOWN = 0x40;

    /*
     * Transmission status code. (Successfully Uploaded, Queued, Failed to upload)
     */
    public final int transmissionStatusCode;

    /**
     * Most recent transmission time to Upload Telemetry data
     */
    public final long mostRecentTransmissionTime;
    
    public TransmissionStatus(int transmissionStatusCode, long mostRecentTransmissionTime) {
        super();
        this.transmissionStatusCode = transmissionStatusCode;
        this.mostRecentTransmissionTime = mostRecentTransmissionTime;
    }
    
    /**
     * Reads the int code and then the long time, in the same order writeToParcel writes them.
     * Changing one order without the other corrupts both fields.
     */
    public TransmissionStatus(Parcel in) {
        transmissionStatusCode = in.readInt();
        mostRecentTransmissionTime = in.readLong();
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(transmissionStatusCode);
        dest.writeLong(mostRecentTransmissionTime);
    }
    
    /**
     * Android looks up this static CREATOR field by name to rebuild instances and arrays from a
     * parcel.
     */
    public static final Parcelable.Creator<TransmissionStatus> CREATOR
        = new Parcelable.Creator<TransmissionStatus>() {
            public TransmissionStatus createFromParcel(Parcel in) {
                return new TransmissionStatus(in);
            }
            
            public TransmissionStatus[] newArray(int size) {
                return new TransmissionStatus[size];
            }
        };
        
        /**
         * Query transmission status code from this class instance
         */
        public int getTransmissionStatusCode(){
            return this.transmissionStatusCode;
        }
        
        /**
         * Query most recent transmission time from this class instance
         */
        public long getMostRecentTransmissionTime(){
            return this.mostRecentTransmissionTime;
        }
        
}
