/*
 * Checks that encodeUrl percent-encodes only characters above Latin-1, as their UTF-8 bytes, and
 * returns every other character as written.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;

import com.elletix.funsoso.utils.EncodeUtil;

import org.junit.Test;

/** A plain rule of photo URLs: no Android parts, so no Robolectric either. */
public class EncodeUtilTest {

    @Test
    public void encodesEveryCharacterBeyondLatin1AndLeavesTheRest() {
        // The space, é, the slashes, the port and the query's ?, & and = all stay as they are,
        // while 门 becomes %E9%97%A8.
        assertEquals("http://127.0.0.1:8080/files/%E9%97%A8%E5%A4%B4%E7%85%A7%E7%89%87/%E9%97%A8%E5%A4%B4 é.png?a=1&b=%E9%97%A8",
                EncodeUtil.encodeUrl("http://127.0.0.1:8080/files/门头照片/门头 é.png?a=1&b=门"));
        assertEquals("http://127.0.0.1:8080/files/brokerage/s1/p4.png",
                EncodeUtil.encodeUrl("http://127.0.0.1:8080/files/brokerage/s1/p4.png"));
    }
}
