package com.calvabex.alertbar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a small XML feed (the live TV feed) into a DOM document and hands out the text of an
 * item's child elements.
 */
public class XmlDOMParser {

    /**
     * Parses the stream into a document. Returns null when the stream is null or not XML.
     */
    public Document getDocument(InputStream is) {
        try {
            // Any parse or I/O failure is printed and turned into null, so callers must check the
            // result.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Text of the first child element of item named tagName; "" when there is none.
     */
    public String getValue(Element item, String tagName) {
        // Searches all descendants in document order, not only direct children.
        NodeList nodes = item.getElementsByTagName(tagName);
        Node node = nodes.item(0);
        // getTextContent joins the text of every node inside the element.
        return node != null ? node.getTextContent() : "";
    }
}
