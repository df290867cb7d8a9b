/*
 * Implements Token by driving a native token builder through JNI. The constructor fetches
 * credentials and allocates a native handle, and initialize starts the token with a chosen key
 * type. Each builder call packs a 24-byte descriptor, an optional null-terminated label and an
 * optional payload into tokenAddDataItem. finish reads the encoded bytes back. A Java-side stack
 * of open containers mirrors the native nesting, so mismatched ends and label rules are caught
 * before items reach native code. Native errors, label violations, finish and finalization all
 * free the handle and set it to zero, after which every builder call throws.
 */
package com.qualcomm.qti.qms.token;

import android.content.Context;
import android.os.Process;

import com.qualcomm.qti.qms.credential.utils.CredentialHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

class Token1Impl extends Token {

    /**
     * The descriptors built below set mSecurityLevel to HAVENT_SIG_SEC_LEVEL_RICHOSU.
     */
    private static final int HAVENT_SIG_SEC_LEVEL_RICHOSU = 1;
    private static final int HAVENT_SIG_SEC_LEVEL_RICHOSK = 2;
    private static final int HAVENT_SIG_SEC_LEVEL_TEEU = 3;
    private static final int HAVENT_SIG_SEC_LEVEL_TEEK = 4;
    private static final int HAVENT_SIG_SEC_LEVEL_SEU = 5;
    private static final int HAVENT_SIG_SEC_LEVEL_SEK = 6;
    private static final int HAVENT_SIG_SEC_LEVEL_HW = 7;

    /**
     * Static, so the key choice is shared by every instance in the process. Once initialize
     * downgrades it to DEMO, later tokens skip validation and start directly with the demo key.
     */
    private static int mKeySelect = HAVENT_KEYTYPE_BEST_PRIVACY_PRESERVING_AVAILABLE;
    /**
     * A stack of open containers with its top at index 0. The root MAP at the bottom is never
     * popped, so a balanced build has size 1.
     */
    private ArrayList<LayerType> mCurrentLayer;

    /**
     * Starts empty so setUp fetches credentials. It stays empty if the lookup fails or no context
     * is given.
     */
    private byte[] mCreds = new byte[0];
    /**
     * The native session handle. A value of 0 means no session, and checkValidTokenSession rejects
     * calls then.
     */
    private long mNativeToken;

    Token1Impl(Context context) {
        // Runs before initialize, so the native handle exists before tokenStart is called on it.
        setUp(context);
    }

