/*
 * Holds the root element of one parsed plugin descriptor; the constructor's source argument is not
 * stored.
 */
package mirevel.core.module;

import org.dom4j.Element;

/**
 * 插件描述:&lt;module class=".." nature=".."/&gt;和扩展点条目
 */
public class Plugin {
    private final Element element;

    public Plugin(Object source, Element descriptor) {
        this.element = descriptor;
    }

    public Element getElement() {
        return element;
    }
}
