/*
 * Defines a Binder IPC contract for getting a telemetry service handle and for setting or changing
 * a per-consumer Policy, with a Stub for the serving side and a Proxy for callers. A caller
 * obtains an instance from asInterface, which returns the local object when in-process or wraps a
 * remote IBinder in a Proxy. Each Proxy method writes the interface token, the consumer identifier
 * and, for the policy calls, a presence flag plus the Policy, then transacts. Stub.onTransact
 * reads those fields in the same order, runs the implementation and writes back the result
 * followed by a flagged TelemetryError, so both sides must agree on field order and transaction
 * codes.
 */
package com.qualcomm.qti.qms.service.telemetry;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ITelemetryServiceManager extends IInterface {
    /**
     * Across IPC the errorOut passed in is filled from the reply rather than replaced, so callers
     * must pass a non-null instance to receive error details.
     */
    ITelemetryService getTelemetryService(String consumerIdentifier, TelemetryError errorOut)
            throws RemoteException;

    /**
     * Both policy calls report success as a boolean and fill errorOut the same way; a null policy
     * crosses IPC as a zero flag and arrives as null.
     */
    boolean initPolicy(String consumerIdentifier, Policy policy, TelemetryError errorOut)
            throws RemoteException;

    boolean updatePolicy(String consumerIdentifier, Policy policy, TelemetryError errorOut)
            throws RemoteException;


    /**
     * Subclasses implement the three interface methods, and this base class decodes incoming
     * transactions into calls on them.
     */
    abstract class Stub extends Binder implements ITelemetryServiceManager {
        /**
         * Every Proxy call writes this string as the interface token and onTransact checks it with
         * enforceInterface, so both sides need the identical value.
         */
        private static final String DESCRIPTOR =
                "com.qualcomm.qti.qms.service.telemetry.ITelemetryServiceManager";
        /**
         * Codes are positional from FIRST_CALL_TRANSACTION, so reordering or inserting one breaks
         * peers built against these values.
         */
        static final int TRANSACTION_getTelemetryService = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_initPolicy = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_updatePolicy = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITelemetryServiceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local Stub is returned directly so calls skip parceling; any other binder gets a
            // new Proxy on each call.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITelemetryServiceManager) {
                return (ITelemetryServiceManager) iin;
            }
            return new ITelemetryServiceManager.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            boolean succeeded;
            String consumerIdentifier;
            switch (code) {
                // This is the framework's descriptor query and needs no interface check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getTelemetryService: {
                    // A token that does not match DESCRIPTOR is rejected here, before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    consumerIdentifier = data.readString();
                    // A fresh TelemetryError is created for the implementation to fill, because
                    // the request carries no error data from the caller.
                    TelemetryError errorOut = new TelemetryError();
                    ITelemetryService result = getTelemetryService(consumerIdentifier, errorOut);
                    // Reply order is the no-exception header, the service binder or null, then
                    // flag 1 and the parcelled error; Proxy.getTelemetryService reads in exactly
                    // this order.
                    reply.writeNoException();
                    reply.writeStrongBinder((result != null) ? result.asBinder() : null);
                    if (errorOut != null) {
                        reply.writeInt(1);
                        errorOut.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_initPolicy: {
                    data.enforceInterface(DESCRIPTOR);
                    consumerIdentifier = data.readString();
                    Policy policy;
                    // A zero int means the caller passed a null Policy; otherwise the Policy
                    // fields follow and are rebuilt through Policy.CREATOR.
                    if (data.readInt() != 0) {
                        policy = Policy.CREATOR.createFromParcel(data);
                    } else {
                        policy = null;
                    }
                    TelemetryError errorOut = new TelemetryError();
                    succeeded = initPolicy(consumerIdentifier, policy, errorOut);
                    reply.writeNoException();
                    // The result goes out as an int ahead of the error block, matching the read
                    // order in Proxy.initPolicy.
                    reply.writeInt((succeeded) ? 1 : 0);
                    if (errorOut != null) {
                        reply.writeInt(1);
                        errorOut.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_updatePolicy: {
                    data.enforceInterface(DESCRIPTOR);
                    consumerIdentifier = data.readString();
                    Policy policy;
                    if (data.readInt() != 0) {
                        policy = Policy.CREATOR.createFromParcel(data);
                    } else {
                        policy = null;
                    }
                    TelemetryError errorOut = new TelemetryError();
                    succeeded = updatePolicy(consumerIdentifier, policy, errorOut);
                    reply.writeNoException();
                    reply.writeInt((succeeded) ? 1 : 0);
                    if (errorOut != null) {
                        reply.writeInt(1);
                        errorOut.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Marshals each call into a Parcel and sends it to the remote binder held in mRemote.
         */
        private static class Proxy implements ITelemetryServiceManager {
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

            @Override
            public ITelemetryService getTelemetryService(String consumerIdentifier,
                    TelemetryError errorOut) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ITelemetryService _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(consumerIdentifier);
                    mRemote.transact(Stub.TRANSACTION_getTelemetryService, _data, _reply, 0);
                    // A service-side exception written into the reply is rethrown here, before any
                    // result is read.
                    _reply.readException();
                    // The returned binder is wrapped as a service object, or becomes null if the
                    // service returned none.
                    _result = ITelemetryService.Stub.asInterface(_reply.readStrongBinder());
                    // A nonzero flag means a TelemetryError follows, and its fields are copied
                    // into the caller's errorOut.
                    if (0 != _reply.readInt()) {
                        errorOut.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean initPolicy(String consumerIdentifier, Policy policy,
                    TelemetryError errorOut) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(consumerIdentifier);
                    // Flag 1 followed by the Policy, or 0 alone for null, mirrors the read in
                    // Stub.onTransact.
                    if (policy != null) {
                        _data.writeInt(1);
                        policy.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a blocking two-way call, so the reply is complete when
                    // transact returns.
                    mRemote.transact(Stub.TRANSACTION_initPolicy, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as success.
                    _result = (0 != _reply.readInt());
                    if (0 != _reply.readInt()) {
                        errorOut.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean updatePolicy(String consumerIdentifier, Policy policy,
                    TelemetryError errorOut) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(consumerIdentifier);
                    if (policy != null) {
                        _data.writeInt(1);
                        policy.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Same wire layout as initPolicy; only the transaction code differs.
                    mRemote.transact(Stub.TRANSACTION_updatePolicy, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                    if (0 != _reply.readInt()) {
                        errorOut.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
