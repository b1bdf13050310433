package com.calvabex.network;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NetworkHelperTest {

    /** Feeds (weather, alert table) are read without a length (size 0), or with the one given. */
    @Test
    public void readInputStreamReturnsTheWholeBodyAndNoMore() {
        StringBuilder body = new StringBuilder("[");
        // Over 100000 characters. With size 0 the whole body must still be returned.
        while (body.length() < 100000) {
            body.append("{\"text\":\"Wind advisory until 6 PM\"},");
        }
        String text = body.append("{}]").toString();
        assertTrue(text.equals(NetworkHelper.readInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), 0)));
        // A given size returns exactly that many bytes, here 2.
        assertEquals("{}", NetworkHelper.readInputStream(new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)), 2));
    }
}
