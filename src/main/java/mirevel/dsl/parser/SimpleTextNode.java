/*
 * Extension-point entry holding an element's trimmed text; it has the Element constructor that
 * defineListExtention requires.
 */
package mirevel.dsl.parser;

import org.dom4j.Element;

/**
 * 扩展点的文本条目,如&lt;listener&gt;类名&lt;/listener&gt;
 */
public class SimpleTextNode {
    private final String text;

    public SimpleTextNode(Element e) {
        text = e.getTextTrim();
    }

    @Override
    public String toString() {
        return text;
    }
}
