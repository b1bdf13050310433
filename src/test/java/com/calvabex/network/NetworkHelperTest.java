/*
 * Exercises NetworkHelper.readInputStream and the two feed parsers, XmlParser and
 * XmlParserHomePage, on in-memory bytes with no server involved. One test compares a body read
 * with an unknown length (0) against one read with its exact length. The others build small RSS
 * strings and inspect the ContentItem vectors each parser returns, including null for feeds the
 * parsers reject.
 */
package com.calvabex.network;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.utils.SectionHandler.NewsSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {

    /** Feeds (weather, alert table) are read without a length (size 0), or with the one given. */
    @Test
    public void readInputStreamReturnsTheWholeBodyAndNoMore() {
        // The body grows past 100000 characters, so a read given length 0 has to keep going until
        // the stream ends; the final {} closes the JSON array.
        StringBuilder body = new StringBuilder("[");
        while (body.length() < 100000) {
            body.append("{\"text\":\"Wind advisory until 6 PM\"},");
        }
        String text = body.append("{}]").toString();
        assertTrue(text.equals(NetworkHelper.readInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), 0)));
        // Here the given length 2 is exactly the size of the body.
        assertEquals("{}", NetworkHelper.readInputStream(new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)), 2));
    }

    /** A channel may hold Atom-style entry elements instead of items; the section list and its image read them alike. */
    @Test
    public void aFeedsAtomEntriesAreReadAsItems() {
        // The channel holds an entry element instead of an item, with an enclosure whose url the
        // home-page parser uses as the image.
        String feed = "<rss><channel><entry><title>New bus line starts Monday</title>"
                + "<enclosure url=\"http://127.0.0.1:8787/images/story.png\"/></entry></channel></rss>";
        Vector<ContentItem> items = parse(feed);
        assertEquals(1, items.size());
        assertEquals("New bus line starts Monday", items.get(0).getTitle());
        // XmlParserHomePage reads the same feed and takes the enclosure url as the item's icon
        // path.
        Vector<ContentItem> image = new XmlParserHomePage().parseContent(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), new NewsSection());
        assertEquals(1, image.size());
        assertEquals("http://127.0.0.1:8787/images/story.png", image.get(0).getIconPath());
    }

    private static Vector<ContentItem> parse(String feed) {
        return new XmlParser().parseContent(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), new NewsSection());
    }

    /** A paid value may stand between spaces; a feed the parsers can't take answers null instead of throwing. */
    @Test
    public void aPaidValueWithSpacesIsReadAndAnUnreadableFeedAnswersNull() {
        // " 1\n" is trimmed to 1 and read as paid.
        assertTrue(parse("<rss><channel><item><title>Council budget</title><paid> 1\n</paid></item></channel></rss>").get(0).isPaid());
        // A paid value that is not a number makes the whole parse return null, not just that
        // field.
        assertNull(parse("<rss><channel><item><title>Council budget</title><paid>yes</paid></item></channel></rss>"));
        // Without an rss root element, both parsers answer null.
        String bareChannel = "<channel><item><title>Council budget</title></item></channel>";
        assertNull(parse(bareChannel));
        assertNull(new XmlParserHomePage().parseContent(new ByteArrayInputStream(bareChannel.getBytes(StandardCharsets.UTF_8)), new NewsSection()));
    }
}
