/*
 * Declares the public API and option constants for building a CBOR token. startInstance creates
 * and starts a Token1Impl. The caller then makes startMap/endMap, startArray/endArray and add*
 * calls, which append items in call order, and finish returns the encoded bytes. The option
 * constants are single bits that are combined with bitwise OR into the long options argument. The
 * key-type and error-code ints are compared with native results while the token starts. Every
 * failure is reported as the inner TokenException, which carries either a message or a wrapped
 * cause.
 */
package com.qualcomm.qti.qms.token;

import android.content.Context;

/**
 * The {@code Token} class builds a token in CBOR form. The content of the token
 * is defined by the application through the operations called on the instance
 * returned by {@link #startInstance(Context, long, byte[])}, and the finished
 * token is returned by {@link #finish()}.
 */
public abstract class Token {

    /**
     * Key-type codes run from 0 to 8 and are passed to the native start as its int argument.
     * Token1Impl begins with code 8 and can switch to HAVENT_KEYTYPE_DEMO at run time.
     */
    public static final int HAVENT_KEYTYPE_NONE = 0;
    public static final int HAVENT_KEYTYPE_DEMO = 1;
    public static final int HAVENT_KEYTYPE_GROUPLOW = 2;
    public static final int HAVENT_KEYTYPE_GROUP = 3;
    public static final int HAVENT_KEYTYPE_PERCHIP = 4;
    public static final int HAVENT_KEYTYPE_RESERVED_1 = 5;
    public static final int HAVENT_KEYTYPE_RESERVED_2 = 6;
    public static final int HAVENT_KEYTYPE_GROUPTEST = 7;

    /**
     * Key type selected first when starting a token.
     */
    public static final int HAVENT_KEYTYPE_BEST_PRIVACY_PRESERVING_AVAILABLE = 8;

    /**
     * When this option is set, current RTIC data is requested for the token.
     */
    public static final long HAVENT_OPT_RTIC_CURRENT = 0x1 << 5;
    /**
     * These three codes, when returned by key validation during Token1Impl.initialize, switch the
     * implementation to the demo key instead of throwing. Any other nonzero validation result is
     * thrown as a TokenException.
     */
    public static final int IHavenTokenApp_ERROR_SIGNING_KEY_UNAVAIL = 11;
    /**
     * iHaven Token is not attesting since device not secure.
     */
    public static final int IHavenTokenApp_ERROR_DEVICE_NOT_SECURE = 37;

    /**
     * iHaven Token is using Group Key having errors.
     */
    public static final int IHavenTokenApp_ERROR_GROUPKEY_ERR = 38;

    /**
     * This option in the token indicates that SIM data will be
     * included in the token.
     */
    public static final long HAVENT_OPT_SIMDATA = 0x1 << 0; /* Use SIM data */
    /**
     * This option in the token indicates that the app certificate will be used.
     */
    public static final long HAVENT_OPT_APPCERT = 0x1 << 1; /* Use app certificate */
    /**
     * This option in the token indicates that location data will be
     * included in the token.
     */
    public static final long HAVENT_OPT_LOCATION = 0x1 << 2; /* Use GPS location */
    /**
     * This option in the token indicates that longtime RTIC data
     * is included in the token.
     */
    public static final long HAVENT_OPT_LONGRTIC = 0x1 << 3; /* Use longtime RTIC */

    /**
     * Cipher suite options.
     */
    public static final long HAVENT_OPT_CIPHER_SUITE_1 = 0x1L << 8;
    /**
     * The cipher-suite flags use bits 8, 9 and 10, clear of the data-option bits 0 to 5, so any
     * mix can be ORed into options. The 1L literal keeps the shift in long arithmetic.
     */
    public static final long HAVENT_OPT_CIPHER_SUITE_2 = 0x1L << 9;
    public static final long HAVENT_OPT_CIPHER_SUITE_3 = 0x1L << 10;

    /**
     * Start an instance of Token.
     *
     * @param options the set of data options to collect when building the token
     * @param data static data passed to the native start of the token
     * @return an instance of {@code Token}
     */
    public static Token startInstance(Context context, long options, byte[] data) throws TokenException {
        // The constructor fetches this process's credentials and allocates the native handle.
        // initialize then starts the token and returns the same object. If start or key validation
        // fails, it throws instead.
        return new Token1Impl(context).initialize(context, options, data);
    }

