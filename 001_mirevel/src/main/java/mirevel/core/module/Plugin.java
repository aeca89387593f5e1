package mirevel.core.module;

import org.dom4j.Element;

import mirevel.HasSource;

/**
 * 插件描述:&lt;module class=".." nature=".."/&gt;和扩展点条目
 */
public class Plugin implements HasSource {
    private final Object source;
    private final Element element;

    public Plugin(Object source, Element descriptor) {
        this.source = source;
        this.element = descriptor;
    }

    @Override
    public Object getSource() {
        return source;
    }

    public Element getElement() {
        return element;
    }
}
