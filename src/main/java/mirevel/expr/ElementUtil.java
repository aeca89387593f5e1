/*
 * Helpers that read and write direct child elements of a dom4j node by name; each acts on the
 * first child with that name.
 */
package mirevel.expr;

import org.dom4j.Element;

/**
 * ETF节点子元素的读写
 */
public class ElementUtil {
    /** 子元素的文本,没有该子元素时为null */
    public static String getChildValue(Element node, String key) {
        Element c = node.element(key);
        // The text is returned untrimmed.
        return c == null ? null : c.getText();
    }

    /** 设置子元素的文本,没有该子元素时新建 */
    public static void setChildValue(Element node, String key, String value) {
        Element c = node.element(key);
        if (c == null)
            c = node.addElement(key);
        // Null is stored as empty text, so a later read returns "" rather than null.
        c.setText(value == null ? "" : value);
    }

    public static void deleteChild(Element node, String key) {
        Element c = node.element(key);
        // A missing child is a no-op.
        if (c != null)
            node.remove(c);
    }

    public static Element addNode(Element node, String name) {
        return node.addElement(name);
    }
}
