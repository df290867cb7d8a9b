/*
 * Starts a Token for the signed package and checks its builder rules. Items directly under the top
 * level need a label, while items inside an array take an empty one. Each end call must match an
 * open container, and finish fails while a container is still open.
 */
package com.qualcomm.qti.qms.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.HostRunner;

/** Token1Impl's label and nesting rules, checked before items reach the token library. */
@RunWith(HostRunner.class)
public class TokenTest {
    private Token start() throws Exception {
        Host.signPackage(RuntimeEnvironment.getApplication());
        return Token.startInstance(RuntimeEnvironment.getApplication(), 0, new byte[] {1});
    }

    @Test
    public void nestedItemsKeepTheirLabelsAndOrder() throws Exception {
        Token token = start();
        token.startArray("list");
        // An array element carries an empty label.
        token.addLong("", 7);
        token.endArray();
        // finish returns CBOR whose top item is a map keyed by the labels.
        Map map = (Map) CborDecoder.decode(token.finish()).get(0);
        Array list = (Array) map.get(new UnicodeString("list"));
        assertEquals(new UnsignedInteger(7), list.getDataItems().get(0));
    }

    @Test
    public void labelRulesAndMismatchedEndsAreRefused() throws Exception {
        // A top-level item with an empty label is refused.
        assertThrows(Token.TokenException.class, () -> start().addLong("", 1));
        assertThrows(Token.TokenException.class, () -> {
            Token token = start();
            token.startArray("a");
            // A labelled item inside an array is refused.
            token.addLong("label", 1);
        });
        // endMap with no map open is refused.
        assertThrows(Token.TokenException.class, () -> start().endMap());
        assertThrows(Token.TokenException.class, () -> {
            Token token = start();
            token.startMap("m");
            // finish with a map still open is refused.
            token.finish();
        });
    }
}
