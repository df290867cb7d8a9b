/*
 * Abstract QDMA uploader: useQDMA reports whether a preference enables it, and startInstance
 * builds a QDMA1Impl with the public key.
 */
package com.qualcomm.qti.qms.qdma;

import android.content.Context;

public abstract class QDMA {
    /**
     * @param ctx - application context
     * @return does platform support QDMA
     */
    public static boolean useQDMA(Context ctx){
        return QDMA1Impl.checkQDMASupport(ctx);
    }

    public static QDMA startInstance(String pubKey){
        return new QDMA1Impl(pubKey);
    }

    public abstract int uploadData(byte[] data);
}