    private void setUp(Context context) {
        // get the credentials
        if (context != null && mCreds.length == 0) {
            // A lookup failure is only printed. The native token is then created with the empty
            // credential array.
            try {
                mCreds = CredentialHelper.getCredentials(context, Process.myPid(), Process.myUid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A handle is allocated even without credentials or context. Whether that handle is usable
        // is decided by the native side.
        this.mNativeToken = newNativeToken(mCreds);
        this.mCurrentLayer = new ArrayList<>();
        // Seeds the stack with the implicit top-level map, which requires labels on its direct
        // items.
        this.mCurrentLayer.add(LayerType.MAP);
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native handle if no earlier finish, error or explicit cleanUp already did.
        cleanUp();
        super.finalize();
    }

    static {
        // Runs once when the class initializes, before any native method here is called. If either
        // library is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("token");
        System.loadLibrary("token-jni");
    }

    Token initialize(Context context, long options, byte[] data) throws TokenException {
        int ret;
        // pokeRTIC returns false without side effects, so on the Java side this flag only travels
        // on to tokenStart inside options.
        if ((options & Token.HAVENT_OPT_RTIC_CURRENT) != 0 && context != null) {
            pokeRTIC(context);
        }

        // Start with the selected key type and validate it; fall back to the demo key on key errors.
        if (mKeySelect == Token.HAVENT_KEYTYPE_BEST_PRIVACY_PRESERVING_AVAILABLE) {
            // The key type goes in the int argument and the flags in the long one. Every start
            // also ORs the fixed 0x10000000 bit into the flags.
            ret = tokenStart(mNativeToken, mKeySelect, options | 0x10000000, data);

            // throwIfError throws for any nonzero ret after freeing the handle.
            if (ret != 0) {
                throwIfError(ret, "Token failed to initialize1. token->start() error: ret=" + ret);
                return this;
            }
            ret = validateKeyType(mNativeToken);
            if (ret != 0) {
                // Only these three codes trigger the downgrade. The assignment is to the static
                // field, so it also affects all later instances.
                if (ret == IHavenTokenApp_ERROR_SIGNING_KEY_UNAVAIL ||
                        ret == IHavenTokenApp_ERROR_DEVICE_NOT_SECURE ||
                        ret == IHavenTokenApp_ERROR_GROUPKEY_ERR) {
                    mKeySelect = Token.HAVENT_KEYTYPE_DEMO;
                } else {
                    throwIfError(ret,
                            "Token keyType validate failed token->getSize() error: ret=" + ret);
                    return this;
                }
            }
        }

        // Call native start with keyType : either the selected key type or the demo key.
        ret = tokenStart(mNativeToken, mKeySelect, options | 0x10000000, data);

        // On the best-key path this is the second start on the same handle. It uses the best key
        // again if validation returned 0, or the demo key after a downgrade.
        throwIfError(ret, "Token failed to initialize2. token->start() error: ret=" + ret);

        return this;
    }

    private boolean pokeRTIC(Context context) {
        // Ignores the context and returns false, so requesting current RTIC data triggers nothing
        // here.
        return false;
    }

    public static boolean isTokenSupported(Context context) {
        byte[] creds = null;
        try {
            // If the lookup throws, creds stays null and canGenerateToken receives null.
            creds = CredentialHelper.getCredentials(context, Process.myPid(), Process.myUid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return canGenerateToken(creds);
    }

    public synchronized void cleanUp() {
        // Idempotent: after the first call the handle is 0, so repeated calls from finish, error
        // paths and finalize do nothing. synchronized keeps two callers from deleting the same
        // handle.
        if (mNativeToken != 0) {
            deleteToken(mNativeToken);
            mNativeToken = 0;
        }
    }

    @Override
    public byte[] finish() throws TokenException {
        String errorMessage;
        checkValidTokenSession();
        // A balanced build leaves only the root MAP. The message is chosen by the innermost open
        // container. Example: after startArray("a") with no endArray, the stack is [ARRAY, MAP]
        // and the array message is used.
        if (mCurrentLayer.size() != 1) {
            if (mCurrentLayer.get(0) == LayerType.MAP) {
                errorMessage = "startMap/endMap mismatch";
            } else {
                errorMessage = "startArray/endArray mismatch";
            }
            // The native token is finished and freed before the throw, so this instance cannot
            // build again.
            tokenFinish(mNativeToken);
            cleanUp();
            throw new TokenException(errorMessage);
        }
        byte[] ret = tokenReadAllBytes(mNativeToken);
        // tokenFinish runs whether or not reading succeeded. A null result frees the handle and
        // throws. Otherwise the handle is freed and the bytes returned, so each instance yields at
        // most one token.
        tokenFinish(mNativeToken);
        if (ret == null) {
            handleInvokeError("Error readAllBytes");
        } else {
            cleanUp();
        }
        return ret;
    }

    @Override
    public void startMap(String label) throws TokenException {
        checkValidTokenSession();
        DataItemMarshalled dataItemDesc = new DataItemMarshalled();
        dataItemDesc.mDataType = DataTypeType.OP_STARTMAP;
        dataItemDesc.mSecurityLevel = HAVENT_SIG_SEC_LEVEL_RICHOSU;
        // The label is checked against the enclosing container before the new MAP is pushed. Under
        // an array the map must be unlabeled, and under a map it must be labeled.
        byte[] utf8Label = prepareLabelArg(label);
        // Pushed before the native call. If the native call fails, throwIfError frees the handle,
        // so the extra stack entry is never consulted again.
        mCurrentLayer.add(0, LayerType.MAP);
        byte[] buf = dataItemDesc.toByteArray();
        int ret = tokenAddDataItem(mNativeToken, buf, utf8Label, null);
        throwIfError(ret, "token startMap failed, token->addDataItem() error: ret=" + ret);
    }

    @Override
    public void endMap() throws TokenException {
        checkValidTokenSession();
        DataItemMarshalled dataItemDesc = new DataItemMarshalled();
        dataItemDesc.mDataType = DataTypeType.OP_ENDMAP;
        dataItemDesc.mSecurityLevel = HAVENT_SIG_SEC_LEVEL_RICHOSU;
        // The size check keeps the root MAP from being popped. A mismatch throws without freeing
        // the handle, so the session stays open.
        if (mCurrentLayer.get(0) != LayerType.MAP || mCurrentLayer.size() <= 1) {
            throw new TokenException("startMap/endMap mismatch");
        }
        mCurrentLayer.remove(0);
        byte[] buf = dataItemDesc.toByteArray();
        // End operations carry neither a label nor a payload.
        int ret = tokenAddDataItem(mNativeToken, buf, null, null);
        throwIfError(ret, "token endMap failed, token->addDataItem() error: ret=" + ret);
    }

    @Override
    public void startArray(String label) throws TokenException {
        checkValidTokenSession();
        DataItemMarshalled dataItemDesc = new DataItemMarshalled();
        dataItemDesc.mDataType = DataTypeType.OP_STARTARRAY;
        dataItemDesc.mSecurityLevel = HAVENT_SIG_SEC_LEVEL_RICHOSU;
        byte[] utf8Label = prepareLabelArg(label);
        mCurrentLayer.add(0, LayerType.ARRAY);
        byte[] buf = dataItemDesc.toByteArray();
        int ret = tokenAddDataItem(mNativeToken, buf, utf8Label, null);
        throwIfError(ret, "token startArray failed, token->addDataItem() error: ret=" + ret);
    }

    @Override
    public void endArray() throws TokenException {
        checkValidTokenSession();
        DataItemMarshalled dataItemDesc = new DataItemMarshalled();
        dataItemDesc.mDataType = DataTypeType.OP_ENDARRAY;
        dataItemDesc.mSecurityLevel = HAVENT_SIG_SEC_LEVEL_RICHOSU;
        // No size check is needed here because the root is a MAP, so an ARRAY on top means at
        // least two entries.
        if (mCurrentLayer.get(0) != LayerType.ARRAY) {
            throw new TokenException("startArray/endArray mismatch");
        }
        mCurrentLayer.remove(0);
        byte[] buf = dataItemDesc.toByteArray();
        int ret = tokenAddDataItem(mNativeToken, buf, null, null);
        throwIfError(ret, "token endArray failed, token->addDataItem() error: ret=" + ret);
    }

    @Override
    public void addLong(String label, long longValue) throws TokenException {
        checkValidTokenSession();
        DataItemMarshalled dataItemDesc = new DataItemMarshalled();
        dataItemDesc.mDataType = DataTypeType.DTYPE_INT;
        dataItemDesc.mSecurityLevel = HAVENT_SIG_SEC_LEVEL_RICHOSU;
        // The integer value travels inside the descriptor, not as a payload, which is why the data
        // argument below is null.
        dataItemDesc.mLongValue = longValue;
        dataItemDesc.mRawCBORItemCount = 0;
        byte[] utf8Label = prepareLabelArg(label);
        byte[] buf = dataItemDesc.toByteArray();
        int ret = tokenAddDataItem(mNativeToken, buf, utf8Label, null);
        throwIfError(ret, "token addLong failed, token->addDataItem() error: ret=" + ret);
    }

    @Override
    public void addString(String label, String stringVal) throws TokenException {
        checkValidTokenSession();
        DataItemMarshalled dataItemDesc = new DataItemMarshalled();
        dataItemDesc.mDataType = DataTypeType.DTYPE_TEXT;
        dataItemDesc.mSecurityLevel = HAVENT_SIG_SEC_LEVEL_RICHOSU;
        byte[] utf8Label = prepareLabelArg(label);
        Charset utf8 = Charset.forName("UTF-8");
        // The value is plain UTF-8 without the trailing zero that labels get. A null stringVal
        // throws NullPointerException before any native call.
        byte[] utf8Data = stringVal.getBytes(utf8);
        byte[] buf = dataItemDesc.toByteArray();
        int ret = tokenAddDataItem(mNativeToken, buf, utf8Label, utf8Data);
        throwIfError(ret, "token addString failed, token->addDataItem() error: ret=" + ret);
    }

    @Override
    public void addBytes(String label, byte[] byteArray) throws TokenException {
        // A null byteArray throws NullPointerException here, before the session check.
        addBytes(label, byteArray, 0, byteArray.length);
    }

    @Override
    public void addBytes(String label, byte[] byteArray, int arrayStart, int arrayEnd)
            throws TokenException {
        checkValidTokenSession();

        DataItemMarshalled dataItemDesc = new DataItemMarshalled();
        dataItemDesc.mDataType = DataTypeType.DTYPE_BYTES;
        dataItemDesc.mSecurityLevel = HAVENT_SIG_SEC_LEVEL_RICHOSU;
        byte[] utf8Label = prepareLabelArg(label);
        byte[] largBinDataArray = byteArray;
        // The fourth argument is a byte count, not an end index. Example: start 2 and count 3 on a
        // 10-byte array copies bytes 2 to 4. When the count equals the array length, the array is
        // passed without copying.
        if (byteArray.length != arrayEnd) {
            largBinDataArray = Arrays.copyOfRange(byteArray, arrayStart, arrayStart + arrayEnd);
        }
        byte[] buf = dataItemDesc.toByteArray();
        int ret = tokenAddDataItem(mNativeToken, buf, utf8Label, largBinDataArray);
        throwIfError(ret, "token addBytes failed, token->addDataItem() error: ret=" + ret);
    }

    @Override
    public void addCBORMap(String label, byte[] cborMap) throws TokenException {
        checkValidTokenSession();
        DataItemMarshalled dataItemDesc = new DataItemMarshalled();
        dataItemDesc.mDataType = DataTypeType.DTYPE_MAP;
        dataItemDesc.mSecurityLevel = HAVENT_SIG_SEC_LEVEL_RICHOSU;
        byte[] utf8Label = prepareLabelArg(label);
        byte[] buf = dataItemDesc.toByteArray();
        // The bytes go to native code as the payload without any interpretation on the Java side.
        int ret = tokenAddDataItem(mNativeToken, buf, utf8Label, cborMap);
        throwIfError(ret, "token addCBORMap failed, token->addDataItem() error: ret=" + ret);
    }

    @Override
    public void addRawCBOR(byte[] byteArray, int cborItemCount) throws TokenException {
        checkValidTokenSession();
        DataItemMarshalled dataItemDesc = new DataItemMarshalled();
        dataItemDesc.mDataType = DataTypeType.DTYPE_RAW;
        dataItemDesc.mSecurityLevel = HAVENT_SIG_SEC_LEVEL_RICHOSU;
        // The item count lets the native side account for items it does not parse.
        dataItemDesc.mRawCBORItemCount = cborItemCount;
        byte[] buf = dataItemDesc.toByteArray();
        // No label is sent and prepareLabelArg is skipped, so raw items bypass the label rules in
        // both maps and arrays.
        int ret = tokenAddDataItem(mNativeToken, buf, null, byteArray);
        throwIfError(ret, "token addRawCBOR failed, token->addDataItem() error: ret=" + ret);
    }

    // Data item descriptor passed to the native layer as a 24-byte little-endian buffer.
    private class DataItemMarshalled {
        /**
         * Sent as its enum ordinal, so the DataTypeType declaration order is part of the native
         * contract.
         */
        DataTypeType mDataType;
        int mSecurityLevel;
        long mLongValue;
        int mRawCBORItemCount = 0;

        byte[] toByteArray() {
            // Layout: ordinal at offset 0, security level at 4, long value at 8, raw item count at
            // 16. Bytes 20 to 23 stay zero because the 20 written bytes do not fill the 24-byte
            // buffer.
            ByteBuffer bb = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(mDataType.ordinal());
            bb.putInt(mSecurityLevel);
            bb.putLong(mLongValue);
            bb.putInt(mRawCBORItemCount);
            return bb.array();
        }
    }

    /**
     * The ordinals are the wire codes, with DTYPE_INT as 0 through OP_ENDARRAY as 8. Reordering or
     * inserting constants changes what the native side receives.
     */
    private enum DataTypeType {
        DTYPE_INT,
        DTYPE_TEXT,
        DTYPE_BYTES,
        DTYPE_RAW,
        DTYPE_MAP,
        OP_STARTMAP,
        OP_ENDMAP,
        OP_STARTARRAY,
        OP_ENDARRAY
    }

    /**
     * Tracks only the container kind. Labels are not stored, because the native side already
     * received them.
     */
    private enum LayerType {
        MAP,
        ARRAY,
    }

    /**
     * Any nonzero native result ends the session before the exception is thrown.
     */
    private void throwIfError(int ret, String err) throws TokenException {
        if (ret != 0) {
            handleInvokeError(err);
        }
    }

    /**
     * Freeing the handle first means the caller's catch handler sees a session that rejects
     * further calls.
     */
    private void handleInvokeError(String err) throws TokenException {
        cleanUp();
        throw new TokenException(err);
    }

    private void checkValidTokenSession() throws TokenException {
        // True after cleanUp. This covers calls after finish, after any error that freed the
        // handle, and after finalization.
        if (mNativeToken == 0) {
            throw new TokenException("Not a valid token building session");
        }
    }

    private byte[] prepareLabelArg(String newLabel) throws TokenException {
        byte[] labelIn = null;
        byte[] utf8Label = null;
        // Items directly inside an array must be unlabeled and are sent a null label. Items
        // directly inside a map need a non-empty label. A violation frees the session before
        // throwing.
        if (mCurrentLayer.get(0) == LayerType.ARRAY) {
            if (newLabel != null && newLabel.length() > 0) {
                cleanUp();
                throw new TokenException("No label allowed for items directly inside array");
            }
            labelIn = null;
        } else {
            if (newLabel == null || newLabel.length() <= 0) {
                cleanUp();
                throw new TokenException("Labels are required for items not directly inside array");
            }
            // The null terminator is added here only; payload strings are sent without one.
            utf8Label = stringToNullTerminatedByteArray(newLabel);
            labelIn = utf8Label;
        }
        return labelIn;
    }

    static private byte[] stringToNullTerminatedByteArray(String str) {
        Charset utf8 = Charset.forName("UTF-8");
        byte[] largArray = str.getBytes(utf8);
        int len = largArray.length;
        // The new array is zero-filled, so the extra last byte is the terminator. Example: "ab"
        // becomes the bytes 0x61 0x62 0x00.
        byte[] nullTerminatedArray = new byte[len+1];
        System.arraycopy(largArray, 0, nullTerminatedArray, 0, len);
        return nullTerminatedArray;
    }

    // native methods
    public static native long newNativeToken(byte[] creds);

    /**
     * Called only from cleanUp, which zeroes the handle afterward so it is never deleted twice.
     */
    public static native void deleteToken(long tokenContext);

    /**
     * Returns 0 on success. initialize treats any nonzero result as fatal.
     */
    public static native int tokenStart(long nativeToken, int keyType, long options, byte[] data);

    /**
     * Returns 0 on success. The label and data arguments may be null depending on the item kind.
     */
    public static native int tokenAddDataItem(long nativeToken, byte[] buf, byte[] labelStr, byte[] data);

    /**
     * A null return is treated as a read failure by finish.
     */
    public static native byte[] tokenReadAllBytes(long nativeToken);

    /**
     * Its return value is not checked by finish.
     */
    public static native int tokenFinish(long nativeToken);

    /**
     * Receives null when the credential lookup failed.
     */
    public static native boolean canGenerateToken(byte[] creds);

    /**
     * Returns 0 when the started key type is usable. Three specific codes cause a fallback to the
     * demo key.
     */
    public static native int validateKeyType(long nativeToken);
}
