/*
 * Reads the same RSS-style XML as XmlParser but keeps at most one item: the first item or entry
 * directly under the channel whose icon path, taken from an enclosure's url attribute, is
 * non-empty after trimming. parseContent sets up the pull parser, and parseRss feeds every start
 * tag, end tag and text event to a Parser that mirrors XmlParser's tag and state stacks. Apart
 * from the icon path, section id, story type and paid flag, no item fields are filled. The result
 * is a list of zero or one items, or null when parsing fails or no channel is found.
 */
package com.calvabex.network;

import android.text.TextUtils;
import android.util.Xml;

import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParserHomePage
{
    public XmlParserHomePage()
    {
        //nothing
    }

    /**
     * Closes the stream in every case. Unlike XmlParser, it does not catch NumberFormatException,
     * since nothing here is parsed as a number.
     */
    public Vector<ContentTable.ContentItem> parseContent(final InputStream stream, final SectionHandler.NewsSection section)
    {
        try
        {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            return parseRss(parser, section);
        }
        catch(final XmlPullParserException | IOException | EmptyStackException e)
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

        return null;
    }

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
            event = parser.next();
        }

        // finish checks the stacks just as in XmlParser.
        return handler.finish();
    }

    /**
     * Single-use: its flags and stacks are never reset, so each parseRss call builds a new one.
     */
    private class Parser
    {
        XmlPullParser xmlParser;
        SectionHandler.NewsSection xmlSection;
        Stack<State> states = new Stack<>();
        Stack<String> tags = new Stack<>();
        Vector<ContentTable.ContentItem> items = null;
        ContentTable.ContentItem item = null;
        JSONObject mediaObject;
        JSONArray mediaArray;
        boolean foundRss = false;
        boolean foundChannel = false;

        private Parser(final XmlPullParser xmlParser, final SectionHandler.NewsSection xmlSection)
        {
            this.xmlParser = xmlParser;
            this.xmlSection = xmlSection;
            mediaObject = null;
            mediaArray = null;
        }

        private Vector<ContentTable.ContentItem> finish() throws XmlPullParserException
        {
            if(states.isEmpty() && tags.isEmpty())
                return items;

            throw new XmlPullParserException("Unmatched start tags");
        }

        private void startTag(final String tag) throws XmlPullParserException
        {
            State state = State.inOther;
            // Every tag, recognised or not, pushes both a name and a state, which keeps the two
            // stacks at equal depth for endTag.
            tags.push(tag);

            switch(tag)
            {
                case "rss":
                {
                    // As in XmlParser, an empty stack means root level; another known root tag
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

                        items = new Vector<>();
                        foundChannel = true;
                    }
                    break;
                }

                case "entry":
                case "item":
                {
                    if(states.peek() == State.inChannel)
                    {
                        state = State.inItem;
                        item = new ContentTable.ContentItem();
                        // These are defaults only. Nothing in this parser clears the paid flag or
                        // tracks a title, so the keep test depends on the icon alone.
                        item.setIsPaid(true);
                        item.setSectionId(xmlSection.mSectionId);
                        item.setType("story");
                    }
                    break;
                }

                case "enclosure":
                {
                    if(states.peek() == State.inItem)
                    {
                        state = State.inItemEnclosureUrl;
                        // This attribute is the only source of the icon path that decides whether
                        // the item is kept.
                        String temp = xmlParser.getAttributeValue(null, "url");

                        if(temp != null)
                        {
                            temp = temp.trim();
                            item.setIconPath(temp);
                        }

                    }
                    break;
                }

                case "enclosureurl":
                {
                    // Recognised, but its text is never stored, because text() handles no states.
                    if(states.peek() == State.inItem)
                        state = State.inItemEnclosureUrl;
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
            if(states.isEmpty() || tags.isEmpty())
                throw new XmlPullParserException("Too many end tags");

            final State state = states.pop();
            final String name = tags.pop();

            if(!name.equals(tag))
                throw new XmlPullParserException("Mismatched start and end tags \""+name+"\" \""+tag+"\"");

            switch(tag)
            {
                case "entry":
                case "item":
                {
                    if(state == State.inItem)
                    {
                        // Example: if the first item has no enclosure url and the second has one,
                        // size is 0 at the second item's end tag, so it is added; after that size
                        // is 1 and every later item is dropped.
                        final int size = items.size();

                        // only the first item that has an image is kept
                        boolean b1 = !TextUtils.isEmpty(item.getIconPath().trim());
                        boolean b2 = size < 1;

                        if(b1 && b2)
                            items.add(item);

                        item = null;
                    }
                    break;
                }
            }
        }

        private void text(final String string)
        {
            // Text events change nothing: the switch below has only a default case.
            if(states.isEmpty())
                return;

            switch(states.peek())
            {
                default:
                    break;
            }
        }
    }

    private enum State
    {
        inRss,
        inChannel,
        inItem,
        inItemEnclosureUrl,
        inOther
    }
}