    /**
     * Checks if a token can be generated on this device.
     *
     * @return {@code true} if a token can be generated.
     */
    public static boolean isHardwareTokenSupported(Context context) {
        // Delegates to a native check that receives this process's credentials. If credential
        // lookup throws, the check receives null instead and no exception reaches the caller.
        return Token1Impl.isTokenSupported(context);
    }

    /**
     * Finish the token. The resulting token will be present in the return value.
     *
     * @return byte array for finished token
     */
    public abstract byte[] finish() throws TokenException;

    /**
     * Start a nested map with the given field label.
     *
     * @param label field name
     */
    public abstract void startMap(String label) throws TokenException;

    /**
     * Finish a map, which was started via startMap
     */
    public abstract void endMap() throws TokenException;

    /**
     * Start an array with the given field label.
     *
     * @param label field name.
     */
    public abstract void startArray(String label) throws TokenException;

    /**
     * Finish an array, which was started via startArray
     */
    public abstract void endArray() throws TokenException;

    /**
     * Add <value>{@code longValue} to binary encoded token.
     *
     * @param label     field name
     * @param longValue {@code long} value to add
     */
    public abstract void addLong(String label, long longValue) throws TokenException;

    /**
     * Add a <value>{@code stringVal}}to binary encoded token.
     *
     * @param label     field name
     * @param stringVal {@code String} value to add
     */
    public abstract void addString(String label, String stringVal) throws TokenException;

    /**
     * Add a @code byteArray} to binary encoded token.
     *
     * @param label     field name
     * @param byteArray {@code byte[]} container with label value to add
     */
    public abstract void addBytes(String label, byte[] byteArray) throws TokenException;

    /**
     * Add a @code byteArray} to binary encoded token.
     *
     * @param label      field name
     * @param byteArray  {@code byte[]} container with label value to add
     * @param arrayStart Starting index of bytes.
     * @param arrayEnd   Number of bytes to add from the starting index.
     */
    public abstract void addBytes(String label, byte[] byteArray, int arrayStart, int arrayEnd)
            throws TokenException;

    /**
     * Add <value>{@code cborMap}}in binary encoded token.
     *
     * @param label   field name
     * @param cborMap {@code byte[]} - container with cbor map value to add
     */
    public abstract void addCBORMap(String label, byte[] cborMap) throws TokenException;

    /**
     * This adds a raw serialied {@code byteArray} of CBOR items to the currently open CBOR map or
     * array.  This byteArray is not interpreted at all.
     *
     * @param byteArray this is expected to be a raw blob of data to put in the DataItems
     * @param cborItemCount this is expected to be a count of how many CBOR items are contained in
     * byteArray
     */
    public abstract void addRawCBOR(byte[] byteArray, int cborItemCount) throws TokenException;

    /**
     * Class representing a token error.
     */
    public class TokenException extends Exception {
        /**
         * Set only by the cause constructor. When non-null, getMessage appends the cause's own
         * message after a ", caused by: " separator.
         */
        Exception mCausedBy;

        /**
         * @param message of TokenException
         */
        TokenException(String message) {
            // This is a non-static inner class with package-private constructors. So it can only
            // be created inside this package, with an enclosing Token instance, for example from
            // Token1Impl's instance methods.
            super(message);
        }

        /**
         * @param causedBy for Exception
         */
        TokenException(Exception causedBy) {
            // The superclass message stays null on this path, so getMessage renders
            // "TokenException, caused by: " followed by the cause's message.
            mCausedBy = causedBy;
        }

        /**
         * Override getMessage() method of Exception.
         */
        @Override
        public String getMessage() {
            // getClass() returns the runtime class, so a subclass would print its own simple name
            // here.
            String totalMessage = getClass().getSimpleName();
            String message = super.getMessage();
            // Example: new TokenException("bad") with no cause renders "TokenException: bad".
            if (message != null) {
                totalMessage = totalMessage + ": " + message;
            }

            if (mCausedBy == null) {
                return totalMessage;
            }

            // The cause's message is read when getMessage runs, not when the exception is
            // constructed.
            totalMessage = totalMessage + ", caused by: " + mCausedBy.getMessage();
            return totalMessage;
        }
    }

}
