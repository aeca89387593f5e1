/*
 * Loads module classes named by module elements across plugin descriptors, optionally filtered by
 * nature, and turns named descriptor elements into extension-point entries. Class loading prefers
 * a ClassLoader held in Context and falls back to this class's own loader. A failing class or
 * entry is recorded through Err.addError, and the loop goes on with the next one.
 * getExtentionPoints wraps the multimap that defineListExtention calls have filled.
 */
package mirevel.core.module;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.engine.context.Err;
import mirevel.extention.ExtentionPoints;
import mirevel.log.ILog;

/**
 * 从插件描述中装载模块类,收集扩展点条目
 */
public class PluginLoader {
    private final List<Plugin> plugins;
    /**
     * Keyed by extension name; each name gathers entries from every plugin in plugin order, and
     * ArrayListMultimap keeps duplicates.
     */
    private final ListMultimap<String, Object> nodes = ArrayListMultimap.create();

    public PluginLoader(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    /** 装载描述中的全部模块类 */
    public static void loadModules(Set moduleClasses, List<Plugin> plugins, ILog logger) {
        loadModules(moduleClasses, plugins, logger, null);
    }

    /** 装载描述中给定nature(null为全部)的模块类 */
    @SuppressWarnings("unchecked")
    static void loadModules(Set moduleClasses, List<Plugin> plugins, ILog logger, Set<String> natures) {
        for (Plugin p : plugins)
            for (Element e : p.getElement().elements("module")) {
                // A null natures set accepts every module. A module without a nature attribute
                // yields null here, so with a filter it is kept only if the set contains null.
                if (natures != null && !natures.contains(e.attributeValue("nature")))
                    continue;
                String c = e.attributeValue("class");
                try {
                    moduleClasses.add(loadClass(c));
                    logger.debug("装载模块类%s", c);
                } catch (ClassNotFoundException ex) {
                    // Only ClassNotFoundException is handled here; it is logged and also recorded
                    // in the current Err scope.
                    logger.error(ex, "装载模块类%s失败!", c);
                    Err.addError("找不到模块类%s", c);
                }
            }
    }

    /** 用当前帧的ClassLoader装载类 */
    public static Class loadClass(String name) throws ClassNotFoundException {
        ClassLoader cl = Context.getInstance(ClassLoader.class);
        // The second argument true initializes the class, so its static initializers run during
        // loading.
        return Class.forName(name, true, cl == null ? PluginLoader.class.getClassLoader() : cl);
    }

    /** 定义列表扩展点:插件中每个名为name的元素转成一个nodeType对象 */
    public void defineListExtention(String name, Class nodeType) {
        for (Plugin p : plugins)
            for (Element e : p.getElement().elements(name))
                try {
                    // nodeType needs a public constructor that takes an Element, because
                    // getConstructor finds only public ones; SimpleTextNode is one such type.
                    nodes.put(name, nodeType.getConstructor(Element.class).newInstance(e));
                } catch (Exception ex) {
                    // Any failure, such as a missing constructor or a constructor that throws,
                    // drops only this entry and records the element's XML.
                    Err.addError("扩展点%s的条目%s有误:%s", name, e.asXML(), ex);
                }
    }

    public ExtentionPoints getExtentionPoints() {
        return new ExtentionPoints(nodes);
    }
}
