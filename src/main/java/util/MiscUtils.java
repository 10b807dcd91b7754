/*
 * Searches only an element's direct children, not deeper descendants, for the first element with a
 * given tag name. getChildText returns that element's trimmed text.
 */
package util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 設定XMLの読み取り補助
 */
public final class MiscUtils {

    /**
     * 指定した名前の最初の子要素(無い場合はnull)
     */
    public Element getChildElement(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Text, comment and other non-element nodes are skipped. A null name throws
            // NullPointerException once the first element child is reached.
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * 指定した名前の最初の子要素のテキスト(無い場合はnull)
     */
    public String getChildText(Element parent, String name) {
        Element child = getChildElement(parent, name);
        // getTextContent joins the text of all descendants, so nested markup is flattened before
        // trimming.
        return child == null ? null : child.getTextContent().trim();
    }
}
