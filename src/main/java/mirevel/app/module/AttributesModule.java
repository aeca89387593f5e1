/*
 * Before configuration runs, reads the entry elements under the attributes element of the given
 * root as key/text pairs and seeds them into the prototype context.
 */
package mirevel.app.module;

import com.google.common.collect.Maps;

import java.util.Map;

import org.dom4j.Element;

import mirevel.annotations.BeforeConfig;
import mirevel.context.Context;
import mirevel.engine.context.Attr;

public class AttributesModule {
    @BeforeConfig
    public void loadAttrs(Element root) {
        Map<String,Object> attrs = Maps.newHashMap();
        Element as = root.element("attributes");
        // With no attributes element the map stays empty, and Attr.seed is still called with it.
        if (as!=null) {
            for (Object e : as.elements("entry")) {
                Element entry = (Element) e;
                // A repeated key keeps the text of the last entry, and a missing key attribute
                // becomes a null map key.
                attrs.put(entry.attributeValue("key"), entry.getText());
            }
        }
        Attr.seed(Context.getPrototype(), attrs);
    }
}
