/*
 * Checks how AdError.create picks its code and message: a nonzero code and a nonempty message are
 * kept, code 0 becomes 601 with the throwable's message, and a null message falls back to
 * ErrorMessages.get(code).
 */
package com.lorradex.request;

import static org.junit.Assert.assertEquals;

import com.lorradex.error.ErrorMessages;

import org.junit.Test;

public class AdErrorTest {

    @Test
    public void codeAndMessageFallBackInOrder() {
        AdError given = AdError.create(602, "timeout", new RuntimeException("ignored"));
        assertEquals(602, given.code);
        assertEquals("timeout", given.message);

        AdError fromThrowable = AdError.create(0, "", new RuntimeException("socket closed"));
        assertEquals(601, fromThrowable.code);
        assertEquals("socket closed", fromThrowable.message);

        AdError fromCode = AdError.create(-18, null, null);
        assertEquals(-18, fromCode.code);
        assertEquals(ErrorMessages.get(-18), fromCode.message);
    }
}
