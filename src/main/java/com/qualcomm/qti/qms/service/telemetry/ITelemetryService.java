/*
 * Carries the four per-client telemetry calls over Binder: the client-side Proxy writes each call
 * into a Parcel, and Stub.onTransact decodes it and calls the service's implementation. Each
 * handled reply holds, in order, the no-exception header, the call's result, a presence flag, and
 * the TelemetryError that the implementation filled in. The Proxy reads the result first and the
 * error second, then recycles the reply. Stub and Proxy agree only through DESCRIPTOR and the
 * TRANSACTION_ constants, so both ends must use the same values.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/*
 * The per-client telemetry service that ITelemetryServiceManager hands out for a telemetry id.
 */
public interface ITelemetryService extends IInterface {
    /**
     * Returns true when the packet is accepted; on false, errorOut.err holds the reason, and
     * through the Proxy it is copied from the reply.
     */
    boolean sendData(DataParams data, TelemetryError errorOut) throws RemoteException;

    /**
     * The package name and the certificate bytes travel in that order, which is the order Stub
     * reads them.
     */
    boolean setCertificate(String packageName, byte[] certificate, TelemetryError errorOut)
            throws RemoteException;

    /**
     * May return null; the reply then carries a 0 flag instead of a parcelled status.
     */
    TransmissionStatus getTransmissionStatus(String dataType, TelemetryError errorOut)
            throws RemoteException;

    /* The callback JSON published for the data type after its last upload, or null. */
    String getCallbackData(String dataType, TelemetryError errorOut) throws RemoteException;


    /**
     * Server side: a subclass supplies the four methods, and onTransact turns each incoming
     * transaction into one call on them.
     */
    abstract class Stub extends Binder implements ITelemetryService {
        /**
         * The Proxy writes this as the interface token and the Stub checks it with
         * enforceInterface, so a parcel sent for another interface is rejected before any argument
         * is read.
         */
        private static final String DESCRIPTOR =
                "com.qualcomm.qti.qms.service.telemetry.ITelemetryService";
        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION, and the client and the service
         * must number them alike, or a call reaches the wrong method.
         */
        static final int TRANSACTION_sendData = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setCertificate = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getTransmissionStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getCallbackData = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return this
            // object, so asInterface in the same process calls it directly with no parcelling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a local object of this interface is returned as it is, and any other
         * binder is wrapped in a Proxy.
         */
        public static ITelemetryService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITelemetryService) {
                return (ITelemetryService) iin;
            }
            return new ITelemetryService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // A new error object for each transaction, so a reply reports only the error of its
            // own call.
            TelemetryError errorOut = new TelemetryError();
            switch (code) {
                // Returns before the error block at the end, so this reply holds only the
                // descriptor string.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendData: {
                    data.enforceInterface(DESCRIPTOR);
                    // The 0 or 1 flag written by the Proxy decides whether a DataParams follows;
                    // on 0 the implementation receives null.
                    DataParams params = (data.readInt() != 0)
                            ? DataParams.CREATOR.createFromParcel(data) : null;
                    boolean result = sendData(params, errorOut);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_setCertificate: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    // createByteArray gives null when the sender wrote a null array, so the
                    // certificate can reach setCertificate as null.
                    byte[] certificate = data.createByteArray();
                    boolean result = setCertificate(packageName, certificate, errorOut);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_getTransmissionStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    TransmissionStatus result = getTransmissionStatus(data.readString(), errorOut);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        // Written only after a 1 flag, which the Proxy checks before it calls
                        // TransmissionStatus.CREATOR.
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                }
                case TRANSACTION_getCallbackData: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getCallbackData(data.readString(), errorOut);
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                default:
                    // Unknown codes go to Binder's default handling and skip the error block
                    // below.
                    return super.onTransact(code, data, reply, flags);
            }
            // Every handled call ends with flag 1 and the error, so the Proxy's readError always
            // finds an error object in replies from this Stub.
            reply.writeInt(1);
            errorOut.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            return true;
        }

        private static class Proxy implements ITelemetryService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /* Sends the request that write put in _data and returns the reply for the caller. */
            private Parcel call(int code, Parcel _data) throws RemoteException {
                // Ownership: _data is always recycled here; on an exception the reply is recycled
                // as well and the exception is rethrown, otherwise the caller gets the reply and
                // must recycle it, which readError does. readException rethrows an exception that
                // the service side wrote into the reply.
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    _data.recycle();
                }
                return _reply;
            }

            /**
             * Builds a request of the token plus one string; setCertificate appends its byte array
             * after it.
             */
            private static Parcel request(String arg) {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(arg);
                return _data;
            }

            private static void readError(Parcel _reply, TelemetryError errorOut) {
                // The error follows a flag, matching the Stub's writeInt(1) before errorOut.
                if (0 != _reply.readInt()) {
                    errorOut.readFromParcel(_reply);
                }
                // Recycles the reply, so it must be the last read of each call.
                _reply.recycle();
            }

            @Override
            public boolean sendData(DataParams params, TelemetryError errorOut)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                if (params != null) {
                    _data.writeInt(1);
                    params.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                Parcel _reply = call(Stub.TRANSACTION_sendData, _data);
                // The result precedes the error in the reply and readError recycles the parcel, so
                // the result has to be read first.
                boolean _result = (0 != _reply.readInt());
                readError(_reply, errorOut);
                return _result;
            }

            @Override
            public boolean setCertificate(String packageName, byte[] certificate,
                    TelemetryError errorOut) throws RemoteException {
                Parcel _data = request(packageName);
                _data.writeByteArray(certificate);
                Parcel _reply = call(Stub.TRANSACTION_setCertificate, _data);
                boolean _result = (0 != _reply.readInt());
                readError(_reply, errorOut);
                return _result;
            }

            @Override
            public TransmissionStatus getTransmissionStatus(String dataType,
                    TelemetryError errorOut) throws RemoteException {
                Parcel _reply = call(Stub.TRANSACTION_getTransmissionStatus, request(dataType));
                // A 0 flag means the service returned null.
                TransmissionStatus _result = (0 != _reply.readInt())
                        ? TransmissionStatus.CREATOR.createFromParcel(_reply) : null;
                readError(_reply, errorOut);
                return _result;
            }

            @Override
            public String getCallbackData(String dataType, TelemetryError errorOut)
                    throws RemoteException {
                Parcel _reply = call(Stub.TRANSACTION_getCallbackData, request(dataType));
                // The string can be null when the service had no callback data.
                String _result = _reply.readString();
                readError(_reply, errorOut);
                return _result;
            }
        }
    }
}
