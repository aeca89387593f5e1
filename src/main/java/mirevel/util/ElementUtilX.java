/*
 * Helpers that read or write an attribute on the first child element with a given name under a
 * dom4j element.
 */
package mirevel.util;

import org.dom4j.Element;

public class ElementUtilX {
    /** 子节点key的属性attr, 没有子节点时为null */
    public static String getChildAttr(Element node, String key, String attr) {
        Element child = node.element(key);
        return child == null ? null : child.attributeValue(attr);
    }

    /** 设置子节点key的属性attr, 没有子节点时新建 */
    public static void setChildAttr(Element node, String key, String attr, String value) {
        Element child = node.element(key);
        if (child == null)
            child = node.addElement(key);
        // addAttribute replaces any existing attribute of the same name on that child.
        child.addAttribute(attr, value);
    }
}
