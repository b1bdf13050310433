/*
 * Turns an RSS-style XML stream into a list of content items for one news section. parseContent
 * builds a pull parser with namespaces off and hands it to parseRss, which walks every event and
 * passes start tags, end tags and text to a single Parser object. That Parser keeps two stacks of
 * equal depth, one of tag names and one of States. Each text event is routed by the state of the
 * innermost open element, and each end tag is checked against its start tag. A parse error, a bad
 * number or a peek at an empty stack ends the whole parse, and the caller gets null instead of a
 * partial list.
 */
package com.calvabex.network;

import android.util.Xml;

import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser
{
    public XmlParser()
    {
        //nothing
    }

    /**
     * Takes ownership of the stream, which the finally block closes whether parsing succeeds or
     * fails, so the caller must not reuse it. The result is null both when parsing fails and when
     * the document has no channel directly under a root rss, so the return value alone cannot tell
     * these cases apart.
     */
    public Vector<ContentTable.ContentItem> parseContent(final InputStream stream, final SectionHandler.NewsSection section)
    {
        try
        {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the raw tag text, so a prefixed tag
            // such as media:thumbnail does not match the plain names tested in Parser.startTag.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the stream itself.
            parser.setInput(stream, null);
            return parseRss(parser, section);
        }
        catch(final XmlPullParserException | IOException | NumberFormatException | EmptyStackException e)
        {
            Utils.log(NetworkHelper.class.getName(), "Error in "+"parseContent");
            e.printStackTrace();
        }
        finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only after one of the caught exceptions.
        return null;
    }

    /**
     * Drives the parser from its current event to END_DOCUMENT, so it needs a parser whose input
     * has just been set. Events other than start tag, end tag and text, such as the START_DOCUMENT
     * it begins on, are skipped.
     */
    private Vector<ContentTable.ContentItem> parseRss
        (final XmlPullParser parser,
         final SectionHandler.NewsSection section)
        throws XmlPullParserException, IOException
    {
        int event = parser.getEventType();
        final Parser handler = new Parser(parser, section);

        while(event != XmlPullParser.END_DOCUMENT)
        {
            switch(event)
            {
                case XmlPullParser.START_TAG:
                {
                    handler.startTag(parser.getName());
                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    handler.endTag(parser.getName());
                    break;
                }
                case XmlPullParser.TEXT:
                {
                    handler.text(parser.getText());
                    break;
                }
                default:
                {
                    break;
                }
            }
            // next() rather than nextToken() is used, so comments and processing instructions
            // never show up, and entity references arrive already resolved inside TEXT events.
            event = parser.next();
        }

        // finish confirms that every start tag was closed before handing back the list.
        return handler.finish();
    }

    /**
     * Serves one document only: the found flags, stacks and current item are never reset, which is
     * why parseRss builds a new Parser each time. Every start tag pushes a State, inOther when the
     * tag is unknown or out of place, so states and tags always have the same depth.
     */
    private class Parser
    {
        XmlPullParser xmlParser;
        SectionHandler.NewsSection xmlSection;
        Stack<State> states = new Stack<State>();
        Stack<String> tags = new Stack<String>();
        /**
         * Stays null until a channel directly inside rss opens, so finish returns null for a feed
         * without one.
         */
        Vector<ContentTable.ContentItem> items = null;
        /**
         * The item being filled; it is set at its start tag and cleared at its end tag, whether or
         * not it was kept.
         */
        ContentTable.ContentItem item = null;
        /**
         * mediaObject collects one media element's fields, and mediaArray collects the media
         * objects of the current multimedia block.
         */
        JSONObject mediaObject;
        JSONArray mediaArray;
        boolean foundRss = false;
        boolean foundChannel = false;
        /**
         * Track whether the current item got title text or a description tag; an item with neither
         * is dropped at its end tag.
         */
        boolean foundItemTitle;
        boolean foundItemDescription;

        private Parser(final XmlPullParser xmlParser, final SectionHandler.NewsSection xmlSection)
        {
            this.xmlParser = xmlParser;
            this.xmlSection = xmlSection;
            mediaObject = null;
            mediaArray = null;
        }

        /**
         * Any entry left on either stack means some start tag was never closed.
         */
        private Vector<ContentTable.ContentItem> finish() throws XmlPullParserException
        {
            if(states.isEmpty() && tags.isEmpty())
                return items;

            throw new XmlPullParserException("Unmatched start tags");
        }

        private void startTag(final String tag) throws XmlPullParserException
        {
            // The default for unknown tags and for known tags in the wrong place, e.g. a title
            // directly under channel; text inside such tags is ignored.
            State state = State.inOther;
            tags.push(tag);

            switch(tag)
            {
                case "rss":
                {
                    // Only a root-level rss counts. Since an rss at root is the only time the
                    // stack is empty, the peek() calls in the other cases never see an empty stack
                    // once the root is rss. An unknown root tag becomes inOther; another known one
                    // peeks at the empty stack, and parseContent answers null.
                    if(states.isEmpty())
                    {
                        state = State.inRss;

                        if(foundRss)
                            throw new XmlPullParserException("Found second rss section");

                        foundRss = true;
                    }
                    break;
                }

                case "channel":
                {
                    if(states.peek() == State.inRss)
                    {
                        state = State.inChannel;

                        if(foundChannel)
                            throw new XmlPullParserException("Found second channel section");

                        // Created when the single channel opens; item and entry tags are
                        // recognised only as direct children of this channel.
                        items = new Vector<>();
                        foundChannel = true;
                    }
                    break;
                }

                // Atom-style "entry" opens an item the same way.
                case "entry":
                case "item":
                {
                    if(states.peek() == State.inChannel)
                    {
                        state = State.inItem;
                        item = new ContentTable.ContentItem();
                        // Each item starts as a paid story with this section's id; only a paid
                        // element with a value of zero or less turns the flag off.
                        item.setIsPaid(true);
                        item.setSectionId(xmlSection.mSectionId);
                        item.setType("story");
                        // Reset for each item so the keep-or-drop test at its end tag reflects
                        // this item alone.
                        foundItemTitle = false;
                        foundItemDescription = false;
                    }
                    break;
                }

                case "enclosure":
                {
                    if(states.peek() == State.inItem)
                    {
                        state = State.inItemEnclosureUrl;
                        // The enclosure's url attribute becomes the item's icon path; text()
                        // stores no text found inside enclosure.
                        String temp = xmlParser.getAttributeValue(null, "url");

                        if(temp != null)
                        {
                            temp = temp.trim();
                            item.setIconPath(temp);
                        }

                    }
                    break;
                }

                case "guid":
                {
                    if(states.peek() == State.inItem)
                        state = State.inItemGuid;
                    break;
                }

                case "multimedia":
                {
                    if(states.peek() == State.inItem)
                    {
                        state = State.inMultiMedia;
                        // A fresh array for each multimedia block, written to the item as a JSON
                        // string at the matching end tag.
                        mediaArray = new JSONArray();
                    }
                    break;
                }

                case "title":
                {
                    if(states.peek() == State.inItem)
                        state = State.inItemTitle;
                    break;
                }

                case "description":
                {
                    if(states.peek() == State.inItem)
                    {
                        state = State.inItemDescription;
                        // Set at the start tag, so even an empty description element counts and
                        // keeps the item.
                        foundItemDescription = true;
                    }
                    break;
                }

                case "link":
                {
                    // link, dfxp, caption and share_url appear under both items and media entries;
                    // the parent's state decides whether the text goes to the item or to the
                    // current media object.
                    if(states.peek() == State.inItem)
                        state = State.inItemLink;
                    else if(states.peek() == State.inMedia)
                        state = State.inMediaLink;
                    break;
                }

                case "dfxp":
                {
                    if(states.peek() == State.inItem)
                        state = State.inItemDfxp;
                    else if(states.peek() == State.inMedia)
                        state = State.inMediaDfxp;
                    break;
                }

                case "author":
                {
                    if(states.peek() == State.inItem)
                        state = State.inItemAuthor;
                    break;
                }

                case "enclosureurl":
                {
                    if(states.peek() == State.inItem)
                        state = State.inItemEnclosureUrl;
                    break;
                }

                case "createdDate":
                {
                    // createdDate fills the item's publish date, while pubDate below fills its
                    // modified date.
                    if(states.peek() == State.inItem)
                        state = State.inItemPubDate;
                    break;
                }

                case "pubDate":
                {
                    if(states.peek() == State.inItem)
                        state = State.inItemLastUpdate;
                    break;
                }

                case "caption":
                {
                    if(states.peek() == State.inItem)
                        state = State.inItemCaption;
                    if(states.peek() == State.inMedia)
                        state = State.inMediaCaption;
                    break;
                }

                case "comments":
                {
                    if(states.peek() == State.inItem)
                        state = State.inItemComments;
                    break;
                }

                case "content":
                {
                    if(states.peek() == State.inItem)
                        state = State.inItemContent;
                    break;
                }

                case "paid":
                {
                    if(states.peek() == State.inItem)
                        state = State.inItemPaid;
                    break;
                }

                case "share_url":
                {
                    if(states.peek() == State.inItem)
                        state = State.inItemShareUrl;
                     else if(states.peek() == State.inMedia)
                         state = State.inMediaShareUrl;
                    break;
                }

                case "media":
                {
                    if(states.peek() == State.inMultiMedia)
                    {
                        // The type attribute is copied as soon as media opens; the other media
                        // fields come from child text.
                        mediaObject = new JSONObject();
                        state = State.inMedia;

                        try {
                            String temp = xmlParser.getAttributeValue(null, "type");
                            mediaObject.put("type", temp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                case "thumbnail":
                {
                    if(states.peek() == State.inMedia)
                        state = State.inMediaThumbnail;
                    break;
                }

                default:
                {
                    state = State.inOther;
                    break;
                }
            }
            states.push(state);
        }

        private void endTag(final String tag) throws XmlPullParserException
        {
            // Checked before popping so that a stray end tag raises a parse error here rather than
            // an EmptyStackException.
            if(states.isEmpty() || tags.isEmpty())
                throw new XmlPullParserException("Too many end tags");

            final State state = states.pop();
            final String name = tags.pop();

            // Comparing names catches stacks that have drifted out of step with the document.
            if(!name.equals(tag))
                throw new XmlPullParserException("Mismatched start and end tags \""+name+"\" \""+tag+"\"");

            switch(tag)
            {
                case "entry":
                case "item":
                {
                    // Only an item opened directly under the channel pops as inItem; an item tag
                    // anywhere else popped as inOther and is ignored.
                    if(state == State.inItem)
                    {
                        // At most 40 items are kept; e.g. a 41st titled item is still parsed in
                        // full but is not added here.
                        if((foundItemTitle || foundItemDescription) && (items.size() < 40))
                            items.add(item);

                        item = null;
                    }
                    break;
                }

                case "multimedia":
                {
                    if(state == State.inMultiMedia)
                    {
                        // Serialised as a JSON array of the collected media objects, e.g.
                        // [{"type":"video","media":"u"}].
                        final String temp = mediaArray.toString();
                        item.setMediaList(temp);
                        mediaArray = null;
                    }
                    break;
                }

                case "media":
                {
                    if(state == State.inMedia)
                    {
                        // Caps a multimedia block at 100 media objects; later ones are discarded.
                        if(mediaArray.length() < 100)
                            mediaArray.put(mediaObject);

                        mediaObject = null;
                    }
                    break;
                }
            }
        }

        /**
         * Routes text by the state on top of the stack, meaning the innermost open element.
         * Whitespace between tags lands on container states such as inItem and falls to the
         * default case.
         */
        private void text(final String string)
        {
            if(states.isEmpty())
                return;

            switch(states.peek())
            {
                case inItemTitle:
                {
                    item.setTitle(string);
                    foundItemTitle = true;
                    break;
                }

                case inItemGuid:
                {
                    item.setAssetId(string);
                    break;
                }

                case inItemDescription:
                {
                    item.setDescription(string);
                    foundItemDescription = true;
                    break;
                }

                case inItemLink:
                {
                    item.setUrl(string);
                    break;
                }

                case inItemDfxp:
                {
                    item.setDfxpUrl(string);
                    break;
                }

                case inItemAuthor:
                {
                    item.setAuthor(string);
                    break;
                }

                case inItemPubDate:
                {
                    try
                    {
                        // The deprecated Date(String) constructor parses the text; anything it
                        // rejects throws, is caught below, and leaves the date unset.
                        Date date = new Date(string);
                        // Formatting and then re-reading with Timestamp.valueOf drops the
                        // milliseconds; both steps use the device's default time zone.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        final String dateString = simpleDateFormat.format(date);
                        Timestamp temp = Timestamp.valueOf(dateString);

                        item.setPubDate(temp);
                        break;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    break;
                }

                case inItemLastUpdate:
                {
                    try
                    {
                        Date date = new Date(string);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        final String dateString = simpleDateFormat.format(date);
                        Timestamp temp = Timestamp.valueOf(dateString);

                        item.setModifiedPubDate(temp);
                        break;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                }

                case inItemCaption:
                {
                    item.setCaption(string);
                    break;
                }

                case inItemComments:
                {
                    item.setCommentsUrl(string);
                    break;
                }

                case inItemContent:
                {
                    item.setContent(string);
                    break;
                }

                case inItemPaid:
                {
                    // Spaces around the number are dropped. A non-number throws
                    // NumberFormatException, which stops the whole parse and makes parseContent
                    // answer null. The item's paid flag becomes true only when the value is
                    // greater than zero.
                    final boolean isPaid = Integer.parseInt(string.trim()) > 0;

                    item.setIsPaid(isPaid);
                    break;
                }

                case inItemShareUrl:
                {
                    // Share URLs are trimmed, while title, link and the other item texts are
                    // stored exactly as received.
                    item.setShareUrl(string.trim());
                    break;
                }

                case inMediaShareUrl:
                {
                    try
                    {
                        // Each media field is trimmed and stored under its JSON key; a
                        // JSONException skips only that one field.
                        mediaObject.put("share_url", string.trim());
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }

                    break;
                }

                case inMediaThumbnail:
                {
                    try
                    {
                        mediaObject.put("thumbnail", string.trim());
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }

                    break;
                }

                case inMediaLink:
                {
                    try
                    {
                        mediaObject.put("media", string.trim());
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }

                    break;
                }

                case inMediaDfxp:
                {
                    try
                    {
                        mediaObject.put("dfxp", string.trim());
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }

                    break;
                }

                case inMediaCaption:
                {
                    try
                    {
                        mediaObject.put("caption", string.trim());
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }

                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * One value for each recognised element context. The state pushed for a tag depends on both
     * the tag and its parent's state.
     */
    private enum State
    {
        inRss,
        inChannel,
        inItem,
        inItemTitle,
        inItemDescription,
        inItemContent,
        inItemLink,
        inItemGuid,
        inItemPaid,
        inItemLastUpdate,
        inItemPubDate,
        inItemAuthor,
        inItemEnclosureUrl,
        inItemCaption,
        inItemDfxp,
        inItemComments,
        inItemShareUrl,
        inMultiMedia,
        inMedia,
        inMediaShareUrl,
        inMediaThumbnail,
        inMediaLink,
        inMediaDfxp,
        inMediaCaption,
        inOther
    }
}
