package com.brivilio.qwframework.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XmlUtility
{
    /**
     * Returns the first child element of parent with the given tag, or null if it has none.
     */
    public static Element getElementByTagName(Element parent, String tag)
    {
        for (Node cur = parent.getFirstChild(); cur != null; cur = cur.getNextSibling()) {
            if (cur instanceof Element && cur.getNodeName().equals(tag)) {
                return (Element) cur;
            }
        }
        return null;
    }
}
