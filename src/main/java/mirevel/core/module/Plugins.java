/*
 * Reads every mirevel-plugin.xml that this class's loader can see, once at construction, and
 * parses each with dom4j into a Plugin. It also answers which natures are declared and loads
 * modules filtered by nature. Any read or parse failure aborts construction with
 * IllegalStateException.
 */
package mirevel.core.module;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import mirevel.log.ILog;

/**
 * 类路径上所有的插件描述文件mirevel-plugin.xml
 */
public class Plugins {
    public static final String DESCRIPTOR = "mirevel-plugin.xml";
    private final List<Plugin> plugins = Lists.newArrayList();

    public Plugins() {
        try {
            // getResources returns one URL for each classpath entry that holds the descriptor, and
            // each URL gets a new SAXReader.
            for (URL u : Collections.list(Plugins.class.getClassLoader().getResources(DESCRIPTOR)))
                plugins.add(new Plugin(u, new SAXReader().read(u).getRootElement()));
        } catch (Exception e) {
            throw new IllegalStateException("读取插件描述文件出错!", e);
        }
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public Set<String> getDefinedNatures() {
        Set<String> s = Sets.newHashSet();
        // A module without a nature attribute adds null, which HashSet accepts.
        for (Plugin p : plugins)
            for (Element e : p.getElement().elements("module"))
                s.add(e.attributeValue("nature"));
        return s;
    }

    public Set<Class> loadModulesWithNature(ILog logger, Set<String> natures) {
        Set<Class> s = Sets.newHashSet();
        // A null natures set loads all modules. Classes that are not found go to Err, so the set
        // can hold fewer classes than there are modules.
        PluginLoader.loadModules(s, plugins, logger, natures);
        return s;
    }
}
