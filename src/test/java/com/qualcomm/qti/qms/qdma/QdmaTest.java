/*
 * Checks that a payload given to QDMA.startInstance("key").uploadData lands as the only file in
 * the stub directory named by the qdma.stub.dir property, with a nonzero return value.
 */
package com.qualcomm.qti.qms.qdma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.HostRunner;

/** A payload handed to the QDMA agent reaches it, and the upload counts as done. */
@RunWith(HostRunner.class)
public class QdmaTest {
    @Test
    public void uploadReachesAgent() throws Exception {
        File dir = new File(System.getProperty("qdma.stub.dir"));
        // Emptying the directory first makes listFiles()[0] the file written by this upload.
        for (File old : dir.listFiles()) {
            old.delete();
        }
        byte[] payload = {(byte) 0x81, 0x41, 0x07};
        assertNotEquals(0, QDMA.startInstance("key").uploadData(payload));
        assertArrayEquals(payload, Files.readAllBytes(dir.listFiles()[0].toPath()));
    }
}
