/*
 * Registers parser rules for unpack, pack and item tags, whose objects act as item containers.
 * Unpack and pack are registered with contextStack under the ItemContainer type, and pack is also
 * linked to an enclosing container through setParent. Items are made by the nearest container
 * rather than created by class name.
 */
package mirevel.engine.parser;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.apache.commons.digester.ObjectCreationFactory;
import org.xml.sax.Attributes;

import mirevel.engine.tags.ItemContainer;
import mirevel.parser.DigestParserBuilder;
import mirevel.parser.ParserConfig;

public class ITFParserConfig implements ParserConfig {
    @Override
    public void config(DigestParserBuilder builder) {
        builder.pattern("*/unpack")
                .objectCreate("mirevel.engine.tags.Unpack")
                .contextStack(ItemContainer.class)
                .setProperties()
                .callMethod("loadAfter")
                .setNext("addChild")


                .pattern("*/pack")
                .objectCreate("mirevel.engine.tags.Pack")
                .contextStack(ItemContainer.class)
                .contextSetTop(ItemContainer.class, "setParent")
                .setProperties()
                .callMethod("loadAfter")
                .setNext("addChild")

                .pattern("*/item")
                .factoryCreate(itemCreater())
                .setProperties()
                .callMethod("loadAfter")
                .setNext("addChild");
    }

    /**
     * Peeks Digester's named stack keyed by the ItemContainer class name and asks that container
     * to build the item, so the item's type is decided by its container and not by the XML.
     */
    private static ObjectCreationFactory itemCreater() {
        return new AbstractObjectCreationFactory() {
            @Override
            public Object createObject(Attributes attributes) throws Exception {
                ItemContainer it = (ItemContainer) digester.peek(ItemContainer.class.getName());
                return it.createItem();
            }
        };
    }
}
